package nortabex.lifecap;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/** The host's microphone: counts out known bytes, pacing each read, and keeps what it gave. */
public class Microphone implements ShadowAudioRecord.AudioRecordSource {

    private final ByteArrayOutputStream given = new ByteArrayOutputStream();
    public volatile long pauseMillis;
    private int counter;

    private Microphone(long pauseMillis) {
        this.pauseMillis = pauseMillis;
    }

    public static Microphone install(long pauseMillis) {
        Microphone microphone = new Microphone(pauseMillis);
        ShadowAudioRecord.setSource(microphone);
        return microphone;
    }

    @Override
    public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
        try {
            Thread.sleep(pauseMillis);
        } catch (InterruptedException stopped) {
            // a stopped recorder's last read still returns what was recorded
        }
        byte[] bytes = new byte[Math.min(sizeInBytes, buffer.remaining())];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (counter++ % 251);
        }
        buffer.put(bytes);
        synchronized (given) {
            given.write(bytes, 0, bytes.length);
        }
        return bytes.length;
    }

    public byte[] given() {
        synchronized (given) {
            return given.toByteArray();
        }
    }
}
