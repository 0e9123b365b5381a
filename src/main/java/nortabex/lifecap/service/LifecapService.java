package nortabex.lifecap.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.Preferences;
import nortabex.lifecap.broadcast.receivers.EventActionReceiver;
import nortabex.lifecap.service.bitrate.BitrateCalculator;
import nortabex.lifecap.service.bitrate.ServiceCallbacks;

public class LifecapService extends Service implements ServiceCallbacks, SharedPreferences.OnSharedPreferenceChangeListener {

    BitrateCalculator session;
    CacheManager cacheManager;
    NotificationController notificationController;
    private LifecapBinder binder;
    // the ring's size the session runs at: a write of the same quality or limit keeps the cache
    private long cacheSize;
    private EventActionReceiver screenReceiver = new EventActionReceiver();

    @Override
    public void onCreate() {
        super.onCreate();
        cacheSize = Lifecap.getPreferences().getCacheSize();
        if (Lifecap.isStorageMounted()) {
            session = new BitrateCalculator(this, this);
        }
        cacheManager = new CacheManager(this);
        notificationController = new NotificationController(this);
        binder = new LifecapBinder(this);
        Lifecap.setRecorder(binder);
        // screen events reach only receivers registered at run time
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, filter);
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int action = intent == null ? 0 : intent.getIntExtra("i", 0);
        // the system restarts the sticky service with no intent: a direct recording that was on goes on
        if (intent == null && Lifecap.getPreferences().isRecordingEnabled() && session != null) {
            session.startRecording(0);
        }
        switch (action) {
            case 1:
                if (Lifecap.getPreferences().isAlarmEnabled()) {
                    Lifecap.getAlarmScheduler().scheduleAlarm();
                }
                if (Lifecap.getPreferences().isStartOnBootEnabled() && session != null) {
                    session.startRecording(0);
                }
                break;
            case 2:
                if (session == null && Lifecap.isStorageMounted()) {
                    cacheSize = Lifecap.getPreferences().getCacheSize();
                    session = new BitrateCalculator(this, this);
                }
                break;
            case 3:
                if (session != null) {
                    int type = intent.getIntExtra(EventActionReceiver.TYPE_EXTRA, 0);
                    if (intent.getBooleanExtra(EventActionReceiver.START_EXTRA, false)) {
                        session.startRecording(type);
                    } else {
                        binder.stopRecording(type);
                    }
                }
                break;
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // the size follows both the quality and the limit; a recording session keeps its own until it stops
        if (session != null && !session.isRecording() && (Preferences.QUALITY_KEY.equals(key) || Preferences.CACHE_LIMIT_KEY.equals(key))
                && cacheSize != Lifecap.getPreferences().getCacheSize()) {
            cacheSize = Lifecap.getPreferences().getCacheSize();
            session.reinitialize();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Lifecap.setRecorder(null);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        unregisterReceiver(screenReceiver);
        cacheManager.stopPlayback();
        notificationController.stop();
        if (session != null) {
            session.release();
        }
    }

    public void stopPlayingSavedNotification() {
        notificationController.stop();
    }

    @Override
    public void onFinished() {
        stopPlayingSavedNotification();
    }
}
