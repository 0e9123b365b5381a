package nortabex.lifecap.ui.export;

import android.content.DialogInterface;

/**
 * Listens "ok" click in export confirmation dialog
 */
class ExportDialogListener2 implements DialogInterface.OnClickListener {

    final ExportTask task;

    ExportDialogListener2(ExportTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // we don't have to do anything
    }
}
