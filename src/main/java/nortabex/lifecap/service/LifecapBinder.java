package nortabex.lifecap.service;

import android.os.Binder;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.Preferences;
import nortabex.lifecap.cache.model.CacheFragment;
import nortabex.lifecap.service.bitrate.BitrateCalculator;

import java.io.File;
import java.util.ArrayList;

// fragment types are the events that recorded them: 0 direct, 1 screen, 2 phone, 3 alarm
public class LifecapBinder extends Binder {

    private final LifecapService service;
    private File savedFile;

    LifecapBinder(LifecapService service) {
        this.service = service;
    }

    public boolean hasSession() {
        return service.session != null;
    }

    public BitrateCalculator getSession() {
        return service.session;
    }

    public boolean isRecordingActive() {
        return hasSession() && service.session.isRecording();
    }

    public long getCacheLength() {
        return hasSession() ? service.session.getFileLength() : 0L;
    }

    public boolean startRecording(int type) {
        return hasSession() && service.session.startRecording(type);
    }

    public boolean stopRecording(int type) {
        boolean stopped = service.session.stopRecording(type);
        // a quality or limit written while recording applies once it stops
        service.onSharedPreferenceChanged(null, Preferences.QUALITY_KEY);
        return stopped;
    }

    // the cache page

    public void flushRecording() {
        service.session.restart();
    }

    public int getFragmentCount() {
        return service.session.getFragmentList().size();
    }

    public void discardOverwrittenFragments() {
        long offset = service.session.getPlaybackOffset();
        service.session.discardFragmentsBefore(offset);
        Lifecap.getDatabase().deleteFragmentsBefore(offset);
    }

    public ArrayList<CacheFragment> getFragments() {
        return service.session.getFragmentList();
    }

    public int getBufferSize() {
        return service.session.getBufferSize();
    }

    public void playCache(CacheFragment entry, Long position) {
        service.session.getPlayer().play(entry, position);
    }

    public void stopPlaybackCache() {
        service.session.getPlayer().cancelCurrent();
    }

    public void pausePlayingCache() {
        service.session.getPlayer().cancelCurrent();
    }

    public void resumePlayingCache() {
        service.session.getPlayer().resume();
    }

    public void saveRange(Long from, Long to) {
        service.session.getExportManager().start(from, to);
    }

    public void cancelSaving() {
        service.session.getExportManager().cancel();
    }

    public void deleteCache() {
        service.session.resetBuffers();
    }

    // the saved page

    public void playSaved(File file, long position) {
        savedFile = file;
        service.cacheManager.play(file, position);
    }

    public void stopPlayingSaved() {
        service.cacheManager.stopPlayback();
    }

    public boolean isPlayingSaved() {
        return service.cacheManager.isPlaying();
    }

    public boolean stopIfPlaying(File file) {
        if (service.cacheManager.isPlayingFile(file)) {
            service.cacheManager.stopPlayback();
            return true;
        }
        return false;
    }

    public void showPlayingNotification() {
        Long start = Lifecap.getDatabase().getStartTime(savedFile);
        service.notificationController.start(service.cacheManager.getPosition(),
                service.cacheManager.getSampleRate(), start == null ? 0L : start);
    }

    public void hidePlayingNotification() {
        service.notificationController.stop();
    }
}
