/*
 * Wraps a static SharedPreferences with getter and setter pairs for four boolean flags, each under
 * its own key and read as false when the key is absent. ApplicationSettings must be assigned
 * before any call, because every method dereferences it. Setters use apply, so the new value is
 * readable at once while the disk write happens later.
 */
package com.selbefen.setnotifications.Classes.Helpers;

import android.content.SharedPreferences;

public class SettingsHelper {
    public static String SETTINGS_NAME_PREFERENCE = "SETTINGS";
    private static String _isShowPlusApp = "IsShowPlusApp";
    private static String _privacyPolicyFlagName = "IsAcceptPolicy";
    private static final String _isRunKey = "IsRun";
    private static final String _isShowAdKey = "IsShowAd";
    /**
     * Assigned from outside this class; while it is null, every accessor below throws a
     * NullPointerException.
     */
    public static SharedPreferences ApplicationSettings;

    public static boolean isShowPlusApp() {
        return ApplicationSettings.getBoolean(_isShowPlusApp, false);
    }
    public static void setIsShowPlusApp(boolean isShow) {

        ApplicationSettings.edit().putBoolean(_isShowPlusApp, isShow).apply();
    }

    public static boolean privacyPolicyIsAccept(){
       return ApplicationSettings.getBoolean(_privacyPolicyFlagName, false);
    }

    public static void setPrivacyPolicy(boolean isAccept){
        ApplicationSettings.edit().putBoolean(_privacyPolicyFlagName, isAccept).apply();
    }

    public static boolean isRun(){
        return ApplicationSettings.getBoolean(_isRunKey, false);
    }

    public static void setIsRun(boolean isRun){
        ApplicationSettings.edit().putBoolean(_isRunKey, isRun).apply();
    }

    public static boolean isShowAd(){
        return ApplicationSettings.getBoolean(_isShowAdKey, false);
    }

    public static void setIsShowAd(boolean isShowAd){
        ApplicationSettings.edit().putBoolean(_isShowAdKey, isShowAd).apply();
    }


}
