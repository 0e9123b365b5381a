/*
 * Keeps the settings activity's billingService field in step with the in-app billing binding. The
 * field is set to the bound interface on connect and cleared on disconnect, and requestPurchase
 * does nothing while it is null.
 */
package nortabex.lifecap.ui.settings;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

class BillingServiceConnection implements ServiceConnection {

    final SettingsActivity activity;

    BillingServiceConnection(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.activity.billingService = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.activity.billingService = IInAppBillingService.Stub.asInterface(service);
    }
}
