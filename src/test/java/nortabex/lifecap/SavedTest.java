package nortabex.lifecap;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.media.AudioTrack;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import nortabex.lifecap.cache.model.Pause;
import nortabex.lifecap.ui.cache.CacheFragment;
import nortabex.lifecap.ui.export.SavedFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SavedTest {

    private AppHost host;

    private void start() {
        Microphone.install(20);
        host = AppHost.start(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** Records a fragment of the type and saves it whole from the cache page, which then shows the saved page. */
    private void saveRecord(int type, long millis) throws Exception {
        host.recordFor(type, millis);
        host.main.get().findViewById(R.id.open_cache).performClick();
        host.showPage(2);
        host.view(CacheFragment.class, R.id.flag_save_button).performClick();
        AppHost.tapDialog(DialogInterface.BUTTON_POSITIVE);
        AppHost.idleUntil(() -> ((ViewPager) host.main.get().findViewById(R.id.pager)).getCurrentItem() == 0);
        host.showPage(0);
    }

    /**
     * "No name 1", then "No name 2". The microphone gives up to 3 s of sound in 100 ms, and a record
     * starts where its sound does: the pause keeps the second one's start after the first one's.
     */
    private void saveTwoRecords() throws Exception {
        saveRecord(0, 100);
        Thread.sleep(3000);
        saveRecord(1, 100);
    }

    private ListView list() {
        return host.view(SavedFragment.class, R.id.list);
    }

    /** Long-presses a row of the saved list and picks an action of its context menu. */
    private void contextAction(int row, String action) {
        list().getChildAt(row).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (menu.getListView().getAdapter().getItem(i).toString().equals(action)) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        AppHost.idle();
    }

    private File record(String name) {
        return new File(Lifecap.getSavedDirectory(), Lifecap.LOG_PREFIX + name + Lifecap.FILE_EXTENSION);
    }

    private String text(int id) {
        return ((TextView) host.page(SavedFragment.class).getView().findViewById(id)).getText().toString();
    }

    private String label(int row, int id) {
        return ((TextView) list().getAdapter().getView(row, null, list()).findViewById(id)).getText().toString();
    }

    /** Renames a row through its context menu and the rename dialog. */
    private void rename(int row, String name) {
        contextAction(row, "Rename");
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        AppHost.find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        AppHost.tapDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /** How many receivers the app's broadcast manager holds for an action. */
    private int receivers(String action) throws ReflectiveOperationException {
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        return ((Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(host.app))).get(action).size();
    }

    @Test
    public void listsRecordsNewestFirstWithDayMonthAndName() throws Exception {
        start();
        host.showPage(0);
        assertEquals("Nothing to play", text(R.id.playing_now));
        assertEquals(View.VISIBLE, host.view(SavedFragment.class, R.id.empty).getVisibility());

        saveTwoRecords();

        assertEquals(2, list().getAdapter().getCount());
        assertEquals("No name 2", label(0, R.id.label));
        assertEquals("No name 1", label(1, R.id.label));
        long start = Lifecap.getDatabase().getStartTime(record("No name 2"));
        assertEquals(new SimpleDateFormat("dd").format(start), label(0, R.id.date));
        assertEquals(new SimpleDateFormat("MMM").format(start), label(0, R.id.month));
        TextView unnamed = (TextView) list().getAdapter().getView(1, null, list()).findViewById(R.id.label);
        assertEquals(ContextCompat.getColor(host.app, R.color.grey_dark), unnamed.getCurrentTextColor());
    }

    @Test
    public void playsARecordAndKeepsPlayingWithANotificationWhileTheAppIsLeft() throws Exception {
        start();
        saveRecord(0, 200);
        Speaker speaker = Speaker.install(200);
        byte[] wav = Files.readAllBytes(record("No name 1").toPath());
        SeekBar seekBar = host.view(SavedFragment.class, R.id.seekBar);
        ImageButton control = host.view(SavedFragment.class, R.id.controlButton);

        list().performItemClick(null, 0, 0);
        AppHost.idleUntil(() -> seekBar.getProgress() > 0);
        long start = Lifecap.getDatabase().getStartTime(record("No name 1"));
        assertEquals(Lifecap.getDateFormat().format(start), host.main.get().getTitle().toString());
        assertEquals(R.drawable.btn_pause, shadowOf(control.getDrawable()).getCreatedFromResId());

        host.main.pause().stop();
        AppHost.idleUntil(() -> shadowOf(host.service.get()).getLastForegroundNotification() != null);
        host.main.start().resume();
        AppHost.idle();
        assertEquals("one receiver after the return", 1, receivers("nortabex.lifecap.recorder.CacheFile.PLAYING_SAVED_BROADCAST"));
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());
        assertTrue(host.binder.isPlayingSaved());
        int shown = ShadowDialog.getShownDialogs().size();
        control.performClick();
        Thread.sleep(300);
        AppHost.idle();
        assertFalse(host.binder.isPlayingSaved());
        assertEquals("the paused track is released", AudioTrack.STATE_UNINITIALIZED, speaker.track().getState());
        assertEquals("nothing records: pausing shows no dialog", shown, ShadowDialog.getShownDialogs().size());

        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(1500);
        drag.onStopTrackingTouch(seekBar);
        control.performClick();
        long position = Lifecap.floorToMultiple(1500 * (long) wav.length / 3000, host.binder.getBufferSize());
        AppHost.idleUntil(() -> !host.binder.isPlayingSaved());
        AppHost.idle();
        assertEquals(0, seekBar.getProgress());
        assertEquals(R.drawable.btn_play, shadowOf(control.getDrawable()).getCreatedFromResId());
        byte[] played = speaker.played();
        byte[] tail = Arrays.copyOfRange(wav, 44 + (int) position, wav.length);
        assertArrayEquals(tail, Arrays.copyOfRange(played, played.length - tail.length, played.length));
    }

    @Test
    public void renamesByTheRulesAndKeepsTheRecordPlaying() throws Exception {
        start();
        saveTwoRecords();
        Long start = Lifecap.getDatabase().getStartTime(record("No name 1"));

        rename(1, "Talk");
        assertFalse(record("No name 1").exists());
        assertEquals(start, Lifecap.getDatabase().getStartTime(record("Talk")));
        assertEquals(ContextCompat.getColor(host.app, R.color.blue),
                ((TextView) list().getAdapter().getView(1, null, list()).findViewById(R.id.label)).getCurrentTextColor());

        rename(1, "bad/name");
        assertEquals("Use letters, digits and spaces only", ShadowToast.getTextOfLatestToast());
        rename(1, "No name 2");
        assertEquals("A record with this name exists", ShadowToast.getTextOfLatestToast());
        assertTrue(record("Talk").exists());

        rename(1, "");
        assertTrue(record("No name 1").exists());
        assertEquals(start, Lifecap.getDatabase().getStartTime(record("No name 1")));

        Speaker.install(200);
        list().performItemClick(null, 0, 0);
        rename(0, "Meeting");
        assertTrue(record("Meeting").exists());
        assertTrue(host.binder.isPlayingSaved());
        assertEquals("Meeting", text(R.id.playing_now));
    }

    @Test
    public void deletesTheRecordThatPlaysAndThenAll() throws Exception {
        start();
        saveTwoRecords();
        Speaker.install(200);

        list().performItemClick(null, 0, 0);
        contextAction(0, "Delete");
        AppHost.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(host.binder.isPlayingSaved());
        assertFalse(record("No name 2").exists());
        assertNull(Lifecap.getDatabase().getStartTime(record("No name 2")));
        assertEquals(1, list().getAdapter().getCount());

        shadowOf(host.main.get()).clickMenuItem(R.id.menu_saved_clear);
        AppHost.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, Lifecap.getSavedRecords().size());
        assertNull(Lifecap.getDatabase().getStartTime(record("No name 1")));
        assertEquals(View.VISIBLE, host.view(SavedFragment.class, R.id.empty).getVisibility());
    }

    @Test
    public void aRecordJoinedOverAPauseShiftsItsTimesAndLosesThePauseWhenDeleted() throws Exception {
        Microphone.install(500);
        host = AppHost.start(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        host.recordFor(0, 1000);
        Thread.sleep(3000);
        saveRecord(0, 200);

        ArrayList<Pause> pauses = Lifecap.getDatabase().getPauses(record("No name 1"));
        assertEquals(1, pauses.size());
        Pause pause = pauses.get(0);
        assertTrue(pause.getLength() >= 1000);
        assertEquals(pause.getStartTime() - 1, Lifecap.applyTimeShifts(pause.getStartTime() - 1, pauses));
        assertEquals(pause.getStartTime() + pause.getLength(), Lifecap.applyTimeShifts(pause.getStartTime(), pauses));

        contextAction(0, "Delete");
        AppHost.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, DatabaseUtils.queryNumEntries(Lifecap.getDatabase().getReadableDatabase(), "pause"));
    }

    @Test
    public void exportsWithTheStoragePermissionOnly() throws Exception {
        start();
        saveRecord(0, 200);

        contextAction(0, "Export");
        AppHost.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(21, shadowOf(host.main.get()).getLastRequestedPermission().requestCode);
        host.main.get().onRequestPermissionsResult(21, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Export needs the storage", AppHost.dialogMessage());
        File exported = new File(Lifecap.getAppDirectory(), "No_name_1.wav");
        assertFalse(exported.exists());

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextAction(0, "Export");
        AppHost.tapDialog(DialogInterface.BUTTON_POSITIVE);
        AppHost.idleUntil(() -> "Saved to /Lifecaps/No_name_1.wav".equals(AppHost.dialogMessage()));
        assertArrayEquals(Files.readAllBytes(record("No name 1").toPath()), Files.readAllBytes(exported.toPath()));
    }

    @Test
    public void sharesTheRecordsFile() throws Exception {
        start();
        saveRecord(0, 200);

        contextAction(0, "Share");

        Intent chooser = shadowOf(host.main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(record("No name 1")), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
