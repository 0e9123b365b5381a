package nortabex.lifecap.service.bitrate;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.ContextCompat;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.cache.model.CacheFragment;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

public class BitrateCalculator implements ServiceCallbacks
{
    private AtomicBoolean recording ;
    private BufferSizes audioRecorder;
    private Thread recordingThread = null;
    private ByteBuffer ramBuffer;
    private FragmentFile fragmentFile;
    private ArrayList<CacheFragment> fragments;
    private int lastType, currentType;
    private long currentFragmentLength;
    private Player player;

    private LocalBroadcastManager broadcastManager;

    public ExportManager getExportManager() {
        return exportManager;
    }

    private Context context;

    private ServiceCallbacks callback;


    public Player getPlayer() {
        return player;
    }

    private ExportManager exportManager;

    public static long hoursToBytes(int sampleRate)
    {
        return (sampleRate * 16L * 60L * 60L) / 8L;
    }

    public BitrateCalculator(Context context, ServiceCallbacks callback)
    {
        recording = new AtomicBoolean(false);

        fragments = new ArrayList<>();
        lastType = -1;

        currentFragmentLength = 0;


        this.context = context;
        this.callback  = callback;
        ramBuffer = ByteBuffer.allocateDirect(5 * 1024 * 1024);
        ramBuffer.limit(5 * 1024 * 1024);

        fragmentFile = new FragmentFile();
        fragments = Lifecap.getDatabase().getFragments();

        audioRecorder = new BufferSizes(context);
        player = new Player(this, context, this);
        exportManager = new ExportManager(this, context);
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }
    final void readLoop()
    {
        ByteBuffer localByteBuffer = ByteBuffer.allocateDirect(audioRecorder.getBufferSize() * 2);
        while (recording.get())
        {
            if (ramBuffer.position() + audioRecorder.getBufferSize() >= ramBuffer.limit())
            {
                saveFragment();
            }
            else
            {
                localByteBuffer.position(0);
                localByteBuffer.limit(audioRecorder.getBufferSize());
                int read = audioRecorder.getAudioRecord().read(localByteBuffer, audioRecorder.getBufferSize());
                if (read > 0)
                {
                    localByteBuffer.limit(read);
                    ramBuffer.put(localByteBuffer);
                }
            }
        }
    }

    private boolean saveFragment()
    {
        long position = fragmentFile.getPosition();
        if (fragmentFile.write(ramBuffer))
        {
            currentFragmentLength+=ramBuffer.position();
            fragments.add(new CacheFragment(ramBuffer.position(),
                    Calendar.getInstance().getTimeInMillis(),
                    position,
                    audioRecorder.getSampleRate(),
                    currentType, lastType == currentType, false));
            lastType = currentType;
            ramBuffer.clear();
            return true;
        }
        return false;
    }

    // the read loop puts its last read into the buffer: wait for it before the buffer is saved
    private void endReadLoop()
    {
        recordingThread.interrupt();
        try {
            recordingThread.join();
        } catch (InterruptedException e) {
            Lifecap.logError(e);
        }
    }

    public synchronized void clearFragments()
    {
        fragmentFile.deleteFile();
        ramBuffer.clear();
        fragments.clear();
        Lifecap.getDatabase().clearFragments();
        fragments = Lifecap.getDatabase().getFragments();
    }

    public synchronized void restart()
    {
        if (!recording.get() || this.audioRecorder.getAudioRecord() == null)
        {
            return;
        }
        if (this.audioRecorder.getAudioRecord().getState() == AudioRecord.STATE_INITIALIZED)
        {
            recording.set(false);
            endReadLoop();
            this.recordingThread = null;
            this.audioRecorder.getAudioRecord().stop();
            if (saveFragment())
            {
                Lifecap.getDatabase().saveFragments(fragments, this);
                for(CacheFragment cacheFragment : fragments)
                {
                    cacheFragment.setPersisted(true);
                }

                Lifecap.getPreferences().setCachePosition(fragmentFile.getPosition());
            }

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                try {
                    this.audioRecorder.getAudioRecord().startRecording();
                    recording.set(true);
                    recordingThread = new Thread(new ReadLoop(this), "Lifecap");
                    recordingThread.start();
                } catch (Exception e) {
                    Lifecap.logError(e);
                    recording.set(false);

                }
            }
            else
            {
                Lifecap.getPreferences().setRecordingEnabled(false);
                Lifecap.getPreferences().setScreenEnabled(false);
                Lifecap.getPreferences().setStartOnBootEnabled(false);
                Lifecap.getPreferences().setAlarmEnabled(false);
            }
            return;
        }
        this.recordingThread.interrupt();
        this.recordingThread = null;
        this.recording.set(false);
    }

    public synchronized boolean startRecording(int type)
    {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            if (!recording.get()) {
                try {
                    this.audioRecorder.getAudioRecord().startRecording();
                    recording.set(true);
                    this.recordingThread = new Thread(new ReadLoop(this), "Lifecap");
                    this.recordingThread.start();
                    currentType = type;
                } catch (Exception e) {
                    Lifecap.logError(e);
                    recording.set(false);
                    return false;
                }
                Intent intent = new Intent("example.lifecap.RECORDING_STATE");
                intent.putExtra("s", true);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        else
        {
            Lifecap.getPreferences().setRecordingEnabled(false);
            Lifecap.getPreferences().setScreenEnabled(false);
            Lifecap.getPreferences().setStartOnBootEnabled(false);
            Lifecap.getPreferences().setAlarmEnabled(false);
            return false;
        }
        return false;
    }

    public synchronized boolean stopRecording(int type)
    {
        boolean resultFlag = false;

        if (recording.get() && (type == 0 || type == currentType))
        {
            resultFlag = true;
            recording.set(false);

            if (this.audioRecorder.getAudioRecord().getState() == AudioRecord.STATE_INITIALIZED)
            {
                endReadLoop();
                this.recordingThread = null;
                this.audioRecorder.getAudioRecord().stop();
                if (saveFragment())
                {
                    Lifecap.getDatabase().saveFragments(fragments, this);
                    for(CacheFragment cacheFragment : fragments)
                    {
                        cacheFragment.setPersisted(true);
                    }
                    Lifecap.getPreferences().setCachePosition(fragmentFile.getPosition());
                }
            }
            else
            {
                this.recordingThread.interrupt();
                this.recordingThread = null;
            }
            currentFragmentLength = 0;
            currentType = -1;
            Intent intent = new Intent("example.lifecap.RECORDING_STATE");
            intent.putExtra("s", false);
            broadcastManager.sendBroadcast(intent);
        }
        return resultFlag;
    }

    public void resetBuffers()
    {
        clearFragments();
        fragmentFile.setAlignment(audioRecorder.getBufferSize());
    }

    public void reinitialize()
    {
        if (!recording.get())
        {
            this.audioRecorder.setSampleRate(Lifecap.getPreferences().getSampleRate());
            this.player.restart();
            resetBuffers();
        }
    }

    protected Long calculateOffset(boolean isInWrappedFile, boolean isFileWrapped, Long relativeOffset, Long fragmentStartTime, int fragmentSize)
    {
        Long offset;
        if (isInWrappedFile && isFileWrapped && relativeOffset < fragmentFile.getPosition())
        {
            long fileOffset = fragmentFile.getPosition() - relativeOffset;
            offset = fragmentStartTime - Lifecap.bytesToMillis(fragmentSize - fileOffset, audioRecorder.getSampleRate());
        }
        else
        {
            offset = fragmentStartTime - Lifecap.bytesToMillis(fragmentSize, audioRecorder.getSampleRate());
        }
        return offset;

    }

    public Long getPlaybackOffset()
    {
        Long offsetFiltered = 0l;
        long fileLength = fragmentFile.getLength();
        if (fileLength > 0)
        {
            long fileOffset = fragmentFile.getPosition();
            boolean isFileWrapped = fragmentFile.isWrapped();

            boolean isInWrapperFile = false;

            for (int i = fragments.size() - 1; i >= 0; i--)
            {
                CacheFragment currentFragment = fragments.get(i);
                fileOffset -= currentFragment.getByteLength(this);
                if (!isInWrapperFile && fileOffset <= 0)
                {
                    if (isFileWrapped)
                    {
                        isInWrapperFile = true;
                        fileOffset = fileOffset + fileLength;
                    }
                    else
                    {
                        offsetFiltered = calculateOffset(false, false, fileOffset, currentFragment.getStopTime(), currentFragment.getByteLength(this));
                        break;
                    }
                }

                if (isFileWrapped && isInWrapperFile && fileOffset <= fragmentFile.getPosition())
                {
                    offsetFiltered = calculateOffset(true, true, fileOffset, currentFragment.getStopTime(), currentFragment.getByteLength(this));
                    break;
                }
             }
                if (fragments.size() > 0)
                {
                    if (offsetFiltered == 0l)
                    {
                        CacheFragment currentFragment = fragments.get(0);
                        offsetFiltered = calculateOffset(isFileWrapped, isFileWrapped, fileOffset, currentFragment.getStopTime(), currentFragment.getByteLength(this));
                    }
                }
            }
        return offsetFiltered;
    }

    public int getSampleRate()
    {
        return audioRecorder.getSampleRate();
    }

    public int getBufferSize()
    {
        return audioRecorder.getBufferSize();
    }

    public long getWrittenBytes()
    {
        return fragmentFile.getPosition();
    }
    public synchronized void release()
    {
        fragmentFile.close();
        audioRecorder.release();
        player.release();
    }

    public boolean isWrapped()
    {
        return fragmentFile.isWrapped();
    }

    public ArrayList<CacheFragment> getFragmentList() {
        return fragments;
    }

    @Override
    public void onFinished() {
        this.callback.onFinished();
    }

    public void discardFragmentsBefore(long offset)
    {
        ArrayList<CacheFragment> cacheFragmentsToDelete = new ArrayList<>();

        for (CacheFragment fragment: fragments)
        {
            if (fragment.getStopTime() < offset)
            {
                cacheFragmentsToDelete.add(fragment);
            }
        }
        fragments.removeAll(cacheFragmentsToDelete);
    }
    public synchronized long getRecordedPosition()
    {
        Lifecap.logMessage("mRAMBuffer.position()=" + ramBuffer.position() + " mCurrentFragmentLength=" + currentFragmentLength);
        return Lifecap.bytesToMillis(ramBuffer.position() + currentFragmentLength, audioRecorder.getSampleRate());
    }

    public boolean isRecording()
    {
        return recording.get();
    }

    public long getFileLength() {
        return fragmentFile.getLength();
    }

    public RandomAccessFile getRandomAccessFile() {
        return fragmentFile.getRandomAccessFile();
    }

    public Long getTimeForPosition(Long position)
    {
        long fileLength = fragmentFile.getLength();
        Long time = null;
        if (fileLength > 0)
        {
            for (int i = fragments.size() - 1; i >= 0; i--)
            {
                CacheFragment currentFragment = fragments.get(i);
                long localOffset = currentFragment.getEndOffset(this);
                long startOffset = currentFragment.getOffset(this);
                // a fragment that wraps at the ring's end: measure it as if the file went on
                if (localOffset < startOffset && position >= startOffset)
                {
                    localOffset += fileLength;
                }
                else if (localOffset < startOffset)
                {
                    startOffset -= fileLength;
                }
                if (localOffset >= position && startOffset <= position)
                {
                    return currentFragment.getStopTime() - Lifecap.bytesToMillis(localOffset - position, audioRecorder.getSampleRate());

                }
            }
        }
        return time;
    }

    public Long positionInFragment(long position, long offset, CacheFragment cacheFragment)
    {
        Long result = null;
        long target = (position + offset);
        long fragmentEnd = cacheFragment.getEndOffset(this);

        if (isWrapped())
        {
            if (fragmentEnd <= cacheFragment.getOffset(this))
            {
                if (target >= fragmentFile.getLength())
                {
                    long wrapped = target - fragmentFile.getLength();
                    if (wrapped < fragmentEnd)
                    {

                        result =  wrapped;
                    }
                }
                else if (target >= cacheFragment.getOffset(this) || target < fragmentEnd)
                {
                    result = target;
                }
            }
            else
            {
                if (target < fragmentEnd)
                {
                    result = target;
                }
            }
        }
        else
        if (target < fragmentEnd)
        {

            result =  target;
        }

        return result;
    }
}
