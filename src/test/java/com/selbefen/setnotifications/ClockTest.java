/*
 * Robolectric tests that drive the clock screens the way a user would. Before each test,
 * Screens.launch resets the shared settings and runs the loader, which fills
 * ResourceHelper.Current with the sectors. After each test, Screens.closeAll ends every activity
 * so that its timers stop. Drawing checks replace a surface view's holder with a bitmap-backed
 * Display and fire the view's callbacks so its thread paints into the bitmap. They then sample
 * pixels by polar position with at and compare them loosely with near. Text checks poll the main
 * looper with tick until a timer changes a label.
 */
package com.selbefen.setnotifications;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selbefen.setnotifications.Classes.Draw.Surfaces.DrawClockSurface;
import com.selbefen.setnotifications.Classes.Draw.Surfaces.DrawSectorSurface;
import com.selbefen.setnotifications.Classes.Draw.Threads.DrawClockThread;
import com.selbefen.setnotifications.Classes.Draw.Threads.DrawSectorThread;
import com.selbefen.setnotifications.Classes.Helpers.ResourceHelper;
import com.selbefen.setnotifications.Classes.Helpers.SettingsHelper;
import com.selbefen.setnotifications.Classes.Sector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main 24-hour clock, local clocks, local clock detail and trading sessions.
 */
@RunWith(RobolectricTestRunner.class)
public class ClockTest {
    /**
     * Colours in 0xRRGGBB form with no alpha, matching the mask in at. DIAL is sampled at radius
     * 0.96, HAND on the hands, SECTOR or SECTOR_ACTIVE on the sector bands, and LOCAL_BG on the
     * local clock's face opposite its hand.
     */
    private static final int SECTOR = 0x90A4AE, SECTOR_ACTIVE = 0xE65100, HAND = 0x263238, DIAL = 0x546E7A, LOCAL_BG = 0xECEFF1;

    /**
     * Resets Settings.Instance and ResourceHelper.Current and waits for LoaderActivity, so every
     * test gets freshly loaded sectors that earlier tests have not altered.
     */
    @Before
    public void launch() throws Exception {
        Screens.launch();
    }

    /**
     * Pauses, stops and destroys each activity opened through Screens, so no clock timer keeps
     * updating views into the next test.
     */
    @After
    public void close() {
        Screens.closeAll();
    }

    /**
     * The system's part of a surface: a canvas over a bitmap, posted frames counted.
     */
    private static class Display extends ShadowSurfaceView.FakeSurfaceHolder {
        /**
         * Every lockCanvas wraps this same bitmap, so all frames the thread draws accumulate here
         * and drawSurface can return it.
         */
        final Bitmap bitmap;
        /**
         * A count of one: the first posted frame releases drawSurface's wait, and later posts
         * change nothing.
         */
        final CountDownLatch posted = new CountDownLatch(1);

        /**
         * ARGB_8888 keeps full 8-bit channels, so getPixel returns the drawn colour for near to
         * compare.
         */
        Display(int width, int height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        /**
         * The dirty rectangle is ignored; every frame may paint anywhere on the bitmap.
         */
        @Override
        public Canvas lockCanvas(Rect dirty) {
            return new Canvas(bitmap);
        }

        /**
         * Only counts the frame: the drawing already went straight into bitmap through the canvas.
         */
        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            posted.countDown();
        }
    }

    /**
     * Creates the view's surface over a bitmap, lets its thread post frames, then destroys it.
     */
    private static Bitmap drawSurface(SurfaceView view) throws InterruptedException {
        // The view registered its SurfaceHolder callbacks on the shadow's own holder, so that
        // holder is kept to reach them; Display starts with none.
        ShadowSurfaceView.FakeSurfaceHolder own = shadowOf(view).getFakeSurfaceHolder();
        Display display = new Display(view.getWidth(), view.getHeight());
        // Swaps the shadow's private field so that later requests for the view's holder get
        // Display; the field name must match the Robolectric shadow.
        ReflectionHelpers.setField(shadowOf(view), "fakeSurfaceHolder", display);
        // Sends created and then changed with the view's size, in the order the platform uses,
        // with format 0.
        for (SurfaceHolder.Callback callback : own.getCallbacks()) {
            callback.surfaceCreated(display);
            callback.surfaceChanged(display, 0, view.getWidth(), view.getHeight());
        }
        // Fails the test if no frame is posted within 10 seconds.
        assertTrue(display.posted.await(10, TimeUnit.SECONDS));
        // The surface is destroyed before the bitmap is returned, so the view is told to stop
        // drawing into it.
        for (SurfaceHolder.Callback callback : own.getCallbacks()) callback.surfaceDestroyed(display);
        return display.bitmap;
    }

    /**
     * The colour at radius r (part of the half size) and angle deg (clockwise from 12) of a
     * square of the given size at left, top.
     */
    private static int at(Bitmap bitmap, int left, int top, int size, double r, double deg) {
        // Angles run clockwise from 12, and y grows downward, so x uses sin and y uses minus cos.
        // Example: size 400, r 0.5, deg 90 gives half 200, x = left + 300 and y = top + 200, which
        // is the 3 o'clock point halfway out.
        double a = Math.toRadians(deg), half = size / 2.0;
        // Masking off alpha makes the pixel comparable with the 24-bit constants.
        return bitmap.getPixel((int) (left + half + r * half * Math.sin(a)), (int) (top + half - r * half * Math.cos(a))) & 0xFFFFFF;
    }

    /**
     * Each channel may differ by up to 29. For example, 0x5A707A is near DIAL (0x546E7A), since
     * its red differs by 6 and its green by 2.
     */
    private static boolean near(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) < 30 && Math.abs(Color.green(color) - Color.green(expected)) < 30
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 30;
    }

    /**
     * Seconds since UTC midnight, 0 to 86399. On a 24-hour dial, 86400 s / 360° = 240 s per
     * degree.
     */
    private static int utcSeconds() {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        return utc.get(Calendar.HOUR_OF_DAY) * 3600 + utc.get(Calendar.MINUTE) * 60 + utc.get(Calendar.SECOND);
    }

    /**
     * Polls up to 300 times at 10 ms, about 3 s, draining the main looper each time so posted
     * timer updates run. If the text never changes it returns quietly, and the caller's next
     * assert catches that.
     */
    private static void tick(TextView view, String was) throws InterruptedException {
        for (int i = 0; i < 300 && view.getText().toString().equals(was); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * NATIVE graphics make Canvas calls produce real pixels, which the bitmap sampling below
     * relies on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mainClockDrawsTheDayAndTicks() throws Exception {
        SettingsHelper.setPrivacyPolicy(true);
        // A stored active alarm; after MainActivity starts, the next scheduled alarm must exist
        // and be RTC_WAKEUP.
        ApplicationMain.AlarmSettings.edit().putString("tokyo_open_15", "{\"IsActive\":true,\"Open\":true,\"NumberSector\":15,\"Time\":15}").commit();
        MainActivity main = Screens.start(MainActivity.class);
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        assertEquals(AlarmManager.RTC_WAKEUP, shadowOf(alarms).getNextScheduledAlarm().getType());

        ViewGroup clock = main.findViewById(R.id.clock_layout);
        // Idling lets layout finish, so the surfaces have the widths and heights used below.
        shadowOf(Looper.getMainLooper()).idle();
        DrawSectorSurface sectors = (DrawSectorSurface) clock.getChildAt(0);
        DrawClockSurface rings = (DrawClockSurface) clock.getChildAt(1);
        // The dial is a square the size of the first sector bitmap, centred in the view. For
        // example, a 1080×1200 view with size 1000 gives left 40 and top 100.
        int size = ResourceHelper.Current.Sectors.Bitmaps.get(0).getWidth();
        int left = (sectors.getWidth() - size) / 2, top = (sectors.getHeight() - size) / 2;

        Bitmap day = drawSurface(sectors);
        assertTrue(near(at(day, left, top, size, 0.96, 90), DIAL));
        for (Sector sector : ResourceHelper.Current.Sectors.Sectors) {
            // A sector's UTC opening second becomes its dial angle: UtcBeginTime 3600 gives 15°.
            // The band at radius 0.75 must show either sector colour, and a failure reports the
            // sector's Id.
            int color = at(day, left, top, size, 0.75, sector.UtcBeginTime / 240.0);
            assertTrue(sector.Id, near(color, SECTOR) || near(color, SECTOR_ACTIVE));
        }
        assertTrue(near(at(day, left, top, size, 0.75, 11.5 * 15), 0xECEFF1)); // no exchange opens near 11:30 UTC

        // The time is read just before drawing. The hour hand at radius 0.4 sits at seconds/240
        // degrees, and the minute hand at 0.8 at (seconds % 3600)/10 degrees. For example,
        // 13:30:00 is 48600 s, giving 202.5° and 180°.
        int seconds = utcSeconds();
        Bitmap hands = drawSurface(rings);
        // Leaving the screen stops both drawing threads at once: each pass reads the run flag anew.
        for (Class<?> thread : new Class<?>[]{DrawSectorThread.class, DrawClockThread.class})
            assertTrue(Modifier.isVolatile(thread.getDeclaredField("runFlag").getModifiers()));
        assertTrue(near(at(hands, left, top, size, 0.4, seconds / 240.0), HAND));
        assertTrue(near(at(hands, left, top, size, 0.8, seconds % 3600 / 10.0), HAND));

        TextView time = main.findViewById(R.id.action_bar_clock);
        // Waits for the action bar clock's first text, then checks its format.
        tick(time, "");
        String shown = time.getText().toString();
        assertTrue(shown, shown.matches("UTC \\d\\d:\\d\\d:\\d\\d"));
        // Each sector's label colour must follow that sector's isActive at this moment.
        for (Sector sector : ResourceHelper.Current.Sectors.Sectors) {
            TextView label = main.findViewById(main.getResources().getIdentifier("text_" + sector.Id, "id", main.getPackageName()));
            assertEquals(main.getResources().getColor(sector.isActive() ? R.color.active_color_text_main_light : R.color.non_active_color_text_main_light), label.getCurrentTextColor());
        }
        // Alters the shared london Sector: no holidays, a weekend pair of 0 that no Calendar
        // weekday (1 to 7) equals, and hours covering the whole day. Waiting one tick lets the
        // label recolour as active.
        Sector london = Screens.sector("london");
        london.Holidays = new String[0];
        london.Weekend = new Pair<>(0, 0);
        london.BeginTime = 0;
        london.EndTime = 86400;
        tick(time, shown);
        TextView label = main.findViewById(R.id.text_london);
        assertEquals(main.getResources().getColor(R.color.active_color_text_main_light), label.getCurrentTextColor());
        // An end of -1 leaves no open second, so after the next tick the label must turn inactive.
        london.EndTime = -1;
        tick(time, time.getText().toString());
        assertEquals(main.getResources().getColor(R.color.non_active_color_text_main_light), label.getCurrentTextColor());

        main.findViewById(R.id.open_list_cities_button).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.list_cities).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.open_list_cities).getVisibility());
        main.findViewById(R.id.close_list_cities_button).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.list_cities).getVisibility());
        // Clicking a sector label starts LocalClock with the sector id in the "Sector" extra.
        label.performClick();
        Intent local = shadowOf(main).getNextStartedActivity();
        assertEquals(LocalClock.class.getName(), local.getComponent().getClassName());
        assertEquals("london", local.getStringExtra("Sector"));

        // Once the screens are closed, the clock text must stay the same across 1.2 s, longer than
        // its one-second tick.
        Screens.closeAll();
        shown = time.getText().toString();
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, time.getText().toString());
    }

    /**
     * Eighteen sectors are dealt across columns in turn. Two columns give 9 left, 9 right and none
     * in the centre; three give 6 each. So the first clock in the right column is sector 1 with
     * two columns and sector 2 with three.
     */
    private void localClocksIn(int columns) {
        ListLocalClockActivity list = Screens.start(ListLocalClockActivity.class);
        ViewGroup[] column = {list.findViewById(R.id.local_clocks_list_left), list.findViewById(R.id.local_clocks_list_center), list.findViewById(R.id.local_clocks_list_right)};
        assertEquals(18 / columns, column[0].getChildCount());
        assertEquals(columns == 3 ? 6 : 0, column[1].getChildCount());
        assertEquals(18 / columns, column[2].getChildCount());
        LocalClockView first = (LocalClockView) column[0].getChildAt(0);
        assertTrue(first.DisplaySectorName);
        column[2].getChildAt(0).performClick();
        assertEquals(ResourceHelper.Current.Sectors.Sectors.get(columns - 1).Id, shadowOf(list).getNextStartedActivity().getStringExtra("Sector"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void localClocksListDealsColumnsAndDrawsEachClock() throws Exception {
        // The default portrait layout uses two columns; "+land" switches to three.
        localClocksIn(2);
        RuntimeEnvironment.setQualifiers("+land");
        localClocksIn(3);

        // In portrait, the first clock is drawn straight onto a canvas with view.draw; no surface
        // is involved.
        RuntimeEnvironment.setQualifiers("+port");
        ListLocalClockActivity list = Screens.start(ListLocalClockActivity.class);
        LocalClockView view = (LocalClockView) ((ViewGroup) list.findViewById(R.id.local_clocks_list_left)).getChildAt(0);
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        Sector well = ResourceHelper.Current.Sectors.Sectors.get(0);
        assertNotNull(well.SectorLocalImage);
        // The face is a square the size of sector bitmap 9, centred in the view like the main
        // dial.
        int size = ResourceHelper.Current.Sectors.Bitmaps.get(9).getWidth();
        int left = (view.getWidth() - size) / 2, top = (view.getHeight() - size) / 2;
        // The hour hand follows the sector's own zone, at seconds/240 degrees. At radius 0.95 on
        // the opposite side (+180°), the face background must show.
        Calendar local = Calendar.getInstance(TimeZone.getTimeZone(well.TimeZoneId));
        int seconds = local.get(Calendar.HOUR_OF_DAY) * 3600 + local.get(Calendar.MINUTE) * 60 + local.get(Calendar.SECOND);
        assertTrue(near(at(drawn, left, top, size, 0.4, seconds / 240.0), HAND));
        assertTrue(near(at(drawn, left, top, size, 0.95, seconds / 240.0 + 180), LOCAL_BG));
    }

    /**
     * Timer.schedule throws IllegalStateException once the timer has been cancelled. Otherwise a
     * no-op task is queued 60 s ahead, which does not run within the test.
     */
    private static boolean cancelled(Timer timer) {
        try {
            timer.schedule(new TimerTask() {
                public void run() {
                }
            }, 60000);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    private static String text(LocalClock screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void localClockShowsHoursInLocalAndUtcTime() throws Exception {
        // Portrait New York: local hours with their zone, the UTC row hidden, and UTC hours for
        // each season. 09:30 ET is 13:30 UTC at −4 and 14:30 UTC at −5. The trailing space is part
        // of the expected text.
        LocalClock ny = Screens.open(new Intent(RuntimeEnvironment.getApplication(), LocalClock.class).putExtra("Sector", "ny"));
        assertEquals("NYSE New York Stock Exchange", text(ny, R.id.local_clock_trade_name));
        assertEquals("09:30 - 16:00 ", text(ny, R.id.local_clock_work_local));
        assertEquals("ET", text(ny, R.id.local_clock_work_local_time_zone));
        assertEquals(View.GONE, ny.findViewById(R.id.local_clock_utc_row).getVisibility());
        assertEquals("13:30 - 20:00 ", text(ny, R.id.local_clock_work_summer));
        assertEquals("14:30 - 21:00 ", text(ny, R.id.local_clock_work_winter));
        assertEquals("UTC -5 / -4", text(ny, R.id.local_clock_utc_offset));
        assertEquals("(Mon-Fri, except holidays)", text(ny, R.id.local_clock_work_days));

        // Tokyo has one offset, so the summer and winter rows are hidden. The UTC row shows
        // 00:00–06:00, the +9 shift of 09:00–15:00 local.
        LocalClock tokyo = Screens.open(new Intent(RuntimeEnvironment.getApplication(), LocalClock.class).putExtra("Sector", "tokyo"));
        assertEquals(View.GONE, tokyo.findViewById(R.id.local_clock_summer_row).getVisibility());
        assertEquals(View.GONE, tokyo.findViewById(R.id.local_clock_winter_row).getVisibility());
        assertEquals("00:00 - 06:00 ", text(tokyo, R.id.local_clock_work_utc));
        assertEquals("UTC +9", text(tokyo, R.id.local_clock_utc_offset));
        TextView time = tokyo.findViewById(R.id.local_clock_time);
        tick(time, "");
        // Only the hour digits are compared, so a minute changing between the two reads cannot
        // fail the test.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        assertTrue(time.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(format.format(new Date()).substring(0, 2), time.getText().toString().substring(0, 2));

        // The alarm dialog for Tokyo must contain the 15-minute open option.
        tokyo.findViewById(R.id.call_set_alarm).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.alert_ch_15_open));

        // The clock's redraw timer is replaced on a new sector and ends with the screen.
        LocalClockView clock = tokyo.findViewById(R.id.local_clock);
        // setSector must cancel the timer it replaces, and closing the screen must cancel the
        // current one; cancelled tells both apart from a live timer.
        Timer first = ReflectionHelpers.getField(clock, "_timer");
        clock.setSector(Screens.sector("tokyo"), tokyo.getPackageName());
        assertTrue(cancelled(first));
        Screens.closeAll();
        assertTrue(cancelled(ReflectionHelpers.getField(clock, "_timer")));

        // An unknown sector id makes LocalClock finish at once.
        assertTrue(Screens.open(new Intent(RuntimeEnvironment.getApplication(), LocalClock.class).putExtra("Sector", "none")).isFinishing());
    }

    @Test
    public void tradingSessionsOpenLocalClockOrAlarmDialog() throws Exception {
        // Eighteen sessions are listed, with Tokyo at position 2. Both a row click and the row's
        // navigate button start LocalClock for "tokyo".
        TradingSessionActivity sessions = Screens.start(TradingSessionActivity.class);
        ListView list = sessions.findViewById(R.id.list_cities_local);
        assertEquals(18, list.getAdapter().getCount());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Tokyo", ((TextView) row.findViewById(R.id.sector_item_city)).getText().toString());
        assertEquals("JPX Japan Exchange Group", ((TextView) row.findViewById(R.id.sector_item_full_name)).getText().toString());
        list.performItemClick(row, 2, 2);
        assertEquals("tokyo", shadowOf(sessions).getNextStartedActivity().getStringExtra("Sector"));
        row.findViewById(R.id.sector_item_navigate).performClick();
        assertEquals("tokyo", shadowOf(sessions).getNextStartedActivity().getStringExtra("Sector"));

        // With IsList set, the screen shows the trades title, and a row click opens the alarm
        // dialog instead of starting an activity.
        TradingSessionActivity choose = Screens.open(new Intent(sessions, TradingSessionActivity.class).putExtra("IsList", true));
        assertEquals(choose.getString(R.string.trades), ((TextView) choose.findViewById(R.id.title_toolbar)).getText().toString());
        list = choose.findViewById(R.id.list_cities_local);
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, shadowOf(choose).getNextStartedActivity());
    }
}
