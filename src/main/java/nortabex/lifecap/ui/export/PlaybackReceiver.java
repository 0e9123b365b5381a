/*
 * Receives playback progress broadcasts and mirrors them on the fragment's seek bar,
 * pendingPosition and title. Updates apply only while the fragment is attached, a file and player
 * exist and the host pager is enabled.
 */
package nortabex.lifecap.ui.export;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import nortabex.lifecap.R;
import nortabex.lifecap.service.CacheManager;

class PlaybackReceiver extends BroadcastReceiver {
    final SavedFragment fragment;

    PlaybackReceiver(SavedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        if (fragment.isAdded()
                && fragment.playingFile != null
                && fragment.player != null
                && fragment.host.isPagerEnabled()) {
            // Extra pm carries the byte position; CacheManager.NO_POSITION, also the default when
            // the extra is missing, resets the controls to the start.
            Long position = intent.getLongExtra("pm", CacheManager.NO_POSITION);
            if (CacheManager.NO_POSITION.equals(position)) {
                fragment.controlButton.setImageResource(R.drawable.btn_play);
                fragment.seekBar.setProgress(0);
                fragment.pendingPosition = 0;
                fragment.updatePosition(0);
            } else if (!fragment.seeking.get()) {
                if (fragment.player.isPlayingSaved() && position > 0) {
                    // Scales the byte position to the bar range in long arithmetic, e.g. 1,000,000
                    // of a 3,000,000-byte file with max 3000 gives 1000; an empty file gives 0
                    // instead of dividing by zero.
                    int progress = (fragment.playingFile.length() > 0 ?
                            Math.round(position * fragment.seekBar.getMax()
                                    / fragment.playingFile.length()) : 0);
                    fragment.seekBar.setProgress(progress);
                    fragment.pendingPosition = position;
                    fragment.updatePosition(position);
                }
            }
        }

    }
}
