#!/usr/bin/env bash
# Unpacks the support library's aars onto the class path and makes R and target/resources.ap_ with aapt.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes test-classes generated-sources/r
for aar in aar/*.aar; do
    name=$(basename "$aar" .aar)
    rm -rf "aar/$name" && mkdir -p "aar/$name" && unzip -qo "$aar" -d "aar/$name"
    case "$name" in monitor|espresso-idling-resource) dest=test-classes ;; *) dest=classes ;; esac
    for jar in "aar/$name/classes.jar" aar/"$name"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*'
    done
done
aapt package -f -m --auto-add-overlay --extra-packages android.support.v7.appcompat \
    -J generated-sources/r -M ../src/main/AndroidManifest.xml -S ../src/main/res \
    -S aar/appcompat-v7/res -I /usr/share/android-framework-res/framework-res.apk \
    -F resources.ap_
