/*
 * Starts LifecapService when the broadcast arrives, tagging the intent with extra "i" set to 2;
 * the boot receiver uses 1 for that extra.
 */
package nortabex.lifecap.broadcast.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import nortabex.lifecap.service.LifecapService;

public class StorageAvailableReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        final Intent serviceIntent = new Intent(context, LifecapService.class);
        serviceIntent.putExtra("i", 2);
        context.startService(serviceIntent);
    }
}
