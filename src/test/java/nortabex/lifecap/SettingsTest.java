package nortabex.lifecap;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import nortabex.lifecap.service.bitrate.BitrateCalculator;
import nortabex.lifecap.ui.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private AppHost host;
    private SettingsActivity settings;

    /** Starts the app and opens the settings from the main menu. */
    private void openSettings() {
        Microphone.install(20);
        host = AppHost.start(true);
        openFromMenu();
    }

    private void openFromMenu() {
        shadowOf(host.main.get()).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(host.main.get()).getNextStartedActivity();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        settings = controller.get();
        AppHost.idle();
    }

    /** Taps a preference in the settings list. */
    private void click(String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
        AppHost.idle();
    }

    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    private static void tap(Dialog dialog, int which) {
        ((android.app.AlertDialog) dialog).getButton(which).performClick();
        AppHost.idle();
    }

    /** Picks an hour limit in the cache limit dialog and confirms it. */
    private void pickHours(int hours) {
        click("cache_limit");
        Dialog dialog = latest();
        ((NumberPicker) dialog.findViewById(R.id.numberPicker)).setValue(hours);
        tap(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private void buy() {
        host.store.markBought(Lifecap.UNLIMITED_CACHE_TIME_KEY);
        click("buy");
        assertEquals(Lifecap.REQUEST_CODE, shadowOf(settings).getLastIntentSenderRequest().requestCode);
    }

    private static int limit() {
        return Lifecap.getPreferences().getHoursLimit();
    }

    @Test
    public void opensFromTheMenuAndClosesByTheUpArrowOrWithoutStorage() {
        openSettings();
        assertNotNull(settings.findPreference("quality"));
        assertEquals("1.0", settings.findPreference("version").getSummary().toString());
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());

        openSettings();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED));
        AppHost.idle();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void openingKeepsTheCacheAndAnotherQualityConfirmedRestartsItAtThatRate() throws Exception {
        Microphone.install(20);
        host = AppHost.start(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        host.recordFor(0, 200);
        File cache = new File(Lifecap.getCacheFilePath());
        long recorded = cache.length();
        int rows = Lifecap.getDatabase().getFragments().size();
        assertTrue(recorded > 0 && rows > 0);
        openFromMenu();
        assertEquals(recorded, cache.length());
        assertEquals(rows, Lifecap.getDatabase().getFragments().size());

        click("quality");
        Dialog dialog = latest();
        ListView rates = dialog.findViewById(R.id.list_view);
        assertEquals(5, rates.getAdapter().getCount());
        rates.setItemChecked(4, true);
        tap(dialog, DialogInterface.BUTTON_POSITIVE);
        // a call comes while the change waits for its confirmation: the rate applies once the call ends
        Lifecap.getPreferences().setPhoneEnabled(true);
        host.broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        AppHost.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(44100, host.binder.getSession().getSampleRate());
        host.broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));

        assertEquals(8000, Lifecap.getPreferences().getSampleRate());
        assertEquals(8000, host.binder.getSession().getSampleRate());
        assertEquals("8 kHz", settings.findPreference("quality").getSummary().toString());
        assertFalse(cache.exists());
        assertEquals(0, Lifecap.getDatabase().getFragments().size());
    }

    @Test
    public void whileRecordingTheQualityShowsTheRecordingError() {
        openSettings();
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        host.binder.startRecording(0);
        click("quality");
        Dialog dialog = latest();
        ((ListView) dialog.findViewById(R.id.list_view)).setItemChecked(4, true);
        tap(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals("Stop recording first", AppHost.dialogMessage());
        assertEquals(44100, Lifecap.getPreferences().getSampleRate());
        host.binder.stopRecording(0);
    }

    @Test
    public void moreThanAnHourUnpaidShowsTheBillingErrorAndKeepsTheLimit() {
        openSettings();
        click("cache_limit");
        TextView space = latest().findViewById(R.id.space_info);
        assertTrue(space.getText().toString(), space.getText().toString().startsWith("Cache: 302 MB, free: "));
        tap(latest(), DialogInterface.BUTTON_NEGATIVE);

        pickHours(5);
        assertEquals("The store could not complete the purchase", AppHost.dialogMessage());
        assertEquals(1, limit());

        click("buy");
        assertEquals("The store could not complete the purchase", AppHost.dialogMessage());
        assertFalse(Lifecap.isPaused());
    }

    @Test
    public void aBoughtUnlimitedCacheFreesTheLimitAndOneHourIsConfirmedBack() {
        openSettings();
        pickHours(3);
        host.store.markBought(Lifecap.UNLIMITED_CACHE_TIME_KEY);
        AppHost.idle();
        pickHours(3);
        shadowOf(settings).callOnActivityResult(Lifecap.REQUEST_CODE, Activity.RESULT_OK,
                host.store.purchaseResult(Lifecap.UNLIMITED_CACHE_TIME_KEY));
        AppHost.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Lifecap.isPaused());
        assertNull(settings.findPreference("buy"));
        assertEquals(3, limit());

        pickHours(1);
        AppHost.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, limit());
        assertEquals(BitrateCalculator.hoursToBytes(44100), Lifecap.getPreferences().getCacheSize());
    }

    @Test
    public void aPurchaseWithAnotherPayloadIsRefused() {
        openSettings();
        buy();
        Intent forged = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA",
                "{\"productId\":\"" + Lifecap.UNLIMITED_CACHE_TIME_KEY + "\",\"developerPayload\":\"someone else\"}");
        shadowOf(settings).callOnActivityResult(Lifecap.REQUEST_CODE, Activity.RESULT_OK, forged);

        assertFalse(Lifecap.isPaused());
        assertNotNull(settings.findPreference("buy"));
    }

    @Test
    public void feedbackRateAndShareOpenTheirIntents() {
        openSettings();
        click("feedback");
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        click("rate");
        assertEquals("market://details?id=nortabex.lifecap", shadowOf(settings).getNextStartedActivity().getDataString());

        click("share");
        Intent share = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=nortabex.lifecap"));
    }

    @Test
    public void atStartAnUnpaidCheckResetsTheLimit() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("cache_limit", 5).putBoolean("paid_feature", true).commit();
        host = AppHost.start(true);
        assertEquals(1, limit());
        assertFalse(Lifecap.isPaused());
    }

    @Test
    public void atStartWithoutTheStoreTheBillingErrorShows() {
        AppHost.start(true, false);
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("The store could not complete the purchase", AppHost.dialogMessage());
    }
}
