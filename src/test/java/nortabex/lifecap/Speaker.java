package nortabex.lifecap;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;

/** The host's speaker: keeps what the app plays, pacing each write. */
public class Speaker implements ShadowAudioTrack.OnAudioDataWrittenListener {

    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final long pauseMillis;
    private volatile AudioTrack track;

    private Speaker(long pauseMillis) {
        this.pauseMillis = pauseMillis;
    }

    public static Speaker install(long pauseMillis) {
        Speaker speaker = new Speaker(pauseMillis);
        ShadowAudioTrack.addAudioDataListener(speaker);
        return speaker;
    }

    @Override
    public void onAudioDataWritten(AudioTrack audioTrack, byte[] audioData, AudioFormat format) {
        track = audioTrack;
        synchronized (played) {
            played.write(audioData, 0, audioData.length);
        }
        try {
            Thread.sleep(pauseMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public byte[] played() {
        synchronized (played) {
            return played.toByteArray();
        }
    }

    /** The track the app wrote to last. */
    public AudioTrack track() {
        return track;
    }

    public void clear() {
        synchronized (played) {
            played.reset();
        }
    }
}
