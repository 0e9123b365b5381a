package nortabex.lifecap.ui.dialog;

/**
 * Called after the alarm dialog's positive button stores the days.
 */
public interface AlarmSavedCallback {
    void onSaved();
}
