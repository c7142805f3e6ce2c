/*
 * Robolectric tests that drive the alarm flow through real screens and shadows, from the set-alarm
 * dialog on a LocalClock screen through storage, AlarmManager scheduling, AlarmReceiver,
 * AlarmForegroundService and AlertActivity. Each test starts from Screens.launch in launch and
 * ends with Screens.closeAll in close. Stored alarms are read back as Gson JSON from
 * ApplicationMain.AlarmSettings under keys such as "tokyo_open_15". Scheduled alarms are found
 * through the ShadowAlarmManager by the request code of their PendingIntent. Trigger times are
 * checked against untilUtc with a 3000 ms margin for the time the test itself takes.
 */
package com.selbefen.setnotifications;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selbefen.setnotifications.Classes.Alarm;
import com.selbefen.setnotifications.Classes.Helpers.AlarmHelper;
import com.selbefen.setnotifications.Classes.Helpers.ResourceHelper;
import com.selbefen.setnotifications.Classes.Helpers.SettingsHelper;
import com.selbefen.setnotifications.Classes.Sector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Alarm settings, alert list, alarm firing and the alert screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Looked up after Screens.launch so it is the AlarmManager of the application that the launch
     * prepared.
     */
    private AlarmManager alarms;

    @Before
    public void launch() throws Exception {
        Screens.launch();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    @After
    public void close() {
        Screens.closeAll();
    }

    /**
     * Returns null when the key was never written, because Gson gives null for null JSON; the
     * callers that read fields from it expect the key to exist.
     */
    private static Alarm stored(String key) {
        return new Gson().fromJson(ApplicationMain.AlarmSettings.getString(key, null), Alarm.class);
    }

    /**
     * Idling the main looper after the click runs the posted dialog work, such as storing and
     * scheduling, before the test asserts.
     */
    private static void ok(android.app.Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checkboxes are looked up by the resource name "alert_ch_" plus a suffix such as "15_open" or
     * "interval_close", so a renamed layout id makes this return null.
     */
    private static CheckBox box(android.app.Dialog dialog, String name) {
        return dialog.findViewById(dialog.getContext().getResources().getIdentifier("alert_ch_" + name, "id", "com.selbefen.setnotifications"));
    }

    /**
     * Depth-first search that returns the first NumberPicker in the view tree, or null when there
     * is none; the interval dialog is reached through its window's decor view.
     */
    private static NumberPicker picker(View view) {
        if (view instanceof NumberPicker) return (NumberPicker) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                NumberPicker found = picker(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Milliseconds from now to the next time the UTC clock shows the given second of the day.
     */
    private static long untilUtc(int second) {
        // The calendar runs in UTC because the sectors' UtcBeginTime and WorkTime are compared
        // with UTC seconds of the day.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Example: with second 3600 (01:00 UTC) and the clock at 23:00:00 (82800 s), wait is 3600
        // − 82800 = −79200.
        long wait = second - (utc.get(Calendar.HOUR_OF_DAY) * 3600 + utc.get(Calendar.MINUTE) * 60 + utc.get(Calendar.SECOND));
        // A negative wait moves to tomorrow: −79200 + 86400 = 7200 s, which returns 7,200,000 ms.
        // A wait of exactly 0 stays 0 and is not moved a day ahead.
        return (wait < 0 ? wait + 86400 : wait) * 1000;
    }

    /**
     * Matches the PendingIntent request code that packs sector 15 into bits 8 to 15, the open flag
     * into bit 0 and the minutes from bit 16. For an open 15-minute alarm that is 3840 | 1 |
     * 983040 = 986881. Custom-interval alarms are looked up with min 0. Returns null when no alarm
     * matches.
     */
    private ScheduledAlarm scheduled(boolean open, int min) {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (shadowOf(alarm.operation).getRequestCode() == (15 << 8 | (open ? 1 : 0) | min << 16)) return alarm;
        return null;
    }

    @Test
    public void alarmDialogStoresSchedulesAndCancels() throws Exception {
        LocalClock tokyo = Screens.open(new Intent(app, LocalClock.class).putExtra("Sector", "tokyo"));
        assertEquals(View.GONE, tokyo.findViewById(R.id.alert_icon).getVisibility());
        // The dialog checks the fixed 15-minute open box and sets a custom close interval of 20
        // minutes through the nested interval picker dialog. Confirming the picker must tick the
        // interval_close box in the parent dialog.
        tokyo.findViewById(R.id.call_set_alarm).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        box(dialog, "15_open").setChecked(true);
        dialog.findViewById(R.id.alert_btn_interval_close).performClick();
        android.app.Dialog interval = ShadowDialog.getLatestDialog();
        picker(interval.getWindow().getDecorView()).setValue(20);
        ok(interval);
        assertTrue(box(dialog, "interval_close").isChecked());
        // Taken before the OK click so the expected trigger times are measured from a moment no
        // later than the scheduling.
        long before = System.currentTimeMillis();
        ok(dialog);

        // Confirming writes all eight slots for the sector, the inactive ones included, but only
        // the two active ones reach AlarmManager.
        for (String key : new String[]{"open_1", "close_1", "open_5", "close_5", "open_15", "close_15", "open_interval", "close_interval"})
            assertNotNull(key, stored("tokyo_" + key));
        assertTrue(stored("tokyo_open_15").IsActive);
        assertFalse(stored("tokyo_open_5").IsActive);
        Alarm custom = stored("tokyo_close_interval");
        assertTrue(custom.IsActive && custom.IsCustom && !custom.Open);
        assertEquals(20, custom.Time);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        Sector sector = Screens.sector("tokyo");
        ScheduledAlarm open = scheduled(true, 15), close = scheduled(false, 0);
        assertEquals(AlarmManager.RTC_WAKEUP, open.getType());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(open.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(open.operation).isBroadcast());
        // The open alarm fires 15 minutes before the sector's UTC open time. The custom close
        // alarm fires 20 minutes before open time plus WorkTime, and it carries the minutes in its
        // "Min" extra because its request code uses 0.
        assertEquals(before + untilUtc(sector.UtcBeginTime - 15 * 60), open.getTriggerAtMs(), 3000);
        assertEquals(before + untilUtc(sector.UtcBeginTime + sector.WorkTime - 20 * 60), close.getTriggerAtMs(), 3000);
        assertEquals(20, shadowOf(close.operation).getSavedIntent().getIntExtra("Min", 0));
        assertEquals(View.VISIBLE, tokyo.findViewById(R.id.alert_icon).getVisibility());

        // Reopening the dialog must restore the stored boxes. Unchecking 15_open deactivates that
        // slot and cancels only its alarm, so the custom close alarm stays.
        tokyo.findViewById(R.id.call_set_alarm).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(box(dialog, "15_open").isChecked());
        assertTrue(box(dialog, "interval_close").isChecked());
        assertFalse(box(dialog, "1_open").isChecked());
        box(dialog, "15_open").setChecked(false);
        ok(dialog);
        assertFalse(stored("tokyo_open_15").IsActive);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertNotNull(scheduled(false, 0));
    }

    @Test
    public void alarmDialogRestoresTheSectorsCustomMinutes() throws Exception {
        // Tokyo already holds a custom close interval of 35 minutes. Mumbai's dialog picks 40 in
        // the interval picker but is never confirmed, so tokyo's dialog must still show and save
        // 35.
        ApplicationMain.AlarmSettings.edit().putString("tokyo_close_interval", "{\"IsActive\":true,\"Open\":false,\"NumberSector\":15,\"Time\":35,\"IsCustom\":true}").commit();
        LocalClock mumbai = Screens.open(new Intent(app, LocalClock.class).putExtra("Sector", "mumbai"));
        mumbai.findViewById(R.id.call_set_alarm).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_btn_interval_close).performClick();
        android.app.Dialog interval = ShadowDialog.getLatestDialog();
        picker(interval.getWindow().getDecorView()).setValue(40);
        ok(interval);

        LocalClock tokyo = Screens.open(new Intent(app, LocalClock.class).putExtra("Sector", "tokyo"));
        tokyo.findViewById(R.id.call_set_alarm).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(box(dialog, "interval_close").isChecked());
        box(dialog, "1_close").setChecked(true);
        ok(dialog);
        assertEquals(35, stored("tokyo_close_interval").Time);
        assertEquals(35, shadowOf(scheduled(false, 0).operation).getSavedIntent().getIntExtra("Min", 0));
    }

    @Test
    public void customAlarmKeepsOneSlotThroughRestartFiringAndDisable() throws Exception {
        // Empty holidays and a (0, 0) weekend pair, as in firedAlarmNotifiesAndRepeatsNextDay,
        // where a holiday on today's date stops the notification. The policy is accepted so that
        // MainActivity stays open, as AppFlowTest shows.
        Sector sector = Screens.sector("tokyo");
        sector.Holidays = new String[0];
        sector.Weekend = new Pair<>(0, 0);
        SettingsHelper.setPrivacyPolicy(true);
        ApplicationMain.AlarmSettings.edit().putString("tokyo_open_interval", "{\"IsActive\":true,\"Open\":true,\"NumberSector\":15,\"Time\":15,\"IsCustom\":true}").commit();
        long before = System.currentTimeMillis();
        Screens.start(MainActivity.class);
        // Starting MainActivity schedules the stored active custom alarm. Exactly one alarm must
        // exist, in the min-0 slot, 15 minutes before tokyo opens.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ScheduledAlarm custom = scheduled(true, 0);
        assertEquals(before + untilUtc(sector.UtcBeginTime - 15 * 60), custom.getTriggerAtMs(), 3000);

        // Firing the alarm by hand runs AlarmReceiver on the idled looper. The service Intent that
        // it started is then run through AlarmForegroundService, which must reschedule into the
        // same slot so the count stays 1. The new Intent keeps IsCustom and Min 15.
        custom.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(AlarmForegroundService.class, service).create().startCommand(0, 1);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        Intent again = shadowOf(scheduled(true, 0).operation).getSavedIntent();
        assertTrue(again.getBooleanExtra("IsCustom", false));
        assertEquals(15, again.getIntExtra("Min", 0));

        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        // The alert screen gets the same extras as the service. Its disable button must cancel the
        // alarm, mark the stored slot inactive and leave AlarmHelper.getSetAlert empty.
        AlertActivity screen = Screens.open(new Intent(app, AlertActivity.class).putExtras(service));
        Screens.withText(screen.getWindow().getDecorView(), screen.getString(R.string.disable)).performClick();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertFalse(stored("tokyo_open_interval").IsActive);
        assertTrue(AlarmHelper.getSetAlert().isEmpty());
    }

    /**
     * Each row becomes "name|time|close_text". The time text carries surrounding spaces, as in "
     * 15 ".
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.list_alert_item_name_text)).getText() + "|" + ((TextView) row.findViewById(R.id.alert_time)).getText()
                    + "|" + ((TextView) row.findViewById(R.id.close_text)).getText());
        }
        return rows;
    }

    @Test
    public void alertListShowsStoredAlarmsAndEditsThem() throws Exception {
        // With no stored alarms the tutor view shows instead of the list. Its button starts
        // TradingSessionActivity with IsList set to true.
        AlertListActivity empty = Screens.start(AlertListActivity.class);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.alert_list_tutor).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.list_of_alarms).getVisibility());
        empty.findViewById(R.id.button_set_alert).performClick();
        Intent choose = shadowOf(empty).getNextStartedActivity();
        assertEquals(TradingSessionActivity.class.getName(), choose.getComponent().getClassName());
        assertTrue(choose.getBooleanExtra("IsList", false));

        ApplicationMain.AlarmSettings.edit()
                .putString("ny_open_15", "{\"IsActive\":true,\"Open\":true,\"NumberSector\":9,\"Time\":15}")
                .putString("tokyo_close_interval", "{\"IsActive\":true,\"Open\":false,\"NumberSector\":15,\"Time\":20,\"IsCustom\":true}").commit();
        AlertListActivity list = Screens.start(AlertListActivity.class);
        assertEquals(View.GONE, list.findViewById(R.id.alert_list_tutor).getVisibility());
        ListView alarmsList = list.findViewById(R.id.list_set_alert);
        List<String> shown = rows(alarmsList);
        assertEquals(2, shown.size());
        assertTrue(shown.contains("New York| 15 |open"));
        assertTrue(shown.contains("Tokyo| 20 |close"));

        // The row order is not fixed, so the New York row is found by its text. Its edit button
        // opens the same alarm dialog, and after unchecking 15_open the adapter must drop that row
        // without the screen restarting.
        int ny = shown.indexOf("New York| 15 |open");
        alarmsList.getAdapter().getView(ny, null, alarmsList).findViewById(R.id.edit_alert).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        box(dialog, "15_open").setChecked(false);
        ok(dialog);
        assertEquals(1, alarmsList.getAdapter().getCount());
        assertEquals("Tokyo| 20 |close", rows(alarmsList).get(0));
    }

    /**
     * Schedules an alarm for the sector with AlarmHelper.setAlarm, fires the next scheduled
     * alarm's PendingIntent, and returns the Intent that AlarmReceiver used to start
     * AlarmForegroundService. Each call adds a started service, which is read here once.
     */
    private Intent fired(Sector sector) throws Exception {
        AlarmHelper.setAlarm(app, 15, sector, true, 0);
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AlarmForegroundService.class.getName(), service.getComponent().getClassName());
        return service;
    }

    @Test
    public void firedAlarmNotifiesAndRepeatsNextDay() throws Exception {
        Sector tokyo = Screens.sector("tokyo");
        tokyo.Holidays = new String[0];
        tokyo.Weekend = new Pair<>(0, 0);
        // The keyguard is locked and no running processes are reported before the firing and the
        // service start.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(new ArrayList<>());
        Intent service = fired(tokyo);
        long before = System.currentTimeMillis();
        ServiceController<AlarmForegroundService> running = Robolectric.buildService(AlarmForegroundService.class, service).create().startCommand(0, 1);

        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // The service replaces the fired alarm with one exactly a day later, 86,400,000 ms, within
        // 3 s. Its foreground notification carries the sector name and text, and a full-screen
        // Intent to AlertActivity with Number 15.
        assertEquals(before + 86400000L, shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs(), 3000);
        Notification shown = shadowOf(running.get()).getLastForegroundNotification();
        assertEquals("Tokyo", shadowOf(shown).getContentTitle().toString());
        assertEquals("Opens in 15 min", shadowOf(shown).getContentText().toString());
        Intent alert = shadowOf(shown.fullScreenIntent).getSavedIntent();
        assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals(15, alert.getIntExtra("Number", 0));

        // The holiday is written as "dd.MM" in the sector's own time zone, the same form as
        // entries such as "01.01". A second firing on that day must post no new notification but
        // still keep one scheduled alarm.
        SimpleDateFormat today = new SimpleDateFormat("dd.MM");
        today.setTimeZone(TimeZone.getTimeZone(tokyo.TimeZoneId));
        tokyo.Holidays = new String[]{today.format(new Date())};
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int posted = shadowOf(notifications).getAllNotifications().size();
        Robolectric.buildService(AlarmForegroundService.class, fired(tokyo)).create().startCommand(0, 2);
        assertEquals(posted, shadowOf(notifications).getAllNotifications().size());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void alertScreenShowsTheAlarmAndDisablesIt() throws Exception {
        ApplicationMain.AlarmSettings.edit().putString("tokyo_open_15", "{\"IsActive\":true,\"Open\":true,\"NumberSector\":15,\"Time\":15}").commit();
        AlarmHelper.setAlarm(app, 15, Screens.sector("tokyo"), true, 0);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        Intent extras = new Intent(app, AlertActivity.class).putExtra("Number", 15).putExtra("Name", "Tokyo")
                .putExtra("Min", 15).putExtra("IsOpen", true).putExtra("IsCustom", false);

        // Robolectric's MediaPlayer needs media info for the default alarm ringtone, here 60,000
        // ms long, before it can play. With ring volume 5 the alert screen must be playing.
        DataSource alarmSound = DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        ShadowMediaPlayer.addMediaInfo(alarmSound, new ShadowMediaPlayer.MediaInfo(60000, 0));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        AlertActivity screen = Screens.open(extras);
        assertTrue(screen.mMediaPlayer.isPlaying());
        assertEquals("Tokyo", ((TextView) screen.findViewById(R.id.alert_message_city)).getText().toString());
        assertEquals("Opens in 15 min", ((TextView) screen.findViewById(R.id.alert_message_text)).getText().toString());
        Screens.withText(screen.getWindow().getDecorView(), screen.getString(R.string.btn_ok)).performClick();
        assertTrue(screen.isFinishing());

        ResourceHelper.Current = null; // the alert screen comes back in a new process
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        // With ring volume 0, ASSERT makes any MediaPlayer call in an invalid state fail the test.
        // Disabling and the later destroy must therefore leave the player alone.
        ActivityController<AlertActivity> muted = Robolectric.buildActivity(AlertActivity.class, extras).setup();
        screen = muted.get();
        shadowOf(screen.mMediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        Screens.withText(screen.getWindow().getDecorView(), screen.getString(R.string.disable)).performClick();
        assertTrue(screen.isFinishing());
        assertFalse(stored("tokyo_open_15").IsActive);
        assertTrue(AlarmHelper.getSetAlert().isEmpty());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        // Destroying the screen and closing all screens must stop AlarmForegroundService.
        muted.pause().stop().destroy();
        Screens.closeAll();
        assertEquals(AlarmForegroundService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
