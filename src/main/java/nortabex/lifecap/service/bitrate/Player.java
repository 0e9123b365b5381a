package nortabex.lifecap.service.bitrate;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.support.v4.content.LocalBroadcastManager;

import nortabex.lifecap.cache.model.CacheFragment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Player {

    BitrateCalculator recorder;
    private PlaybackTask currentTask;
    AudioTrack track;
    private ExecutorService executor;
    ServiceCallbacks callback ;

    public long getPlaybackPosition() {
        return currentTask != null ? currentTask.position : 0;
    }

    LocalBroadcastManager broadcastManager;

    public Player(BitrateCalculator recorder, Context context, ServiceCallbacks callback)
    {
        executor = Executors.newSingleThreadExecutor();
        this.recorder = recorder;
        track = new AudioTrack(AudioManager.STREAM_MUSIC, this.recorder.getSampleRate(), AudioFormat.CHANNEL_OUT_MONO, BufferSizes.encoding,
                this.recorder.getBufferSize() * 2, AudioTrack.MODE_STREAM);
        broadcastManager = LocalBroadcastManager.getInstance(context);
        this.callback = callback;
    }

    public void restart()
    {
        cancelCurrent();
        release();
        callback.onFinished();
        track = new AudioTrack(AudioManager.STREAM_MUSIC, recorder.getSampleRate(), AudioFormat.CHANNEL_OUT_MONO, BufferSizes.encoding, recorder.getBufferSize() * 2, AudioTrack.MODE_STREAM);
    }

    public void release()
    {
        track.stop();
        track.release();
    }

    public boolean isPlaying()
    {
        return currentTask != null && !currentTask.isPaused();
    }

    public void cancelCurrent()
    {
        if (currentTask != null)
        {
            currentTask.stop(true);
        }
    }

    public void resume()
    {
        play(currentTask.segment, currentTask.position);
    }
    public void play(CacheFragment segment, Long offset)
    {
        if (currentTask != null)
        {
            currentTask.stop(false);
        }
        currentTask = new PlaybackTask(this, segment, offset);
        executor.submit(currentTask);
    }
}
