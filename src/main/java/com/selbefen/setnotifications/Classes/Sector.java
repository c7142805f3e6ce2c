/*
 * Describes one sector: its zone, a daily working window in seconds, a weekend pair, holiday dates
 * and a set of bitmaps. The constructor derives a UTC start and an end from the local start and
 * the work length, and setWorkTime keeps the end in step. isActive checks the sector's current
 * local clock against holidays, the weekend and that window. getSectorImage combines isActive with
 * isTurnImage to pick a bitmap. IsReload is raised on construction and whenever setIsActive
 * changes the stored flag.
 */
package com.selbefen.setnotifications.Classes;

import android.graphics.Bitmap;
import android.util.Pair;

import java.io.Serializable;
import java.util.Calendar;
import java.util.TimeZone;

public class Sector implements Serializable
{
    public String Id;

    public int Number;

    public String Description;

    public String TimeZoneId;

    public String TimeZoneShort;

    public int BeginTime;

    public int EndTime = 0;

    public int WorkTime;

    public int UtcBeginTime;

    public String LocalizationName;

    public Pair<Pair<Integer, Integer>, Pair<Integer, Integer>> DstTime;

    public Bitmap SectorImage;

    public Bitmap SectorImageActive;

    public Bitmap SectorImageTurn;

    public Bitmap SectorImageTurnActive;

    public Bitmap SectorLocalImage;

    public Bitmap SectorLocalImageActive;

    public String Name;

    public boolean getIsActive()
    {
        return _isActive;
    }

    /**
     * The stored flag is separate from isActive(), which is computed from the clock. IsReload is
     * set only on a real change, so repeated calls with the same value leave it untouched.
     */
    public void setIsActive(boolean value)
    {
        if(_isActive != value)
            IsReload = true;

        _isActive = value;
    }
    private boolean _isActive;

    private String _imageName = null;

    public Sector(int number, String id, String name, String timeZone, int beginTimeSector, int workTimeSector, String[] holidays, String descr, String timeZoneShort)
    {
        Id = id;
        Number = number;
        Description = descr;
        Name = name;
        TimeZoneId = timeZone;
        BeginTime = beginTimeSector;
        WorkTime = workTimeSector;
        Holidays = holidays;
        Weekend = new Pair<Integer, Integer>(Calendar.SATURDAY, Calendar.SUNDAY);
        Workday = new Pair<Integer, Integer>(Calendar.MONDAY, Calendar.FRIDAY);

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));

        // Zone and DST offsets arrive in milliseconds and are turned into seconds. For Number 13
        // only the zone offset is subtracted. Example: BeginTime 32400 in a +3 h zone without DST
        // gives 32400 - 10800 = 21600.
        UtcBeginTime = (Number != 13)?((BeginTime - (calendar.get(Calendar.ZONE_OFFSET)/ 1000) - (calendar.get(Calendar.DST_OFFSET)/ 1000))):
                ((BeginTime - (calendar.get(Calendar.ZONE_OFFSET)/ 1000)));

        // A start that falls before midnight UTC is wrapped once: 3600 in a +3 h zone gives -7200
        // + 86400 = 79200.
        if(UtcBeginTime < 0)
            UtcBeginTime += 60 * 60 * 24;

        TimeZoneShort = timeZoneShort;
        EndTime = beginTimeSector + workTimeSector;

        // Field initializers run before this body, so IsReload ends up true here despite its false
        // default.
        IsReload = true;
    }

    public boolean IsReload = false;

    public void setWorkTime(int time)
    {
        WorkTime = time;
        EndTime = BeginTime + WorkTime;
    }

    public Pair<Integer, Integer> Weekend;

    public Pair<Integer, Integer> Workday;

    public String[] Holidays;

    public void ImageNameRewrite(String name)
    {
        _imageName = name;
    }

    public String getImageName()
    {
        return _imageName == null ? Id : _imageName;
    }

    /**
     * Chooses first by isTurnImage, then by the clock-based isActive() rather than the stored
     * flag.
     */
    public Bitmap getSectorImage(int utc)
    {
        return (isTurnImage(utc)) ? ((isActive())? SectorImageTurnActive : SectorImageTurn)
                                  : ((isActive())? SectorImageActive : SectorImage);
    }

    /**
     * Each listed Number has its own utc range. For example, Number 2 returns true with utc -6 and
     * false with 0. Numbers that are not listed always return false.
     */
    public boolean isTurnImage(int utc)
    {
        if((Number == 17 || Number == 14) && (utc <= -9 || utc >= 7)) return  true;
        if((Number == 15 || Number == 12 || Number == 4 || Number == 11 || Number == 8) && (utc >= 4)) return  true;
        if((Number == 2 || Number == 10) && (utc <= -6 || utc >= 10)) return  true;
        if((Number == 7 || Number == 5 || Number == 18 || Number == 3 || Number == 6) && (utc <= -8 || utc >= 8)) return  true;
        if((Number == 13 || Number == 9 || Number == 16 || Number == 1) && (utc >= 4 && utc <= 11)) return  true;

        return false;
    }

    public Bitmap getSectorImageLocal()
    {
        return (isActive())? SectorLocalImageActive : SectorLocalImage;
    }

    public boolean isHoliday()
    {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(TimeZoneId));

        int curDay = calendar.get(Calendar.DAY_OF_WEEK);

        // Day and month are zero-padded to the form "dd.MM", so 5 March becomes "05.03" and can
        // match Holidays entries.
        String time = calendar.get(Calendar.DAY_OF_MONTH) + "";

        time = (time.length() == 1)? "0" + time : time;

        String month = ((calendar.get(Calendar.MONTH) + 1))+ "";
        month = (month.length() == 1)? "0" + month : month;

        // Holidays must not be null. A holiday match returns before the weekend check runs.
        for(String holiday: Holidays)
            if (holiday.equals(time + "." + month)) return true;

        return (curDay == Weekend.first || curDay == Weekend.second);
    }

    public boolean isDstSectorTime()
    {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(TimeZoneId));
        // Any non-zero DST offset counts, whether positive or negative.
        return Math.abs(calendar.get(Calendar.DST_OFFSET)) > 0;
    }

    public boolean isActive()
    {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(TimeZoneId));

        int hours   = calendar.get(Calendar.HOUR_OF_DAY);
        // Example: 09:30:15 gives 34215, in the same unit as BeginTime and EndTime.
        int seconds = hours*3600 + calendar.get(Calendar.MINUTE)*60 + calendar.get(Calendar.SECOND);

        int curDay = calendar.get(Calendar.DAY_OF_WEEK);

        // Builds the same "dd.MM" form as isHoliday, here with String.format.
        String time = String.format("%02d.%02d", calendar.get(Calendar.DAY_OF_MONTH), (calendar.get(Calendar.MONTH) + 1));
        for (String holiday : Holidays)
            if (holiday.equals(time)) return false;

        // Holidays and weekend days are never active. On other days both ends of the window are
        // inclusive, and BeginTime is compared as a local time of day.
        return (curDay == Weekend.first || curDay == Weekend.second)? false : (seconds >= BeginTime && seconds <= EndTime);
    }
}
