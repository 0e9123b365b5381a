package nortabex.lifecap;

import android.Manifest;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import nortabex.lifecap.cache.model.CacheFragment;
import nortabex.lifecap.service.LifecapBinder;
import nortabex.lifecap.service.LifecapService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import nortabex.lifecap.service.bitrate.BitrateCalculator;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    @Test
    public void recordButtonRecordsTheMicrophoneIntoTheCache() throws Exception {
        Microphone microphone = Microphone.install(20);
        AppHost host = AppHost.start(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Button record = (Button) host.main.get().findViewById(R.id.record_button);

        record.performClick();
        AppHost.idle();
        assertEquals("Stop", record.getText().toString());
        Thread.sleep(300);
        host.showPage(0);
        host.showPage(1);
        assertNotEquals("00:00", ((TextView) host.main.get().findViewById(R.id.recorded_time)).getText().toString());
        record.performClick();
        AppHost.idle();
        assertEquals("Record", record.getText().toString());

        byte[] cache = Files.readAllBytes(new File(Lifecap.getCacheFilePath()).toPath());
        assertTrue(cache.length > 0);
        assertArrayEquals(Arrays.copyOf(microphone.given(), cache.length), cache);
        ArrayList<CacheFragment> rows = Lifecap.getDatabase().getFragments();
        long offset = 0;
        for (CacheFragment row : rows) {
            assertEquals(offset, row.getOffset(host.binder.getSession()));
            assertEquals(0, row.getType());
            assertEquals(Lifecap.getPreferences().getSampleRate(), row.getSampleRate());
            offset += row.getByteLength(host.binder.getSession());
        }
        assertEquals(cache.length, offset);

        // the system stops the app while the recording is on, then restarts the sticky service with no intent
        record.performClick();
        host.binder.stopRecording(0);
        host.service.destroy();
        LifecapService restarted = Robolectric.buildService(LifecapService.class).create().get();
        restarted.onStartCommand(null, 0, 2);
        LifecapBinder binder = (LifecapBinder) restarted.onBind(null);
        assertTrue(binder.isRecordingActive());
        binder.stopRecording(0);
    }

    @Test
    public void theCacheFileIsARingOfTheSetSize() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("quality", 8000).commit();
        Microphone microphone = Microphone.install(20);
        AppHost host = AppHost.start(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        BitrateCalculator session = host.binder.getSession();
        long capacity = Lifecap.getPreferences().getCacheSize();
        Button record = (Button) host.main.get().findViewById(R.id.record_button);
        record.performClick();
        Thread.sleep(100);
        record.performClick();
        CacheFragment first = Lifecap.getDatabase().getFragments().get(0);
        long firstLength = first.getByteLength(session);

        microphone.pauseMillis = 0;
        record.performClick();
        while (session.getFileLength() < capacity || session.getWrittenBytes() <= firstLength) {
            Thread.sleep(10);
        }
        record.performClick();
        AppHost.idle();

        byte[] cache = Files.readAllBytes(new File(Lifecap.getCacheFilePath()).toPath());
        byte[] given = microphone.given();
        int position = (int) session.getWrittenBytes();
        assertEquals(capacity, cache.length);
        assertArrayEquals(Arrays.copyOfRange(given, (int) capacity, (int) capacity + position), Arrays.copyOf(cache, position));
        assertArrayEquals(Arrays.copyOfRange(given, position, (int) capacity), Arrays.copyOfRange(cache, position, (int) capacity));

    }

    @Test
    public void theCachePageDropsTheFragmentsTheRingOverwrote() throws Exception {
        long capacity = AppHost.seedCache(2400000L);
        try (RandomAccessFile file = new RandomAccessFile(Lifecap.getCacheFilePath(), "rw")) {
            file.setLength(capacity);
        }
        // 16000 bytes a second: A 100 s at the start, B 3500 s to the end, C 150 s wrapped over A
        long stopOfA = 1800000000000L;
        long stopOfB = stopOfA + 60000L + 3500000L;
        long stopOfC = stopOfB + 10000L + 150000L;
        AppHost.seedFragment(stopOfA, 1600000, 0L);
        AppHost.seedFragment(stopOfB, 56000000, 1600000L);
        AppHost.seedFragment(stopOfC, 2400000, 0L);
        AppHost host = AppHost.start(true);

        host.showPage(2);

        ArrayList<Long> kept = new ArrayList<>();
        for (CacheFragment row : Lifecap.getDatabase().getFragments()) {
            kept.add(row.getStopTime());
        }
        assertEquals(Arrays.asList(stopOfB, stopOfC), kept);
        assertEquals(2, host.binder.getFragments().size());
        assertEquals(2, host.<ListView>view(nortabex.lifecap.ui.cache.CacheFragment.class, R.id.list).getAdapter().getCount());
    }

    @Test
    public void aRefusedMicrophoneLeavesRecordingOff() {
        Microphone.install(20);
        AppHost host = AppHost.start(true);
        host.main.get().findViewById(R.id.record_button).performClick();
        assertEquals(22, shadowOf(host.main.get()).getLastRequestedPermission().requestCode);
        host.main.get().onRequestPermissionsResult(22, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(host.binder.isRecordingActive());
        assertFalse(host.binder.startRecording(0));
        assertFalse(host.binder.isRecordingActive());
    }
}
