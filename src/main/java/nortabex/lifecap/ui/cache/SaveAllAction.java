/*
 * Runs when the user confirms saving the whole selected entry. It shows a cancellable progress
 * dialog and asks the service to save from the entry's start offset to its end offset.
 * SaveStatusReceiver later dismisses the dialog.
 */
package nortabex.lifecap.ui.cache;

import android.app.ProgressDialog;

import nortabex.lifecap.R;

class SaveAllAction implements SaveConfirmCallback {
    final CacheFragment fragment;

    SaveAllAction(CacheFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onConfirm() {
        // Without a ready selection there is no entry to take offsets from, so nothing happens.
        if (fragment.selection.isReady()) {
            fragment.progressDialog = new ProgressDialog(fragment.getActivity());
            fragment.progressDialog.setMessage(fragment.getString(R.string.saving_fragment));
            fragment.progressDialog.setCancelable(true);
            fragment.progressDialog.setOnCancelListener(new SaveAllCancelListener(this));
            fragment.progressDialog.show();
            fragment.cacheService.saveRange(
                    fragment.selection.getEntry().getOffset(fragment.cacheService.getSession()),
                    fragment.selection.getEntry().getEndOffset(fragment.cacheService.getSession()));
            // Playback stops once the save is requested, as it does for range saves.
            fragment.stopPlayback();
        }
    }
}
