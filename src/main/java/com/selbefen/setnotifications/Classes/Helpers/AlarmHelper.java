/*
 * Schedules and cancels exact wake-up broadcasts to AlarmReceiver a number of minutes before a
 * sector opens or closes, and runs the dialog where the user picks those alarms. When the dialog
 * opens, it restores its checkboxes from JSON-serialised Alarm records in
 * ApplicationMain.AlarmSettings. On OK it writes one record per checkbox and sets or cancels the
 * matching alarm. Each PendingIntent request code packs the minutes, the sector number and the
 * open/close flag, so setting and cancelling the same triple reach the same alarm. The static
 * _dialog and custom-minute fields are shared between the dialog's handlers, so they describe only
 * the most recently opened dialog.
 */
package com.selbefen.setnotifications.Classes.Helpers;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.arch.core.util.Function;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;

import com.google.gson.Gson;
import com.selbefen.setnotifications.AlarmReceiver;
import com.selbefen.setnotifications.AlertListActivity;
import com.selbefen.setnotifications.ApplicationMain;
import com.selbefen.setnotifications.Classes.Alarm;
import com.selbefen.setnotifications.Classes.Sector;
import com.selbefen.setnotifications.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Helpers for manage alarm
 */
public class AlarmHelper {
    public static String ALARM_NAME_PREFERENCE = "ALARM";
    /**
     * Key suffix and checkbox-id part that stands for the custom interval, used in place of a
     * minute count.
     */
    public static String INTERVAL_NAME = "interval";

    /**
     * Background colour of the minute-picker dialogs, resolved on first use and then reused; 0
     * means it has not been resolved yet.
     */
    private static int _background_color;
    /**
     * The settings dialog most recently built by callSetAlarm; the OK handler, the restore loop
     * and the picker dialogs all find their checkboxes through it.
     */
    private static AlertDialog _dialog;
    /**
     * Custom minute values picked in the interval dialogs, or restored from the sector's stored
     * custom alarms when the dialog opens. They start at 0.
     */
    private static int _select_open_interval;
    private static int _select_close_interval;

    /**
     * Set alarm
     *
     * @param activity  activity
     * @param curSector sector
     */
    public static void callSetAlarm(final Activity activity, final Sector curSector) {
        // Opens the same dialog with no callback after saving.
        callSetAlarm(activity, curSector, null);
    }

    /**
     * data for alarm
     *
     * @param intent  intent
     * @param sector  sector
     * @param min     time interval
     * @param isOpen  open or close
     * @param default_time default time interval
     */
    private static void prepareDataAlarmIntent(Intent intent, Sector sector, int min, boolean isOpen, int default_time) {
        intent.putExtra("Number", sector.Number);
        intent.putExtra("Name", sector.LocalizationName);
        // A min of 0 marks the custom slot, so its minutes come from default_time: min 0 with
        // default_time 20 sends Min 20, while min 15 sends 15.
        intent.putExtra("Min", min != 0 ? min : default_time);
        // isCustom(0) is true, so the custom slot is flagged even though its min is 0.
        intent.putExtra("IsCustom", isCustom(min));
        intent.putExtra("IsOpen", isOpen);
    }

    /**
     * Is custom alarm time interval
     *
     * @param min time interval
     * @return Is custom alarm time interval
     */
    private static boolean isCustom(int min) {
        // Only these three preset counts are non-custom; any other value, including the 0 used for
        // the custom slot, returns true.
        final int[] presets = new int[]{1, 15, 5};
        for (int i = 0; i < presets.length; i++) if (presets[i] == min) return false;
        return true;
    }

    /**
     * Set alarm
     *
     * @param activity     activity
     * @param min          time interval
     * @param sector       sector
     * @param isOpen       open or close
     * @param default_time default time interval
     */
    public static void setAlarm(Context activity, int min, Sector sector, boolean isOpen, int default_time) {
        AlarmManager alarmMgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(activity, AlarmReceiver.class);
        prepareDataAlarmIntent(alarmIntent, sector, min, isOpen, default_time);

        // Request code layout is min << 16 | Number << 8 | open bit: sector 3, opening, 15 min
        // gives 983040 | 768 | 1 = 983809. FLAG_UPDATE_CURRENT refreshes the extras of an existing
        // alarm with the same code.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(activity, sector.Number << 8
                | (isOpen ? 1 : 0) | min << 16, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Same fallback as the Min extra, so the delay matches what the receiver is told.
        int tmp_min = min == 0 ? default_time : min;
        // Negative seconds move the alert before the event: 15 min gives -900.
        int offset = -tmp_min * 60;
        // The target is a second of the UTC day: UtcBeginTime for opening, or WorkTime seconds
        // later for closing. getAlertTime turns it into a delay in milliseconds from now.
        long trigger = (System.currentTimeMillis() + getAlertTime(sector.UtcBeginTime + (isOpen ? 0 : sector.WorkTime), offset));
        // setExact is used from API 19 on, where plain set may be deferred by the system. Older
        // versions fall back to set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) alarmMgr.setExact(AlarmManager.RTC_WAKEUP, trigger, alarmPendingIntent);
        else alarmMgr.set(AlarmManager.RTC_WAKEUP, trigger, alarmPendingIntent);
    }

    /**
     * Set alarm for interval
     *
     * @param activity     activity
     * @param min          time interval
     * @param sector       sector
     * @param isOpen       open or close
     * @param default_time default time interval
     * @param trigger      trigger
     */
    public static void setAlarmInterval(Context activity, int min, Sector sector, boolean isOpen, int default_time, int trigger) {
        AlarmManager alarmMgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(activity, AlarmReceiver.class);
        prepareDataAlarmIntent(alarmIntent, sector, min, isOpen, default_time);

        // Same value as the code in setAlarm, since OR does not depend on order. An alarm set here
        // therefore replaces one set there for the same minutes, sector and direction.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(activity, min << 16 | (sector.Number << 8
                | (isOpen ? 1 : 0)), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Here trigger is already a delay in milliseconds from now, not a time of day.
        long start = System.currentTimeMillis() + trigger;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) alarmMgr.setExact(AlarmManager.RTC_WAKEUP, start, alarmPendingIntent);
        else alarmMgr.set(AlarmManager.RTC_WAKEUP, start, alarmPendingIntent);
    }

    /**
     * Cancel alarm
     *
     * @param activity activity
     * @param min      minute before opening or closing
     * @param sector   sector
     * @param isOpen   open or close
     */
    public static void cancelAlarm(final Activity activity, int min, Sector sector, boolean isOpen) {
        AlarmManager alarmMgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(activity, AlarmReceiver.class);
        // Extras are omitted because PendingIntent matching ignores extras. Only the receiver
        // class and the request code must equal those used when setting, so the custom slot must
        // be cancelled with min 0.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(activity, min << 16 | (sector.Number << 8 | (isOpen ? 1 : 0)), alarmIntent, 0);
        alarmMgr.cancel(alarmPendingIntent);
    }

    /**
     * View setting alarm
     *
     * @param activity  activity
     * @param cur       sector
     * @param predicate called after the settings are saved, may be null
     */
    public static void callSetAlarm(final Activity activity, final Sector cur, final Function<Boolean, Boolean> predicate) {
        final SharedPreferences settings = ApplicationMain.AlarmSettings;
        // The OK handler saves every checkbox, then schedules or cancels its alarm, so the stored
        // records and the AlarmManager state agree.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setPositiveButton(R.string.btn_ok, (dialog, id) -> {
            // 0 stands for the custom slot; the others are preset minute counts.
            final int[] interval = new int[]{1, 15, 5, 0};
            SharedPreferences.Editor editor = settings.edit();
            for (int i : interval) {
                // The suffix becomes part of both the checkbox id and the settings key, e.g. "15"
                // or "interval".
                String tmp = i == 0 ? INTERVAL_NAME : i + "";
                CheckBox chk_open = _dialog.findViewById(activity.getResources().getIdentifier("alert_ch_" + tmp + "_open", "id", activity.getPackageName()));
                CheckBox chk_close = _dialog.findViewById(activity.getResources().getIdentifier("alert_ch_" + tmp + "_close", "id", activity.getPackageName()));
                // The key is, for example, Id + "_open_15". The custom slot stores the picked
                // minutes, while a preset stores its own count.
                setAlarmSettings(cur.Id + "_open_" + tmp, chk_open.isChecked(), true, cur.Number, i == 0 ? _select_open_interval : i, i == 0, editor);
                // For the custom slot, min stays 0 and the picked minutes go as default_time,
                // which keeps its request code at 0 << 16 to match cancelAlarm.
                if (chk_open.isChecked())
                    AlarmHelper.setAlarm(activity, i, cur, true, i == 0 ? _select_open_interval : 0);
                else AlarmHelper.cancelAlarm(activity, i, cur, true);
                setAlarmSettings(cur.Id + "_close_" + tmp, chk_close.isChecked(), false, cur.Number, i == 0 ? _select_close_interval : i, i == 0, editor);
                if (chk_close.isChecked())
                    AlarmHelper.setAlarm(activity, i, cur, false, i == 0 ? _select_close_interval : 0);
                else AlarmHelper.cancelAlarm(activity, i, cur, false);
            }
            // All records are committed in one apply after the loop.
            editor.apply();
            // Refreshes the alert icon now that the stored records have changed.
            AlarmHelper.isSetAlarm(activity);
            // The callback's return value is ignored.
            if (predicate != null) predicate.apply(true);
        }).setNegativeButton(R.string.btn_close, null);
        builder.setView(R.layout.select_alert);
        _dialog = builder.create();
        // The button colours are set on show, because getButton returns the buttons only once the
        // dialog has been built.
        _dialog.setOnShowListener(dialogInterface -> {
            int color;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                color = activity.getResources().getColor(R.color.color_button_dialog, activity.getTheme());
            else color = activity.getResources().getColor(R.color.color_button_dialog);
            _dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
            _dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color);
        });
        // The dialog is shown before any findViewById call, so its layout is inflated when the
        // checkboxes are looked up below.
        _dialog.show();
        // A transparent window lets the layout's own background show instead of the dialog frame.
        _dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Restores checkbox state from the saved active alarms of this sector only. The custom
        // ones map to the "interval" checkbox and bring back their minutes.
        ArrayList<Alarm> setAlert = AlarmHelper.getSetAlert();
        for (Alarm item : setAlert) {
            // Only records of this sector set its checkboxes.
            if (item.NumberSector != cur.Number) continue;
            // The id is built as in the save loop: a preset uses its minute count
            // (alert_ch_5_close), and a custom record uses "interval".
            CheckBox chk = _dialog.findViewById(activity.getResources().getIdentifier("alert_ch_" + (item.IsCustom ? "interval" : item.Time) + (item.Open ? "_open" : "_close"), "id", activity.getPackageName()));
            // getSetAlert returns active records only, so this only ever checks boxes; the others
            // keep their layout state.
            chk.setChecked(item.IsActive);
            // If the sector has no custom record, the fields keep whatever value they last held.
            if (item.IsCustom && item.Open) _select_open_interval = item.Time;
            else if (item.IsCustom) _select_close_interval = item.Time;
        }

        // Opens a 1–60 minute picker for the closing custom interval.
        _dialog.findViewById(R.id.alert_btn_interval_close).setOnClickListener(v -> {
            final NumberPicker picker = new NumberPicker(activity);
            try {
                // Replaces NumberPicker's private divider drawable through reflection to recolour
                // the selection lines.
                Field field = picker.getClass().getDeclaredField("mSelectionDivider");
                field.setAccessible(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    field.set(picker, activity.getResources().getDrawable(R.color.divider_alert, activity.getTheme()));
                else field.set(picker, activity.getResources().getDrawable(R.color.divider_alert));
            } catch (Exception e) {
                // If the field cannot be set, the picker keeps its default divider and still
                // works.
                e.printStackTrace();
            }
            picker.setMaxValue(60);
            // The value is set while the minimum is still 0. Raising the minimum to 1 then lifts
            // an unset 0 to 1.
            picker.setValue(_select_close_interval);
            picker.setMinValue(1);
            final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AppTheme_DialogWithBg)
                    .setView(picker)
                    .setTitle(R.string.select_interval)
                    .setPositiveButton(R.string.btn_ok, (d, i) -> {
                        // The choice is only staged here; it is saved and scheduled when the outer
                        // dialog's OK is pressed.
                        _select_close_interval = picker.getValue();
                        CheckBox chk = _dialog.findViewById(R.id.alert_ch_interval_close);
                        // Checking the box makes the outer OK schedule the custom alarm.
                        chk.setChecked(true);
                    })
                    .setNegativeButton(R.string.btn_close, null).create();
            dialog.setOnShowListener(dialogInterface -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(activity.getResources().getColor(android.R.color.white, activity.getTheme()));
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(android.R.color.white, activity.getTheme()));
                } else {
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(activity.getResources().getColor(android.R.color.white));
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(android.R.color.white));
                }
            });
            dialog.show();
            // The colour is resolved once and cached in the static field.
            if (_background_color == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    _background_color = activity.getResources().getColor(R.color.alert_select_interval_bg, activity.getTheme());
                else
                    _background_color = activity.getResources().getColor(R.color.alert_select_interval_bg);
            }
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(_background_color));
        });
        // Mirrors the closing handler, but reads and writes the opening interval field and its
        // checkbox.
        _dialog.findViewById(R.id.alert_btn_interval_open).setOnClickListener(v -> {
            final NumberPicker picker = new NumberPicker(activity);
            try {
                Field field = picker.getClass().getDeclaredField("mSelectionDivider");
                field.setAccessible(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    field.set(picker, activity.getResources().getDrawable(R.color.divider_alert, activity.getTheme()));
                else field.set(picker, activity.getResources().getDrawable(R.color.divider_alert));
            } catch (Exception e) {
                e.printStackTrace();
            }
            picker.setMaxValue(60);
            picker.setValue(_select_open_interval);
            picker.setMinValue(1);
            final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AppTheme_DialogWithBg)
                    .setView(picker)
                    .setTitle(R.string.select_interval)
                    .setPositiveButton(R.string.btn_ok, (d, i) -> {
                        _select_open_interval = picker.getValue();
                        CheckBox chk = _dialog.findViewById(R.id.alert_ch_interval_open);
                        chk.setChecked(true);
                    })
                    .setNegativeButton(R.string.btn_close, null).create();
            dialog.setOnShowListener(dialogInterface -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(activity.getResources().getColor(android.R.color.white, activity.getTheme()));
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(android.R.color.white, activity.getTheme()));
                } else {
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(activity.getResources().getColor(android.R.color.white));
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(android.R.color.white));
                }
            });
            dialog.show();
            if (_background_color == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    _background_color = activity.getResources().getColor(R.color.alert_select_interval_bg, activity.getTheme());
                else
                    _background_color = activity.getResources().getColor(R.color.alert_select_interval_bg);
            }
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(_background_color));
        });
    }

    /**
     * Save setting alarm
     *
     * @param name   key name
     * @param enable is enable
     * @param open   open or close
     * @param number sector number
     * @param time   time interval
     * @param custom is custom time interval
     * @param editor settings editor
     */
    public static void setAlarmSettings(String name, boolean enable, boolean open, int number, int time, boolean custom, SharedPreferences.Editor editor) {
        // One record per checkbox, holding its minutes, custom flag, active state, direction and
        // sector.
        Alarm alarm = new Alarm();
        alarm.Time = time;
        alarm.IsCustom = custom;
        alarm.IsActive = enable;
        alarm.Open = open;
        alarm.NumberSector = number;
        // Only staged on the editor; the caller must apply it, as the OK handler does after its
        // loop.
        editor.putString(name, new Gson().toJson(alarm));
    }

    /**
     * Check is set alert
     *
     * @param act activity
     */
    public static void isSetAlarm(final Activity act) {
        // Screens without the alert icon are left untouched.
        View tv = act.findViewById(R.id.alert_icon);
        if (tv == null) return;
        Boolean hasActiveAlerts = false;
        SharedPreferences settings = ApplicationMain.AlarmSettings;
        Gson gson = new Gson();
        for (String key : settings.getAll().keySet()) {
            String tmp = settings.getString(key, "");
            Alarm alm = null;
            // Empty stored strings are skipped rather than parsed.
            if (!tmp.equals("")) alm = gson.fromJson(tmp, Alarm.class);
            if (alm == null || !alm.IsActive) continue;
            // The scan stops at the first active record, since one is enough to show the icon.
            hasActiveAlerts = true;
            break;
        }
        if (!hasActiveAlerts) tv.setVisibility(View.GONE);
        else {
            tv.setVisibility(View.VISIBLE);
            // Tapping the icon opens the list of set alerts.
            tv.setOnClickListener(v -> act.startActivity(new Intent(act, AlertListActivity.class)));
        }
    }

    /**
     * Get time for set alert
     *
     * @param currentTime client time
     * @param alertTime   alert zone time
     * @return time for alert countdown
     */
    private static long getAlertTime(long currentTime, int alertTime) {
        // Both times are in seconds of the UTC day; a target may lie past 24:00 (a close after UTC
        // midnight). The delay is brought into the coming day: a 31500 target at 36000 gives
        // -4500 + 86400 = 81900 s, and a 98100 target at 3000 gives 95100 - 86400 = 8700 s.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Subtracts the current UTC second of the day, leaving a signed delay in seconds that may
        // be negative or more than a day.
        long time = currentTime + alertTime - (calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND));
        // Adding a day before the second modulo turns Java's negative remainder positive, so the
        // delay lands in 0..86399 seconds. A delay of exactly 0 stays 0.
        time = (time % (24 * 3600) + 24 * 3600) % (24 * 3600);
        // Converted to milliseconds for AlarmManager.
        return time * 1000;
    }

    /**
     * Gets the list of alarms
     *
     * @return List of alerts
     */
    public static ArrayList<Alarm> getSetAlert() {
        ArrayList<Alarm> list = new ArrayList<>();
        SharedPreferences settings = ApplicationMain.AlarmSettings;
        Gson gson = new Gson();
        for (String key : settings.getAll().keySet()) {
            String tmp = settings.getString(key, "");
            Alarm alm = null;
            if (!tmp.equals("")) alm = gson.fromJson(tmp, Alarm.class);
            // Inactive records are left out, so callers such as the restore loop only ever see
            // alarms that are on.
            if (alm != null && alm.IsActive) list.add(alm);
        }
        return list;
    }
}
