/*
 * Wraps a java.util.Calendar and converts its instant to and from Julian Day Numbers, Unix seconds
 * and the GregorianDate and PersianDate types. Each constructor first takes the current moment. It
 * then overwrites that moment from another instance, a millisecond count, or an int read either as
 * a Julian day or as seconds. Each setter changes one calendar field, so changing the date keeps
 * the earlier time of day. Persian results are built by PersianConverter from a Gregorian year,
 * month and day.
 */
package com.elvolor.tiktim.calendar;

import android.content.Context;

import java.util.Calendar;

public class CalendarDate {

    private Calendar calendar;

    public CalendarDate() {
        calendar = Calendar.getInstance();
    }

    public CalendarDate(CalendarDate calendarDate) {
        this();
        calendar.setTimeInMillis(calendarDate.getMillis());
    }

    public CalendarDate(long timeInMillis) {
        this();
        calendar.setTimeInMillis(timeInMillis);
    }

    /**
     * A typeOfInput of 0 reads dateValue as a Julian Day Number, while 1 and every other value
     * read it as seconds since the Unix epoch.
     */
    public CalendarDate(int dateValue, int typeOfInput) {
        this();

        switch (typeOfInput)
        {
            case 0: // Julian day
                setJulianDay(dateValue);
                break;
            case 1: // Unix time
                // The cast to long comes before the multiplication, so 2,000,000,000 seconds
                // becomes 2,000,000,000,000 ms instead of overflowing int.
                setMillis((long) dateValue * 1000);
                break;
            default:
                setMillis((long) dateValue * 1000);
        }
    }

    public LocalizedPersianDate toPersianDate() {
        return new LocalizedPersianDate(toGregorianDate());
    }

    /**
     * Runs the first steps of setJulianDay and keeps only the Gregorian day of month; 2451545
     * leaves j 337 and x 11, so day is 1, which is 1 January 2000.
     */
    public static int julianDayToGregorianDay(int julianDay) {
        int day;
        int x, y, n, j;

        j = julianDay + 68569;
        n = j * 4 / 146097;
        j = j - (146097 * n + 3) / 4;
        y = 4000 * (j + 1) / 1461001;
        j = j - 1461 * y / 4 + 31;
        x = j * 80 / 2447;
        day = j - (2447 * x / 80);
        return day;
    }

    /**
     * Rebuilds the Gregorian year, month and day exactly as setJulianDay does and returns only
     * PersianConverter's day of month. 2451545 is 1 January 2000, which gives 11.
     */
    public static int julianDayToPersianDay(int julianDay) {
        int year, month, day;
        int x, y, n, j;

        j = julianDay + 68569;
        n = j * 4 / 146097;
        j = j - (146097 * n + 3) / 4;
        y = 4000 * (j + 1) / 1461001;
        j = j - 1461 * y / 4 + 31;
        x = j * 80 / 2447;
        day = j - (2447 * x / 80);
        j = x / 11;
        month = x + 2 - (12 * j);
        year = 100 * (n - 49) + y + j;

        PersianConverter converter = new PersianConverter(year, month, day);

        return converter.getDay();
    }

    public LocalizedGregorianDate toLocalizedGregorian(Context context) {
        LocalizedGregorianDate l = new LocalizedGregorianDate(getYear(), getMonth(), getDay());
        l.setContext(context);
        return l;
    }

    public LocalizedPersianDate toLocalizedPersian(Context context) {
        LocalizedPersianDate l = new LocalizedPersianDate(toGregorianDate());
        l.setContext(context);
        return l;
    }

    public LocalizedGregorianDate toGregorianDate() {
        return new LocalizedGregorianDate(getYear(), getMonth(), getDay());
    }

    /**
     * (month - 14) / 12 truncates toward zero, giving -1 for January and February and 0 otherwise,
     * so those two months count with the previous year. For 1 January 2000 the terms are 2483334 +
     * 336 - 51 + 1 - 32075 = 2451545.
     */
    public int toJulianDay() {
        return (1461 * (getYear() + 4800 + (getMonth() - 14) / 12)) / 4 + (367 *
                (getMonth() - 2 - 12 * ((getMonth() - 14) / 12))) / 12 - (3
                * ((getYear() + 4900 + (getMonth() - 14) / 12) / 100)) / 4 +
                getDay() - 32075; // called Julian Day Number
    }

    /**
     * Only the date fields are set, so the time of day from the earlier instant stays. month comes
     * out 1-based, as setMonth expects.
     */
    public void setJulianDay(int julianDay) {
        int year, month, day;
        int x, y, n, j;

        j = julianDay + 68569;
        n = j * 4 / 146097;
        j = j - (146097 * n + 3) / 4;
        y = 4000 * (j + 1) / 1461001;
        j = j - 1461 * y / 4 + 31;
        x = j * 80 / 2447;
        day = j - (2447 * x / 80);
        j = x / 11;
        month = x + 2 - (12 * j);
        year = 100 * (n - 49) + y + j;
        setYear(year);
        setMonth(month);
        setDay(day);
    }

    public void setYear(int year) {
        calendar.set(Calendar.YEAR, year);
    }

    public int getYear() {
        return calendar.get(Calendar.YEAR);
    }

    /* Months are counted starting from 1. */
    public void setMonth(int month) {
        calendar.set(Calendar.MONTH, month - 1);
    }

    public int getMonth() {
        return calendar.get(Calendar.MONTH) + 1;
    }

    /**
     * Calendar is lenient by default, so an out-of-range day rolls over when the fields are next
     * read; day 32 of January reads back as 1 February.
     */
    public void setDay(int day) {
        calendar.set(Calendar.DAY_OF_MONTH, day);
    }

    public int getDay() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public void setHour(int hour) {
        calendar.set(Calendar.HOUR_OF_DAY, hour);
    }

    public int getHour() {
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public void setMinute(int minute) {
        calendar.set(Calendar.MINUTE, minute);
    }

    public int getMinute() {
        return calendar.get(Calendar.MINUTE);
    }

    public void setSecond(int second) {
        calendar.set(Calendar.SECOND, second);
    }

    public void setMillisecond(int millisecond) {
        calendar.set(Calendar.MILLISECOND, millisecond);
    }

    public long getZoneOffset() {
        return calendar.get(Calendar.ZONE_OFFSET);
    }

    public void setMillis(long millis) {
        calendar.setTimeInMillis(millis);
    }

    public long getMillis() {
        return calendar.getTimeInMillis();
    }

    public int getUnixTime() {
        return (int) (getMillis() / 1000);
    }

    /* Reference instant - Sat Feb 11 06:31:49 GMT 2017 */
    public static long referenceMillis() {
        return 1486794709640L;
    }

    public void copyFrom(CalendarDate calendarDate) {
        calendar.setTimeInMillis(calendarDate.getMillis());
    }

    /**
     * Compares exact milliseconds, so two dates on the same day at different times are not the
     * same instant.
     */
    public boolean sameInstant(CalendarDate calendarDate) {
        if (calendarDate.getMillis() == getMillis())
            return true;
        else
            return false;
    }
}
