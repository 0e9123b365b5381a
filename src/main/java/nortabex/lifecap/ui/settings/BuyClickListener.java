/*
 * Starts a purchase when the buy preference is clicked, passing no callback, and reports the click
 * as handled by returning true.
 */
package nortabex.lifecap.ui.settings;

import android.preference.Preference;

class BuyClickListener implements Preference.OnPreferenceClickListener {

    final LifecapServiceConnection connection;

    BuyClickListener(LifecapServiceConnection connection) {
        this.connection = connection;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        this.connection.activity.requestPurchase(null);
        return true;
    }
}
