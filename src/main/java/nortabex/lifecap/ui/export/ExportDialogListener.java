/*
 * Handles the export confirmation dialog. The positive button starts the fragment's export when
 * write access to external storage is already granted, and otherwise asks for that permission. The
 * negative button clears the selected file.
 */
package nortabex.lifecap.ui.export;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

class ExportDialogListener implements DialogInterface.OnClickListener {
    final SavedFragment fragment;

    ExportDialogListener(SavedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (ContextCompat.checkSelfPermission(fragment.getContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    fragment.startExport();
                } else {
                    // The export is not started here; the permission result is delivered to the
                    // activity with request code 21.
                    ActivityCompat.requestPermissions(fragment.getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 21);
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                fragment.selectedFile = null;
        }
    }
}
