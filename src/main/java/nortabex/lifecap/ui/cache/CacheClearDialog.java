/*
 * Asks the user to confirm clearing the cache and hands the supplied callback to a
 * ClearConfirmListener. The listener runs the callback only for the positive button. When
 * Lifecap.isStorageMounted reports false, no dialog appears, the no-storage error is shown
 * instead, and the callback never runs.
 */
package nortabex.lifecap.ui.cache;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.R;

public class CacheClearDialog {

    private Context context;

    public CacheClearDialog(Context context) {
        this.context = context;
    }

    /**
     * One listener serves both buttons and ignores the negative one, so Cancel only closes the
     * dialog.
     */
    public void confirmAndClear(CacheClearCallback action) {
        if (Lifecap.isStorageMounted()) {
            ClearConfirmListener actionListener = new ClearConfirmListener(this, action);

            new AlertDialog.Builder(this.context)
                    .setMessage(R.string.confirm_delete_cache)
                    .setTitle(R.string.clear_cache)
                    .setPositiveButton(R.string.ok, actionListener)
                    .setNegativeButton(R.string.cancel, actionListener)
                    .show();
        } else {
            Lifecap.showNoStorageError(this.context);
        }
    }
}
