package nortabex.lifecap.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.R;

/**
 * Opens a confirm dialog. The positive label is the opposite of the stored phone setting, and the
 * callback runs for either label.
 */
public class PhoneSwitcherDialog implements View.OnClickListener {

    private Activity activity;
    private DialogInterface.OnClickListener dialogListener = new PhoneSwitcherListener(this);
    PhoneSwitcherCallback callback;

    public PhoneSwitcherDialog(Activity activity, PhoneSwitcherCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        final android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(activity)
                        .setMessage(R.string.phone_switcher_text)
                        .setNegativeButton(R.string.cancel, dialogListener)
                        .setTitle(R.string.phone_switcher_title);
        if (Lifecap.getPreferences().isPhoneEnabled()) {
            builder.setPositiveButton(R.string.disable, dialogListener);
        } else {
            builder.setPositiveButton(R.string.enable, dialogListener);
        }
        builder.show();
    }
}
