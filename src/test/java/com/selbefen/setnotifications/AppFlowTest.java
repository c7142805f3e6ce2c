/*
 * Robolectric tests of the app flow around LoaderActivity: which screen a launch opens, the Plus
 * offer, the privacy policy gate, the navigation drawer, theme changes, and restarts when
 * resources are not loaded. Screens.launch returns the Intent that the loader starts, and
 * Screens.open or Screens.start then builds that screen. A restart is detected as an RTC alarm
 * whose PendingIntent targets LoaderActivity, read by restartAlarm. Screens.closeAll runs after
 * every test.
 */
package com.selbefen.setnotifications;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selbefen.setnotifications.Classes.Helpers.ResourceHelper;
import com.selbefen.setnotifications.Classes.Helpers.SettingsHelper;
import com.selbefen.setnotifications.Classes.Sector;
import com.selbefen.setnotifications.Classes.Sectors;
import com.selbefen.setnotifications.Classes.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Launch, Plus offer, privacy policy, drawer, theme, restart and the set-alert screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /**
     * Takes the next scheduled alarm and requires it to be a plain RTC alarm aimed at
     * LoaderActivity. It fails with a NullPointerException when nothing was scheduled.
     */
    private ShadowAlarmManager.ScheduledAlarm restartAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(LoaderActivity.class.getName(), target(shadowOf(alarm.operation).getSavedIntent()));
        return alarm;
    }

    @After
    public void close() {
        Screens.closeAll();
    }

    @Test
    public void firstLaunchLoadsTheClockAndOpensThePlusOffer() throws Exception {
        assertTrue(app instanceof ApplicationMain);
        // On a first launch with the light theme, the loader goes to the Plus offer and stops its
        // progress bar at 60. It loads 17 bitmaps and 18 sectors, each with a localized name;
        // sector index 15 is New York and has 01.01 as a holiday.
        assertEquals(PayAppInfoActivity.class.getName(), target(Screens.launch()));
        assertEquals("_light", ResourceHelper.Prefix);
        assertEquals(60, ((ProgressBar) Screens.loader.findViewById(R.id.progress_load_resource)).getProgress());
        Sectors loaded = ResourceHelper.Current.Sectors;
        assertEquals(17, loaded.Bitmaps.size());
        // clock_global_bg first at 80% of the 320 px screen side, clock_local_bg ninth at 135%
        assertEquals(256, loaded.Bitmaps.get(0).getWidth());
        assertEquals(129, loaded.Bitmaps.get(9).getWidth());
        assertEquals(18, loaded.Sectors.size());
        for (Sector sector : loaded.Sectors) assertNotNull(sector.LocalizationName);
        assertEquals("New York", loaded.Sectors.get(15).LocalizationName);
        assertTrue(Arrays.asList(loaded.Sectors.get(15).Holidays).contains("01.01"));
    }

    @Test
    public void darkThemeAndShownOfferLaunchMainInDark() throws Exception {
        // Theme 1 in the default preferences selects the dark resources. Once the offer was shown,
        // the launch goes straight to MainActivity.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("Theme", 1).commit();
        SettingsHelper.setIsShowPlusApp(true);
        assertEquals(MainActivity.class.getName(), target(Screens.launch()));
        assertEquals("_dark", ResourceHelper.Prefix);
    }

    @Test
    public void plusOfferButtonOpensTheStoreOnce() throws Exception {
        PayAppInfoActivity offer = Screens.open(Screens.launch());
        // The offer button opens the Plus app's store page with ACTION_VIEW. After that the next
        // launch skips the offer and goes to MainActivity.
        Screens.withText(offer.getWindow().getDecorView(), offer.getString(R.string.show_app)).performClick();
        Intent store = shadowOf(offer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.selbefen.setnotificationsplus", store.getDataString());
        assertEquals(MainActivity.class.getName(), target(Screens.launch()));
    }

    @Test
    public void privacyPolicyGuardsMainUntilAccepted() throws Exception {
        SettingsHelper.setIsShowPlusApp(true);
        // Without an accepted policy, MainActivity finishes at once and starts
        // PrivacyPolicyActivity.
        MainActivity main = Screens.open(Screens.launch());
        assertTrue(main.isFinishing());
        Intent policy = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), target(policy));

        PrivacyPolicyActivity screen = Screens.open(policy);
        assertTrue(((TextView) screen.findViewById(R.id.privacy_policy_text)).getText().toString().contains("personal data"));
        screen.findViewById(R.id.on_decline).performClick();
        assertTrue(screen.isFinishing());
        // The default of true proves that declining actually wrote false rather than leaving the
        // key unset.
        assertFalse(SettingsHelper.ApplicationSettings.getBoolean("IsAcceptPolicy", true));

        screen = Screens.open(policy);
        screen.findViewById(R.id.on_accept).performClick();
        assertTrue(SettingsHelper.privacyPolicyIsAccept());
        Intent again = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), target(again));
        // Accepting restarts MainActivity with NEW_TASK and CLEAR_TOP, which then stays open, and
        // it turns on isShowAd. A policy screen opened later shows only the agreed text.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, again.getFlags());
        assertFalse(Screens.open(again).isFinishing());
        assertTrue(SettingsHelper.isShowAd());

        screen = Screens.open(policy);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.is_agree_text).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.on_accept).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.on_decline).getVisibility());
    }

    @Test
    public void drawerAndToolbarOpenEveryScreen() throws Exception {
        Screens.launch();
        ListLocalClockActivity screen = Screens.start(ListLocalClockActivity.class);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        DrawerLayout drawer = screen.findViewById(R.id.drawer_layout);
        // 60 frames of 16 ms, about 960 ms, with a draw each, give the drawer animation time to
        // finish.
        for (int frame = 0; frame < 60; frame++) { // the drawer slides in as frames are drawn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        NavigationView menu = screen.findViewById(R.id.navigation_view_menu);
        int[] items = {R.id.privacy_policy, R.id.action_main, R.id.action_list_local, R.id.action_alert, R.id.action_local, R.id.action_calendar};
        Class<?>[] screens = {PrivacyPolicyActivity.class, MainActivity.class, ListLocalClockActivity.class, AlertListActivity.class, TradingSessionActivity.class, CalendarActivity.class};
        for (int i = 0; i < items.length; i++) {
            menu.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), target(shadowOf(screen).getNextStartedActivity()));
        }
        // A second tap on the same item right after starts nothing. Only after the screen is
        // resumed again does the calendar item start CalendarActivity once more.
        menu.getMenu().performIdentifierAction(R.id.action_calendar, 0);
        assertNull(shadowOf(screen).getNextStartedActivity());
        new Instrumentation().callActivityOnResume(screen); // back on this screen
        menu.getMenu().performIdentifierAction(R.id.action_calendar, 0);
        assertEquals(CalendarActivity.class.getName(), target(shadowOf(screen).getNextStartedActivity()));
        menu.getMenu().performIdentifierAction(R.id.action_site, 0);
        Intent site = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Uri.parse(screen.getString(R.string.site_url)), site.getData());

        View alertIcon = screen.findViewById(R.id.alert_icon);
        assertEquals(View.GONE, alertIcon.getVisibility());
        // The alert icon reads the stored alarms when a screen is created, so a new
        // ListLocalClockActivity is started after storing one. Tapping the icon opens
        // AlertListActivity.
        ApplicationMain.AlarmSettings.edit().putString("ny_open_15", "{\"IsActive\":true,\"Open\":true,\"NumberSector\":9,\"Time\":15}").commit();
        screen = Screens.start(ListLocalClockActivity.class);
        alertIcon = screen.findViewById(R.id.alert_icon);
        assertEquals(View.VISIBLE, alertIcon.getVisibility());
        alertIcon.performClick();
        assertEquals(AlertListActivity.class.getName(), target(shadowOf(screen).getNextStartedActivity()));
    }

    @Test
    public void themeChoiceIsStoredAndRestartsTheApp() throws Exception {
        Screens.launch();
        SetAlertActivity screen = Screens.start(SetAlertActivity.class);
        screen.findViewById(R.id.color_theme).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Picking dark in the theme dialog must pass Screens.exits, finish the screen, store Theme
        // 1 and schedule the LoaderActivity restart. The next launch then reads Dark and the
        // "_dark" prefix.
        assertTrue(Screens.exits(() -> dialog.findViewById(R.id.dark).performClick()));
        assertTrue(screen.isFinishing());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("Theme", 0));
        restartAlarm();
        Screens.launch();
        assertEquals(Settings.ThemeTypes.Dark, Settings.Instance.ThemeType);
        assertEquals("_dark", ResourceHelper.Prefix);
    }

    @Test
    public void screenWithoutLoadedResourcesRestartsTheApp() {
        // Clearing both statics acts as a process that starts on an inner screen without the
        // loader. Starting a screen must then schedule a restart between 100 ms and 1100 ms after
        // before.
        Settings.Instance = null;
        ResourceHelper.Current = null;
        long before = System.currentTimeMillis();
        assertTrue(Screens.exits(() -> Screens.start(ListLocalClockActivity.class)));
        long delay = restartAlarm().getTriggerAtMs() - before;
        assertTrue(delay >= 100 && delay < 1100);
    }

    @Test
    public void setAlertScreenHasTheFrameAndTitle() throws Exception {
        Screens.launch();
        SetAlertActivity screen = Screens.start(SetAlertActivity.class);
        // The set-alert screen uses the shared toolbar and drawer frame, with alert_link as its
        // title.
        assertEquals(screen.getString(R.string.alert_link), ((TextView) screen.findViewById(R.id.title_toolbar)).getText().toString());
        assertNotNull(screen.findViewById(R.id.drawer_layout));
        assertNotNull(screen.getSupportActionBar());
    }
}
