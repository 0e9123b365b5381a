package nortabex.lifecap;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.StoreStandIn;

import nortabex.lifecap.service.LifecapBinder;
import nortabex.lifecap.service.LifecapService;
import nortabex.lifecap.ui.MainActivity;
import nortabex.lifecap.ui.cache.CacheFragment;
import nortabex.lifecap.ui.export.SavedFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Plays the phone's part for the app under Robolectric: storage, the service, the store, the screen. */
public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<LifecapService> service;
    public LifecapBinder binder;
    public StoreStandIn store;
    public ActivityController<MainActivity> main;

    /** Storage as given, the service created, started and bound, the store bound, MainActivity visible. */
    public static AppHost start(boolean storageMounted) {
        return start(storageMounted, true);
    }

    /** The same, with or without the store's billing service to bind. */
    public static AppHost start(boolean storageMounted, boolean withStore) {
        AppHost host = new AppHost();
        forgetEarlierTests();
        ShadowEnvironment.setExternalStorageState(storageMounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
        host.startService();
        host.store = new StoreStandIn(host.app);
        if (withStore) {
            Intent payIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            payIntent.setPackage("com.android.vending");
            shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(payIntent,
                    new ComponentName("com.android.vending", "InAppBillingService"), host.store);
        }
        host.main = Robolectric.buildActivity(MainActivity.class).setup();
        // the purchase check at start writes whether the unlimited cache is bought
        idleUntil(() -> !storageMounted || !withStore
                || PreferenceManager.getDefaultSharedPreferences(host.app).contains("paid_feature"));
        return host;
    }

    /** The support library keeps one LocalBroadcastManager for the process: each test's app gets its own. */
    private static void forgetEarlierTests() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void startService() {
        Intent intent = new Intent(app, LifecapService.class).putExtra("i", 0);
        service = Robolectric.buildService(LifecapService.class, intent).create().startCommand(0, 1);
        binder = (LifecapBinder) service.get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, LifecapService.class),
                new ComponentName(app, LifecapService.class), binder);
    }

    /** Runs what the main thread has queued, and what the background threads post back, for a while. */
    public static void idle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Before the start: an 8000 Hz, one-hour cache whose next write goes at the position; returns its size. */
    public static long seedCache(long position) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("quality", 8000).putInt("cache_limit", 1).putLong("cache_position", position).commit();
        return Lifecap.getPreferences().getCacheSize();
    }

    /** Before the start: a fragment of a direct recording in the seeded cache's database. */
    public static void seedFragment(long stopTime, long byteLength, long offset) {
        ContentValues values = new ContentValues();
        values.put("stop_time", stopTime);
        values.put("byte_length", byteLength);
        values.put("type", 0);
        values.put("offset", offset);
        values.put("sample_rate", 8000);
        values.put("proceed", 0);
        Lifecap.getDatabase().getWritableDatabase().insert("cache_fragment", null, values);
    }

    /** Sends a broadcast as the system would, then hands the service the starts it asked for. */
    public void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle();
        deliverServiceStarts();
    }

    /** The system's part of startService: each start the app asked for reaches the running service. */
    public void deliverServiceStarts() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (next.getComponent() != null && LifecapService.class.getName().equals(next.getComponent().getClassName())) {
                service.get().onStartCommand(next, 0, 1);
            }
        }
        idle();
    }

    /** Records an event type's fragment through the service for a while. */
    public void recordFor(int type, long millis) throws InterruptedException {
        binder.startRecording(type);
        Thread.sleep(millis);
        binder.stopRecording(type);
        idle();
    }

    /** Taps a button of the dialog on top. */
    public static void tapDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** The message of the dialog on top. */
    public static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The first view of a type below a root. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Idles the main thread until the condition holds, for 5 s at the most. */
    public static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("not reached in time");
        }
    }

    /** Moves the pager to a page the way its frames would, until it is idle. */
    public void showPage(int page) {
        ViewPager pager = (ViewPager) main.get().findViewById(R.id.pager);
        pager.setCurrentItem(page);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pager.computeScroll();
        }
        // the saved and cache pages load in the background and then hide their progress
        View progress = page == 1 ? null : view(page == 0 ? SavedFragment.class : CacheFragment.class, R.id.progress);
        idleUntil(() -> progress == null || progress.getVisibility() == View.GONE);
    }

    /** A page of the pager: SavedFragment, RecorderFragment or CacheFragment. */
    public <T extends Fragment> T page(Class<T> type) {
        for (Fragment fragment : main.get().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new IllegalStateException(type + " is not in the pager");
    }

    /** A view of a page, by id. */
    public <T extends View> T view(Class<? extends Fragment> page, int id) {
        return (T) page(page).getView().findViewById(id);
    }

    /** What the window shows: its visible views, one a line, with their ids and texts. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        describe(main.get().getWindow().getDecorView(), 0, out);
        return out.toString();
    }

    private static void describe(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        for (int i = 0; i < depth; i++) {
            out.append("  ");
        }
        out.append(view.getClass().getSimpleName());
        if (view.getId() > 0) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException unnamed) {
                out.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), depth + 1, out);
            }
        }
    }
}
