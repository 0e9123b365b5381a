/*
 * Lets the user seek within the loaded record. While dragging, the title follows the chosen
 * position. On release, playback restarts there or, when paused, the position is kept for the play
 * button.
 */
package nortabex.lifecap.ui.export;

import android.widget.SeekBar;

import nortabex.lifecap.Lifecap;

class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    final SavedFragment fragment;

    SeekBarChangeListener(SavedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && fragment.playingFile != null) {
            // Maps bar progress back to a byte offset, e.g. 1500 of 3000 on a 3,000,000-byte file
            // gives 1,500,000, which is then passed through floorToMultiple with frameSize.
            long position = Math.round(progress * fragment.playingFile.length() / seekBar.getMax());
            fragment.updatePosition(Lifecap.floorToMultiple(position, fragment.frameSize));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops PlaybackReceiver from moving the bar during the drag.
        fragment.seeking.set(true);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        long position = Math.round(fragment.seekBar.getProgress() * fragment.playingFile.length()
                / fragment.seekBar.getMax());
        position = Lifecap.floorToMultiple(position, fragment.frameSize);
        if (fragment.player.isPlayingSaved())
            fragment.playFile(fragment.playingFile, position);
        else
            fragment.pendingPosition = position;
        fragment.seeking.set(false);
    }
}
