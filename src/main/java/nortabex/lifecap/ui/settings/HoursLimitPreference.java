/*
 * A dialog preference for choosing a recording cache limit of 1 to 24 hours. It shows how much
 * storage that many hours would need compared with the available space. Binding the dialog sets up
 * the picker and the space estimate, and HoursLimitValueListener refreshes the estimate as the
 * picker moves. Closing with a changed value either requests a purchase first or goes straight to
 * a confirm dialog. The new value is stored only by the confirm dialog's positive button in
 * HoursLimitClickListener.
 */
package nortabex.lifecap.ui.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.R;
import nortabex.lifecap.service.bitrate.BitrateCalculator;

import java.io.File;

/**
 * Preference for setting cache limit
 */
public class HoursLimitPreference extends DialogPreference implements PurchaseConfirmListener {

    /**
     * The picker in the bound dialog. It is null until onBindDialogView runs and is read later by
     * the click listener.
     */
    NumberPicker hoursPicker;
    /**
     * The stored limit, from 1 to 24. It also indexes hourLabels, offset by one.
     */
    int hours;
    private TextView spaceInfoView;
    /**
     * Usable bytes in the external files directory plus the service's current cache size.
     */
    private long freeSpace;
    private String[] hourLabels;
    private DialogInterface.OnClickListener dialogClickListener = new HoursLimitClickListener(this);
    private SettingsActivity settingsActivity;

    public HoursLimitPreference(Context context, AttributeSet attrs) {

        super(context, attrs);
        setDialogLayoutResource(R.layout.preference_cache_size);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogTitle(context.getString(R.string.cache_limit));
        setDialogIcon(null);
        settingsActivity = (SettingsActivity) context;
        // Labels are built once. Index i-1 holds the text for i hours, matching the picker range
        // of 1 to 24 set in onBindDialogView.
        hourLabels = new String[24];
        for (int i = 1; i <= 24; i++) {
            hourLabels[i-1] = i + " " + Lifecap.pluralForm(i,
                    settingsActivity.getString(R.string.hour0),
                    settingsActivity.getString(R.string.hour1),
                    settingsActivity.getString(R.string.hour2));
        }
    }

    @Override
    protected View onCreateDialogView() {

        return super.onCreateDialogView();
    }

    @Override
    protected void onBindDialogView(View view) {

        super.onBindDialogView(view);
        spaceInfoView = (TextView) view.findViewById(R.id.space_info);
        hoursPicker = (NumberPicker) view.findViewById(R.id.numberPicker);
        hoursPicker.setMaxValue(24);
        hoursPicker.setMinValue(1);
        hoursPicker.setOnValueChangedListener(new HoursLimitValueListener(this));
        hoursPicker.setDisplayedValues(hourLabels);
        hoursPicker.setValue(hours);
        File cacheDir = settingsActivity.getExternalFilesDir(null);
        // Without an external files directory, the space line is left as it was.
        if (cacheDir != null) {
            freeSpace = cacheDir.getUsableSpace();
            freeSpace += settingsActivity.getCacheSize();
            showSpaceInfo(hours);
        }
    }

    void showSpaceInfo(int hours) {

        // The estimate is bytes per hour at the current sample rate times the given hours. For
        // example, 3 hours is three times hoursToBytes.
        long recordsSize = BitrateCalculator.hoursToBytes(Lifecap.getPreferences().getSampleRate()) * hours;
        spaceInfoView.setText(settingsActivity.getString(R.string.space_info,
                formatBytes(recordsSize), formatBytes(freeSpace)));
        // The text turns red when the estimate would leave less than 512 MiB (1073741824 / 2
        // bytes) of the available space.
        if (recordsSize > freeSpace - 1073741824L / 2L) {
            spaceInfoView.setTextColor(ContextCompat.getColor(settingsActivity, R.color.red));
        }
        else {
            spaceInfoView.setTextColor(ContextCompat.getColor(settingsActivity, R.color.dialog_text));
        }
    }

    private String formatBytes(long bytes) {

        // Counts whole gibibytes first, then the whole mebibytes left over. For example,
        // 1610612736 bytes gives "1 GB 512 MB", and anything under 1 MiB gives an empty string.
        int gb = (int) Math.floor(bytes / (1024 * 1024 * 1024));
        int mb = (int) Math.floor((bytes - gb * (1024L * 1024 * 1024)) / (1024 * 1024));
        String result = "";
        if (gb > 0) {
            result += gb + " " + getContext().getString(R.string.gb) + " ";
        }
        if (mb > 0) {
            result += mb + " " + settingsActivity.getString(R.string.mb);
        }
        return result;
    }

    private void confirmChange() {

        // The limit cannot be changed while recording. An error is shown instead of the confirm
        // dialog.
        if (!settingsActivity.isRecording()) {
            new AlertDialog.Builder(settingsActivity)
                    .setMessage(R.string.confirm_change_cache)
                    .setTitle(R.string.confirm_change_cache_title)
                    .setPositiveButton(R.string.ok, dialogClickListener)
                    .setNegativeButton(R.string.cancel, dialogClickListener)
                    .show();
        }
        else {
            Lifecap.showRecordingError(settingsActivity);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        if (positiveResult && hoursPicker != null) {
            int newHours = hoursPicker.getValue();
            // Nothing happens when the chosen value equals the stored limit.
            if (newHours != Lifecap.getPreferences().getHoursLimit()) {
                // Any value above one hour needs a purchase unless Lifecap.isPaused() is already
                // true. After a purchase, onConfirmed continues to the confirm dialog.
                if (newHours > 1 && !Lifecap.isPaused()) {
                    settingsActivity.requestPurchase(this);
                }
                else {
                    confirmChange();
                }
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {

        // The default limit is one hour.
        return 1;
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {

        super.onSetInitialValue(restorePersistedValue, defaultValue);
        if (restorePersistedValue) {
            // Falls back to 1 when nothing has been persisted yet.
            hours = this.getPersistedInt(1);
        }
        else {
            hours = (Integer) defaultValue;
            persistInt(hours);
        }
        updateSummary();
    }

    // redeclared so the dialog listener in this package can reach it
    @Override
    protected boolean persistInt(int value) {

        return super.persistInt(value);
    }

    final void updateSummary() {

        // Requires hours to be between 1 and 24, because the label index is hours minus one.
        setSummary(hourLabels[hours-1]);
    }

    @Override
    protected Parcelable onSaveInstanceState() {

        final Parcelable parcelable = super.onSaveInstanceState();
        // Persistent preferences keep their value in storage. Only non-persistent ones carry hours
        // in the instance state.
        if (isPersistent()) {
            return parcelable;
        }
        final HoursLimitSavedState savedState = new HoursLimitSavedState(parcelable);
        savedState.hours = hours;
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {

        // Any state that onSaveInstanceState here did not produce goes to the superclass
        // unchanged.
        if (state == null || !state.getClass().equals(HoursLimitSavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }
        final HoursLimitSavedState savedState = (HoursLimitSavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // The saved value goes into the picker, so the dialog view must already be bound.
        hoursPicker.setValue(savedState.hours);
    }

    @Override
    public void onConfirmed(boolean purchased) {

        // A false result leaves the limit unchanged.
        if (purchased) {
            confirmChange();
        }
    }
}
