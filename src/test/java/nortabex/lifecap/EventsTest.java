package nortabex.lifecap;

import android.Manifest;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.TextView;

import nortabex.lifecap.broadcast.receivers.AlarmScheduler;
import nortabex.lifecap.cache.model.CacheFragment;
import nortabex.lifecap.ui.dialog.RecorderFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    private final TimeZone zone = TimeZone.getDefault();
    private AppHost host;

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private void start(String... granted) {
        Microphone.install(20);
        host = AppHost.start(true);
        shadowOf(host.app).grantPermissions(granted);
    }

    private Button button(int id) {
        return host.view(RecorderFragment.class, id);
    }

    private ArrayList<Integer> recordedTypes() {
        ArrayList<Integer> types = new ArrayList<>();
        for (CacheFragment fragment : host.binder.getFragments()) {
            types.add(fragment.getType());
        }
        return types;
    }

    @Test
    public void screenOffRecordsUntilTheScreenIsOnWhenTheEventIsOn() throws Exception {
        start(Manifest.permission.RECORD_AUDIO);
        host.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertFalse(host.binder.isRecordingActive());

        button(R.id.screen_event).performClick();
        assertEquals("Screen event: on", button(R.id.screen_event).getText().toString());
        host.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(host.binder.isRecordingActive());
        Thread.sleep(100);
        host.broadcast(new Intent(Intent.ACTION_SCREEN_ON));

        assertFalse(host.binder.isRecordingActive());
        assertEquals(1, recordedTypes().size());
        assertEquals(Integer.valueOf(1), recordedTypes().get(0));
    }

    @Test
    public void aStopEventOfAnotherTypeLeavesRecordingOn() {
        start(Manifest.permission.RECORD_AUDIO);
        button(R.id.screen_event).performClick();
        button(R.id.record_button).performClick();

        host.broadcast(new Intent(Intent.ACTION_SCREEN_ON));

        assertTrue(host.binder.isRecordingActive());
    }

    @Test
    public void aRefusedMicrophoneLeavesTheScreenEventOff() {
        start();
        button(R.id.screen_event).performClick();
        assertEquals(25, shadowOf(host.main.get()).getLastRequestedPermission().requestCode);
        host.main.get().onRequestPermissionsResult(25, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Recording needs the microphone", AppHost.dialogMessage());
        assertEquals("Screen event: off", button(R.id.screen_event).getText().toString());
    }

    @Test
    public void aCallRecordsFromOffHookToIdleOnceThePhoneEventIsConfirmed() throws Exception {
        start();
        button(R.id.phone_event).performClick();
        AppHost.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(23, shadowOf(host.main.get()).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        host.main.get().onRequestPermissionsResult(23,
                new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("Phone calls: on", button(R.id.phone_event).getText().toString());

        host.broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        assertTrue(host.binder.isRecordingActive());
        Thread.sleep(100);
        host.broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));

        assertFalse(host.binder.isRecordingActive());
        assertEquals(Integer.valueOf(2), recordedTypes().get(0));
    }

    @Test
    public void afterBootTheMicrophoneEventRecordsAndStorageBringsTheSessionBack() {
        Microphone.install(20);
        host = AppHost.start(false);
        assertFalse(host.binder.hasSession());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the phone sends it with a file: uri; Robolectric registers manifest filters without their data
        host.broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
        assertTrue(host.binder.hasSession());

        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Lifecap.getPreferences().setStartOnBootEnabled(true);
        host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertTrue(host.binder.isRecordingActive());
        host.binder.stopRecording(0);
        assertEquals(Integer.valueOf(0), recordedTypes().get(0));
    }

    // --- the weekly alarm

    /** Sets the local time of day by the time zone, so the alarm's clock can be moved. */
    private static void localTime(int hour, int minute) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long sinceMidnight = (utc.get(Calendar.HOUR_OF_DAY) * 60L + utc.get(Calendar.MINUTE)) * 60000L
                + utc.get(Calendar.SECOND) * 1000L + utc.get(Calendar.MILLISECOND);
        TimeZone.setDefault(new SimpleTimeZone((int) ((hour * 60L + minute) * 60000L + 30000L - sinceMidnight), "test"));
    }

    private static long next(int dayOfWeek, int hour, int minute) {
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, hour);
        next.set(Calendar.MINUTE, minute);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        while (next.get(Calendar.DAY_OF_WEEK) != dayOfWeek || !next.after(Calendar.getInstance())) {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        return next.getTimeInMillis();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private static void tap(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        AppHost.idle();
    }

    private int alarmAction() {
        return shadowOf(alarms().get(0).operation).getSavedIntent().getIntExtra(AlarmScheduler.ACTION_EXTRA, -1);
    }

    private void fireAlarm() {
        shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarms().get(0));
        AppHost.idle();
        host.deliverServiceStarts();
    }

    private static void setTime(AlertDialog alarmDialog, int viewId, int hour, int minute) {
        alarmDialog.findViewById(viewId).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    @Test
    public void theAlarmDialogRefusesBadTimesAndNoDay() {
        start(Manifest.permission.RECORD_AUDIO);
        button(R.id.alarm_event).performClick();
        AlertDialog alarmDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        setTime(alarmDialog, R.id.alarm_start_time, 8, 0);
        setTime(alarmDialog, R.id.alarm_stop_time, 9, 0);
        setTime(alarmDialog, R.id.alarm_start_time, 10, 0);
        assertEquals("The start must be before the stop", ShadowToast.getTextOfLatestToast());
        setTime(alarmDialog, R.id.alarm_stop_time, 7, 30);
        assertEquals("The stop must be after the start", ShadowToast.getTextOfLatestToast());
        assertEquals("Start: 08:00", ((TextView) alarmDialog.findViewById(R.id.alarm_start_time)).getText().toString());
        assertEquals("Stop: 09:00", ((TextView) alarmDialog.findViewById(R.id.alarm_stop_time)).getText().toString());

        tap(alarmDialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals("Choose at least one day", ShadowToast.getTextOfLatestToast());
        assertFalse(Lifecap.getPreferences().isAlarmEnabled());
        assertEquals(0, alarms().size());
    }

    @Test
    public void theAlarmStartsAndStopsRecordingAndSchedulesTheNext() {
        start(Manifest.permission.RECORD_AUDIO);
        localTime(7, 59);
        button(R.id.alarm_event).performClick();
        AlertDialog alarmDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int day = 0; day < 7; day++) {
            alarmDialog.findViewById(R.id.alarm_0 + day).performClick();
        }
        setTime(alarmDialog, R.id.alarm_start_time, 8, 0);
        setTime(alarmDialog, R.id.alarm_stop_time, 9, 0);
        tap(alarmDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Schedule: on", button(R.id.alarm_event).getText().toString());
        Calendar today = Calendar.getInstance();
        assertEquals(1, alarms().size());
        assertEquals(next(today.get(Calendar.DAY_OF_WEEK), 8, 0), alarms().get(0).triggerAtTime);
        assertEquals(1, alarmAction());

        localTime(8, 0);
        fireAlarm();
        assertTrue(host.binder.isRecordingActive());
        assertEquals(next(today.get(Calendar.DAY_OF_WEEK), 9, 0), alarms().get(0).triggerAtTime);
        assertEquals(0, alarmAction());

        localTime(9, 0);
        fireAlarm();
        assertFalse(host.binder.isRecordingActive());
        assertEquals(Integer.valueOf(3), recordedTypes().get(0));
        assertEquals(1, alarmAction());
        assertTrue(alarms().get(0).triggerAtTime > System.currentTimeMillis());

        button(R.id.alarm_event).performClick();
        AppHost.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(Lifecap.getPreferences().isAlarmEnabled());
        assertEquals(0, alarms().size());
    }

    @Test
    public void changingTheDaysOfAnEnabledAlarmUpdatesItAcrossTheWeeksEnd() {
        start(Manifest.permission.RECORD_AUDIO);
        Lifecap.getPreferences().setAlarmStartTime(8, 0);
        Lifecap.getPreferences().setAlarmStopTime(9, 0);
        Lifecap.getPreferences().setAlarmDays(new boolean[]{true, false, false, false, false, false, false});
        button(R.id.alarm_event).performClick();
        AppHost.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(next(Calendar.MONDAY, 8, 0), alarms().get(0).triggerAtTime);

        button(R.id.alarm_event).performClick();
        AlertDialog alarmDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        alarmDialog.findViewById(R.id.alarm_0).performClick();
        alarmDialog.findViewById(R.id.alarm_6).performClick();
        assertEquals("Update", alarmDialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        AppHost.tapDialog(DialogInterface.BUTTON_POSITIVE);

        assertEquals(1, alarms().size());
        assertEquals(next(Calendar.SUNDAY, 8, 0), alarms().get(0).triggerAtTime);
        assertTrue(Lifecap.getPreferences().isAlarmEnabled());

        host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(next(Calendar.SUNDAY, 8, 0), alarms().get(0).triggerAtTime);
    }
}
