package nortabex.lifecap.broadcast.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.Preferences;
import nortabex.lifecap.service.LifecapService;

public class EventActionReceiver extends BroadcastReceiver {

    public static final String TYPE_EXTRA = "t";
    public static final String START_EXTRA = "s";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Preferences preferences = Lifecap.getPreferences();
        if (AlarmScheduler.ALARM_ACTION.equals(action)) {
            if (preferences.isAlarmEnabled()) {
                startService(context, 3, intent.getIntExtra(AlarmScheduler.ACTION_EXTRA, 0) == 1);
                Lifecap.getAlarmScheduler().scheduleAlarm();
            }
        } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (preferences.isPhoneEnabled() && TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                startService(context, 2, true);
            } else if (preferences.isPhoneEnabled() && TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                startService(context, 2, false);
            }
        } else if (preferences.isScreenEnabled()) {
            startService(context, 1, Intent.ACTION_SCREEN_OFF.equals(action));
        }
    }

    private void startService(Context context, int type, boolean start) {
        Intent serviceIntent = new Intent(context, LifecapService.class);
        serviceIntent.putExtra("i", 3);
        serviceIntent.putExtra(TYPE_EXTRA, type);
        serviceIntent.putExtra(START_EXTRA, start);
        context.startService(serviceIntent);
    }
}
