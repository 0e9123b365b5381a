package nortabex.lifecap.service;

import android.media.AudioTrack;

import nortabex.lifecap.Lifecap;

class PlaybackPositionListener implements AudioTrack.OnPlaybackPositionUpdateListener
{
    final SavedPlaybackTask task;

    PlaybackPositionListener(SavedPlaybackTask savedPlaybackTask)
    {
        task = savedPlaybackTask;
    }

    @Override
    public void onMarkerReached(AudioTrack audioTrack)
    {
        Lifecap.logMessage("Audio track end of file reached...");
        audioTrack.flush();
        audioTrack.stop();
        audioTrack.release();
    }

    @Override
    public void onPeriodicNotification(AudioTrack audioTrack)
    {
        // Do nothing
    }
}
