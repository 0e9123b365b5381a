/*
 * Keeps MainActivity in step with the ViewPager. On selection it records the page and refreshes
 * that page's fragment; when scrolling comes to rest it resets or cancels work according to the
 * page where the pager stopped. It clears pagerEnabled while a drag or settle is in progress and
 * sets it again when idle. Every fragment field is null-checked because the adapter creates
 * fragments lazily.
 */
package nortabex.lifecap.ui;

import android.support.v4.view.ViewPager;

import nortabex.lifecap.R;

class PageListener implements ViewPager.OnPageChangeListener {
    final RecorderConnection connection;

    PageListener(RecorderConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Set before the switch so that menu and back handling, and the idle handling below, see
        // the new page.
        connection.activity.currentPage = position;
        switch(position) {
            case 0:
                if (connection.activity.savedFragment != null) {
                    connection.activity.savedFragment.startRefreshTask();
                }
                break;
            case 1:
                if (connection.activity.recorderFragment != null) {
                    connection.activity.recorderFragment.refreshUi();
                }
                connection.activity.setTitle(connection.activity.getString(R.string.app_name));
                // Only page 1 resets the title and rebuilds the options menu in this listener.
                connection.activity.invalidateOptionsMenu();
                break;
            case 2:
                if(connection.activity.cacheFragment != null) {
                    connection.activity.cacheFragment.startLoading();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        switch(state) {
            case ViewPager.SCROLL_STATE_IDLE:
                connection.activity.pagerEnabled.set(true);
                // currentPage was set in onPageSelected, so it names the page the pager came to
                // rest on.
                switch(connection.activity.currentPage) {
                    case 0:
                        if(connection.activity.savedFragment != null) {
                            connection.activity.savedFragment.setPlaybackStopped();
                        }
                        break;
                    case 1:
                        if(connection.activity.savedFragment != null) {
                            // Coming to rest on the recorder page resets the saved page's player
                            // and the cache page's view.
                            connection.activity.savedFragment.resetPlayer();
                        }

                        if(connection.activity.cacheFragment != null) {
                            connection.activity.cacheFragment.resetView();
                        }
                        break;
                    case 2:
                        if(connection.activity.cacheFragment != null) {
                            connection.activity.cacheFragment.cancelLoading();
                        }
                        break;
                }
                break;
            default:
                connection.activity.pagerEnabled.set(false);
                //SCROLL_STATE_DRAGGING or SCROLL_STATE_SETTLING
                break;
        }
    }
}
