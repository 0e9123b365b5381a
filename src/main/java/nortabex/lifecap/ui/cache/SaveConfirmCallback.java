package nortabex.lifecap.ui.cache;

/**
 * Called only when the user confirms the save dialog.
 */
public interface SaveConfirmCallback {
    void onConfirm();
}
