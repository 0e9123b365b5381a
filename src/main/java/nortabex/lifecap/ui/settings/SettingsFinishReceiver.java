/*
 * Closes the given settings activity whenever a broadcast arrives while Lifecap reports that
 * storage is not mounted.
 */
package nortabex.lifecap.ui.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import nortabex.lifecap.Lifecap;

class SettingsFinishReceiver extends BroadcastReceiver {

    final SettingsActivity activity;

    SettingsFinishReceiver(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any broadcast received while storage is mounted is ignored.
        if(!Lifecap.isStorageMounted()) {
            activity.finish();
        }
    }
}
