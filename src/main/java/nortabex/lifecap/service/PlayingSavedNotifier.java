package nortabex.lifecap.service;

import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.R;

import java.util.concurrent.atomic.AtomicBoolean;

class PlayingSavedNotifier implements Runnable
{
    private NotificationCompat.Builder notificationBuilder;
    private RemoteViews remoteViews;
    private AtomicBoolean stopped;
    final NotificationController owner;
    private long timeMillis;

    public void stop()
    {
        stopped.set(true);
    }

    public PlayingSavedNotifier(NotificationController notificationController, long positionBytes, int sampleRate, long startTimeMillis, NotificationCompat.Builder builder, RemoteViews remoteviews)
    {
        owner = notificationController;
        stopped = new AtomicBoolean(false);
        timeMillis = Lifecap.bytesToMillis(positionBytes, sampleRate) + startTimeMillis;
        notificationBuilder = builder;
        remoteViews = remoteviews;
    }

    public void run()
    {
        while(!this.stopped.get()) {
            remoteViews.setTextViewText(R.id.notification_playing_saved_time, Lifecap.getDateFormat().format(timeMillis));
            notificationBuilder.setContent(remoteViews);
            owner.service.startForeground(22, notificationBuilder.build());
            try
            {
                Thread.sleep(DateUtils.SECOND_IN_MILLIS);
            }
            catch (InterruptedException e)
            {
                Lifecap.logError(e);
            }
            timeMillis = timeMillis + DateUtils.SECOND_IN_MILLIS;
        }
    }
}
