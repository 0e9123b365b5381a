/*
 * Stores the billing service interface on MainActivity when it binds and starts a
 * PurchaseCheckTask; on disconnect it clears the reference, which onDestroy checks before
 * unbinding.
 */
package nortabex.lifecap.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

class BillingConnection implements ServiceConnection {
    final MainActivity activity;

    BillingConnection(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.billingService = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.billingService = IInAppBillingService.Stub.asInterface(service);
        new PurchaseCheckTask(activity).execute();
    }
}
