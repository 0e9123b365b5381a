/*
 * Cancelling the progress dialog during a range save asks the service to abort it through
 * cancelSaving.
 */
package nortabex.lifecap.ui.cache;

import android.content.DialogInterface;

class FlagSaveCancelListener implements DialogInterface.OnCancelListener {
    final FlagSaveClickListener owner;

    FlagSaveCancelListener(FlagSaveClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        owner.fragment.cacheService.cancelSaving();
    }
}
