package nortabex.lifecap.ui.export;

import android.content.DialogInterface;

/**
 * Listens "ok" click in the dialog that shows where the record was exported
 */
class ExportDoneListener implements DialogInterface.OnClickListener {

    final ExportTask task;

    ExportDoneListener(ExportTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // we don't have to do anything
    }
}
