/*
 * Robolectric tests of CalendarActivity's week, month and holiday lists, of the share entries in
 * the drawer, and of the public helpers CalendarHelper, SectorService and SocialHelper. Every test
 * first runs Screens.launch, so the loader's resources and the LoaderActivity in Screens.loader
 * exist. Expected holiday lists are built from the same CalendarHelper that the screen reads, so
 * the tests follow whatever year the holiday data holds. One test swaps CalendarHelper's static
 * parse cache by reflection and restores it afterwards.
 */
package com.selbefen.setnotifications;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selbefen.setnotifications.Classes.Helpers.CalendarHelper;
import com.selbefen.setnotifications.Classes.Helpers.ResourceHelper;
import com.selbefen.setnotifications.Classes.Helpers.SocialHelper;
import com.selbefen.setnotifications.Classes.Holiday;
import com.selbefen.setnotifications.Classes.Sector;
import com.selbefen.setnotifications.DataService.SectorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The holiday calendar, sharing and the public helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarShareTest {
    @Before
    public void launch() throws Exception {
        Screens.launch();
    }

    @After
    public void close() {
        Screens.closeAll();
    }

    /**
     * Collects the calendar_date text of every row, in the form "dd.MM\nyyyy".
     */
    private static List<String> dates(ListView list) {
        List<String> dates = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            dates.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.calendar_date)).getText().toString());
        return dates;
    }

    @Test
    public void calendarListsWeekAndMonthHolidays() throws Exception {
        ActivityController<CalendarActivity> controller = Robolectric.buildActivity(CalendarActivity.class).setup();
        CalendarActivity calendar = controller.get();
        Resources res = calendar.getResources();
        CalendarHelper helper = new CalendarHelper();
        // The month tab's first child holds one view per month, 12 in all.
        assertEquals(12, ((ViewGroup) ((ViewGroup) calendar.findViewById(R.id.tab_month)).getChildAt(0)).getChildCount());

        Calendar day = Calendar.getInstance();
        int year = day.get(Calendar.YEAR);
        // Steps back to this week's Monday. With Sunday = 1, (1 + 5) % 7 = 6 days back. With
        // Wednesday = 4, (4 + 5) % 7 = 2.
        day.add(Calendar.DATE, -((day.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        List<String> week = new ArrayList<>();
        for (int i = 0; i < 7; i++, day.add(Calendar.DATE, 1))
            if (day.get(Calendar.YEAR) == year && helper.getDay(day.get(Calendar.MONTH) + 1, day.get(Calendar.DATE), res) != null)
                week.add(String.format("%02d.%02d\n%d", day.get(Calendar.DATE), day.get(Calendar.MONTH) + 1, year));
        // After the loop, day is the next Monday. The week is compared only when that Monday is
        // still in this year, and days from the previous year were already filtered out.
        if (day.get(Calendar.YEAR) == year)
            assertEquals(week, dates(calendar.findViewById(R.id.calendar_list_holidays_main)));

        View december = calendar.findViewById(R.id.december);
        assertEquals(res.getColor(R.color.text_alert_item_city_color_light), ((TextView) december).getCurrentTextColor());
        ((View) december.getParent()).performClick();
        assertEquals("December", ((TextView) calendar.findViewById(R.id.title_toolbar)).getText().toString());
        assertEquals(View.GONE, calendar.findViewById(R.id.calendar_tab_host).getVisibility());
        ListView month = calendar.findViewById(R.id.calendar_list_month);
        assertEquals(View.VISIBLE, month.getVisibility());
        assertEquals(helper.getMonth(12, res).size(), month.getAdapter().getCount());
        // The first December entry is 02.12, with its first holiday shown as National Day, the AED
        // currency text and the aed_24dp flag.
        assertEquals("02.12\n" + year, dates(month).get(0));
        ListAdapter holidays = ((ListView) month.getAdapter().getView(0, null, month).findViewById(R.id.calendar_list_holidays)).getAdapter();
        View holiday = holidays.getView(0, null, month);
        assertEquals("National Day", ((TextView) holiday.findViewById(R.id.calendar_holiday_name)).getText().toString());
        assertEquals("United Arab Emirates AED", ((TextView) holiday.findViewById(R.id.calendar_currency_day)).getText().toString());
        assertEquals(R.drawable.aed_24dp, shadowOf(((ImageView) holiday.findViewById(R.id.calendar_holiday_flag_day)).getDrawable()).getCreatedFromResId());

        // Recreating the activity keeps the open month. Back returns to the tabs with the
        // calendar_link title, and a later recreation keeps the tabs.
        controller.recreate();
        calendar = controller.get();
        assertEquals("December", ((TextView) calendar.findViewById(R.id.title_toolbar)).getText().toString());
        assertEquals(View.VISIBLE, calendar.findViewById(R.id.calendar_list_month).getVisibility());
        calendar.onBackPressed();
        assertEquals(View.VISIBLE, calendar.findViewById(R.id.calendar_tab_host).getVisibility());
        assertEquals(View.GONE, calendar.findViewById(R.id.calendar_list_month).getVisibility());
        assertEquals(calendar.getString(R.string.calendar_link), ((TextView) calendar.findViewById(R.id.title_toolbar)).getText().toString());
        controller.recreate();
        calendar = controller.get();
        assertEquals(View.VISIBLE, calendar.findViewById(R.id.calendar_tab_host).getVisibility());
        assertEquals(View.GONE, calendar.findViewById(R.id.calendar_list_month).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void yearWithoutHolidayDataShowsEmptyLists() throws Exception {
        // The static _parseDocument cache is replaced with an empty map, so getDay finds nothing
        // and both holiday lists are empty.
        Field cache = CalendarHelper.class.getDeclaredField("_parseDocument");
        cache.setAccessible(true);
        cache.set(null, new HashMap<>()); // as in a year that the holiday file does not hold
        try {
            assertNull(new CalendarHelper().getDay(1, 1, Screens.loader.getResources()));
            CalendarActivity calendar = Screens.start(CalendarActivity.class);
            assertEquals(0, ((ListView) calendar.findViewById(R.id.calendar_list_holidays_main)).getAdapter().getCount());
            ((View) calendar.findViewById(R.id.may).getParent()).performClick();
            assertEquals(0, ((ListView) calendar.findViewById(R.id.calendar_list_month)).getAdapter().getCount());
        } finally {
            // Reset even when an assertion fails, so the empty map does not carry into later tests
            // in the same JVM.
            cache.set(null, null);
        }
    }

    @Test
    public void shareButtonsStartTheirIntents() {
        SetAlertActivity screen = Screens.start(SetAlertActivity.class);
        String link = screen.getString(R.string.share_link);
        View drawer = screen.findViewById(R.id.navigation_view);

        // Twitter opens a tweet URL with ACTION_VIEW, while Google+ and Facebook send share_link
        // as EXTRA_TEXT with ACTION_SEND.
        Screens.withText(drawer, "Twitter").performClick();
        Intent twitter = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, twitter.getAction());
        assertEquals(Uri.parse("https://twitter.com/intent/tweet?text=Market24hClock&url=" + link), twitter.getData());

        Screens.withText(drawer, "Google+").performClick();
        Intent google = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, google.getAction());
        assertEquals(link, google.getStringExtra(Intent.EXTRA_TEXT));

        Screens.withText(drawer, "Facebook").performClick();
        Intent facebook = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, facebook.getAction());
        assertEquals(link, facebook.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void publicHelpersGiveSectorsHolidaysAndFingerprint() {
        LoaderActivity loader = Screens.loader;
        ProgressBar progress = loader.findViewById(R.id.progress_load_resource);
        // The progress bar is reset so that the count of 54 that getSectorsWithImage reaches is
        // read on its own, after idling the main looper to run posted updates.
        progress.setProgress(0);
        List<Sector> sectors = SectorService.getSectorsWithImage(loader, loader.getResources(), 0.5f, 2f, loader.getPackageName());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(54, progress.getProgress());
        assertEquals(18, sectors.size());
        // With the scales 0.5f and 2f, every sector image is 100 px wide and every local image 120
        // px.
        for (Sector sector : sectors) {
            assertEquals(100, sector.SectorImage.getWidth());
            assertEquals(100, sector.SectorImageActive.getWidth());
            assertEquals(120, sector.SectorLocalImage.getWidth());
            assertEquals(120, sector.SectorLocalImageActive.getWidth());
        }

        CalendarHelper helper = new CalendarHelper();
        boolean usd = false;
        // getDay takes the month first and then the day. 1 January must include the USD New Year's
        // Day entry, and 3 January has no holiday, so getDay returns null.
        for (Holiday holiday : helper.getDay(1, 1, loader.getResources()))
            usd |= holiday.Currency.equals("United_States USD") && holiday.Description.equals("New Year's Day");
        assertTrue(usd);
        assertNull(helper.getDay(1, 3, loader.getResources()));

        // PublishVk runs against the loader and must leave ResourceHelper.Current set.
        new SocialHelper().PublishVk(loader);
        assertNotNull(ResourceHelper.Current);
    }
}
