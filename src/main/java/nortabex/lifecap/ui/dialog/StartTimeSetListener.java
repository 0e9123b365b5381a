package nortabex.lifecap.ui.dialog;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TimePicker;
import android.widget.Toast;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.R;

class StartTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final StartTimeClickListener parent;

    StartTimeSetListener(StartTimeClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        // Applies only when neither the new start nor the stop is 00:00. A start at or after the
        // stop, or equal to the current start, is refused with a toast. Example: with stop 08:30,
        // 08:30 and 09:15 are refused but 08:29 is taken.
        if (((hour != 0) ||
                (minute != 0)) &&
                ((parent.dialog.stopHour != 0) ||
                        (parent.dialog.stopMinute != 0)) &&
                (((hour >= parent.dialog.stopHour) &&
                        ((hour != parent.dialog.stopHour) ||
                                (minute >= parent.dialog.stopMinute))) ||
                ((hour == parent.dialog.startHour) &&
                        (minute == parent.dialog.startMinute)))) {
            Toast.makeText(parent.dialog.activity,
                    parent.dialog.activity.getString(R.string.start_time_error),
                    Toast.LENGTH_SHORT).show();
        } else {
            parent.dialog.startHour = hour;
            parent.dialog.startMinute = minute;
            parent.dialog.showStartTime(parent.startView);
            // Changing a value while the alarm is on turns the positive button into an update
            // button.
            if (Lifecap.getPreferences().isAlarmEnabled()) {
                final Button button = parent.dialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setText(parent.dialog.activity.getString(R.string.update));
                button.setOnClickListener(parent.dialog.updateListener);
                button.invalidate();
            }
        }
    }
}
