package nortabex.lifecap.cache.model;

public class Pause {

    private long startTime;
    private long length;

    public Pause(long startTime, long length) {
        this.startTime = startTime;
        this.length = length;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getLength() {
        return length;
    }
}
