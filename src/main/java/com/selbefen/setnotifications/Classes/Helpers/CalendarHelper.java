package com.selbefen.setnotifications.Classes.Helpers;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.selbefen.setnotifications.Classes.Holiday;
import com.selbefen.setnotifications.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Helpers for calendar
 */
public class CalendarHelper {
    /**
     * Cache shared by all instances: month -> day -> holidays, current year only. It is filled
     * once, even if parsing stopped early.
     */
    private static HashMap<Integer, HashMap<Integer, ArrayList<Holiday>>> _parseDocument;

    /**
     * Get holidays per year
     *
     * @param res resources
     * @return list of holidays
     */
    public HashMap<Integer, HashMap<Integer, ArrayList<Holiday>>> getAllHolidays(Resources res) {
        if (_parseDocument == null) parseDocument(res);
        return _parseDocument;
    }

    /**
     * Get holidays per month
     *
     * @param month month
     * @param res   resources
     * @return list of holidays
     */
    public HashMap<Integer, ArrayList<Holiday>> getMonth(int month, Resources res) {
        if (_parseDocument == null) parseDocument(res);
        // Gives null for a month with no holidays.
        return _parseDocument.get(month);
    }

    /**
     * Get holidays per day
     *
     * @param month month
     * @param day   day
     * @param res   resources
     * @return list of holidays
     */
    public ArrayList<Holiday> getDay(int month, int day, Resources res) {
        if (_parseDocument == null) parseDocument(res);
        HashMap<Integer, ArrayList<Holiday>> tmp_month = _parseDocument.get(month);
        // Gives null for a day with no holidays, or in a month with none.
        if (tmp_month != null && tmp_month.containsKey(day)) return tmp_month.get(day);
        else return null;
    }

    /**
     * Get number of days per month
     *
     * @param month month
     * @return number of days
     */
    private int getDayOnMonth(int month) {
        Calendar calendar = Calendar.getInstance();
        // 2016 is a leap year, so February yields 29. Calendar counts January as 0.
        calendar.set(2016, month - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Get a holiday for a specific period
     *
     * @param startM startMonth
     * @param startD startDay
     * @param endM   endMonth
     * @param endD   endDay
     * @param res    resources
     * @return a holiday for a specific period
     */
    public HashMap<Integer, HashMap<Integer, ArrayList<Holiday>>> getDayRange(int startM, int startD, int endM, int endD, Resources res) {
        if (_parseDocument == null) parseDocument(res);
        HashMap<Integer, HashMap<Integer, ArrayList<Holiday>>> result = new HashMap<>();
        // Walks from startM/startD to endM/endD within one year. Every month in the range gets an
        // entry, possibly an empty map. Only the current year is read, so a range that crosses
        // the year's end stops with December.
        int lastM = endM < startM ? 12 : endM;
        for (int i = startM; i <= lastM; i++) {
            HashMap<Integer, ArrayList<Holiday>> tmp_month = _parseDocument.get(i);
            HashMap<Integer, ArrayList<Holiday>> month = new HashMap<>();
            int end = getDayOnMonth(i);
            for (int j = startM == i ? startD : 1; j <= (i == endM ? endD : end); j++)
                if (tmp_month != null && tmp_month.containsKey(j)) month.put(j, tmp_month.get(j));
            result.put(i, month);
        }
        return result;
    }

    /**
     * Gets a list of days for the selected holidays
     *
     * @param name holiday name
     * @param res  resources
     * @return list of days for the selected holidays
     */
    public String[] getListDateCountry(String name, Resources res) {
        // Case-insensitive substring match against each holiday's currency code.
        name = name.toLowerCase();
        ArrayList<String> result = new ArrayList<>();
        HashMap<Integer, HashMap<Integer, ArrayList<Holiday>>> holidays = this.getAllHolidays(res);
        // Entries come out as day.month, e.g. "05.01" for day 5 of month 1. A day with several
        // matching holidays adds repeats.
        for (int month : holidays.keySet()) {
            for (int day : holidays.get(month).keySet()) {
                for (Holiday holiday : holidays.get(month).get(day))
                    if (holiday.Currency.toLowerCase().contains(name))
                        result.add(String.format("%02d.%02d", day, month));
            }
        }
        String[] str = new String[result.size()];
        result.toArray(str);
        return str;
    }

    /**
     * Get xml file
     *
     * @param res resources
     * @return xml file
     */
    private XmlResourceParser getXml(Resources res) {
        return res.getXml(R.xml.holidays);
    }

    /**
     * Get parse document
     *
     * @param res resources
     */
    private void parseDocument(Resources res) {
        HashMap<Integer, HashMap<Integer, ArrayList<Holiday>>> data = new HashMap<>();
        XmlResourceParser xpp = getXml(res);
        try {
            int eventType = xpp.getEventType();
            int date = 0, month = 0;
            boolean currency = false, description = false, year = false;
            Holiday hd = null;
            ArrayList<Holiday> dates = null;
            HashMap<Integer, ArrayList<Holiday>> month_list = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        switch (xpp.getName().toLowerCase()) {
                            case "year":
                                // The first attribute of <year> is its number. Only tags inside
                                // the current calendar year are kept.
                                int _y = Integer.parseInt(xpp.getAttributeValue(0));
                                Calendar calendar = Calendar.getInstance();
                                year = calendar.get(Calendar.YEAR) == _y;
                                break;
                            case "holiday":
                                if (year) hd = new Holiday();
                                break;
                            case "currency":
                                if (year) {
                                    currency = true;
                                    description = false;
                                }
                                break;
                            case "description":
                                if (year) {
                                    // Only "ru" or "en" descriptions are read, and a later one
                                    // overwrites an earlier one. Any other language stops text
                                    // capture.
                                    if (xpp.getAttributeValue(0).equals("ru") || xpp.getAttributeValue(0).equals("en")) {
                                        description = true;
                                        currency = false;
                                    } else {
                                        description = false;
                                        currency = false;
                                    }
                                }
                                break;
                            case "month":
                                if (year) {
                                    month = Integer.parseInt(xpp.getAttributeValue(0));
                                    month_list = new HashMap<>();
                                }
                                break;
                            case "date":
                                if (year) {
                                    date = Integer.parseInt(xpp.getAttributeValue(0));
                                    dates = new ArrayList<>();
                                }
                                break;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // Text goes to whichever of currency or description was opened last.
                        if (currency) hd.Currency = xpp.getText();
                        if (description) hd.Description = xpp.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (year) {
                            String el = xpp.getName();
                            switch (el.toLowerCase()) {
                                case "date":
                                    // The day's list is stored when </date> is reached, replacing
                                    // any earlier list for the same day.
                                    month_list.put(date, dates);
                                    break;
                                case "holiday":
                                    // One Holiday per comma-separated code, sharing the
                                    // description. For example, "USD,EUR" yields two. The pieces
                                    // are not trimmed.
                                    for (String val : hd.Currency.split(",")) {
                                        Holiday itm = new Holiday();
                                        itm.Currency = val;
                                        itm.Description = hd.Description;
                                        dates.add(itm);
                                    }
                                    break;
                                case "month":
                                    data.put(month, month_list);
                                    break;
                            }
                        }
                        break;
                }
                eventType = xpp.next();
            }
        } catch (Exception ex) {
            // A parse error keeps whatever was read so far, and that partial result is cached
            // below.
            Log.d("parse xml", ex.getMessage());
        }
        xpp.close();
        _parseDocument = data;
    }
}
