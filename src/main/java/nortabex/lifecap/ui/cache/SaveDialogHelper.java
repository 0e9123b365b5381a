package nortabex.lifecap.ui.cache;

import android.content.Context;
import android.content.DialogInterface;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.R;

public class SaveDialogHelper {

    private Context context;

    public SaveDialogHelper(Context context) {
        this.context = context;
    }

    /**
     * Asks for confirmation before saving the whole fragment. Without mounted storage, an error is
     * shown instead and the callback never runs.
     */
    public void saveWholeFragment(SaveConfirmCallback callback) {
        if (Lifecap.isStorageMounted()) {
            final DialogInterface.OnClickListener listener = new SaveConfirmListener(this, callback);
            new android.support.v7.app.AlertDialog.Builder(context)
                    .setTitle(R.string.save_fragment)
                    .setMessage(R.string.confirm_save_whole_fragment)
                    .setPositiveButton(R.string.ok, listener)
                    .setNegativeButton(R.string.cancel, listener)
                    .show();
        } else {
            Lifecap.showNoStorageError(context);
        }
    }

}
