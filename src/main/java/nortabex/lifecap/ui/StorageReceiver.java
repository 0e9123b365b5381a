/*
 * Handles the media removed, mounted and unmounted broadcasts that MainActivity registers. On each
 * one it rechecks storage and, if storage is not mounted, hides the pager and shows the no-storage
 * view; a mount event makes no visible change here.
 */
package nortabex.lifecap.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import nortabex.lifecap.Lifecap;

class StorageReceiver extends BroadcastReceiver {
    final MainActivity activity;

    StorageReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(!Lifecap.isStorageMounted()) {
            activity.pager.setVisibility(View.GONE);
            activity.noStorageView.setVisibility(View.VISIBLE);
            Lifecap.logMessage("No ext storage screen at "
                    + Environment.getExternalStorageState());
        }
    }
}
