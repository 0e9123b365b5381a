/*
 * Finishes MainActivity's setup once the recorder service binds. If the binder reports a session,
 * it installs the pager adapter, opens the recorder page and attaches the page listener; otherwise
 * it shows the no-storage view. An IllegalStateException during this closes the activity, and a
 * disconnect only clears the service reference.
 */
package nortabex.lifecap.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.view.View;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.service.LifecapBinder;

class RecorderConnection implements ServiceConnection {
    final MainActivity activity;

    RecorderConnection(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        try {
            // The cast works only for a binder handed back from within this process.
            activity.recorderService = (LifecapBinder) service;
            if (!activity.recorderService.hasSession()) {
                activity.pager.setVisibility(View.GONE);
                activity.noStorageView.setVisibility(View.VISIBLE);
                Lifecap.logMessage("No ext storage screen from Service creation at "
                        + Environment.getExternalStorageState());
            } else {
                PagerAdapter adapter = new PagerAdapter(this, activity.getSupportFragmentManager());
                activity.pager.setAdapter(adapter);
                // The listener is attached afterwards, so it never hears of this first selection;
                // currentPage's starting value of 1 already matches it.
                activity.pager.setCurrentItem(1);
                activity.pager.addOnPageChangeListener(new PageListener(this));
            }
        } catch (IllegalStateException e) {
            Lifecap.logError(e);
            activity.finish();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.recorderService = null;
    }
}
