/*
 * Copies a byte range of the recording host's cache file into a new WAV file in the saved
 * directory, then stores it in the database with the pauses found in that range and broadcasts the
 * outcome. The range may wrap: when rangeStart is greater than rangeEnd, the data runs from
 * rangeStart to the end of the file and then from zero to rangeEnd. Status broadcasts carry 0 when
 * there is nothing to do or the export failed, -1 when the write was cancelled or aborted, and 1
 * with the saved path on success. The volatile cancelled flag is set from another thread and
 * polled while copying.
 */
package nortabex.lifecap.service.bitrate;

import android.content.Intent;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.cache.model.CacheFragment;
import nortabex.lifecap.cache.model.Pause;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ExportTask implements Runnable {

    final ExportManager manager;
    private Long rangeStart;
    private Long rangeEnd;
    private volatile Boolean cancelled;

    public ExportTask(ExportManager manager, Long rangeStart, Long rangeEnd) {
        this.manager = manager;
        this.cancelled = false;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }

    public void cancel() {
        cancelled = true;
    }

    private void sendStatus(int status) {
        Intent i = new Intent("nortabex.lifecap.recorder.CacheFile.SAVING_BROADCAST");
        i.putExtra("sm", status);
        manager.broadcaster.sendBroadcast(i);
    }

    @Override
    public void run() {
        // Equal bounds mean an empty range, so this and a missing bound both end with status 0
        // before any file is created.
        if(rangeStart == null || rangeEnd == null || rangeStart.equals(rangeEnd)) {
            sendStatus(0);
            return;
        }
        // Current length of the cache file; for a wrapped range the first copy stops here.
        long written = manager.host.getFileLength();
        String savedFileName = Lifecap.LOG_PREFIX + Lifecap.nextRecordName() + Lifecap.FILE_EXTENSION;
        String parent = Lifecap.getSavedDirectory();
        if(parent == null) {
            sendStatus(0);
            return;
        }
        String saved = parent + "/" + savedFileName;
        // Example: with a file length of 1000, rangeStart 800 and rangeEnd 200 wrap, giving 1000 -
        // 800 + 200 = 400 bytes, while rangeStart 200 and rangeEnd 800 give 600.
        Long recordLength = rangeStart > rangeEnd ? written - rangeStart + rangeEnd : rangeEnd - rangeStart;
        FileOutputStream outs;
        try {
            outs = new FileOutputStream(saved);
        } catch (FileNotFoundException e) {
            Lifecap.logError(e);
            sendStatus(0);
            return;
        }
        try {
            // The header is written before any data using the precomputed length, one channel and
            // a byte rate of sample rate times 2, which is two bytes per sample.
            Lifecap.writeWavHeader(outs, recordLength,
                    manager.host.getSampleRate(), 1,
                    manager.host.getSampleRate() * 2);
            // In a wrapped range the tail of the file is copied first and then its head, so the
            // output follows the range from its start through the wrap.
            if(rangeStart > rangeEnd) {
                copyRange(outs, rangeStart, written);
                copyRange(outs, 0L, rangeEnd);
            } else {
                copyRange(outs, rangeStart, rangeEnd);
            }
            outs.close();
            // The flag is checked after closing so the partial file can be deleted; a cancelled
            // export is never saved to the database.
            if(cancelled) {
                new File(saved).delete();
                sendStatus(-1);
                return;
            }
        } catch(IOException e) {
            // On a write failure the stream is closed and the partial file is deleted; -1 and then
            // 0 are both broadcast.
            try {
                outs.close();
            } catch (IOException e1) {
                Lifecap.logError(e1);
            }
            new File(saved).delete();
            sendStatus(-1);
            Lifecap.logError(e);
            sendStatus(0);
            return;
        }
        // The start position's time becomes the record's timestamp, and together with the end
        // position's time it bounds which pauses are collected.
        long currentTime = manager.host.getTimeForPosition(rangeStart);
        ArrayList<Pause> pauses = collectPauses(written, currentTime,
                manager.host.getTimeForPosition(rangeEnd));
        File savedFile = new File(saved);
        Lifecap.getDatabase().saveRecord(savedFile, currentTime, pauses);
        Intent i = new Intent("nortabex.lifecap.recorder.CacheFile.SAVING_BROADCAST");
        i.putExtra("sm", 1);
        i.putExtra("sd", saved);
        manager.broadcaster.sendBroadcast(i);
    }

    /**
     * Copies [rangeStart, rangeEnd) in chunks of at most getBufferSize() bytes, seeking before
     * every read so the file position always matches offset. Example: with a buffer size of 4096
     * and the range 0 to 10000, the reads are 4096, 4096 and 1808 bytes. It stops at rangeEnd, at
     * end of file (-1) or on cancellation; in every case it returns normally and run() checks the
     * flag.
     */
    private void copyRange(FileOutputStream outs, long rangeStart, long rangeEnd) throws IOException {
        byte[] buffer = new byte[manager.host.getBufferSize() * 2];
        Long offset = rangeStart;
        while(offset < rangeEnd) {
            if(cancelled) break;
            manager.host.getRandomAccessFile().seek(offset);
            int read = manager.host.getRandomAccessFile().read(
                    buffer, 0, (int) Math.min(manager.host.getBufferSize(), rangeEnd - offset));
            if(read == -1) break;
            offset += read;
            outs.write(buffer, 0, read);
        }
    }

    /**
     * Walks the cache fragments from newest to oldest, subtracting each one's byte length from the
     * host's written byte count to track where that fragment starts. In a cycled file, where the
     * written bytes differ from size, a negative position wraps by adding size and sets isCircle;
     * in a non-cycled file the walk stops. Each older fragment's stop time, paired with the value
     * calculateOffset gave for the newer fragment, forms a gap that is recorded as Pause(stopTime,
     * length). Returns null when size is not positive.
     */
    public ArrayList<Pause> collectPauses(long size, long globalPosition, long exportEnd) {
        if(size > 0) {
            ArrayList<Pause> collected = new ArrayList<>();
            long written = manager.host.getWrittenBytes();
            boolean isCycled = manager.host.getWrittenBytes() != size;
            //walk the fragments from the last one back, subtracting each fragment's length
            int fragmentIndex = manager.host.getFragmentList().size() - 1;
            boolean isCircle = false;
            Long pausePosition = null;
            while(fragmentIndex >= 0) {
                CacheFragment cacheFragment = manager.host.getFragmentList().get(fragmentIndex);
                written -= cacheFragment.getByteLength(manager.host);
                if (written < 0) {
                    if(!isCycled) {
                        break;
                    } else {
                        //position wrapped past the start of the cycled file
                        isCircle = true;
                        written += size;
                    }
                }
                long offset = manager.host.calculateOffset(isCycled, isCircle,
                        written, cacheFragment.getStopTime(), cacheFragment.getByteLength(manager.host));
                // The newest fragment has no newer neighbour, so it only seeds pausePosition.
                if (pausePosition == null) {
                    pausePosition = offset;
                } else if (cacheFragment.getStopTime() > globalPosition) {
                    //only gaps of at least a second inside the exported range are kept
                    if(cacheFragment.getStopTime() <= exportEnd
                            && pausePosition >= cacheFragment.getStopTime() + 1000L) {
                        collected.add(new Pause(cacheFragment.getStopTime(),
                                pausePosition - cacheFragment.getStopTime()));
                    }
                    pausePosition = offset;
                    // Once a wrapped walk brings the position back to or below the host's written
                    // byte count, the walk ends.
                    if(isCycled && isCircle && written <= manager.host.getWrittenBytes()) {
                        break;
                    }
                } else {
                    // The walk ends at the first fragment that stops at or before globalPosition.
                    break;
                }
                fragmentIndex--;
            }
            return collected;
        }
        return null;
    }
}
