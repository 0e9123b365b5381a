/*
 * Runs export jobs on one background thread, giving each ExportTask this manager so it can reach
 * the recording host and the local broadcaster. Starting an export cancels the previous task; the
 * new task then waits on the single thread until the old one returns.
 */
package nortabex.lifecap.service.bitrate;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExportManager {

    LocalBroadcastManager broadcaster;
    BitrateCalculator host;
    /**
     * Holds only the most recently submitted task, so cancel() reaches that one alone.
     */
    private ExportTask task;
    private ExecutorService executor;

    public ExportManager(BitrateCalculator host, Context context) {
        this.host = host;
        broadcaster = LocalBroadcastManager.getInstance(context);
        executor = Executors.newSingleThreadExecutor();
    }

    public void cancel() {
        if(task != null) {
            task.cancel();
        }
    }

    public void start(Long min, Long max) {
        if(task != null) {
            task.cancel();
        }
        task = new ExportTask(this, min, max);
        executor.submit(task);
    }
}
