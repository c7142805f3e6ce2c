/*
 * Builds the fixed list of trading sectors shown by the app, one per exchange city, running from
 * Wellington to Chicago. getSectorsWithoutImage creates each Sector from an id, a resource key, a
 * display name, a time zone ID, two values written in seconds, a holiday list that CalendarHelper
 * picks by currency code, an exchange name and a zone abbreviation. It then attaches a localized
 * name, and sets the DST rules, weekend and workdays for some sectors. getSectorsWithImage builds
 * on that list by decoding and scaling four theme-specific bitmaps per sector, and it advances a
 * loading progress bar on the UI thread.
 */
package com.selbefen.setnotifications.DataService;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Pair;
import android.widget.ProgressBar;

import com.selbefen.setnotifications.Classes.Helpers.CalendarHelper;
import com.selbefen.setnotifications.Classes.Sector;
import com.selbefen.setnotifications.Classes.Settings;
import com.selbefen.setnotifications.R;

import java.util.ArrayList;
import java.util.Calendar;

public class SectorService {
    /**
     * Each call builds a new list of 18 sectors, and the order of the add calls is the order
     * callers see.
     */
    public static ArrayList<Sector> getSectorsWithoutImage(Resources resources,String packageName){
        // One helper instance serves every getListDateCountry call; the lowercase currency code
        // picks the holiday dates for that sector.
        CalendarHelper calendarHelper = new CalendarHelper();
        ArrayList<Sector> result = new ArrayList<Sector>();

        // Западная часть Тихого Океана
        Sector wellington = new Sector(17, "well", "WELLINGTON", "NZ",10 *3600,
                6 * 3600 + 45 *60,
                calendarHelper.getListDateCountry("nzd", resources),
                "NZX New Zealand Exchange",
                "NZT");
        // getIdentifier returns 0 when no string resource matches the sector's Id, and
        // getString(0) then throws Resources.NotFoundException, so each Id needs a matching
        // string.
        wellington.LocalizationName =resources.getString(resources.getIdentifier(wellington.Id, "string", packageName));

        // Sectors not assigned DstTime here keep their Sector default.
        wellington.DstTime =
                new Pair<Pair<Integer, Integer>, Pair<Integer, Integer>>(new Pair<Integer, Integer>(8, -1),
                        new Pair<Integer, Integer>(3, 1 ));
        // The numeric constructor arguments are written in seconds: 10 * 3600 = 36000 and 6 * 3600
        // + 45 * 60 = 24300.
        result.add(wellington);

        // Восточная часть Тихого Океана
        Sector sydney = new Sector(14, "sydney", "SYDNEY", "Australia/Sydney",
                10 * 3600, 6 * 3600,
                calendarHelper.getListDateCountry("aud", resources),
                "ASX Australian Securities Exchange",
                "AET");
        // DstTime is two (int, int) pairs, each built here as a literal.
        sydney.DstTime =
                new Pair<Pair<Integer, Integer>, Pair<Integer, Integer>>(new Pair<Integer, Integer>(9, 1),
                        new Pair<Integer, Integer>(3, 1 ));
        sydney.LocalizationName=resources.getString(resources.getIdentifier(sydney.Id, "string", packageName));
        result.add(sydney);

        // Азиатский регион
        Sector tokyo = new Sector(15, "tokyo", "TOKYO", "Asia/Tokyo",
                9 * 3600, 6 * 3600,
                calendarHelper.getListDateCountry("jpy", resources),
                "JPX Japan Exchange Group",
                "JST");
        tokyo.LocalizationName=resources.getString(resources.getIdentifier(tokyo.Id, "string", packageName));
        result.add(tokyo);
        Sector singapore = new Sector(12, "singapore", "SINGAPORE", "Asia/Singapore",
                9 * 3600, 8 * 3600,
                calendarHelper.getListDateCountry("sgd", resources),
                "SGX Singapore Exchange",
                "SGT");
        singapore.LocalizationName=resources.getString(resources.getIdentifier(singapore.Id, "string", packageName));
        result.add(singapore);
        // Uses the same Asia/Shanghai zone ID as the Shanghai sector, so both follow one offset.
        Sector hongKong = new Sector(4, "hk", "HONG KOHG", "Asia/Shanghai",
                9 * 3600 + 30 * 60, 6 * 3600 + 30 * 60,
                calendarHelper.getListDateCountry("hkd", resources),
                "HKEX Hong Kong Stock Exchange",
                "HKT");
        hongKong.LocalizationName=resources.getString(resources.getIdentifier(hongKong.Id, "string", packageName));
        result.add(hongKong);
        Sector shanghai = new Sector(11, "shanghai", "SHANGHAI", "Asia/Shanghai",
                9 * 3600 + 30 * 60, 5 * 3600 + 30 * 60,
                calendarHelper.getListDateCountry("cny", resources),
                "SSE Shanghai Stock Exchange",
                "CST");
        shanghai.LocalizationName=resources.getString(resources.getIdentifier(shanghai.Id, "string", packageName));
        result.add(shanghai);
        Sector mumbai = new Sector(8, "mumbai", "MUMBAI", "Asia/Kolkata",
                9 * 3600 + 15 * 60, 6 * 3600 + 15 * 60,
                calendarHelper.getListDateCountry("inr", resources),
                "NSE National Stock Exchange of India",
                "IST");
        mumbai.LocalizationName=resources.getString(resources.getIdentifier(mumbai.Id, "string", packageName));
        result.add(mumbai);

        // Ближневосточный регион
        Sector dubai = new Sector(2, "dubai", "DUBAI", "Asia/Dubai",
                10 * 3600, 4 * 3600,
                calendarHelper.getListDateCountry("aed", resources),
                "DFM Dubai Financial Market",
                "GST");
        dubai.LocalizationName=resources.getString(resources.getIdentifier(dubai.Id, "string", packageName));
        // Dubai and Riyadh are the only sectors given a Friday–Saturday weekend and a
        // Sunday–Thursday working week; all others keep the Sector defaults.
        dubai.Weekend = new Pair<>(Calendar.FRIDAY, Calendar.SATURDAY);
        dubai.Workday = new Pair<>(Calendar.SUNDAY, Calendar.THURSDAY);
        result.add(dubai);
        Sector riyadh = new Sector(10, "riyadh", "RIYADH", "Asia/Riyadh",
                10 * 3600, 5 * 3600,
                calendarHelper.getListDateCountry("sar", resources),
                "Tadawul Saudi Stock Exchange",
                "AST");
        riyadh.LocalizationName=resources.getString(resources.getIdentifier(riyadh.Id, "string", packageName));
        riyadh.Weekend = new Pair<>(Calendar.FRIDAY, Calendar.SATURDAY);
        riyadh.Workday = new Pair<>(Calendar.SUNDAY, Calendar.THURSDAY);
        result.add(riyadh);
        // The zone ID depends on the API level: above KITKAT it is Europe/Moscow, otherwise
        // Asia/Riyadh is used.
        Sector moscow = new Sector(7,
                "moscow",
                "MOSCOW",
                Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ? "Europe/Moscow": "Asia/Riyadh",
                10 * 3600, 8 * 3600 + 40 * 60,
                calendarHelper.getListDateCountry("rub", resources),
                "MOEX Moscow Exchange", "MSK");
        moscow.LocalizationName=resources.getString(resources.getIdentifier(moscow.Id, "string", packageName));
        result.add(moscow);

        // Африка
        Sector johannes = new Sector(5, "johannes", "JOHANNESBURG", "Africa/Johannesburg",
                9 * 3600, 8 * 3600,
                calendarHelper.getListDateCountry("zar", resources),
                "JSE Johannesburg Stock Exchange",
                "SAST");
        johannes.LocalizationName=resources.getString(resources.getIdentifier(johannes.Id, "string", packageName));
        result.add(johannes);

        // Европа
        Sector zurich = new Sector(18, "zurich", "ZURICH", "Europe/Zurich",
                9 * 3600, 8 * 3600 + 30 * 60,
                calendarHelper.getListDateCountry("chf", resources),
                "SIX Swiss Exchange",
                "CET");
        zurich.LocalizationName=resources.getString(resources.getIdentifier(zurich.Id, "string", packageName));
        // Zurich, Frankfurt and London get identical DstTime values, so a change to one should be
        // matched in the others.
        zurich.DstTime =
                new Pair<Pair<Integer, Integer>, Pair<Integer, Integer>>(new Pair<Integer, Integer>(2, -1),
                        new Pair<Integer, Integer>(9, -1 ));
        result.add(zurich);
        // Takes the zone ID CET rather than a city-based ID, unlike the other sectors.
        Sector frankfurt = new Sector(3, "frankfurt", "FRANKFURT", "CET",
                8 * 3600, 9 * 3600 + 30 * 60,
                calendarHelper.getListDateCountry("eur", resources),
                "FWB Frankfurt Stock Exchange",
                "CET");
        frankfurt.LocalizationName=resources.getString(resources.getIdentifier(frankfurt.Id, "string", packageName));
        frankfurt.DstTime =
                new Pair<Pair<Integer, Integer>, Pair<Integer, Integer>>(new Pair<Integer, Integer>(2, -1),
                        new Pair<Integer, Integer>(9, -1 ));
        result.add(frankfurt);
        Sector london = new Sector(6, "london", "LONDON", "Europe/London",
                8 * 3600, 8 * 3600 + 30 * 60,
                calendarHelper.getListDateCountry("gbp", resources),
                "LSE London Stock Exchange",
                "GMT");
        london.LocalizationName=resources.getString(resources.getIdentifier(london.Id, "string", packageName));
        london.DstTime =
                new Pair<Pair<Integer, Integer>, Pair<Integer, Integer>>(new Pair<Integer, Integer>(2, -1),
                        new Pair<Integer, Integer>(9, -1 ));
        result.add(london);

        // Южная америка
        Sector saupaulo = new Sector(13, "spaulo", "SAU PAULO", "America/Sao_Paulo",
                10 * 3600, 7 * 3600,
                calendarHelper.getListDateCountry("brl", resources),
                "BOVESPA Sao Paulo Stock Exchange",
                "BRT");
        saupaulo.LocalizationName=resources.getString(resources.getIdentifier(saupaulo.Id, "string", packageName));
        result.add(saupaulo);

        // Северная Америка
        Sector ny = new Sector(9, "ny", "NEW YOUR", "America/New_York",
                9 * 3600 + 30 * 60, 6 * 3600 + 30 * 60,
                calendarHelper.getListDateCountry("usd", resources),
                "NYSE New York Stock Exchange", "ET");
        ny.LocalizationName=resources.getString(resources.getIdentifier(ny.Id, "string", packageName));
        // New York, Toronto and Chicago share one DstTime value set.
        ny.DstTime =
                new Pair<Pair<Integer, Integer>, Pair<Integer, Integer>>(new Pair<Integer, Integer>(2, 2),
                        new Pair<Integer, Integer>(10, 1));
        result.add(ny);
        Sector toronto = new Sector(16, "toronto", "TORONTO", "America/Toronto",
                9 * 3600 + 30 * 60, 6 * 3600 + 30 * 60,
                calendarHelper.getListDateCountry("cad", resources),
                "TSX Toronto Stock Exchange", "ET");
        toronto.LocalizationName=resources.getString(resources.getIdentifier(toronto.Id, "string", packageName));
        toronto.DstTime =
                new Pair<Pair<Integer, Integer>, Pair<Integer, Integer>>(new Pair<Integer, Integer>(2, 2),
                        new Pair<Integer, Integer>(10, 1));
        result.add(toronto);
        // Uses the US/Central zone ID and the same usd holiday list as New York.
        Sector chicago = new Sector(1, "chicago", "CHICAGO", "US/Central",
                8 * 3600 + 30 * 60, 6 * 3600 + 30 * 60,
                calendarHelper.getListDateCountry("usd", resources),
                "NYSE chicago",
                "CST");
        chicago.LocalizationName=resources.getString(resources.getIdentifier(chicago.Id, "string", packageName));
        chicago.DstTime =
                new Pair<Pair<Integer, Integer>, Pair<Integer, Integer>>(new Pair<Integer, Integer>(2, 2),
                        new Pair<Integer, Integer>(10, 1));
        result.add(chicago);

        // The returned list has no bitmaps set; only getSectorsWithImage fills those in.
        return result;
    }

    /**
     * Called with an Activity so that progress updates can be posted to its UI thread, which lets
     * the decoding run on another thread. Decodes four bitmaps per sector, so one call holds 72
     * scaled images for the 18 sectors.
     */
    public static ArrayList<Sector> getSectorsWithImage(Activity act, Resources resources, float globalScale, float localScale, String packageName){

        ArrayList<Sector> sectors=  getSectorsWithoutImage(resources, packageName);
        // Dark images are the default; only the Light theme switches the suffix.
        String imageSkin = "_dark";

        if(Settings.Instance.ThemeType == Settings.ThemeTypes.Light){
            imageSkin = "_light";
        }
        for (Sector sector: sectors){
            // For a sector whose image name is tokyo under the Light theme, this looks up the
            // drawable clock_local_sector_tokyo_light. If that drawable is missing, the decode
            // yields null and the next line fails.
            Bitmap bitmap =  BitmapFactory.decodeResource(resources, resources.getIdentifier("clock_local_sector_"+sector.getImageName()+imageSkin, "drawable", packageName ));
            // The casts to int truncate: a 201-pixel width at localScale 0.75 gives 150.75, which
            // becomes 150.
            sector.SectorLocalImage = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()*localScale), (int) (bitmap.getHeight()*localScale), true);

            // The _or variant, placed before the theme suffix, supplies the active-state local
            // image.
            bitmap =  BitmapFactory.decodeResource(resources, resources.getIdentifier("clock_local_sector_"+sector.getImageName()+"_or"+imageSkin, "drawable", packageName ));
            sector.SectorLocalImageActive = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()*localScale), (int) (bitmap.getHeight()*localScale), true);

            // Global images follow the same naming but are scaled by globalScale instead of
            // localScale.
            bitmap =  BitmapFactory.decodeResource(resources, resources.getIdentifier("clock_global_sector_"+sector.getImageName()+imageSkin, "drawable", packageName));
            sector.SectorImage = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()*globalScale), (int) (bitmap.getHeight()*globalScale), true);

            bitmap =  BitmapFactory.decodeResource(resources, resources.getIdentifier("clock_global_sector_"+sector.getImageName()+"_or"+imageSkin, "drawable", packageName));
            sector.SectorImageActive = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth()*globalScale), (int) (bitmap.getHeight()*globalScale), true);
            sector.LocalizationName=resources.getString(resources.getIdentifier(sector.Id, "string", packageName));
            // The progress bar may only be touched on the UI thread; with 18 sectors at 3 each,
            // the total increment is 54.
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((ProgressBar) act.findViewById(R.id.progress_load_resource)).incrementProgressBy(3);
                }
            });

        }


        // Returns the same Sector objects that getSectorsWithoutImage built, now holding their
        // bitmaps.
        return sectors;
    }
}
