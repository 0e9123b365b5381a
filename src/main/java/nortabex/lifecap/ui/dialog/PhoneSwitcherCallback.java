package nortabex.lifecap.ui.dialog;

/**
 * Called when the phone switcher dialog's positive button is pressed.
 */
public interface PhoneSwitcherCallback {
    void onConfirm();
}
