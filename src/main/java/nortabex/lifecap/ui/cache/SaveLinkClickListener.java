/*
 * Tapping the save link enters GRAB, where a range is picked; setState ignores this when the
 * selection has no timestamp.
 */
package nortabex.lifecap.ui.cache;

import android.view.View;

class SaveLinkClickListener implements View.OnClickListener {
    final CacheFragment fragment;

    SaveLinkClickListener(CacheFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.setState(CacheState.GRAB);
    }
}
