package nortabex.lifecap;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.util.Log;

import nortabex.lifecap.broadcast.receivers.AlarmScheduler;
import nortabex.lifecap.cache.RecordDatabase;
import nortabex.lifecap.cache.model.Pause;
import nortabex.lifecap.service.LifecapBinder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

public class Lifecap extends Application {

    public static final String UNLIMITED_CACHE_TIME_KEY = "unlimited_cache_time";
    public static final String LOG_PREFIX = "lifecap_";
    public static final String FILE_EXTENSION = ".wav";
    public static final int REQUEST_CODE = 1001;
    private static final String TAG = "Lifecap";

    private static Lifecap instance;
    private Preferences preferences;
    private RecordDatabase database;
    private AlarmScheduler alarmScheduler;
    private LifecapBinder recorder;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        preferences = new Preferences(this);
        database = new RecordDatabase(this);
        alarmScheduler = new AlarmScheduler(this);
    }

    public static Preferences getPreferences() {
        return instance.preferences;
    }

    public static RecordDatabase getDatabase() {
        return instance.database;
    }

    public static AlarmScheduler getAlarmScheduler() {
        return instance.alarmScheduler;
    }

    public static void logError(Throwable error) {
        Log.e(TAG, String.valueOf(error.getMessage()), error);
    }

    public static void logMessage(String message) {
        Log.d(TAG, message);
    }

    public static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getCacheFilePath() {
        File dir = instance.getExternalFilesDir(null);
        return dir == null ? null : new File(dir, "cache.pcm").getAbsolutePath();
    }

    public static String getSavedDirectory() {
        File dir = instance.getExternalFilesDir("records");
        return dir == null ? null : dir.getAbsolutePath();
    }

    public static File getAppDirectory() {
        File dir = new File(Environment.getExternalStorageDirectory(), "Lifecaps");
        dir.mkdirs();
        return dir;
    }

    public static ArrayList<File> getSavedRecords() {
        ArrayList<File> records = new ArrayList<>();
        String path = getSavedDirectory();
        File[] files = path == null ? null : new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith(LOG_PREFIX) && file.getName().endsWith(FILE_EXTENSION)) {
                    records.add(file);
                }
            }
        }
        return records;
    }

    public static Comparator<File> getFileComparator() {
        return new Comparator<File>() {
            @Override
            public int compare(File first, File second) {
                return Long.compare(startTimeOf(second), startTimeOf(first));
            }
        };
    }

    private static long startTimeOf(File file) {
        Long start = getDatabase().getStartTime(file);
        return start == null ? 0L : start;
    }

    public static String getRecordName(File file) {
        String name = file.getName();
        return name.substring(LOG_PREFIX.length(), name.length() - FILE_EXTENSION.length());
    }

    public static String nextRecordName() {
        ArrayList<String> names = new ArrayList<>();
        for (File file : getSavedRecords()) {
            names.add(getRecordName(file));
        }
        String prefix = instance.getString(R.string.no_name) + " ";
        int number = 1;
        while (names.contains(prefix + number)) {
            number++;
        }
        return prefix + number;
    }

    public static long bytesToMillis(long bytes, int sampleRate) {
        return bytes * 1000L / (2L * sampleRate);
    }

    public static long millisToBytes(long millis) {
        return millis * getPreferences().getSampleRate() * 2L / 1000L;
    }

    public static long floorToMultiple(long value, long multiple) {
        return multiple > 0 ? value - value % multiple : value;
    }

    public static String formatDuration(long millis) {
        return DateUtils.formatElapsedTime(millis / 1000L);
    }

    public static SimpleDateFormat getTimeFormat() {
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    }

    public static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("dd MMM", Locale.getDefault());
    }

    public static String stripLeadingZero(String text) {
        return text.startsWith("0") ? text.substring(1) : text;
    }

    public static String pluralForm(int number, String one, String few, String many) {
        int tens = number % 100;
        int units = number % 10;
        if (tens >= 11 && tens <= 14) {
            return many;
        }
        if (units == 1) {
            return one;
        }
        return units >= 2 && units <= 4 ? few : many;
    }

    // a saved record skips the pauses between its fragments: each one that starts by the time shifts it
    public static long applyTimeShifts(long time, ArrayList<Pause> pauses) {
        if (pauses != null) {
            for (Pause pause : pauses) {
                if (pause.getStartTime() <= time) {
                    time += pause.getLength();
                }
            }
        }
        return time;
    }

    public static void writeWavHeader(OutputStream out, long dataLength, int sampleRate, int channels, int byteRate)
            throws IOException {
        byte[] header = new byte[44];
        writeText(header, 0, "RIFF");
        writeInt(header, 4, dataLength + 36, 4);
        writeText(header, 8, "WAVEfmt ");
        writeInt(header, 16, 16, 4);
        writeInt(header, 20, 1, 2);
        writeInt(header, 22, channels, 2);
        writeInt(header, 24, sampleRate, 4);
        writeInt(header, 28, byteRate, 4);
        writeInt(header, 32, channels * 2, 2);
        writeInt(header, 34, 16, 2);
        writeText(header, 36, "data");
        writeInt(header, 40, dataLength, 4);
        out.write(header);
    }

    private static void writeText(byte[] header, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            header[offset + i] = (byte) text.charAt(i);
        }
    }

    private static void writeInt(byte[] header, int offset, long value, int size) {
        for (int i = 0; i < size; i++) {
            header[offset + i] = (byte) (value >> (8 * i));
        }
    }

    // the running service's binder, or null
    public static void setRecorder(LifecapBinder recorder) {
        instance.recorder = recorder;
    }

    // only while the service records: pausing playback with nothing recording shows nothing
    public static void showRecordingError(Context context) {
        if (instance.recorder != null && instance.recorder.isRecordingActive()) {
            showError(context, R.string.recording_error);
        }
    }

    public static void showBillingError(Context context) {
        showError(context, R.string.billing_error);
    }

    public static void showNoStorageError(Context context) {
        showError(context, R.string.no_storage);
    }

    private static void showError(Context context, int message) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    public static boolean isPaused() {
        return getPreferences().isPaidFeature();
    }

    public static void setPaused(boolean paid) {
        getPreferences().setPaidFeature(paid);
    }

    public static String getLicenseKey() {
        return getPreferences().getInstallKey();
    }

    public static boolean isValidLicense(String payload) {
        return getLicenseKey().equals(payload);
    }

    public static void sendFeedbackEmail(Activity activity) {
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        email.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        activity.startActivity(Intent.createChooser(email, activity.getString(R.string.feedback)));
    }

    public static void rateApp(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
    }
}
