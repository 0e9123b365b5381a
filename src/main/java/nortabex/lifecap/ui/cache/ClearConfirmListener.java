/*
 * Dialog button handler that runs the callback for the positive button only; every other button
 * does nothing.
 */
package nortabex.lifecap.ui.cache;

import android.content.DialogInterface;

class ClearConfirmListener implements DialogInterface.OnClickListener {
    final CacheClearDialog owner;
    final CacheClearCallback action;

    ClearConfirmListener(CacheClearDialog owner, CacheClearCallback action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        switch (i) {
            // if positive
            case DialogInterface.BUTTON_POSITIVE:
                action.execute();
                break;
            default:
                break;
        }
    }
}
