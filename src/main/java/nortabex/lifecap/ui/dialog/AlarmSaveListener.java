package nortabex.lifecap.ui.dialog;

import android.view.View;
import android.widget.Toast;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.R;

/**
 * Becomes the positive button's handler once a value changes while the alarm is on. Nothing is
 * stored unless a day is selected; the dialog closes in both cases.
 */
class AlarmSaveListener implements View.OnClickListener {
    final AlarmDialog dialog;

    AlarmSaveListener(AlarmDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        boolean atLeastOne = false;
        for (final boolean day : dialog.days) {
            if (day) {
                atLeastOne = true;
                break;
            }
        }
        if (atLeastOne) {
            Lifecap.getPreferences().setAlarmStartTime(dialog.startHour, dialog.startMinute);
            Lifecap.getPreferences().setAlarmStopTime(dialog.stopHour, dialog.stopMinute);
            Lifecap.getPreferences().setAlarmDays(dialog.days);
            // The old alarm is cancelled before the new values are scheduled.
            Lifecap.getAlarmScheduler().cancelAlarm();
            Lifecap.getAlarmScheduler().scheduleAlarm();
        } else {
            Toast.makeText(dialog.activity,
                    dialog.activity.getString(R.string.alarm_day_error),
                    Toast.LENGTH_SHORT).show();
        }
        dialog.dialog.cancel();
    }

}
