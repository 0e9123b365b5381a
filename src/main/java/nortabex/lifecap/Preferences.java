package nortabex.lifecap;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import nortabex.lifecap.service.bitrate.BitrateCalculator;
import nortabex.lifecap.ui.settings.QualityPreference;

import java.util.UUID;

public class Preferences {

    // the keys QualityPreference and HoursLimitPreference persist into (xml/preferences)
    public static final String QUALITY_KEY = "quality";
    public static final String CACHE_LIMIT_KEY = "cache_limit";

    private final SharedPreferences preferences;

    public Preferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public int getSampleRate() {
        return preferences.getInt(QUALITY_KEY, QualityPreference.getDefaultSampleRate());
    }

    public int getHoursLimit() {
        return preferences.getInt(CACHE_LIMIT_KEY, 1);
    }

    public long getCacheSize() {
        return BitrateCalculator.hoursToBytes(getSampleRate()) * getHoursLimit();
    }

    public long getCachePosition() {
        return preferences.getLong("cache_position", 0L);
    }

    public void setCachePosition(long position) {
        preferences.edit().putLong("cache_position", position).apply();
    }

    public boolean isAlarmEnabled() {
        return preferences.getBoolean("alarm_enabled", false);
    }

    public void setAlarmEnabled(boolean enabled) {
        preferences.edit().putBoolean("alarm_enabled", enabled).apply();
    }

    // seven flags, Monday first
    public boolean[] getAlarmDays() {
        String flags = preferences.getString("alarm_days", "0000000");
        boolean[] days = new boolean[7];
        for (int i = 0; i < days.length; i++) {
            days[i] = flags.charAt(i) == '1';
        }
        return days;
    }

    public void setAlarmDays(boolean[] days) {
        StringBuilder flags = new StringBuilder();
        for (boolean day : days) {
            flags.append(day ? '1' : '0');
        }
        preferences.edit().putString("alarm_days", flags.toString()).apply();
    }

    public int[] getAlarmStartTime() {
        return new int[]{preferences.getInt("alarm_start_hour", 0), preferences.getInt("alarm_start_minute", 0)};
    }

    public void setAlarmStartTime(int hour, int minute) {
        preferences.edit().putInt("alarm_start_hour", hour).putInt("alarm_start_minute", minute).apply();
    }

    public int[] getAlarmStopTime() {
        return new int[]{preferences.getInt("alarm_stop_hour", 0), preferences.getInt("alarm_stop_minute", 0)};
    }

    public void setAlarmStopTime(int hour, int minute) {
        preferences.edit().putInt("alarm_stop_hour", hour).putInt("alarm_stop_minute", minute).apply();
    }

    public boolean isPhoneEnabled() {
        return preferences.getBoolean("phone_enabled", false);
    }

    public void setPhoneEnabled(boolean enabled) {
        preferences.edit().putBoolean("phone_enabled", enabled).apply();
    }

    public boolean isRecordingEnabled() {
        return preferences.getBoolean("recording_enabled", false);
    }

    public void setRecordingEnabled(boolean enabled) {
        preferences.edit().putBoolean("recording_enabled", enabled).apply();
    }

    public boolean isScreenEnabled() {
        return preferences.getBoolean("screen_enabled", false);
    }

    public void setScreenEnabled(boolean enabled) {
        preferences.edit().putBoolean("screen_enabled", enabled).apply();
    }

    public boolean isStartOnBootEnabled() {
        return preferences.getBoolean("microphone_enabled", false);
    }

    public void setStartOnBootEnabled(boolean enabled) {
        preferences.edit().putBoolean("microphone_enabled", enabled).apply();
    }

    public boolean isPaidFeature() {
        return preferences.getBoolean("paid_feature", false);
    }

    public void setPaidFeature(boolean paid) {
        preferences.edit().putBoolean("paid_feature", paid).apply();
    }

    public void resetPaidSettings() {
        preferences.edit().putInt(CACHE_LIMIT_KEY, 1).apply();
    }

    // made once for this install: the payload a purchase carries
    public String getInstallKey() {
        String key = preferences.getString("install_key", null);
        if (key == null) {
            key = UUID.randomUUID().toString();
            preferences.edit().putString("install_key", key).apply();
        }
        return key;
    }
}
