package nortabex.lifecap.ui.dialog;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TimePicker;
import android.widget.Toast;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.R;

class StopTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final StopTimeClickListener parent;

    StopTimeSetListener(StopTimeClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        // Applies only when neither the new stop nor the start is 00:00. A stop at or before the
        // start, or equal to the current stop, is refused with a toast. Example: with start 22:00,
        // 21:00 and 22:00 are refused but 22:01 is taken.
        if (((hour != 0) ||
                (minute != 0)) &&
                ((parent.dialog.startHour != 0) ||
                        (parent.dialog.startMinute != 0)) &&
                (((hour <= parent.dialog.startHour) &&
                        ((hour != parent.dialog.startHour) ||
                                (minute <= parent.dialog.startMinute))) ||
                ((hour == parent.dialog.stopHour) &&
                        (minute == parent.dialog.stopMinute)))) {
            Toast.makeText(parent.dialog.activity,
                    parent.dialog.activity.getString(R.string.stop_time_error),
                    Toast.LENGTH_SHORT).show();
        } else {
            parent.dialog.stopHour = hour;
            parent.dialog.stopMinute = minute;
            parent.dialog.showStopTime(parent.stopView);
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
