package nortabex.lifecap.ui.cache;

import android.content.DialogInterface;

class SaveConfirmListener implements DialogInterface.OnClickListener {
    final SaveDialogHelper owner;
    final SaveConfirmCallback callback;

    SaveConfirmListener(SaveDialogHelper owner, SaveConfirmCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both buttons share this listener. Only the positive one calls back; cancel just closes
        // the dialog.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                callback.onConfirm();
                break;
        }
    }
}
