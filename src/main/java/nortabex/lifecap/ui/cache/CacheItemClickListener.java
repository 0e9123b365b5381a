/*
 * Tapping a row loads that entry into the fragment's shared selection and rewinds the seek bar. It
 * then refreshes the title and time labels and starts playback right away.
 */
package nortabex.lifecap.ui.cache;

import android.view.View;
import android.widget.AdapterView;

class CacheItemClickListener implements AdapterView.OnItemClickListener {
    final CacheFragment fragment;

    CacheItemClickListener(CacheFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Adapter items are the model class, named in full because it shares its simple name with
        // this fragment.
        fragment.selection.load((nortabex.lifecap.cache.model.CacheFragment) fragment.adapter.getItem(position), fragment.cacheService.getSession());
        fragment.seekBar.setProgress(0);
        fragment.updateTimeLabels();
        fragment.startPlayback();
    }
}
