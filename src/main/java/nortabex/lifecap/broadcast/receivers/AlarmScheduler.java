/*
 * Schedules a single exact wake-up broadcast for the next start or stop of a daily time window,
 * limited to the weekdays enabled in preferences. scheduleAlarm reads the start and stop times and
 * the day flags, finds the first enabled day from today onward in Monday-first order, then picks
 * today's start if still ahead, else today's stop, else the start on the next enabled day. The
 * broadcast carries an extra of 1 for a start and 0 for a stop. cancelAlarm builds the same action
 * and request code so it reaches the alarm that scheduleAlarm set.
 */
package nortabex.lifecap.broadcast.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateUtils;

import nortabex.lifecap.Lifecap;

import java.util.Calendar;

public class AlarmScheduler {

    private AlarmManager alarmManager;
    private Context context;
    public static String ALARM_ACTION = "nortabex.alarm";
    public static String ACTION_EXTRA = "nortabex.alarm.action";
    /**
     * Shared by scheduleAlarm and cancelAlarm; both must use the same value for the cancel to
     * match the scheduled broadcast.
     */
    private int requestCode = 22;

    /**
     * Index i here is the position used into the preference day flags, so those flags must hold
     * seven entries in Monday-first order.
     */
    private int[] daysOfWeek = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

    /**
     * Returns -1 only for values outside this table; DAY_OF_WEEK from a Calendar is always one of
     * these seven.
     */
    private int indexOfDay(int day){
        for (int i = 0; i < daysOfWeek.length; i++){
            if(daysOfWeek[i] == day){
                return i;
            }
        }
        return -1;
    }

    public AlarmScheduler(Context context) {
        this.context = context;
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    }

    public void scheduleAlarm() {
        // Each time array is read as {hour, minute}.
        int[] startTime = Lifecap.getPreferences().getAlarmStartTime();
        int[] endTime = Lifecap.getPreferences().getAlarmStopTime();
        Calendar startDate = Calendar.getInstance();
        startDate.set(Calendar.HOUR_OF_DAY, startTime[0]);
        startDate.set(Calendar.MINUTE, startTime[1]);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MILLISECOND, 0);

        Calendar endDate = Calendar.getInstance();
        endDate.set(Calendar.HOUR_OF_DAY, endTime[0]);
        endDate.set(Calendar.MINUTE, endTime[1]);
        endDate.set(Calendar.SECOND, 0);
        endDate.set(Calendar.MILLISECOND, 0);

        // the days run Monday first, whatever the locale's first day of the week
        startDate.setFirstDayOfWeek(Calendar.MONDAY);
        endDate.setFirstDayOfWeek(Calendar.MONDAY);

        Calendar currentDate = Calendar.getInstance();
        boolean scheduleAlarm = false;

        boolean[] daysArray = Lifecap.getPreferences().getAlarmDays();

        // With no day enabled nothing is scheduled and any alarm already set is left in place.
        for(int i = 0; i < daysArray.length; i++){
            if(daysArray[i]){
                scheduleAlarm = true;
                break;
            }
        }

        boolean isStart = false;

        if(scheduleAlarm){
            int index = indexOfDay(currentDate.get(Calendar.DAY_OF_WEEK));

            // Terminates because at least one flag is known to be true; e.g. today Wednesday
            // (index 2) with only Monday enabled steps 3, 4, 5, 6, then wraps to 0.
            for(;;){
                if(daysArray[index]){
                    break;
                }else{
                    if(index < daysArray.length-1){
                        index++;
                    }else{
                        index = 0;
                    }
                }
            }

            // A smaller index means the search wrapped past Sunday, so the chosen day falls in the
            // following week and startDate is pushed one week ahead first.
            if(index < indexOfDay(currentDate.get(Calendar.DAY_OF_WEEK))){
                startDate.setTimeInMillis(startDate.getTimeInMillis() + DateUtils.WEEK_IN_MILLIS);
                endDate.setTimeInMillis(startDate.getTimeInMillis() + DateUtils.WEEK_IN_MILLIS);
            }

            startDate.set(Calendar.DAY_OF_WEEK, daysOfWeek[index]);
            endDate.set(Calendar.DAY_OF_WEEK, daysOfWeek[index]);

            Calendar resultDate;

            // Today's start wins if still ahead, then today's stop; only when both have passed is
            // the next enabled day searched.
            if(startDate.after(currentDate)){
                resultDate = startDate;
                isStart = true;
            }else{

                if(endDate.after(currentDate)){
                    resultDate = endDate;
                }else{

                    // The search restarts from the day after the chosen one, wrapping Sunday to
                    // Monday.
                    index ++;

                    if(index > daysArray.length - 1){
                        index = 0;
                    }

                    for(;;){
                        if(daysArray[index]){
                            break;
                        }else{
                            if(index < daysArray.length-1){
                                index++;
                            }else{
                                index = 0;
                            }
                        }
                    }

                    // The <= covers returning to today's own index: with only Friday enabled and
                    // Friday's stop already past, the search ends back on index 4, so the start
                    // moves a full week ahead.
                    if(index <= indexOfDay(currentDate.get(Calendar.DAY_OF_WEEK))){
                        startDate.setTimeInMillis(startDate.getTimeInMillis() + DateUtils.WEEK_IN_MILLIS);
                    }

                    startDate.set(Calendar.DAY_OF_WEEK, daysOfWeek[index]);

                    resultDate = startDate;
                    isStart = true;
                }
            }

            if(resultDate.after(currentDate)){

                Intent alarmIntent = new Intent(ALARM_ACTION);
                alarmIntent.putExtra(ACTION_EXTRA, isStart ? 1 : 0);

                // FLAG_CANCEL_CURRENT drops any earlier pending intent with this request code, so
                // the new start/stop extra takes effect.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                // From API 23 the exact variant also fires during Doze; the plain set used on
                // older releases may be delivered inexactly on API 19 and later.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, resultDate.getTimeInMillis(), pendingIntent);
                }else{
                    alarmManager.set(AlarmManager.RTC_WAKEUP, resultDate.getTimeInMillis(), pendingIntent);
                }

            }else{
                Lifecap.logMessage("alarm error");
                cancelAlarm();
            }
        }
    }

    /**
     * Extras are ignored when intents are matched, so an intent with only the action and the same
     * request code matches the scheduled one.
     */
    public void cancelAlarm(){
        Intent alarmIntent = new Intent(ALARM_ACTION);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
    }
}
