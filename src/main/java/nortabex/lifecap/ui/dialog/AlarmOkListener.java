package nortabex.lifecap.ui.dialog;

import android.content.DialogInterface;
import android.widget.Toast;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.R;

class AlarmOkListener implements DialogInterface.OnClickListener {
    final AlarmDialog dialog;

    AlarmOkListener(AlarmDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // The times are stored even when the day check below fails.
                Lifecap.getPreferences().setAlarmStartTime(dialog.startHour, dialog.startMinute);
                Lifecap.getPreferences().setAlarmStopTime(dialog.stopHour, dialog.stopMinute);

                boolean atLeastOne = false;
                for (final boolean day : dialog.days) {
                    if (day) {
                        atLeastOne = true;
                        break;
                    }
                }
                // The days and onSaved need at least one selected day. Otherwise a toast is shown
                // and the stored days stay as they were.
                if (atLeastOne) {
                    Lifecap.getPreferences().setAlarmDays(dialog.days);
                    dialog.callback.onSaved();
                } else {
                    Toast.makeText(dialog.activity,
                            dialog.activity.getString(R.string.alarm_day_error),
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
