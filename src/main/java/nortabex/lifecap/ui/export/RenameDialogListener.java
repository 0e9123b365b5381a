/*
 * Applies the rename dialog's text to the selected record. An unchanged label does nothing.
 * Otherwise the name is validated, the file is renamed on disk and in the database, and the
 * adapter's list entry is swapped. Playback is restarted at pendingPosition when the record was
 * playing.
 */
package nortabex.lifecap.ui.export;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.R;

import java.io.File;

class RenameDialogListener implements DialogInterface.OnClickListener {
    final SavedFragment fragment;
    final EditText text;

    RenameDialogListener(SavedFragment fragment, EditText text) {
        this.fragment = fragment;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String name = text.getText().toString().trim();
        String oldName = fragment.selectedFile.getName();
        if (!name.equals(fragment.selectedLabel)) {
            // An empty name is a no-op for a placeholder-named record but gives a named record the
            // next generated name from Lifecap.nextRecordName.
            if (name.length() == 0) {
                if (oldName.contains(fragment.getString(R.string.no_name)))
                    return;
                else
                    name = Lifecap.nextRecordName();
            } else if (!name.matches("[\\w+\\s]*")) {
                Toast.makeText(fragment.getActivity(), fragment.getString(R.string.regexp_error),
                        Toast.LENGTH_SHORT).show();
                return;
            } else {
                // Compares the name part of every listed file, the text between the prefix and the
                // first dot, so a name already in use is rejected.
                int offset = Lifecap.LOG_PREFIX.length();
                for (File file : fragment.adapter.getRecords()) {
                    String fileName = file.getName();
                    if (fileName.substring(offset, fileName.indexOf(".")).equals(name)) {
                        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.override_error),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
            // Playback of this file is stopped before the rename and restarted afterwards on the
            // new File.
            boolean stopPlayback = fragment.player.stopIfPlaying(fragment.selectedFile);
            if (stopPlayback)
                fragment.stopPlayback();
            boolean selected = fragment.selectedFile.equals(fragment.playingFile);
            String fileName = Lifecap.LOG_PREFIX + name + Lifecap.FILE_EXTENSION;
            fragment.adapter.getRecords().remove(fragment.selectedFile);
            File dst = new File(Lifecap.getSavedDirectory() + "/" + fileName);
            fragment.adapter.getRecords().add(dst);
            fragment.selectedFile.renameTo(dst);
            // selectedFile and, when it was loaded, playingFile are pointed at the new File so
            // later equals checks and list lookups match.
            fragment.selectedFile = dst;
            if (selected)
                fragment.playingFile = dst;
            Lifecap.getDatabase().renameRecord(oldName, fileName);
            if (stopPlayback) {
                fragment.playFile(fragment.selectedFile, fragment.pendingPosition);
            } else if (selected) {
                fragment.playingNowView.setText(name);
            }
            fragment.adapter.notifyDataSetChanged();
            fragment.syncSelection();
        }
    }
}
