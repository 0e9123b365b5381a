package nortabex.lifecap;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import nortabex.lifecap.service.bitrate.BitrateCalculator;
import nortabex.lifecap.ui.cache.CacheFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    private AppHost host;

    private AppHost startRecorded(long millis) throws Exception {
        Microphone.install(20);
        host = AppHost.start(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        host.recordFor(0, millis);
        return host;
    }

    private ListView list() {
        return host.view(CacheFragment.class, R.id.list);
    }

    private byte[] cache(long from, long to) throws Exception {
        return Arrays.copyOfRange(Files.readAllBytes(new File(Lifecap.getCacheFilePath()).toPath()), (int) from, (int) to);
    }

    private int iconOf(int row) {
        View view = list().getAdapter().getView(row, null, list());
        return shadowOf(((ImageView) view.findViewById(R.id.type)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsTheNewestFirstWithMergedFragmentsAndTypeIcons() throws Exception {
        Microphone.install(20);
        host = AppHost.start(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        host.binder.startRecording(0);
        Thread.sleep(100);
        host.showPage(2);
        host.showPage(1);
        host.binder.stopRecording(0);
        host.recordFor(1, 100);
        assertEquals(3, host.binder.getFragments().size());

        host.main.get().findViewById(R.id.open_cache).performClick();
        host.showPage(2);

        assertEquals(2, list().getAdapter().getCount());
        assertEquals(0, list().getCheckedItemPosition());
        assertEquals(R.drawable.ic_screen_event_36dp, iconOf(0));
        assertEquals(R.drawable.ic_direct_event_36dp, iconOf(1));
        nortabex.lifecap.cache.model.CacheFragment merged =
                (nortabex.lifecap.cache.model.CacheFragment) list().getAdapter().getItem(1);
        BitrateCalculator session = host.binder.getSession();
        assertEquals(host.binder.getFragments().get(0).getByteLength(session)
                + host.binder.getFragments().get(1).getByteLength(session), merged.getByteLength(session));
        String duration = Lifecap.formatDuration(Lifecap.bytesToMillis(merged.getByteLength(session), 44100));
        View row = list().getAdapter().getView(1, null, list());
        assertEquals(duration, ((TextView) row.findViewById(R.id.label)).getText().toString());
    }

    /** Threads that run a page's list load. */
    private static long loaders() {
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().endsWith("LoadTask"))).count();
    }

    @Test
    public void pagesLeftBeforeThePagerSettlesLeaveNoLoadRunning() {
        Microphone.install(20);
        host = AppHost.start(true);
        long before = loaders();
        ViewPager pager = (ViewPager) host.main.get().findViewById(R.id.pager);
        for (int page : new int[]{2, 0}) {
            pager.setCurrentItem(page);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pager.computeScroll();
            host.showPage(1);
        }
        AppHost.idleUntil(() -> loaders() <= before);
    }

    @Test
    public void aRowPlaysWithTheSeekBarFollowingAndSeeksWhereItIsDragged() throws Exception {
        startRecorded(200);
        host.recordFor(1, 100);
        Speaker speaker = Speaker.install(100);
        host.showPage(2);
        nortabex.lifecap.cache.model.CacheFragment older = host.binder.getFragments().get(0);
        long length = older.getByteLength(host.binder.getSession());
        SeekBar seekBar = host.view(CacheFragment.class, R.id.seekBar);
        ImageButton play = host.view(CacheFragment.class, R.id.playButton);

        list().performItemClick(null, 1, 1);
        AppHost.idleUntil(() -> seekBar.getProgress() > 0);
        assertTrue(host.main.get().getTitle().toString().matches("\\d\\d \\w+ \\d\\d:\\d\\d:\\d\\d"));
        play.performClick();
        // as a user's hand does, leave the stopped playback its last write and its last broadcast
        Thread.sleep(300);
        AppHost.idle();
        assertEquals(R.drawable.btn_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertNull("nothing records: pausing shows no dialog", ShadowDialog.getLatestDialog());

        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(1500);
        drag.onProgressChanged(seekBar, 1500, true);
        drag.onStopTrackingTouch(seekBar);
        long middle = Lifecap.floorToMultiple(length / 2, host.binder.getBufferSize());
        speaker.clear();
        play.performClick();
        AppHost.idleUntil(() -> seekBar.getProgress() == 0);
        assertEquals(R.drawable.btn_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertArrayEquals(cache(middle, length), speaker.played());
    }

    @Test
    public void savesTheWholeFragmentAsAWavAndShowsItOnTheSavedPage() throws Exception {
        startRecorded(200);
        host.main.get().findViewById(R.id.open_cache).performClick();
        host.showPage(2);
        long length = host.binder.getFragments().get(0).getByteLength(host.binder.getSession());

        host.view(CacheFragment.class, R.id.flag_save_button).performClick();
        AppHost.tapDialog(DialogInterface.BUTTON_POSITIVE);
        AppHost.idleUntil(() -> ((ViewPager) host.main.get().findViewById(R.id.pager)).getCurrentItem() == 0);
        host.showPage(0);

        File record = new File(Lifecap.getSavedDirectory(), Lifecap.LOG_PREFIX + "No name 1" + Lifecap.FILE_EXTENSION);
        byte[] wav = Files.readAllBytes(record.toPath());
        assertEquals("RIFF", new String(wav, 0, 4));
        assertEquals(44 + length, wav.length);
        assertArrayEquals(cache(0, length), Arrays.copyOfRange(wav, 44, wav.length));
        assertNotNull(Lifecap.getDatabase().getStartTime(record));
        assertEquals(0, Lifecap.getDatabase().getPauses(record).size());
        assertEquals("No name 1", ((TextView) host.main.get().findViewById(R.id.playing_now)).getText().toString());
    }

    @Test
    public void aCancelledSaveWritesNothing() throws Exception {
        startRecorded(200);
        host.main.get().findViewById(R.id.open_cache).performClick();
        host.showPage(2);

        host.view(CacheFragment.class, R.id.flag_save_button).performClick();
        AppHost.tapDialog(DialogInterface.BUTTON_NEGATIVE);

        assertEquals(0, Lifecap.getSavedRecords().size());
        assertEquals(2, ((ViewPager) host.main.get().findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void playsAndSavesAFlaggedRangeOfAFragmentThatWrapsAtTheRingsEnd() throws Exception {
        // 8000 Hz, 16000 bytes a second: 20 s recorded over the ring's end, 10 s before it and 10 s after
        long capacity = AppHost.seedCache(160000L);
        byte[] sound = new byte[320000];
        for (int i = 0; i < sound.length; i++) {
            sound[i] = (byte) (i % 199);
        }
        try (RandomAccessFile file = new RandomAccessFile(Lifecap.getCacheFilePath(), "rw")) {
            file.setLength(capacity);
            file.seek(capacity - 160000);
            file.write(sound, 0, 160000);
            file.seek(0);
            file.write(sound, 160000, 160000);
        }
        long stopTime = 1800000000000L;
        AppHost.seedFragment(stopTime, sound.length, capacity - 160000);
        Microphone.install(20);
        host = AppHost.start(true);
        host.showPage(2);
        SeekBar seekBar = host.view(CacheFragment.class, R.id.seekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();

        Speaker speaker = Speaker.install(0);
        list().performItemClick(null, 0, 0);
        AppHost.idleUntil(() -> speaker.played().length == sound.length);
        assertArrayEquals(sound, speaker.played());
        String start = Lifecap.getTimeFormat().format(stopTime - 20000L);
        AppHost.idleUntil(() -> host.main.get().getTitle().toString().endsWith(start));
        host.view(CacheFragment.class, R.id.save_fragment).performClick();
        for (int progress : new int[]{750, 2250}) {
            drag.onStartTrackingTouch(seekBar);
            seekBar.setProgress(progress);
            drag.onProgressChanged(seekBar, progress, true);
            drag.onStopTrackingTouch(seekBar);
            host.view(CacheFragment.class, R.id.flag_save_button).performClick();
        }
        assertEquals("To: " + Lifecap.getTimeFormat().format(stopTime - 5000L),
                host.<TextView>view(CacheFragment.class, R.id.to).getText().toString());
        host.view(CacheFragment.class, R.id.flag_save_button).performClick();
        AppHost.idleUntil(() -> ((ViewPager) host.main.get().findViewById(R.id.pager)).getCurrentItem() == 0);

        byte[] wav = Files.readAllBytes(Lifecap.getSavedRecords().get(0).toPath());
        assertArrayEquals(Arrays.copyOfRange(sound, 80000, 240000), Arrays.copyOfRange(wav, 44, wav.length));
        assertEquals(Long.valueOf(stopTime - 15000L), Lifecap.getDatabase().getStartTime(Lifecap.getSavedRecords().get(0)));
    }

    @Test
    public void clearingTheCacheEmptiesThePage() throws Exception {
        startRecorded(100);
        host.main.get().findViewById(R.id.open_cache).performClick();
        host.showPage(2);
        assertEquals(View.VISIBLE, host.view(CacheFragment.class, R.id.flag_save_label).getVisibility());

        shadowOf(host.main.get()).clickMenuItem(R.id.menu_delete_cache);
        AppHost.tapDialog(DialogInterface.BUTTON_POSITIVE);

        assertFalse(new File(Lifecap.getCacheFilePath()).exists());
        assertEquals(0, Lifecap.getDatabase().getFragments().size());
        assertEquals(0, host.binder.getFragments().size());
        assertEquals(View.VISIBLE, host.view(CacheFragment.class, R.id.empty).getVisibility());
        assertEquals(View.GONE, list().getVisibility());
        assertEquals(View.GONE, host.view(CacheFragment.class, R.id.flag_save_label).getVisibility());
        TextView status = host.view(CacheFragment.class, R.id.empty_label);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals("Nothing to play", status.getText().toString());
    }
}
