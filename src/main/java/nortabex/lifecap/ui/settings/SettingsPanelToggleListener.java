package nortabex.lifecap.ui.settings;

import android.preference.Preference;

import nortabex.lifecap.Lifecap;

class SettingsPanelToggleListener implements Preference.OnPreferenceClickListener {

    final LifecapServiceConnection panel;

    SettingsPanelToggleListener(LifecapServiceConnection panel) {
        this.panel = panel;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Lifecap.rateApp(panel.activity);
        return true;
    }
}
