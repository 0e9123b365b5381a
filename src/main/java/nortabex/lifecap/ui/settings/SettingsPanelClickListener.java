package nortabex.lifecap.ui.settings;

import android.preference.Preference;

import nortabex.lifecap.Lifecap;

class SettingsPanelClickListener implements Preference.OnPreferenceClickListener {

    final LifecapServiceConnection panel;

    SettingsPanelClickListener(LifecapServiceConnection panel) {
        this.panel = panel;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Lifecap.sendFeedbackEmail(panel.activity);
        return true;
    }
}
