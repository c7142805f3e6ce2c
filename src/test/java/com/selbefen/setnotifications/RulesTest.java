/*
 * Robolectric tests of the rules that scheduling and display rest on. They cover Sector's open and
 * holiday checks and its UTC conversion, CalendarHelper's holiday resources and day ranges, and
 * AlarmHelper's trigger times and stored-alarm filter. They also cover LocalClock's offset and
 * workday text in landscape. Most tests build Sector objects directly; only those that open
 * screens call Screens.launch, and close ends them after each test.
 */
package com.selbefen.setnotifications;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.selbefen.setnotifications.Classes.Helpers.AlarmHelper;
import com.selbefen.setnotifications.Classes.Helpers.CalendarHelper;
import com.selbefen.setnotifications.Classes.Holiday;
import com.selbefen.setnotifications.Classes.Sector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the jobs rest on: trading hours, holidays, the holiday data, stored alarms and the
 * local clock's offsets.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @After
    public void close() {
        Screens.closeAll();
    }

    @Test
    public void sectorIsOpenOnlyInItsHoursOnWorkdays() {
        // Today in "dd.MM" form, the same form as holiday entries such as "01.01".
        String today = new SimpleDateFormat("dd.MM").format(new Date());
        // Open from second 0 to 86399 in the default zone, so it is open at any time today. The
        // weekend pair of 0 matches no Calendar weekday.
        Sector allDay = new Sector(1, "x", "X", TimeZone.getDefault().getID(), 0, 86399, new String[0], "", "");
        allDay.Weekend = new Pair<>(0, 0);
        assertTrue(allDay.isActive());
        assertFalse(allDay.isHoliday());
        allDay.Holidays = new String[]{today};
        assertFalse(allDay.isActive());
        assertTrue(allDay.isHoliday());
        allDay.Holidays = new String[0];
        int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Making today's weekday both ends of the weekend closes the sector and counts today as a
        // holiday, as a listed date does.
        allDay.Weekend = new Pair<>(weekday, weekday);
        assertFalse(allDay.isActive());
        assertTrue(allDay.isHoliday());

        // Begin 3600 at UTC+9 gives 3600 − 32400 = −28800, wrapped to 57600 = 86400 − 8 × 3600.
        // EndTime 7200 equals the two 3600 arguments summed.
        Sector tokyo = new Sector(15, "tokyo", "TOKYO", "Asia/Tokyo", 3600, 3600, new String[0], "", "");
        assertEquals(86400 - 8 * 3600, tokyo.UtcBeginTime);
        assertEquals(7200, tokyo.EndTime);
    }

    @Test
    public void holidayDataSplitsCurrenciesAndMatchesCodes() {
        CalendarHelper helper = new CalendarHelper();
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals(15, helper.getDay(1, 1, res).size());
        // The "USD" list must include 01.01, and the lower-case "aud" lookup must not include
        // 22.02.
        assertTrue(Arrays.asList(helper.getListDateCountry("USD", res)).contains("01.01"));
        assertFalse(Arrays.asList(helper.getListDateCountry("aud", res)).contains("22.02"));
        for (int month = 1; month <= 12; month++) assertFalse(helper.getMonth(month, res).isEmpty());
    }

    @Test
    public void weekRangeKeepsMonthEndsAndStopsAtTheYearsEnd() {
        CalendarHelper helper = new CalendarHelper();
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        // As the Week tab asks: from a day of one month to a day of the next; December's next is January.
        for (int month = 1; month <= 12; month++) {
            // month % 12 + 1 maps 12 to 1. Starting on day 1 must keep every holiday day of the
            // first month that getMonth lists.
            HashMap<Integer, HashMap<Integer, ArrayList<Holiday>>> range = helper.getDayRange(month, 1, month % 12 + 1, 1, res);
            assertEquals("month " + month, helper.getMonth(month, res).keySet(), range.get(month).keySet());
        }
        // A range from 28 December to 3 January keeps December's last days, 28 through 31.
        assertTrue(helper.getDayRange(12, 28, 1, 3, res).get(12).keySet().containsAll(Arrays.asList(28, 31)));
    }

    @Test
    public void alarmIsDueWithinTheComingDay() {
        Context app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int now = utc.get(Calendar.HOUR_OF_DAY) * 3600 + utc.get(Calendar.MINUTE) * 60 + utc.get(Calendar.SECOND);
        Sector sector = new Sector(3, "x", "X", "UTC", 0, 0, new String[0], "", "");
        // A close past 24:00 UTC: 15 min before it comes 45 min from now, not a day later.
        sector.UtcBeginTime = now;
        // The close lands 25 h after now, which is 3600 s into the coming day. Less 15 min (900 s)
        // gives 2700 s, checked within 3 s.
        sector.WorkTime = 86400 + 3600;
        long before = System.currentTimeMillis();
        AlarmHelper.setAlarm(app, 15, sector, false, 0);
        assertEquals(before + 2700 * 1000L, shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs(), 3000);
        // An open more than a day behind: 15 min before it passed 5 min ago, so it comes tomorrow.
        sector.UtcBeginTime = now + 600 - 86400;
        // The open time minus 900 s is 300 s before now, one day back. The next occurrence is
        // therefore 86400 − 300 = 86100 s ahead.
        AlarmHelper.setAlarm(app, 15, sector, true, 0);
        assertEquals(before + (86400 - 300) * 1000L, shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs(), 3000);
    }

    @Test
    public void onlyActiveStoredAlarmsCount() throws Exception {
        // An inactive alarm and an empty entry must both be skipped, so no alert counts and the
        // alert icon stays hidden.
        ApplicationMain.AlarmSettings.edit().putString("ny_open_1", "{\"IsActive\":false,\"Open\":true,\"NumberSector\":9,\"Time\":1}")
                .putString("ny_close_1", "").commit();
        assertTrue(AlarmHelper.getSetAlert().isEmpty());
        Screens.launch();
        assertEquals(View.GONE, Screens.start(SetAlertActivity.class).findViewById(R.id.alert_icon).getVisibility());
    }

    @Test
    @Config(qualifiers = "land")
    public void localClockShowsHalfHourOffsetsAndLandscapeDays() throws Exception {
        Screens.launch();
        LocalClock mumbai = Screens.open(new Intent(RuntimeEnvironment.getApplication(), LocalClock.class).putExtra("Sector", "mumbai"));
        assertEquals("UTC +5:30", ((TextView) mumbai.findViewById(R.id.local_clock_utc_offset)).getText().toString());
        assertEquals("03:45 - 10:00 ", ((TextView) mumbai.findViewById(R.id.local_clock_work_utc)).getText().toString());
        assertEquals("Mon-Fri, except holidays", ((TextView) mumbai.findViewById(R.id.local_clock_work_days)).getText().toString());
        LocalClock dubai = Screens.open(new Intent(RuntimeEnvironment.getApplication(), LocalClock.class).putExtra("Sector", "dubai"));
        assertEquals("Sun-Thu, except holidays", ((TextView) dubai.findViewById(R.id.local_clock_work_days)).getText().toString());
    }
}
