package nortabex.lifecap.ui.dialog;

import android.app.TimePickerDialog;
import android.view.View;
import android.widget.TextView;

class StartTimeClickListener implements View.OnClickListener {
    final AlarmDialog dialog;
    final TextView startView;

    StartTimeClickListener(AlarmDialog owner, TextView startView) {
        this.dialog = owner;
        this.startView = startView;
    }

    @Override
    public void onClick(View v) {
        // Opens a 24-hour picker set to the current start; StartTimeSetListener checks the chosen
        // time.
        new TimePickerDialog(dialog.activity,
                new StartTimeSetListener(this),
                dialog.startHour, dialog.startMinute, true).show();
    }
}
