/*
 * Supplies MainActivity's pager with three fragments and their titles. Each fragment is created on
 * first request with the bound recorder service and cached in the activity's field, so the
 * activity, the page listener and later calls share one instance. The pages are saved records,
 * recorder and cache in that order, and any other position falls back to the recorder page.
 */
package nortabex.lifecap.ui;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;

import nortabex.lifecap.R;
import nortabex.lifecap.ui.cache.CacheFragment;
import nortabex.lifecap.ui.dialog.RecorderFragment;
import nortabex.lifecap.ui.export.SavedFragment;

class PagerAdapter extends FragmentPagerAdapter {
    final RecorderConnection connection;

    PagerAdapter(RecorderConnection connection, FragmentManager fm) {
        super(fm);
        this.connection = connection;
    }

    @Override
    public Fragment getItem(int position) {
        switch(position) {
            case 0:
                if(connection.activity.savedFragment == null) {
                    // The fragment receives whatever recorderService holds at creation time; the
                    // adapter is only installed after the service connects, so it is set by then.
                    connection.activity.savedFragment = SavedFragment.newInstance(connection.activity.recorderService);
                }
                return connection.activity.savedFragment;
            case 1:
                if(connection.activity.recorderFragment == null) {
                    connection.activity.recorderFragment = RecorderFragment.newInstance(connection.activity.recorderService);
                }
                return connection.activity.recorderFragment;
            case 2:
                if(connection.activity.cacheFragment == null) {
                    connection.activity.cacheFragment = CacheFragment.newInstance(connection.activity.recorderService);
                }
                return connection.activity.cacheFragment;
            default:
                if(connection.activity.recorderFragment == null) {
                    connection.activity.recorderFragment = RecorderFragment.newInstance(connection.activity.recorderService);
                }
                return connection.activity.recorderFragment;
        }
    }

    @Override
    public int getCount() {
        // Must match the three cases above and the page indices that MainActivity and PageListener
        // use.
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch(position) {
            case 0:
                return connection.activity.getString(R.string.saved_records);
            case 1:
                return connection.activity.getString(R.string.recorder);
            case 2:
                return connection.activity.getString(R.string.cache);
            default:
                return connection.activity.getString(R.string.recorder);
        }
    }
}
