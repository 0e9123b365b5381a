/*
 * Copies the selected saved record into the app directory on a background thread while a
 * cancellable progress dialog is shown, then tells the user where the copy went. onPreExecute
 * builds the dialog on the fragment and sizes the copy buffer from the record's sample rate.
 * exportFile sets outputPath and copies the bytes. ExportCancelListener and showResult both read
 * outputPath. A false result means opening, reading or writing failed. When no file is selected,
 * the task returns true without copying.
 */
package nortabex.lifecap.ui.export;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.R;
import nortabex.lifecap.service.bitrate.BufferSizes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Export selected file to new location
 */
class ExportTask extends AsyncTask<Void, Integer, Boolean> {

    final SavedFragment fragment;
    /**
     * Absolute destination path, written on the background thread. It stays null until the name is
     * built, so a cancel before then deletes nothing.
     */
    String outputPath;
    /**
     * Bytes requested per read. It is set from the selected record's sample rate before
     * doInBackground runs.
     */
    private int bufferSize;

    ExportTask(SavedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return exportFile(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        showResult(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }

    @Override
    protected void onPreExecute() { // runs in UI thread
        fragment.progressDialog = new ProgressDialog(fragment.getActivity());
        fragment.progressDialog.setMessage(fragment.getString(R.string.exporting));
        fragment.progressDialog.setCancelable(true);
        fragment.progressDialog.setOnCancelListener(new ExportCancelListener(this));
        fragment.progressDialog.show();
        // Runs before the background step starts, because exportFile sizes its buffer from this
        // value.
        this.bufferSize = BufferSizes.computeBufferSize(Lifecap.getDatabase().getSampleRate(fragment.selectedFile));
    }

    protected Boolean exportFile(Void... params) { // runs in background thread
        if (fragment.selectedFile != null) {
            File dir = Lifecap.getAppDirectory();
            FileOutputStream out;
            try {
                // The destination name is the record's file name with the Lifecap.LOG_PREFIX
                // length cut from its start and spaces turned into underscores. For example, a
                // name made of the prefix followed by "my rec" becomes "my_rec".
                outputPath = fragment.selectedFile.getName().substring(Lifecap.LOG_PREFIX.length())
                        .replace(" ", "_");
                outputPath = dir.getAbsolutePath() + "/" + outputPath;
                out = new FileOutputStream(outputPath);
            } catch (FileNotFoundException e) {
                Lifecap.logError(e);
                return false;
            }

            FileInputStream in;
            try {
                in = new FileInputStream(fragment.selectedFile);
            } catch (FileNotFoundException e) {
                Lifecap.logError(e);
                try {
                    // The output stream is already open at this point, so it is closed before
                    // returning false to release the file.
                    out.close();
                } catch (IOException e1) {
                    Lifecap.logError(e1);
                }
                return false;
            }

            long totalRead = 0;
            int read;
            byte[] buffer = new byte[this.bufferSize * 2];

            try {
                // Stops once the source's length in bytes has been copied or the stream ends,
                // whichever comes first.
                while (totalRead < fragment.selectedFile.length()) {
                    read = in.read(buffer, 0, this.bufferSize);
                    if (read == -1) break;
                    out.write(buffer, 0, read);
                    totalRead += read;
                }
            } catch (IOException e) {
                Lifecap.logError(e);
                return false;
            } finally {
                try {
                    in.close();
                    out.close();
                } catch (IOException e) {
                    Lifecap.logError(e);
                }
            }
        }
        return true;
    }

    protected void updateProgress(Integer... values) { // runs in UI thread
        fragment.progressDialog.setProgress(values[0]);
    }

    protected void showResult(Boolean result) { // runs in UI thread
        if (result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
            builder.setTitle(R.string.exported);
            // The message shows the destination path from its "/Lifecaps" segment onward rather
            // than the full absolute path.
            builder.setMessage(fragment.getString(R.string.exported_to,
                    outputPath.substring(outputPath.indexOf("/Lifecaps"))))
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok, new ExportDoneListener(this));
            builder.create().show();
        }
        // The progress dialog is dismissed whether or not the export succeeded.
        if (fragment.progressDialog != null) {
            fragment.progressDialog.dismiss();
        }
    }
}
