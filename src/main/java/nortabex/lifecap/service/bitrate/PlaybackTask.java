package nortabex.lifecap.service.bitrate;

import android.content.Intent;
import android.media.AudioTrack;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.cache.model.CacheFragment;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class PlaybackTask implements Runnable {

    final Player service;
    CacheFragment segment;
    long position;
    private AtomicBoolean stopped;
    private AtomicBoolean paused;

    public PlaybackTask(Player service, CacheFragment segment, long position) {
        this.service = service;
        this.stopped = new AtomicBoolean(false);
        this.paused = new AtomicBoolean(false);
        this.segment = segment;
        this.position = position;
    }

    @Override
    public void run() {
        playLoop(segment, position);
    }

    private boolean playLoop(CacheFragment segment, Long position) {
        if(service.recorder == null) return false;
        byte[] _buffer = new byte[service.recorder.getBufferSize() * 2];
        try {
            service.track.play();
        } catch (IllegalStateException e) {
            Lifecap.logError(e);
            return false;
        }
        boolean isUnsaved = service.recorder.isUnsaved();
        try {
            service.recorder.getRandomAccessFile().seek(position);
        } catch (IOException e) {
            Lifecap.logError(e);
        }
        //progress is broadcast every 500 ms of written audio
        long broadCastInterval = Lifecap.millisToBytes(50 * 10);
        int tail = 0;
        while(!stopped.get()) {
            int readSize;
            try {
                if(isUnsaved) {
                    service.recorder.getRandomAccessFile().seek(position);
                }
                readSize = service.recorder.getRandomAccessFile().read(_buffer, 0, service.recorder.getBufferSize());
            } catch (IOException e) {
                Lifecap.logError(e);
                return false;
            }
            if (readSize != -1) {
                int writeSize = service.track.write(_buffer, 0, readSize);
                if (writeSize == AudioTrack.ERROR_INVALID_OPERATION) {
                    return false;
                } else if(writeSize == AudioTrack.ERROR_BAD_VALUE) {
                    return false;
                }
                position = service.recorder.positionInFragment(position, writeSize, segment);
                if(position == null && !stopped.get()) {
                    Intent i = new Intent("nortabex.lifecap.recorder.CacheFile.PLAYING_CACHE_BROADCAST");
                    i.putExtra("pm", -1L);
                    service.broadcastManager.sendBroadcast(i);
                    break;
                }
                tail += writeSize;
                if(tail > broadCastInterval && !stopped.get()) {
                    reportProgress(position);
                    tail = 0;
                }
            } else {
                break;
            }
        }
        try {
            service.track.stop();
        } catch (IllegalStateException e) {
            Lifecap.logError(e);
            return false;
        }
        if(isPaused() || !stopped.get()) {
            Intent i = new Intent("nortabex.lifecap.recorder.CacheFile.PLAYING_CACHE_BROADCAST");
            if (stopped.get()) {
                i.putExtra("pm", -2L);
            } else {
                i.putExtra("pm", -1L);
                service.callback.onFinished();
            }
            service.broadcastManager.sendBroadcast(i);
        }
        paused.set(true);
        return true;
    }

    private void reportProgress(long position) {
        if(position > 0) {
            Intent i = new Intent("nortabex.lifecap.recorder.CacheFile.PLAYING_CACHE_BROADCAST");
            i.putExtra("pm", position);
            service.broadcastManager.sendBroadcast(i);
            this.position = position;
        }
    }

    public void stop(boolean isPaused) {
        stopped.set(true);
        paused.set(isPaused);
    }

    public boolean isPaused() {
        return paused.get();
    }
}
