/*
 * Shows the detail screen for one sector. It has a live clock in the sector's time zone, the
 * working hours in local time and in UTC, the UTC offset, the working days, and a button that sets
 * an alarm for the sector. onCreate searches ResourceHelper.Current's sectors for the one whose Id
 * matches the "Sector" intent extra, closes the screen if none matches, and then fills the views
 * once. A Timer started in onCreate runs DrawLocalTime every second and posts the formatted time
 * to the UI thread; onDestroy cancels it. When the sector has DST data, UTC hours appear as a
 * summer and winter pair instead of a single UTC row, and on pause and destroy the local images of
 * every sector are recycled and cleared.
 */
package com.selbefen.setnotifications;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selbefen.setnotifications.Classes.Helpers.AlarmHelper;
import com.selbefen.setnotifications.Classes.Helpers.ResourceHelper;
import com.selbefen.setnotifications.Classes.Sector;
import com.selbefen.setnotifications.Classes.Settings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class LocalClock extends BaseActivity {

    /**
     * Holds the clock text, which DrawLocalTime's posted Runnable rewrites every second on the UI
     * thread.
     */
    private TextView _time;

    /**
     * Created in onCreate before the sector lookup and cancelled in onDestroy; its task runs on
     * the timer's own thread, not the UI thread.
     */
    private Timer _timer;

    /**
     * Stays null until the lookup in onCreate succeeds; both the timer task and the alarm button
     * read it.
     */
    private Sector _currentSector;

    @Override
    protected void onPause() {
        super.onPause();
        clearLocalImages();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further DrawLocalTime runs, so no more time updates are posted to this
        // destroyed activity.
        _timer.cancel();
        _timer = null;
        clearLocalImages();
    }

    /**
     * Frees the local clock images of every sector, not only the one shown. Each bitmap is
     * recycled and its field set to null, so a second call, as after onPause followed by
     * onDestroy, finds only nulls and does nothing.
     */
    private void clearLocalImages() {
        for (Sector item : ResourceHelper.Current.Sectors.Sectors) {
            if (item.SectorLocalImage != null) {
                item.SectorLocalImage.recycle();
            }
            item.SectorLocalImage = null;
            if (item.SectorLocalImageActive != null) {
                item.SectorLocalImageActive.recycle();
            }
            item.SectorLocalImageActive = null;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        // IdLayout is set ahead of super.onCreate because the views looked up below belong to
        // activity_local_clock, and this activity never calls setContentView itself.
        IdLayout = R.layout.activity_local_clock;

        super.onCreate(savedInstanceState);

        // When the shared resources built by the loader are not available, the app is restarted
        // through BaseActivity.
        if (ResourceHelper.isResourceNull()) {
            BaseActivity.restartApp(this);
        }

        if (Settings.Instance.ThemeType == Settings.ThemeTypes.Light) {
            setLight();
        }

        // The extra carries the sector's Id. If the extra is missing this is null, no item's Id
        // equals null, and the screen closes below.
        String sectorId = getIntent().getStringExtra("Sector");
        View setAlertView = findViewById(R.id.call_set_alarm);
        setAlertView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                AlarmHelper.callSetAlarm(getActivity(), _currentSector);
            }
        });

        _time = findViewById(R.id.local_clock_time);
        _timer = new Timer();
        // The first run starts at once, then repeats every 1000 ms.
        _timer.schedule(new DrawLocalTime(), 0, 1000);

        if (ResourceHelper.isResourceNull() || ResourceHelper.Current.Sectors.Bitmaps.size() == 0) {
            BaseActivity.restartApp(getApplicationContext());
        }

        // If no Id matches, _currentSector stays null and the screen closes.
        for (Sector item : ResourceHelper.Current.Sectors.Sectors) {
            if (item.Id.equals(sectorId)) {
                _currentSector = item;
                ((LocalClockView)findViewById(R.id.local_clock)).setSector(item, getPackageName());
                break;
            }
        }

        // The title is the sector's localized name. Without a sector the activity finishes and
        // returns, so nothing below reads the null field.
        if (_currentSector != null) {
            setTitleToolbar(_currentSector.LocalizationName);
        } else {
            finish();
            return;
        }

        if (ResourceHelper.isResourceNull() || ResourceHelper.Current.Sectors.Bitmaps.size() == 0) {
            BaseActivity.restartApp(getApplicationContext());
        }

        ((TextView)findViewById(R.id.local_clock_trade_name)).setText(_currentSector.Description);

        // Begin and end times are seconds from midnight: BeginTime 34200 gives 34200 / 3600 = 9
        // hours and (34200 % 3600) / 60 = 30 minutes, shown as 09:30.
        int minTime = (_currentSector.BeginTime % 3600)/60;
        int minTimeEnd = (_currentSector.EndTime % 3600)/60;

        ((TextView)findViewById(R.id.local_clock_work_local)).setText(
                String.format("%02d:%02d - %02d:%02d ",
                        _currentSector.BeginTime / 3600,
                        minTime,
                        _currentSector.EndTime / 3600,
                        minTimeEnd)
        );

        ((TextView)findViewById(R.id.local_clock_work_local_time_zone)).setText(_currentSector.TimeZoneShort);

        // Sectors with DST data show summer and winter UTC hours and hide the single UTC row; all
        // other sectors take the branch below.
        if (_currentSector.DstTime != null) {
            findViewById(R.id.local_clock_utc_row).setVisibility(View.GONE);

            Calendar localDate = Calendar.getInstance(TimeZone.getTimeZone(_currentSector.TimeZoneId));
            // DST_OFFSET is in milliseconds and is 0 while the sector's zone is not in daylight
            // saving at this moment.
            int dstSavings= localDate.get(Calendar.DST_OFFSET);

            // UtcBeginTime and WorkTime are in seconds, and the end is begin plus duration.
            int utcBeginTimeHour = _currentSector.UtcBeginTime / 3600;
            int utcBeginTimeMin = _currentSector.UtcBeginTime % 3600 / 60;

            int utcEndTimeHour = (_currentSector.UtcBeginTime + _currentSector.WorkTime) / 3600;
            int utcEndTimeMin = (_currentSector.UtcBeginTime + _currentSector.WorkTime) % 3600 / 60;

            // While the zone is in daylight saving, both hours move one hour later. Example:
            // UtcBeginTime 48600 and WorkTime 23400 give 13:30 and 20:00. With DST active, the
            // winter row shows 14:30 - 21:00 and the summer row 13:30 - 20:00; without DST they
            // show 13:30 - 20:00 and 12:30 - 19:00.
            if (dstSavings > 0) {
                utcEndTimeHour++;
                utcBeginTimeHour++;
            }

            // Hours past midnight wrap once into the next day, so 24 becomes 00.
            if (utcEndTimeHour >= 24) utcEndTimeHour -= 24;
            if (utcBeginTimeHour >= 24) utcBeginTimeHour -= 24;

            // Summer hours are one hour earlier in UTC, wrapped around midnight
            int summerBeginTimeHour = utcBeginTimeHour - 1 < 0 ? utcBeginTimeHour - 1 + 24 : utcBeginTimeHour - 1;
            int summerEndTimeHour = utcEndTimeHour - 1 < 0 ? utcEndTimeHour - 1 + 24 : utcEndTimeHour - 1;

            ((TextView)findViewById(R.id.local_clock_work_summer)).setText(
                    String.format("%02d:%02d - %02d:%02d ",
                            summerBeginTimeHour,
                            utcBeginTimeMin,
                            summerEndTimeHour,
                            utcEndTimeMin
                            )
            );

            ((TextView)findViewById(R.id.local_clock_work_winter)).setText(
                    String.format("%02d:%02d - %02d:%02d ",
                            utcBeginTimeHour,
                            utcBeginTimeMin ,
                            utcEndTimeHour,
                            utcEndTimeMin)
            );

            // ZONE_OFFSET is the zone's standard offset in milliseconds, without DST. Integer
            // division keeps whole hours, and the label shows that value and the hour above it,
            // e.g. -18000000 gives UTC -5 / -4.
            int utcOffset = localDate.get(Calendar.ZONE_OFFSET) / 3600000;
            int utcOffset_plus_one = utcOffset + 1;

            String utcString = "";
            // Only positive values need an explicit plus because negative ones already carry their
            // minus; an offset of 0 gives UTC 0 / +1.
            if (utcOffset > 0)
                utcString = "UTC +" + utcOffset;
            else
                utcString = "UTC " + utcOffset;

            if (utcOffset_plus_one > 0)
                utcString += " / +" + utcOffset_plus_one;
            else
                utcString += " / " + utcOffset_plus_one;

            ((TextView)findViewById(R.id.local_clock_utc_offset)).setText(utcString);
        }
        else {
            int utcBeginTimeHour = _currentSector.UtcBeginTime / 3600;
            int utcBeginTimeMin = _currentSector.UtcBeginTime % 3600 / 60;

            int utcEndTimeHour = (_currentSector.UtcBeginTime + _currentSector.WorkTime) / 3600;
            int utcEndTimeMin = (_currentSector.UtcBeginTime + _currentSector.WorkTime) % 3600 / 60;
            // A session that ends after UTC midnight ends on the next day's hour.
            if (utcEndTimeHour >= 24) utcEndTimeHour -= 24;

            // Without DST data, only the single UTC row stays visible.
            findViewById(R.id.local_clock_summer_row).setVisibility(View.GONE);
            findViewById(R.id.local_clock_winter_row).setVisibility(View.GONE);

            ((TextView)findViewById(R.id.local_clock_work_utc)).setText(
                    String.format("%02d:%02d - %02d:%02d ",
                            utcBeginTimeHour,
                            utcBeginTimeMin,
                            utcEndTimeHour,
                            utcEndTimeMin)
            );

            Calendar localDate = Calendar.getInstance(TimeZone.getTimeZone(_currentSector.TimeZoneId));

            // The hour part truncates toward zero and the minutes come from the absolute
            // remainder, so half-hour zones keep their sign on the hour. For example, 19800000 ms
            // gives 5 and 30, shown as UTC +5:30, and -12600000 ms gives -3 and 30, shown as UTC
            // -3:30.
            int utcOffset = localDate.get(Calendar.ZONE_OFFSET) / 3600000;
            int absOffsetMillis = Math.abs(localDate.get(Calendar.ZONE_OFFSET));
            int utcOffsetMillis = absOffsetMillis - Math.abs(utcOffset)  * 3600000;
            int utcOffsetMin = utcOffsetMillis / 60000;

            String utcString = "";
            if (utcOffset > 0)
                utcString = "UTC +" + utcOffset;
            else
                utcString = "UTC " + utcOffset;

            // Whole-hour zones get no minutes suffix, e.g. UTC +3.
            if (utcOffsetMin != 0) {
                utcString += String.format(":%02d", utcOffsetMin);
            }

            ((TextView)findViewById(R.id.local_clock_utc_offset)).setText(utcString);
        }

        // Workday holds the Calendar day constants of the first and last working day. Portrait
        // wraps the text in parentheses and landscape does not: the Mon and Fri strings joined by
        // a dash, followed directly by the Holidays string.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            ((TextView) findViewById(R.id.local_clock_work_days)).setText("(" + getLocalizationDayOfWeek(_currentSector.Workday.first) + "-" + getLocalizationDayOfWeek(_currentSector.Workday.second) + getString(getResources()
                    .getIdentifier("Holidays", "string", getPackageName())) + ")");
        } else {
            ((TextView) findViewById(R.id.local_clock_work_days)).setText(getLocalizationDayOfWeek(_currentSector.Workday.first) + "-" + getLocalizationDayOfWeek(_currentSector.Workday.second) + getString(getResources()
                    .getIdentifier("Holidays", "string", getPackageName())));
        }
    }

    /**
     * Recolours the text views for the light theme; under the dark theme the layout's own colours
     * stay.
     */
    private void setLight() {
        ((TextView)findViewById(R.id.local_clock_work_local_time_zone)).setTextColor(getResources().getColor(R.color.regular_text_color_light));
        ((TextView)findViewById(R.id.local_clock_work_local)).setTextColor(getResources().getColor(R.color.local_text_color_light));
        ((TextView)findViewById(R.id.local_clock_time)).setTextColor(getResources().getColor(R.color.actionBarTextTimeColor_light));
        ((TextView)findViewById(R.id.local_clock_trade_name)).setTextColor(getResources().getColor(R.color.text_name_local_color_full_light));

        ((TextView)findViewById(R.id.regular_trading_text)).setTextColor(getResources().getColor(R.color.regular_text_color_light));
        ((TextView)findViewById(R.id.local_clock_work_utc)).setTextColor(getResources().getColor(R.color.local_text_color_light));

        ((TextView)findViewById(R.id.utc_text)).setTextColor(getResources().getColor(R.color.regular_text_color_light));
        ((TextView)findViewById(R.id.local_clock_work_summer)).setTextColor(getResources().getColor(R.color.local_text_color_light));

        ((TextView)findViewById(R.id.time_zone_local_summer)).setTextColor(getResources().getColor(R.color.regular_text_color_light));
        ((TextView)findViewById(R.id.local_clock_work_winter)).setTextColor(getResources().getColor(R.color.local_text_color_light));

        ((TextView)findViewById(R.id.time_zone_local_winter)).setTextColor(getResources().getColor(R.color.regular_text_color_light));
    }

    /**
     * Maps a Calendar day constant, from SUNDAY = 1 to SATURDAY = 7, to the string resource of the
     * same short name, found by lookup; any other value gives an empty string.
     */
    private String getLocalizationDayOfWeek(int day) {
        switch (day) {
            case Calendar.SUNDAY:
                return getString(getResources().getIdentifier("Sun", "string", getPackageName()));
            case Calendar.MONDAY:
                return getString(getResources().getIdentifier("Mon", "string", getPackageName()));
            case Calendar.TUESDAY:
                return getString(getResources().getIdentifier("Tue", "string", getPackageName()));
            case Calendar.WEDNESDAY:
                return getString(getResources().getIdentifier("Wed", "string", getPackageName()));
            case Calendar.THURSDAY:
                return getString(getResources().getIdentifier("Thu", "string", getPackageName()));
            case Calendar.FRIDAY:
                return getString(getResources().getIdentifier("Fri", "string", getPackageName()));
            case Calendar.SATURDAY:
                return getString(getResources().getIdentifier("Sat", "string", getPackageName()));
            default:
                return "";
        }
    }

    /**
     * Used by the click listener, where this would refer to the listener.
     */
    private Activity getActivity(){return this;}

    /**
     * Runs on the Timer's thread. Each tick builds a calendar and a new HH:mm:ss formatter set to
     * the sector's zone, so the text shows the sector's wall time rather than the device's. It
     * then posts the text change to the UI thread, where views may be changed.
     */
    private class DrawLocalTime extends TimerTask {
        public void run() {
            // The timer starts before the sector lookup, so early ticks can find no sector yet and
            // skip drawing.
            if (_currentSector == null) return;

            TimeZone timezone = TimeZone.getTimeZone(_currentSector.TimeZoneId);

            final Calendar calendar = Calendar.getInstance(timezone);

            final SimpleDateFormat formatDate =  new SimpleDateFormat("HH:mm:ss");
            formatDate.setTimeZone(timezone);

            runOnUiThread(new Runnable() {
                public void run() {
                    _time.setText(formatDate.format(calendar.getTime()));
                }
            });
        }
    }
}
