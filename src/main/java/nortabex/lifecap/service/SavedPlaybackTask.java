package nortabex.lifecap.service;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.service.bitrate.BufferSizes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

class SavedPlaybackTask implements Runnable
{
    final CacheManager controller;
    private boolean playFrom(File file, long position)
    {
        if (file == null)
        {
            return false;
        }
        int bytesRead;
        AudioTrack audioTrack;
        try
        {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, controller.sampleRate, AudioFormat.CHANNEL_OUT_MONO, BufferSizes.encoding, controller.sampleRate * 2, AudioTrack.MODE_STREAM);
        }
        catch (IllegalArgumentException e)
        {
            Lifecap.logError(e);
            return false;
        }
        byte audioData[] = new byte[bufferSize * 2];
        try
        {
            audioTrack.play();
        }
        catch (IllegalStateException e)
        {
            Lifecap.logError(e);
            audioTrack.release();
            return false;
        }
        FileInputStream fileInputStream;
        try
        {
            fileInputStream = new FileInputStream(this.file);
        }
        catch (FileNotFoundException e)
        {
            try
            {
                audioTrack.stop();
            }
            catch (IllegalStateException e2)
            {
                Lifecap.logError(e);
            }
            audioTrack.release();
            Lifecap.logError(e);
            return false;
        }
        // 44 bytes of WAV header, 2 bytes per sample, written from the start position on
        int size = (int) ((this.file.length() - 44 - position) / 2);
        Lifecap.logMessage("marker = " + size);
        audioTrack.setNotificationMarkerPosition(size);
        audioTrack.setPlaybackPositionUpdateListener(new PlaybackPositionListener(this));
        long read;
        try
        {
            // positions count from the end of the header, as the start position does
            read = fileInputStream.skip(44 + position) - 44;
            while (read < this.file.length() && !cancelled.get() && ((bytesRead = fileInputStream.read(audioData, 0, bufferSize)) != -1))
            {
                audioTrack.write(audioData, 0, bytesRead);
                read += bytesRead;
                reportPosition(read);
            }
        }
        catch (IOException e)
        {
            Lifecap.logError(e);
            audioTrack.release();
            return false;
        }
        finally
        {
            try
            {
                fileInputStream.close();
            }
            catch (IOException e)
            {
                Lifecap.logError(e);
            }
        }
        synchronized (controller)
        {
            if (!cancelled.get())
            {
                Intent intent = new Intent("nortabex.lifecap.recorder.CacheFile.PLAYING_SAVED_BROADCAST");
                intent.putExtra("pm", CacheManager.NO_POSITION);
                controller.broadcastManager.sendBroadcast(intent);
                controller.playbackTask = null;
                controller.service.stopPlayingSavedNotification();
            }
            else
            {
                audioTrack.stop();
                audioTrack.release();
            }
        }
        return true;
    }

    private void reportPosition(long position)
    {
        if (position <= 0 || cancelled.get()) {
            return;
        }
        Intent localIntent = new Intent("nortabex.lifecap.recorder.CacheFile.PLAYING_SAVED_BROADCAST");
        localIntent.putExtra("pm", position);
        controller.broadcastManager.sendBroadcast(localIntent);
        controller.position = position;
    }

    public void cancel()
    {
        cancelled.set(true);
    }

    private AtomicBoolean cancelled;
    private Long startPosition;
    private File file;
    private int bufferSize ;

    public boolean isSameFile(File file)
    {
        return this.file.equals(file);
    }

    public SavedPlaybackTask(CacheManager controller, File file, Long position)
    {
        this.controller = controller;
        cancelled = new AtomicBoolean(false);
        startPosition = position;
        this.file = file;
        bufferSize = BufferSizes.computeBufferSize(controller.sampleRate);
    }

    public void run()
    {
        playFrom(file, startPosition);
    }
}
