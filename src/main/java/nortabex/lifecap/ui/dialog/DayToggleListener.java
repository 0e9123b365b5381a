package nortabex.lifecap.ui.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.R;

class DayToggleListener implements View.OnClickListener {
    final AlarmDialog dialog;
    final TextView[] dayViews;

    DayToggleListener(AlarmDialog owner,
                      TextView[] dayViews) {
        this.dialog = owner;
        this.dayViews = dayViews;
    }

    @Override
    public void onClick(View v) {
        final int position = (Integer) v.getTag();
        dialog.days[position] = !dialog.days[position];
        dialog.styleDay(dayViews[position], dialog.days[position]);
        // While the alarm is enabled, any change turns the positive button into an update button
        // handled by updateListener.
        if (Lifecap.getPreferences().isAlarmEnabled()) {
            final Button button = dialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            button.setText(dialog.activity.getString(R.string.update));
            button.setOnClickListener(dialog.updateListener);
            button.invalidate();
        }
    }
}
