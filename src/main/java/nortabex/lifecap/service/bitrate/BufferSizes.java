package nortabex.lifecap.service.bitrate;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import nortabex.lifecap.Lifecap;

public class BufferSizes {

    public static int encoding = AudioFormat.ENCODING_PCM_16BIT;
    private int sampleRate ;
    private Integer bufferSize;
    private android.media.AudioRecord audioRecord = null;
    private Context context;

    public static int computeBufferSize(int sampleRate)
    {
        return AudioRecord.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_IN_MONO, encoding) * 2;
    }
    public BufferSizes(Context context)
    {
        this.context = context;
        sampleRate = Lifecap.getPreferences().getSampleRate();
        bufferSize = computeBufferSize(sampleRate);
    }

    public int getBufferSize() {
        if (bufferSize == null) {
            bufferSize = computeBufferSize(sampleRate);
        }
        return bufferSize;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public AudioRecord getAudioRecord() {
        if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
        {
            return audioRecord;
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {


            if (audioRecord != null)
            {
                audioRecord.release();
            }
            try

            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    audioRecord = new AudioRecord.Builder()
                            .setAudioSource(MediaRecorder.AudioSource.MIC)
                            .setAudioFormat(new AudioFormat.Builder()
                                    .setEncoding(encoding)
                                    .setSampleRate(sampleRate)
                                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                                    .build())
                            .setBufferSizeInBytes(bufferSize * 2)
                            .build();
                } else {
                    audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                            sampleRate, AudioFormat.CHANNEL_IN_MONO,
                            encoding, bufferSize * 2);
                }
            } catch (Exception e) {
                Lifecap.logError(e);
            }
            return audioRecord;
        }
        return audioRecord;

    }

    public void release()
    {
        if (audioRecord != null)
        {
            audioRecord.release();
            audioRecord = null;
        }
    }

    public void setSampleRate(Integer sampleRate) {
        this.sampleRate = sampleRate;
        bufferSize = computeBufferSize(this.sampleRate);
        release();
    }
}
