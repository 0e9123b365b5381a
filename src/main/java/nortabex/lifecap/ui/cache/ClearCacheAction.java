/*
 * Runs after the clear is confirmed. It stops playback before the service deletes the cache, then
 * empties the selection and list and shows the empty view in EMPTY state.
 */
package nortabex.lifecap.ui.cache;

import android.view.View;

class ClearCacheAction implements CacheClearCallback {
    final CacheFragment fragment;

    ClearCacheAction(CacheFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void execute() {
        fragment.stopPlayback();
        fragment.cacheService.deleteCache();
        fragment.listView.setVisibility(View.GONE);
        fragment.emptyView.setVisibility(View.VISIBLE);
        fragment.selection.reset();
        fragment.adapter.clear();
        fragment.updateTimeLabels();
        fragment.setState(CacheState.EMPTY);
    }
}
