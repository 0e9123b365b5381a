/*
 * Recomputes the storage estimate in the hours-limit dialog whenever the picker value changes. It
 * uses the new value rather than the stored limit.
 */
package nortabex.lifecap.ui.settings;

import android.widget.NumberPicker;

/**
 * Listens changes on picker's value
 */
class HoursLimitValueListener implements NumberPicker.OnValueChangeListener {

    final HoursLimitPreference preference;

    HoursLimitValueListener(HoursLimitPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        this.preference.showSpaceInfo(newVal);
    }
}
