package nortabex.lifecap.ui.cache;

import nortabex.lifecap.service.bitrate.BitrateCalculator;

/**
 * Playback cursor inside one fragment. position is the absolute place in the cache file, offset is
 * the distance from the fragment's start, and timestamp is the time at position.
 */
class PlaybackState {
    private Long offset, position, timestamp;
    private nortabex.lifecap.cache.model.
            CacheFragment entry;
    private boolean pending = false, playing = false;

    public void setPending(boolean value) {
        pending = value;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPlaying(boolean value) {
        playing = value;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void reset() {
        entry = null;
        position = null;
        timestamp = null;
        // Offset becomes 0, not null, so getOffset stays non-null after reset. isReady is false
        // until load.
        offset = 0L;
        playing = false;
    }

    public void load(nortabex.lifecap.cache.model.
                             CacheFragment fragment, BitrateCalculator calculator) {
        entry = fragment;
        position = fragment.getOffset(calculator);
        offset = 0L;
        timestamp = calculator.getTimeForPosition(position);
    }

    public nortabex.lifecap.cache.model.
            CacheFragment getEntry() {
        return entry;
    }

    public Long getPosition() {
        return position;
    }

    public Long getOffset() {
        return offset;
    }

    public void seekToPosition(long newPosition, BitrateCalculator calculator) {
        if (entry != null) {
            position = newPosition;
            timestamp = calculator.getTimeForPosition(position);
            final long entryOffset = entry.getOffset(calculator);
            // The file wraps around, so a position before the entry start lies past the end
            if (calculator.isWrapped() && position < entryOffset) {
                // Example: file length 1000, entry offset 900 and position 100 give offset (1000 -
                // 900) + 100 = 200.
                offset = ((calculator.getFileLength() - entryOffset) + position);
            } else {
                offset = (position - entryOffset);
            }
        }
    }

    public void seekToOffset(long newOffset, BitrateCalculator calculator) {
        if (entry != null) {
            offset = newOffset;
            final long entryOffset = entry.getOffset(calculator);
            long pos = entryOffset + newOffset;
            final long fileLength = calculator.getFileLength();
            // Inverse of seekToPosition. Example: entry offset 900 plus offset 200 is 1100, past
            // length 1000, so position becomes 100. A sum exactly equal to the length is kept as
            // it is.
            if (calculator.isWrapped() && pos > fileLength) {
                position = pos - fileLength;
            } else {
                position = pos;
            }
            timestamp = calculator.getTimeForPosition(position);
        }
    }

    public Long getTimestamp() {
        return timestamp;
    }

    /**
     * Rewinds to the entry start and stops playback, but keeps the entry.
     */
    public void refresh(BitrateCalculator calculator) {
        offset = 0L;
        if (entry != null) {
            position = entry.getOffset(calculator);
            timestamp = calculator.getTimeForPosition(position);
        }
        playing = false;
    }

    public boolean isReady() {
        return (entry != null) &&
                (position != null) &&
                (timestamp != null);
    }

}
