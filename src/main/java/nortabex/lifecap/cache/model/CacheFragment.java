/*
 * Holds the metadata of one segment of a cache file that is written in a wrap-around fashion: byte
 * length, start offset, stop time, sample rate, type, a proceed flag and a persisted flag. The
 * length and offset getters consult a BitrateCalculator, and once the file has wrapped with the
 * write position inside this fragment, they report the fragment without its already overwritten
 * front part. The persisted flag tells the database layer the row is already stored.
 */
package nortabex.lifecap.cache.model;

import nortabex.lifecap.service.bitrate.BitrateCalculator;

public class CacheFragment{

    private int byteLength;
    private long stopTime;
    private long offset;
    private boolean persisted = false;
    private int type;
    private int sampleRate;
    private boolean proceed;

    public CacheFragment(int byteLength, long stopTime, long offset, int sampleRate, int type, boolean proceed, boolean persisted){
        this.byteLength = byteLength;
        this.stopTime = stopTime;
        this.persisted = persisted;
        this.type = type;
        this.offset = offset;
        this.sampleRate = sampleRate;
        this.proceed = proceed;
    }

    public long getStopTime() {
        return stopTime;
    }

    /**
     * Trims the bytes already overwritten: wrapped, offset 100, byteLength 50, writtenBytes 120
     * gives 50 - (120 - 100) = 30.
     */
    public int getByteLength(BitrateCalculator bitrateCalculator) {
        long writtenBytes = bitrateCalculator.getWrittenBytes();

        if(bitrateCalculator.isWrapped() && offset < writtenBytes && getEndOffset(bitrateCalculator) > writtenBytes){
            return byteLength - (int)(writtenBytes - offset);
        }else {
            return byteLength;
        }
    }

    public boolean isPersisted() {
        return persisted;
    }

    public void setPersisted(boolean persisted) {
        this.persisted = persisted;
    }

    public int getType() {
        return type;
    }

    /**
     * In the same overlap case the start moves to writtenBytes plus the calculator's buffer size,
     * e.g. 120 + bufferSize for the example above.
     */
    public long getOffset(BitrateCalculator bitrateCalculator) {

        long writtenBytes = bitrateCalculator.getWrittenBytes();

        if(bitrateCalculator.isWrapped() && offset < writtenBytes && offset + byteLength > writtenBytes) {
            return writtenBytes + bitrateCalculator.getBufferSize();
        }else {
            return offset;
        }
    }

    /**
     * After a wrap an end beyond the file length folds back to the front: offset 900, byteLength
     * 200, file length 1000 gives 1100 - 1000 = 100.
     */
    public long getEndOffset(BitrateCalculator bitrateCalculator){

        long end = offset + byteLength;

        if (bitrateCalculator.isWrapped()) {
            if (end > bitrateCalculator.getFileLength()) {
                end = end - bitrateCalculator.getFileLength();
            }
        }

        return end;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public boolean isProceed() {
        return proceed;
    }
}
