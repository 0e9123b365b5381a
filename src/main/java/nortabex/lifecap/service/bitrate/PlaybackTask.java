/*
 * Streams audio from the recorder's cache file into the player's AudioTrack on a worker thread,
 * starting at a byte position inside one cache fragment. Each pass reads one buffer, writes it to
 * the track and advances the position through positionInFragment, broadcasting progress on the
 * playing broadcast about every 500 ms of audio. stop() sets atomic flags that the loop reads;
 * when the loop ends, the track is stopped and an end (-1) or paused (-2) marker may be broadcast.
 */
package nortabex.lifecap.service.bitrate;

import android.content.Intent;
import android.media.AudioTrack;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.cache.model.CacheFragment;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class PlaybackTask implements Runnable {

    final Player player;
    CacheFragment segment;
    /**
     * Starting offset, overwritten by each progress report, so it holds the last position that was
     * broadcast.
     */
    long position;
    private AtomicBoolean stopped;
    private AtomicBoolean paused;

    public PlaybackTask(Player player, CacheFragment segment, long position) {
        this.player = player;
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
        if(player.recorder == null) return false;
        byte[] buffer = new byte[player.recorder.getBufferSize() * 2];
        try {
            player.track.play();
        } catch (IllegalStateException e) {
            Lifecap.logError(e);
            return false;
        }
        // Read once at start; when set, the file is seeked to the tracked position before every
        // read instead of relying on the file pointer.
        boolean isWrapped = player.recorder.isWrapped();
        try {
            player.recorder.getRandomAccessFile().seek(position);
        } catch (IOException e) {
            Lifecap.logError(e);
        }
        //progress is broadcast every 500 ms of written audio
        long broadCastInterval = Lifecap.millisToBytes(500);
        // Bytes written to the track since the last progress broadcast.
        int tail = 0;
        while(!stopped.get()) {
            int readSize;
            try {
                if(isWrapped) {
                    player.recorder.getRandomAccessFile().seek(position);
                }
                readSize = player.recorder.getRandomAccessFile().read(buffer, 0, player.recorder.getBufferSize());
            } catch (IOException e) {
                Lifecap.logError(e);
                return false;
            }
            if (readSize != -1) {
                int writeSize = player.track.write(buffer, 0, readSize);
                if (writeSize == AudioTrack.ERROR_INVALID_OPERATION) {
                    return false;
                } else if(writeSize == AudioTrack.ERROR_BAD_VALUE) {
                    return false;
                }
                // positionInFragment yields null when playback moves past the segment; that ends
                // the loop with an end marker (-1) unless a stop was already requested.
                position = player.recorder.positionInFragment(position, writeSize, segment);
                if(position == null && !stopped.get()) {
                    Intent i = new Intent("nortabex.lifecap.recorder.CacheFile.PLAYING_CACHE_BROADCAST");
                    i.putExtra("pm", -1L);
                    player.broadcastManager.sendBroadcast(i);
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
            player.track.stop();
        } catch (IllegalStateException e) {
            Lifecap.logError(e);
            return false;
        }
        // After a stop, -2 is sent only when stop(true) asked for a pause, and stop(false) sends
        // nothing. Without a stop, -1 is sent and the player's onFinished callback runs.
        if(isPaused() || !stopped.get()) {
            Intent i = new Intent("nortabex.lifecap.recorder.CacheFile.PLAYING_CACHE_BROADCAST");
            if (stopped.get()) {
                i.putExtra("pm", -2L);
            } else {
                i.putExtra("pm", -1L);
                player.callback.onFinished();
            }
            player.broadcastManager.sendBroadcast(i);
        }
        // Set on every path that reaches here, so isPaused() reports true for a task that has
        // finished.
        paused.set(true);
        return true;
    }

    private void reportProgress(long position) {
        // Non-positive positions are skipped, so a progress value never matches the -1 or -2
        // markers.
        if(position > 0) {
            Intent i = new Intent("nortabex.lifecap.recorder.CacheFile.PLAYING_CACHE_BROADCAST");
            i.putExtra("pm", position);
            player.broadcastManager.sendBroadcast(i);
            this.position = position;
        }
    }

    /**
     * isPaused decides whether the loop end broadcasts -2 (true) or nothing (false).
     */
    public void stop(boolean isPaused) {
        stopped.set(true);
        paused.set(isPaused);
    }

    public boolean isPaused() {
        return paused.get();
    }
}
