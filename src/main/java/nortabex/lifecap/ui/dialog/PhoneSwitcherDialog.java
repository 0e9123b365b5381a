package nortabex.lifecap.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.R;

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
        final android.support.v7.a.t builder =
                new android.support.v7.a.t(activity)
                        .b(R.string.phone_switcher_text)
                        .b(R.string.cancel, dialogListener)
                        .a(R.string.phone_switcher_title);
        if (Lifecap.getPreferences().isPhoneEnabled()) {
            builder.a(R.string.disable, dialogListener);
        } else {
            builder.a(R.string.enable, dialogListener);
        }
        builder.c();
    }
}
