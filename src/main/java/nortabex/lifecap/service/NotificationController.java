package nortabex.lifecap.service;

import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.R;

public class NotificationController {

    final LifecapService service;
    private PlayingSavedNotifier notifier;
    private Thread thread;

    NotificationController(LifecapService service) {
        this.service = service;
    }

    public synchronized void start(long positionBytes, int sampleRate, long startTimeMillis) {
        stop();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service)
                .setSmallIcon(R.drawable.ic_direct_event_36dp)
                .setOngoing(true);
        RemoteViews views = new RemoteViews(service.getPackageName(), R.layout.notification_playing_saved);
        notifier = new PlayingSavedNotifier(this, positionBytes, sampleRate, startTimeMillis, builder, views);
        thread = new Thread(notifier, "PlayingSavedNotifier");
        thread.start();
    }

    public synchronized void stop() {
        if (notifier != null) {
            notifier.stop();
            notifier = null;
            // wake the notifier from its second's sleep and let it end before the notification goes
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Lifecap.logError(e);
            }
            service.stopForeground(true);
        }
    }
}
