/*
 * Handles the confirm dialog for a new recording quality. The positive button takes the sample
 * rate at the list's checked position, persists it and sets the label at the same position as the
 * summary. Any other button returns without change. This depends on rates and labels sharing one
 * index order.
 */
package nortabex.lifecap.ui.settings;

import android.content.DialogInterface;

/**
 * Listens user's click in alert dialog
 */
class QualityClickListener implements DialogInterface.OnClickListener {

    final QualityPreference preference;

    QualityClickListener(QualityPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {

        switch (button) {
            case DialogInterface.BUTTON_POSITIVE:
                this.preference.selectedRate = this.preference.rates.get(this.preference.listView.getCheckedItemPosition());
                this.preference.persistInt(this.preference.selectedRate);
                this.preference.setSummary(this.preference.labels.get(this.preference.listView.getCheckedItemPosition()));
                break;
            default:
                return;
        }
    }
}
