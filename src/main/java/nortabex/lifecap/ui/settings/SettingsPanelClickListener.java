/*
 * Sends a feedback email from the connection's activity when a preference is clicked.
 */
package nortabex.lifecap.ui.settings;

import android.preference.Preference;

import nortabex.lifecap.Lifecap;

class SettingsPanelClickListener implements Preference.OnPreferenceClickListener {

    final LifecapServiceConnection connection;

    SettingsPanelClickListener(LifecapServiceConnection connection) {
        this.connection = connection;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Lifecap.sendFeedbackEmail(connection.activity);
        // Returning true tells the preference framework the click was handled.
        return true;
    }
}
