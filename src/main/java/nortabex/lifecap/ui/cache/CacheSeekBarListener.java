/*
 * Turns seek bar drags into byte offsets within the selected entry and moves the shared selection
 * there. It also brackets the drag with the selection's pending flag.
 */
package nortabex.lifecap.ui.cache;

import android.widget.SeekBar;

import nortabex.lifecap.Lifecap;

class CacheSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final CacheFragment fragment;

    CacheSeekBarListener(CacheFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser skips progress set in code, such as the receiver's updates and resets, so they
        // do not seek again.
        if (fromUser && fragment.selection.isReady()) {
            long offset = Lifecap.floorToMultiple(
                    (long) progress * fragment.selection.getEntry().getByteLength(fragment.cacheService.getSession())
                            / fragment.seekBar.getMax(),
                    fragment.cacheService.getBufferSize());
            fragment.selection.seekToOffset(offset, fragment.cacheService.getSession());
            fragment.updateTimeLabels();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // While pending is set, PlaybackProgressReceiver stops overwriting the selection and seek
        // bar.
        fragment.selection.setPending(true);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (!fragment.selection.isReady()) {
            fragment.selection.setPending(false);
        } else {
            // Multiplying before dividing keeps precision: progress 1500 of max 3000 on a
            // 600000-byte entry gives 1500*600000/3000 = 300000. This result goes through
            // Lifecap.floorToMultiple with the service's buffer size.
            long offset =
                    Lifecap.floorToMultiple(
                            (long) fragment.seekBar.getProgress() * fragment.selection.getEntry().getByteLength(fragment.cacheService.getSession())
                                    / fragment.seekBar.getMax(),
                            fragment.cacheService.getBufferSize());
            fragment.selection.seekToOffset(offset, fragment.cacheService.getSession());
            // Restarts from the new offset only if it was playing, since startPlayback plays from
            // the selection's position.
            if (fragment.selection.isPlaying()) {
                fragment.startPlayback();
            }
            fragment.selection.setPending(false);
        }
    }
}
