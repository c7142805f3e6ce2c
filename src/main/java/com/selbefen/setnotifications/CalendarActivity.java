/*
 * Shows holidays in two views: a tabbed screen whose Week tab lists the current Monday-to-Sunday
 * range, and a single-month list opened from a view click handler or restored from saved state.
 * Both views turn a day-keyed map from CalendarHelper into a list of (label, holidays) pairs.
 * MainAdapter renders that list and nests a DayAdapter list per date. _isShowMonth and
 * _currentMonth record which view is shown: showMonth sets them, onBackPressed clears them, and
 * onSaveInstanceState persists _currentMonth so onCreate can reopen the month after recreation.
 * Colours follow Settings.Instance.ThemeType throughout.
 */
package com.selbefen.setnotifications;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.selbefen.setnotifications.Classes.Helpers.CalendarHelper;
import com.selbefen.setnotifications.Classes.Holiday;
import com.selbefen.setnotifications.Classes.Settings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CalendarActivity extends BaseActivity {
    private CalendarHelper _calendarHelper;
    /**
     * True while the single-month list replaces the tab host; decides what the back button does.
     */
    private Boolean _isShowMonth = false;
    /**
     * Month number 1..12 shown in the month view, or 0 when the tabs are shown; 0 is also the
     * default when reading saved state.
     */
    private int _currentMonth = 0;
    public final String MONTH_KEY = "CurrentMonth";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving 0 means the tabs were visible, so onCreate will not call showMonth on restore.
        outState.putInt(MONTH_KEY, _currentMonth);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        IdLayout = R.layout.activity_calendar;
        super.onCreate(savedInstanceState);

        setTitleToolbar(R.string.calendar_link);

        if (Settings.Instance.ThemeType == Settings.ThemeTypes.Light) {
            setLight();
        }

        // setup() must run before tabs are added, because this TabHost is found by id rather than
        // hosted by a TabActivity.
        final TabHost tabHost = findViewById(R.id.calendar_tab_host);
        tabHost.setup();

        // Week must be added first and Month second, because both colouring loops match the tab
        // tag to child index 0 or 1.
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("Week");
        tabSpec.setContent(R.id.tab_current_week);
        tabSpec.setIndicator(getString(R.string.header_tab_week));
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("Month");
        tabSpec.setContent(R.id.tab_month);
        tabSpec.setIndicator(getString(R.string.header_tab_month));
        tabHost.addTab(tabSpec);

        // Recolours every tab title on each switch: all titles get the inactive colour first, then
        // the title whose index matches the selected tag gets the active colour.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {

                TabWidget widget = tabHost.getTabWidget();
                for(int i = 0; i < widget.getChildCount(); i++) {
                    View v = widget.getChildAt(i);

                    TextView tv = v.findViewById(android.R.id.title);
                    if(tv == null)
                        continue;

                    int resourceColor = R.color.color_text_tab;

                    if(Settings.Instance.ThemeType == Settings.ThemeTypes.Light)
                    {
                        resourceColor = R.color.text_alert_item_time_color_light;
                    }

                    if(tabId.equals("Month") && i == 1) {
                        resourceColor = R.color.color_text_tab;

                        if(Settings.Instance.ThemeType == Settings.ThemeTypes.Light)
                        {
                            resourceColor = R.color.color_text_tab_light;
                        }
                    }

                    if(tabId.equals("Week") && i == 0) {
                        resourceColor = R.color.color_text_tab;

                        if(Settings.Instance.ThemeType == Settings.ThemeTypes.Light)
                        {
                            resourceColor = R.color.color_text_tab_light;
                        }
                    }



                    // getColor with a theme argument exists only from API 23 (M); older devices
                    // use the single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        tv.setTextColor(getResources().getColor(resourceColor, getTheme()));
                    } else {
                        tv.setTextColor(getResources().getColor(resourceColor));
                    }
                }
            }
        });

        // Set non active colors and active month
        TabWidget widget = tabHost.getTabWidget();
        // Sets the initial state the listener would produce, plus tab backgrounds and bold titles;
        // _isShowMonth is still false in onCreate, so the Week title gets the active colour.
        for(int i = 0; i < widget.getChildCount(); i++) {
            View v = widget.getChildAt(i);

            TextView tv = v.findViewById(android.R.id.title);
            if(tv == null)
                continue;

            v.setBackgroundResource(Settings.Instance.ThemeType != Settings.ThemeTypes.Light ?
                    R.drawable.drawable_tab:
                    R.drawable.drawable_tab_light);

            tv.setTypeface(null, Typeface.BOLD);

            int resourceColor = R.color.color_text_tab;

            if(Settings.Instance.ThemeType == Settings.ThemeTypes.Light)
            {
                resourceColor = R.color.text_alert_item_time_color_light;
            }

            if(_isShowMonth && i == 1) {
                resourceColor = R.color.color_text_tab;

                if(Settings.Instance.ThemeType == Settings.ThemeTypes.Light)
                {
                    resourceColor = R.color.color_text_tab_light;
                }
            }

            if(!_isShowMonth && i == 0) {
                resourceColor = R.color.color_text_tab;

                if(Settings.Instance.ThemeType == Settings.ThemeTypes.Light)
                {
                    resourceColor = R.color.color_text_tab_light;
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tv.setTextColor(getResources().getColor(resourceColor, getTheme()));
            } else {
                tv.setTextColor(getResources().getColor(resourceColor));
            }
        }

        // Created before the week query below and reused later by showMonth.
        _calendarHelper = new CalendarHelper();

        // Current week
        Calendar now = Calendar.getInstance();
        // Maps Calendar.DAY_OF_WEEK (Sunday 1 .. Saturday 7) to Monday 1 .. Sunday 7; Sunday first
        // becomes 0 and is moved to 7.
        int weekDay = now.get(Calendar.DAY_OF_WEEK) - 1;
        if(weekDay == 0) weekDay = 7;

        // Days until Sunday, kept as daysRight; daysLeft then becomes weekDay - 1, the days back
        // to Monday. For a Wednesday, weekDay 3 gives daysRight 4 and daysLeft 7 - 5 = 2.
        int daysLeft = 7 - weekDay;
        int daysRight = daysLeft;

        daysLeft = 7 - (daysLeft + 1);

        Calendar target1 = Calendar.getInstance();
        // Monday of this week at the current time of day; the millisecond product is int
        // arithmetic, and its largest value, 6 days = 518,400,000, stays below Integer.MAX_VALUE.
        target1.setTimeInMillis(now.getTimeInMillis() - daysLeft * 24 * 60 * 60 * 1000);

        // Only this year's holidays are read, so a week that began last year is listed from 1
        // January.
        if (target1.get(Calendar.YEAR) < now.get(Calendar.YEAR)) target1.set(now.get(Calendar.YEAR), Calendar.JANUARY, 1);

        Calendar target2 = Calendar.getInstance();
        // Sunday of this week, computed the same way.
        target2.setTimeInMillis(now.getTimeInMillis() + daysRight * 24 * 60 * 60 * 1000);

        // Months are passed 1-based, hence MONTH + 1; the result maps month to day-of-month to
        // that day's holidays.
        HashMap<Integer, HashMap<Integer, ArrayList<Holiday>>> holidays = _calendarHelper.getDayRange(target1.get(Calendar.MONTH) + 1, target1.get(Calendar.DATE),
                target2.get(Calendar.MONTH) + 1, target2.get(Calendar.DATE), getResources());

        List<Pair<String, List<Holiday>>> h = new ArrayList<>();

        // Only the days within each month are sorted; months are visited in the key set's
        // iteration order.
        ArrayList<Integer> months = new ArrayList<>(holidays.keySet());
        for(Integer iMonth: months) {
            ArrayList<Integer> dates = new ArrayList<>(holidays.get(iMonth).keySet());
            Collections.sort(dates);
            for(Integer iDates: dates) {
                // The label is day.month with the current year on a second line; day 5 of month 3
                // gives "05.03" followed by the year.
                h.add(new Pair<>(String.format("%02d.%02d\n%d", iDates, iMonth, now.get(Calendar.YEAR)), holidays.get(iMonth).get(iDates)));
            }
        }

        ListView listView = findViewById(R.id.calendar_list_holidays_main);
        listView.setAdapter(new MainAdapter(CalendarActivity.this, h));

        // A fresh start stays on the tabs; only a recreated activity can return to the month view.
        if(savedInstanceState == null)
        {
            return;
        }

        _currentMonth = savedInstanceState.getInt(MONTH_KEY, 0);

        if(_currentMonth != 0)
        {
            showMonth();
        }
    }

    /**
     * Recolours the twelve month labels and switches their arrow icons to the light variant. Each
     * label is found by an id whose name is the lowercased month string from getNameMonthResource,
     * and each icon by that name plus _h, so the layout's id names must match those strings.
     */
    void setLight() {
        // Set light
        int color = getResources().getColor(R.color.text_alert_item_city_color_light);

        for(int i = 1; i <= 12; i++) {
            String month = getString(getNameMonthResource(i)).toLowerCase();

            TextView monthText = findViewById(getResources().getIdentifier(month, "id",
                    getPackageName()));

            monthText.setTextColor(color);

            ImageView monthImg = findViewById(getResources().getIdentifier(month+"_h", "id",
                    getPackageName()));
            monthImg.setImageResource(R.drawable.ic_left_light_36dp);
        }
    }

    /**
     * In the month view, back returns to the tabs instead of leaving the activity.
     */
    @Override
    public void onBackPressed() {
        if(!_isShowMonth) {
            super.onBackPressed();
        } else {
            _isShowMonth = false;
            // Cleared so that a later save records 0 and recreation does not reopen the month.
            _currentMonth = 0;
            setTitleToolbar(R.string.calendar_link);
            findViewById(R.id.calendar_tab_host).setVisibility(View.VISIBLE);
            findViewById(R.id.calendar_list_month).setVisibility(View.GONE);
        }
    }

    /**
     * Expects _currentMonth in 1..12. The same value drives both the list and the toolbar title.
     */
    private void showMonth() {
        _isShowMonth = true;
        findViewById(R.id.calendar_tab_host).setVisibility(View.GONE);

        // Map from day-of-month to that day's holidays for the chosen month.
        HashMap<Integer, ArrayList<Holiday>> holidays = _calendarHelper.getMonth(_currentMonth, getResources());
        // A null result shows an empty list instead of failing.
        if (holidays == null) holidays = new HashMap<>();

        List<Pair<String, List<Holiday>>> h = new ArrayList<>();
        ArrayList<Integer> dates = new ArrayList<>(holidays.keySet());
        Collections.sort(dates);
        for(Integer iDates: dates) {
            h.add(new Pair<>(String.format("%02d.%02d\n%d", iDates, _currentMonth, Calendar.getInstance().get(Calendar.YEAR)), holidays.get(iDates)));
        }

        setTitleToolbar(getNameMonthResource(_currentMonth));
        ListView listView = findViewById(R.id.calendar_list_month);
        listView.setAdapter(new MainAdapter(CalendarActivity.this, h));

        listView.setVisibility(View.VISIBLE);
    }

    /**
     * View click handler whose view tag holds the month number 1..12; a tag that is not an integer
     * string makes parseInt throw NumberFormatException.
     */
    public void onSelectMonth(View v)
    {
        _currentMonth = Integer.parseInt(v.getTag().toString());
        showMonth();
    }

    /**
     * Maps 1..12 to the month-name string resources; any other number returns 0, which is not a
     * resource id.
     */
    public int getNameMonthResource(int id) {
        switch (id) {
            case 1:
                return R.string.jan;
            case 2:
                return R.string.feb;
            case 3:
                return R.string.mar;
            case 4:
                return R.string.apr;
            case 5:
                return R.string.may;
            case 6:
                return R.string.june;
            case 7:
                return R.string.jule;
            case 8:
                return R.string.avg;
            case 9:
                return R.string.sept;
            case 10:
                return R.string.oct;
            case 11:
                return R.string.nov;
            case 12:
                return R.string.dec;
        }

        return 0;
    }

    /**
     * One row per date: the date label on top and a nested list of that date's holidays. getView
     * inflates a new row on every call instead of reusing convertView.
     */
    private class MainAdapter extends ArrayAdapter<Pair<String, List<Holiday>>> {
        List<Pair<String, List<Holiday>>> _holidays;
        Activity _context;
        public MainAdapter(Activity context, List<Pair<String, List<Holiday>>> holidays)
        {
            super(context, R.layout.calendar_item_layout, holidays);
            _holidays = holidays;
            _context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = _context.getLayoutInflater();
            View view = inflater.inflate(R.layout.calendar_item_layout, null, true);

            TextView date = view.findViewById(R.id.calendar_date);
            date.setText(_holidays.get(position).first);
            int id = R.color.text_name_local_color_full;

            if(Settings.Instance.ThemeType == Settings.ThemeTypes.Light)
            {
                id = R.color.non_active_color_text_main_light;
            }

            date.setTextColor(getResources().getColor(id));

            // Each row gets its own DayAdapter over the pair's holiday list.
            DayAdapter dayAdapter = new DayAdapter(_context, _holidays.get(position).second);
            ListView listView = view.findViewById(R.id.calendar_list_holidays);
            listView.setAdapter(dayAdapter);

            return view;
        }
    }

    /**
     * Renders one holiday as its description, its Currency text and a flag icon derived from
     * Currency.
     */
    private class DayAdapter extends ArrayAdapter<Holiday> {
        List<Holiday> _holidays;
        Activity _context;
        public DayAdapter(Activity context, List<Holiday> holidays)
        {
            super(context, R.layout.calendar_day_item_layout, holidays);
            _holidays = holidays;
            _context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = _context.getLayoutInflater();
            View view = inflater.inflate(R.layout.calendar_day_item_layout, null, true);

            TextView name = view.findViewById(R.id.calendar_holiday_name);
            name.setText(_holidays.get(position).Description);
            int id = R.color.text_name_local_color;

            if(Settings.Instance.ThemeType == Settings.ThemeTypes.Light)
            {
                id = R.color.text_alert_item_city_color_light;
            }

            name.setTextColor(getResources().getColor(id));

            TextView currencyView = view.findViewById(R.id.calendar_currency_day);
            // Underscores in Currency are shown as spaces; the flag lookup below splits the raw
            // Currency, not this display text.
            currencyView.setText(_holidays.get(position).Currency.replace("_", " "));

            id = R.color.text_name_local_color_full;

            if(Settings.Instance.ThemeType == Settings.ThemeTypes.Light)
            {
                id = R.color.regular_text_color_light;
            }

            currencyView.setTextColor(getResources().getColor(id));

            ImageView img = view.findViewById(R.id.calendar_holiday_flag_day);
            // The drawable name is the second space-separated token of Currency, lowercased, plus
            // _24dp, so "ab CD" looks for cd_24dp. Currency must contain a space, or index 1 is
            // out of bounds; getIdentifier returns 0 when no such drawable exists.
            if(img != null){
                img.setImageResource(getResources().getIdentifier(_holidays.get(position).Currency.split(" ")[1].toLowerCase() + "_24dp", "drawable",
                        getPackageName()));
            }

            return view;
        }
    }
}
