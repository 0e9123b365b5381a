/*
 * Play/pause button that forwards every click to CacheFragment.togglePlayback.
 */
package nortabex.lifecap.ui.cache;

import android.view.View;

class PlayClickListener implements View.OnClickListener {
    final CacheFragment fragment;

    PlayClickListener(CacheFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.togglePlayback();
    }
}
