/*
 * Cancels the export task when its progress dialog is dismissed and deletes the partly written
 * output file, but only once the task has chosen an output path.
 */
package nortabex.lifecap.ui.export;

import android.content.DialogInterface;

import java.io.File;

/**
 * Listens cancel of export process
 */
class ExportCancelListener implements DialogInterface.OnCancelListener {

    final ExportTask task;

    ExportCancelListener(ExportTask task) {
        this.task = task;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (task.outputPath != null) {
            task.cancel(true);
            new File(task.outputPath).delete();
        }
    }
}
