/*
 * Handles the single-record delete confirmation for the file chosen from the context menu. The
 * positive button removes that file from the list, the disk and the database. If the file is the
 * one loaded in the player, playback is stopped and the player controls are reset first. The
 * negative button just clears selectedFile.
 */
package nortabex.lifecap.ui.export;

import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.R;

class DeleteDialogListener implements DialogInterface.OnClickListener {
    final SavedFragment fragment;

    DeleteDialogListener(SavedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (fragment.adapter.getRecords().size() > 0
                        && fragment.selectedFile != null) {
                    // equals compares paths, so a different File object for the loaded path also
                    // counts as the playing file.
                    if(fragment.selectedFile.equals(fragment.playingFile)) {
                        fragment.stopPlayback();
                        fragment.playingFile = null;
                        fragment.getActivity().setTitle(fragment.getString(R.string.app_name));
                        fragment.playingNowView.setTextColor(
                                ContextCompat.getColor(fragment.getActivity(), R.color.blue_transparent));
                        fragment.playingNowView.setText(fragment.getString(R.string.select_record));
                        fragment.controlButton.setImageDrawable(
                                ContextCompat.getDrawable(fragment.getActivity(), R.drawable.btn_play_off));
                        fragment.seekBar.setProgress(0);
                        fragment.seekBar.setEnabled(false);
                    }
                    // Clean pending playback, if it is deleted
                    if (fragment.selectedFile == fragment.playingFile)
                        fragment.playingFile = null;
                    fragment.adapter.getRecords().remove(fragment.selectedFile);
                    fragment.selectedFile.delete();
                    Lifecap.getDatabase().deleteRecord(fragment.selectedFile);
                    fragment.adapter.notifyDataSetChanged();
                    // syncSelection re-checks the playing row, whose index may have moved after
                    // the removal and re-sort, and then refreshes the title.
                    fragment.syncSelection();
                    fragment.selectedFile = null;
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                fragment.selectedFile = null;
        }
    }

}
