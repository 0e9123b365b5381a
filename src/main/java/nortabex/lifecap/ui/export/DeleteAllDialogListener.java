/*
 * Handles the delete-all confirmation dialog. The positive button stops playback, deletes every
 * listed record file from disk, empties the adapter's list and clears the database records. It
 * then returns the saved-records screen to its empty, nothing-playing state. It works directly on
 * SavedFragment's package-visible fields, so it must run while the fragment's views exist.
 */
package nortabex.lifecap.ui.export;

import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.view.View;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.R;

import java.io.File;

class DeleteAllDialogListener implements DialogInterface.OnClickListener {
    final SavedFragment fragment;

    DeleteAllDialogListener(SavedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Files are only touched when the list has entries, but the control reset and
                // database clear below run either way.
                if (fragment.adapter.getRecords().size() > 0) {
                    fragment.stopPlayback();
                    for (File record : fragment.adapter.getRecords())
                        record.delete();
                    fragment.adapter.getRecords().clear();
                    fragment.adapter.notifyDataSetChanged();
                }
                fragment.controlButton.setImageDrawable(ContextCompat.getDrawable(fragment.getActivity(), R.drawable.btn_play_off));
                fragment.seekBar.setProgress(0);
                fragment.seekBar.setEnabled(false);
                // Cleared only after stopPlayback above, which needs a non-null playingFile to
                // stop the player.
                fragment.playingFile = null;
                Lifecap.getDatabase().clearRecords();
                fragment.listView.setVisibility(View.GONE);
                fragment.emptyView.setVisibility(View.VISIBLE);
                fragment.getActivity().setTitle(fragment.getString(R.string.app_name));
                fragment.playingNowView.setTextColor(
                        ContextCompat.getColor(fragment.getActivity(), R.color.blue_transparent));
                fragment.playingNowView.setText(fragment.getString(R.string.select_record));
        }
    }
}
