package nortabex.lifecap.ui.dialog;

import android.content.DialogInterface;

class PhoneSwitcherListener implements DialogInterface.OnClickListener {
    final PhoneSwitcherDialog owner;

    PhoneSwitcherListener(PhoneSwitcherDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button calls back; the negative one just closes.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                owner.callback.onConfirm();
        }
    }
}
