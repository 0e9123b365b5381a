/*
 * Cancelling the whole-entry save dialog asks the service to abort saving.
 */
package nortabex.lifecap.ui.cache;

import android.content.DialogInterface;

class SaveAllCancelListener implements DialogInterface.OnCancelListener {
    final SaveAllAction owner;

    SaveAllCancelListener(SaveAllAction owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        owner.fragment.cacheService.cancelSaving();
    }
}
