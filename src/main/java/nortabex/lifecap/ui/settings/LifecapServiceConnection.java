/*
 * Builds the settings screen once the recording service is bound. It stores the binder on the
 * activity, inflates the preferences and wires their click listeners. The preferences are added
 * only here, so the screen stays empty until the service connects. The activity's isRecording and
 * getCacheSize depend on the binder stored here.
 */
package nortabex.lifecap.ui.settings;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.v4.content.ContextCompat;
import android.text.Html;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.R;
import nortabex.lifecap.service.LifecapBinder;

class LifecapServiceConnection implements ServiceConnection {

    final SettingsActivity activity;

    LifecapServiceConnection(SettingsActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onServiceConnected(ComponentName name,
                                   final IBinder binder) {

        this.activity.service = (LifecapBinder) binder;
        this.activity.addPreferencesFromResource(R.xml.preferences);
        this.activity.buyPreference = this.activity.findPreference("buy");
        // Wraps the existing buy summary in a font tag whose color comes from blue_light.
        String color = String.valueOf(ContextCompat.getColor(this.activity.getApplicationContext(),
                R.color.blue_light));
        this.activity.buyPreference.setSummary(Html.fromHtml(
                "<font color='" + color + "'>" + this.activity.buyPreference.getSummary() + "</font>"));
        // When Lifecap.isPaused() is true, the buy entry is removed from the recording category
        // instead of getting a click listener.
        if (Lifecap.isPaused()) {
            Preference category = this.activity.findPreference("rec_category");
            ((PreferenceCategory) category).removePreference(this.activity.buyPreference);
        }
        else {
            this.activity.buyPreference.setOnPreferenceClickListener(new BuyClickListener(this));
        }
        Preference version = this.activity.findPreference("version");
        // A failed version lookup is logged, and the version summary stays as declared.
        try {
            String versionName = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0).versionName;
            version.setSummary(versionName);
        }
        catch (Exception e) {
            Lifecap.logError(e);
        }
        this.activity.findPreference("feedback").setOnPreferenceClickListener(new SettingsPanelClickListener(this));
        this.activity.findPreference("rate").setOnPreferenceClickListener(new SettingsPanelToggleListener(this));
        this.activity.findPreference("share").setOnPreferenceClickListener(new ShareClickListener(this));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.activity.service = null;
    }
}
