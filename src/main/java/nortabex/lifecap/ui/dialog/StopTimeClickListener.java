package nortabex.lifecap.ui.dialog;

import android.app.TimePickerDialog;
import android.view.View;
import android.widget.TextView;

class StopTimeClickListener implements View.OnClickListener {
    final AlarmDialog dialog;
    final TextView stopView;

    StopTimeClickListener(AlarmDialog owner, TextView stopView) {
        this.dialog = owner;
        this.stopView = stopView;
    }

    @Override
    public void onClick(View v) {
        // Opens a 24-hour picker set to the current stop; StopTimeSetListener checks the chosen
        // time.
        new TimePickerDialog(dialog.activity,
                new StopTimeSetListener(this),
                dialog.stopHour, dialog.stopMinute, true).show();
    }
}
