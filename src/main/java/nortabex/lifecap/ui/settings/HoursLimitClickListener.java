/*
 * Handles the confirm dialog for a new hours limit. On the positive button it copies the picker's
 * value into the preference, persists it and refreshes the summary. Any other button changes
 * nothing.
 */
package nortabex.lifecap.ui.settings;

import android.content.DialogInterface;

/**
 * Listens user's click in alert dialog
 */
class HoursLimitClickListener implements DialogInterface.OnClickListener {

    final HoursLimitPreference preference;

    HoursLimitClickListener(HoursLimitPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                this.preference.hours = this.preference.hoursPicker.getValue();
                this.preference.persistInt(this.preference.hours);
                this.preference.updateSummary();
                break;
        }
    }
}
