/*
 * Receives the service's playback progress while the fragment is attached. It moves the shared
 * selection and seek bar to the reported position, or stops playback on the special values.
 */
package nortabex.lifecap.ui.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PlaybackProgressReceiver extends BroadcastReceiver {
    final CacheFragment fragment;

    PlaybackProgressReceiver(CacheFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts can arrive after detach, when the fragment's views and activity may be gone.
        if (!fragment.isAdded()) {
            return;
        }

        // Skipped while a seek drag is pending, so progress reports do not fight the user's thumb.
        if (fragment.selection.isReady() && !fragment.selection.isPending()) {
            if (fragment.selection.isPlaying() && fragment.host.isPagerEnabled() && fragment.cacheService != null) {
                long contentLength = fragment.selection.getEntry().getByteLength(fragment.cacheService.getSession());
                long progress = intent.getLongExtra("pm", -2);
                // A missing "pm" extra reads as -2. Both -2 and -1 stop playback, as does an entry
                // with no bytes, which would otherwise divide by zero below. Only -1 also rebases
                // the selection and rewinds the bar.
                if (progress == -2 || progress == -1 || contentLength <= 0) {
                    fragment.stopPlayback();
                    if (progress == -1) {
                        fragment.selection.refresh(fragment.cacheService.getSession());
                        fragment.updateTimeLabels();
                        fragment.seekBar.setProgress(0);
                    }
                } else {
                    fragment.selection.seekToPosition(progress, fragment.cacheService.getSession());
                    fragment.updateTimeLabels();
                    // Scales the byte offset onto the bar: offset 500 of 2000 bytes with max 3000
                    // gives 500*3000/2000 = 750.
                    int value = Math.round(fragment.selection.getOffset() * fragment.seekBar.getMax() / contentLength);
                    fragment.seekBar.setProgress(value);
                }
            }
        }
    }
}
