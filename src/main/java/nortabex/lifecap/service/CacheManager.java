package nortabex.lifecap.service;

import nortabex.lifecap.Lifecap;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CacheManager
{
    public static final Long NO_POSITION = -1l;

    int sampleRate;
    private ExecutorService executor;
    long position;
    private File file;
    SavedPlaybackTask playbackTask;
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    LifecapService service;

    public CacheManager(LifecapService service)
    {
        executor = Executors.newCachedThreadPool();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(service);
        this.service = service;
    }

    public synchronized void stopPlayback()
    {
        if (playbackTask != null)
        {
            playbackTask.cancel();
            playbackTask = null;
        }
    }

    public boolean isPlayingFile(File file)
    {
        return playbackTask != null && playbackTask.isSameFile(file);
    }

    public boolean isPlaying()
    {
        return playbackTask != null;
    }

    public synchronized void play(File file, long pos)
    {
        if (playbackTask != null)
        {
            playbackTask.cancel();
            playbackTask = null;
        }
        this.file = file;
        position = pos;
        sampleRate = Lifecap.getDatabase().getSampleRate(file);
        playbackTask = new SavedPlaybackTask(this, file, pos);
        executor.submit(playbackTask);
    }

    public String getFileName()
    {
        return Lifecap.getRecordName(file);
    }

    public void resume()
    {
        if (file != null)
        {
            play(file, position);
        }
    }

    public long getPosition()
    {
        return position;
    }

    public int getSampleRate()
    {
        return sampleRate;
    }

    public long getFileLength()
    {
        return Lifecap.getDatabase().getFileLength(file);
    }
}
