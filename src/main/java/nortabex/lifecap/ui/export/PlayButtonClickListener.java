/*
 * Toggles the play button: when no saved record is playing it resumes the loaded file from
 * pendingPosition, and while one is playing it stops playback and calls Lifecap.showRecordingError
 * with the activity.
 */
package nortabex.lifecap.ui.export;

import android.view.View;

import nortabex.lifecap.Lifecap;

class PlayButtonClickListener implements View.OnClickListener {
    final SavedFragment fragment;

    PlayButtonClickListener(SavedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (!fragment.player.isPlayingSaved()) {
            if(fragment.playingFile != null) {
                fragment.playFile(fragment.playingFile, fragment.pendingPosition);
            }

        } else {
            fragment.stopPlayback();
            Lifecap.showRecordingError(fragment.getActivity());
        }
    }
}
