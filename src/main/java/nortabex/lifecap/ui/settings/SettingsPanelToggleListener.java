/*
 * Calls Lifecap.rateApp with the connection's activity when a preference is clicked.
 */
package nortabex.lifecap.ui.settings;

import android.preference.Preference;

import nortabex.lifecap.Lifecap;

class SettingsPanelToggleListener implements Preference.OnPreferenceClickListener {

    final LifecapServiceConnection connection;

    SettingsPanelToggleListener(LifecapServiceConnection connection) {
        this.connection = connection;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The activity is read from the connection at click time, not at construction, so it is
        // whatever the connection holds then.
        Lifecap.rateApp(connection.activity);
        return true;
    }
}
