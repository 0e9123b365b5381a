/*
 * Receives save results from the service while the fragment is attached and acts on the "sm"
 * extra. A value of 1 clears the chosen range, returns to LISTEN, dismisses the progress dialog
 * and opens the saved file through the host.
 */
package nortabex.lifecap.ui.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import nortabex.lifecap.Lifecap;

import java.io.File;

class SaveStatusReceiver extends BroadcastReceiver {

    final CacheFragment fragment;

    SaveStatusReceiver(CacheFragment cache) {
        fragment = cache;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!fragment.isAdded()) {
            return;
        }
        // A missing extra reads as 0.
        int msg = intent.getIntExtra("sm", 0);
        if (msg == 1) {
            fragment.grabStart = null;
            fragment.grabEnd = null;
            fragment.setState(CacheState.LISTEN);
            if (fragment.progressDialog != null) {
                fragment.progressDialog.dismiss();
            }
            // Storage is checked again before the file is opened, since it may have been unmounted
            // during the save.
            if (Lifecap.isStorageMounted()) {
                String path = intent.getStringExtra("sd");
                fragment.host.showSaved(new File(path));
            } else {
                Lifecap.showNoStorageError(fragment.getActivity());
            }
        }
        // -1 and 0 only dismiss the dialog, keeping the range and state as they were; any other
        // value changes nothing.
        if (msg == -1 || msg == 0) {
            if (fragment.progressDialog != null) {
                fragment.progressDialog.dismiss();
            }
        }
    }
}
