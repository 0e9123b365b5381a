package nortabex.lifecap.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.R;

/**
 * Opens the alarm dialog. It holds the start and stop times and the seven day flags that the child
 * listeners read and change until one of them stores them.
 */
public class AlarmDialog implements View.OnClickListener {

    Activity activity;
    AlarmSavedCallback callback;

    // Default values if not set
    int startHour = 0, startMinute = 0,
            stopHour = 0, stopMinute = 0;
    /**
     * One flag per day view, alarm_0 to alarm_6. It is replaced by the stored days each time the
     * dialog opens.
     */
    boolean[] days = new boolean[7];

    android.support.v7.app.AlertDialog dialog;

    private DialogInterface.OnClickListener okListener = new AlarmOkListener(this);
    View.OnClickListener updateListener = new AlarmSaveListener(this);

    public AlarmDialog(Activity activity, AlarmSavedCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Pads hour and minute to two digits, so 7 and 5 show as "07:05". showStartTime does the same
     * for the start.
     */
    final void showStopTime(TextView stopTime) {
        String hours = String.valueOf(stopHour);
        if (hours.length() == 1) {
            hours = "0" + hours;
        }
        String minutes = String.valueOf(stopMinute);
        if (minutes.length() == 1) {
            minutes = "0" + minutes;
        }
        stopTime.setText(activity.getString(R.string.stop_time, hours + ":" + minutes));
    }

    final void showStartTime(TextView startTime) {
        String hours = String.valueOf(startHour);
        if (hours.length() == 1) {
            hours = "0" + hours;
        }
        String minutes = String.valueOf(startMinute);
        if (minutes.length() == 1) {
            minutes = "0" + minutes;
        }
        startTime.setText(activity.getString(R.string.start_time, hours + ":" + minutes));
    }

    final void styleDay(TextView tv, boolean state) {
        if (state) {
            tv.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.black_almost));
            tv.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.bg_week_day_24dp));
        } else {
            tv.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, android.R.color.white));
            tv.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(activity, android.R.color.transparent));
        }
    }

    @Override
    public void onClick(View v) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity)
                .setNegativeButton(R.string.cancel, okListener)
                .setTitle(R.string.alarm_switcher_title);

        // The positive label follows the stored alarm state. AlarmOkListener treats both labels
        // the same way and saves the values.
        if (Lifecap.getPreferences().isAlarmEnabled()) {
            builder.setPositiveButton(R.string.disable, okListener);
        } else {
            builder.setPositiveButton(R.string.enable, okListener);
        }

        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_alarm, null);
        final TextView[] daysViews = new TextView[]{
                (TextView) view.findViewById(R.id.alarm_0),
                (TextView) view.findViewById(R.id.alarm_1),
                (TextView) view.findViewById(R.id.alarm_2),
                (TextView) view.findViewById(R.id.alarm_3),
                (TextView) view.findViewById(R.id.alarm_4),
                (TextView) view.findViewById(R.id.alarm_5),
                (TextView) view.findViewById(R.id.alarm_6)};

        // Day toggles write into this array, and both save listeners store it.
        days = Lifecap.getPreferences().getAlarmDays();
        final View.OnClickListener listener = new DayToggleListener(this, daysViews);
        for (int i = 0; i < daysViews.length; i++) {
            styleDay(daysViews[i], days[i]);
            // The tag holds the day index that DayToggleListener reads back.
            daysViews[i].setTag(i);
            daysViews[i].setOnClickListener(listener);
        }

        // Each time is an {hour, minute} pair.
        final int[] start = Lifecap.getPreferences().getAlarmStartTime();
        final int[] stop = Lifecap.getPreferences().getAlarmStopTime();
        startHour = start[0];
        startMinute = start[1];
        stopHour = stop[0];
        stopMinute = stop[1];

        final TextView startView = (TextView) view.findViewById(R.id.alarm_start_time);
        showStartTime(startView);

        final TextView stopView = (TextView) view.findViewById(R.id.alarm_stop_time);
        showStopTime(stopView);

        startView.setOnClickListener(
                new StartTimeClickListener(this, startView));
        stopView.setOnClickListener(
                new StopTimeClickListener(this, stopView));

        builder.setView(view);
        // Kept in a field so the other listeners can reach its positive button and cancel it.
        dialog = builder.create();
        dialog.show();
    }
}
