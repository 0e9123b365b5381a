/*
 * A dialog preference for choosing the recording sample rate from those the device's audio input
 * accepts. A static probe runs while supportedRates is null to mark which of the five fixed rates
 * work and to pick a default. The constructor builds parallel label and rate lists from that
 * probe. The dialog shows the labels as a single-choice list. A changed choice made while not
 * recording leads to a confirm dialog, whose QualityClickListener stores the value.
 */
package nortabex.lifecap.ui.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.R;

import java.util.ArrayList;

/**
 * Preference for setting record quality
 */
public class QualityPreference extends DialogPreference {

    ListView listView;
    /**
     * labels and rates are parallel lists: index i of each describes the same supported rate.
     */
    ArrayList<String> labels = new ArrayList<>();
    ArrayList<Integer> rates = new ArrayList<>();
    /**
     * The stored sample rate in Hz, set from the persisted or default value during initial setup.
     */
    Integer selectedRate;
    DialogInterface.OnClickListener clickListener;
    private SettingsActivity settingsActivity;
    /**
     * The probe result shared by all instances, indexed like sampleRates.
     */
    private static boolean[] supportedRates = null;
    private static int defaultSampleRate;
    /**
     * Candidate rates in Hz, highest first, so the first supported one becomes the default. The
     * quality_levels array is read by the same index.
     */
    private static int[] sampleRates = { 44100, 22050, 16000, 11025, 8000 };

    public QualityPreference(Context context, AttributeSet attrs) {

        super(context, attrs);
        clickListener = new QualityClickListener(this);
        setDialogLayoutResource(R.layout.preference_quality);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
        setDialogTitle(context.getString(R.string.recording_quality));
        loadSupportedRates();
        String[] items = getContext().getResources().getStringArray(R.array.quality_levels);
        for (int i = 0; i < sampleRates.length; i++) {
            // Unsupported rates are left out of both lists, so list positions can differ from
            // sampleRates indexes.
            if (supportedRates[i]) {
                labels.add(items[i]);
                rates.add(sampleRates[i]);
            }
        }
        settingsActivity = (SettingsActivity) context;
    }

    private static void loadSupportedRates() {

        if (supportedRates == null) {
            supportedRates = new boolean[]{ false, false, false, false, false };
            for (int i = 0; i < sampleRates.length; i++) {
                // A positive minimum buffer size for mono 16-bit PCM counts as support, because
                // AudioRecord reports errors as negative codes.
                if (AudioRecord.getMinBufferSize(sampleRates[i],
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0) {
                    supportedRates[i] = true;
                }
            }
            // Picks the first, and so highest, supported rate. For example, if only 16000 and 8000
            // work, the default is 16000. If none work, every pass sets 44100.
            for (int i = 0; i < sampleRates.length; i++) {
                if (supportedRates[i]) {
                    defaultSampleRate = sampleRates[i];
                    break;
                }
                else {
                    defaultSampleRate = 44100;
                }
            }
        }
    }

    public static int getDefaultSampleRate() {

        loadSupportedRates();
        return defaultSampleRate;
    }

    @Override
    protected View onCreateDialogView() {

        return super.onCreateDialogView();
    }

    @Override
    protected void onBindDialogView(View view) {

        super.onBindDialogView(view);
        listView = (ListView) view.findViewById(R.id.list_view);
        ArrayAdapter adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_list_item_single_choice, labels);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        // Checks the row of the stored rate, or the first row if that rate is not among the
        // supported ones.
        listView.setItemChecked(indexOfRate(selectedRate), true);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        // Reads the checked row's rate on every close, including a cancel.
        boolean rateChanged = !selectedRate.equals(rates.get(listView.getCheckedItemPosition()));
        if (positiveResult && rateChanged  &&  this.listView != null  &&  labels != null) {
            if (!settingsActivity.isRecording()) {
                new AlertDialog.Builder(getContext())
                        .setMessage(R.string.confirm_change_quality)
                        .setTitle(R.string.confirm_change_quality_title)
                        .setPositiveButton(R.string.ok, this.clickListener)
                        .setNegativeButton(R.string.cancel, this.clickListener)
                        .show();
            }
            else {
                Lifecap.showRecordingError(settingsActivity);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {

        return getDefaultSampleRate();
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {

        super.onSetInitialValue(restorePersistedValue, defaultValue);
        if (restorePersistedValue) {
            // Falls back to the probed default when nothing has been persisted yet.
            selectedRate = this.getPersistedInt(getDefaultSampleRate());
        }
        else {
            selectedRate = (Integer) defaultValue;
            persistInt(selectedRate);
        }
        // A stored rate the device no longer supports shows the first label.
        setSummary(labels.get(indexOfRate(selectedRate)));
    }

    // redeclared so the dialog listener in this package can reach it
    @Override
    protected boolean persistInt(int value) {

        return super.persistInt(value);
    }

    @Override
    protected Parcelable onSaveInstanceState() {

        final Parcelable parcelable = super.onSaveInstanceState();
        // Persistent preferences keep their value in storage, so only non-persistent ones carry
        // the rate in the instance state.
        if (isPersistent()) {
            return parcelable;
        }
        final QualitySavedState savedState = new QualitySavedState(parcelable);
        savedState.rate = selectedRate;
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {

        if (state == null || !state.getClass().equals(QualitySavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }
        final QualitySavedState savedState = (QualitySavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // The saved rate is applied to the list, so the dialog view must already be bound.
        listView.setItemChecked(indexOfRate(savedState.rate), true);
    }

    /**
     * Searches rates in order and returns 0 when the rate is absent, so callers fall back to the
     * first entry.
     */
    private int indexOfRate(int rate) {

        for (int i = 0; i < rates.size(); i++) {
            if (rates.get(i) == rate) {
                return i;
            }
        }
        return 0;
    }
}
