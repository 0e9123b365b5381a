/*
 * Cancel button of the rename dialog: cancels the dialog and forgets the record chosen from the
 * context menu by clearing selectedFile.
 */
package nortabex.lifecap.ui.export;

import android.content.DialogInterface;

class RenameCancelListener implements DialogInterface.OnClickListener {
    final SavedFragment fragment;

    RenameCancelListener(SavedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        fragment.selectedFile = null;
    }
}
