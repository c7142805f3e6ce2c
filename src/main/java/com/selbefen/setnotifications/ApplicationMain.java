package com.selbefen.setnotifications;

import android.app.Application;
import android.content.SharedPreferences;

import com.selbefen.setnotifications.Classes.Helpers.AlarmHelper;
import com.selbefen.setnotifications.Classes.Helpers.SettingsHelper;

/**
 * Application class: opens the alarm and settings preferences before any screen, receiver or
 * service runs.
 */
public class ApplicationMain extends Application {
    /**
     * Stored alarms as Gson JSON under keys like "<Id>_open_15".
     */
    public static SharedPreferences AlarmSettings;

    @Override
    public void onCreate() {
        super.onCreate();
        AlarmSettings = getSharedPreferences(AlarmHelper.ALARM_NAME_PREFERENCE, MODE_PRIVATE);
        SettingsHelper.ApplicationSettings = getSharedPreferences(SettingsHelper.SETTINGS_NAME_PREFERENCE, MODE_PRIVATE);
    }
}
