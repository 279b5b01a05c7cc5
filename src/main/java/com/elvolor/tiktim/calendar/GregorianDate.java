/*
 * Holds a Gregorian year, 1-based month and day and derives weekday, month length, day of year and
 * leap status by arithmetic alone. Only the no-argument constructor reads the current date from
 * Calendar. The weekday is the sum of century, year, month and day offsets taken modulo 7.
 */
package com.elvolor.tiktim.calendar;

import java.util.Calendar;

public class GregorianDate {

    private int year, month, day;

    public GregorianDate() {
        Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
    }

    public GregorianDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    private final byte[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31,
                              30, 31};

    /**
     * Weekday shift of each month's first day relative to January in a common year, modulo 7;
     * February is 3 because January's 31 days leave 3.
     */
    private final byte[] weekdayOffsets = {0, 3, 3, 6, 1, 4, 6, 2, 5, 0, 3, 5};


    /**
     * Returns the smallest multiple of 4 above the argument: 19 gives 20, while 20 and 21 both
     * give 24.
     */
    private int nextLeapYear(int year) {
        if (year % 4 == 0) {
            return year + 4;
        }
        while ((year + 1) % 4 != 0) {
            year += 1;
        }
        return year + 1;
    }

    private int centuryOf(int year) {
        return year / 100;
    }

    private int yearOfCentury(int year) {
        return year - centuryOf(year) * 100;
    }

    /**
     * Century numbers 18, 19, 20 and 21 give 2, 0, 6 and 4.
     */
    private int getCenturyOffset() {
        return 2 * ((nextLeapYear(centuryOf(year)) - 1) - centuryOf(year));
    }

    private int getYearOffset() {
        int offset = (yearOfCentury(year) + yearOfCentury(year) / 4) % 7;
        // January and February of a leap year come before the leap day, so the year's contribution
        // is one lower, added as six (the same modulo 7) so that the weekday sum cannot go below 0.
        if (isLeapYear() && (month == 1 || month == 2)) {
            offset += 6;
        }
        return offset;
    }

    private int getMonthOffset() {
        return weekdayOffsets[month - 1];
    }

    private int getDayOffset() {
        return day % 7;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    /**
     * Returns 1 for Sunday through 7 for Saturday. For 1 January 2000 the offsets sum to 6 + 6 + 0
     * + 1 = 13, and 13 % 7 + 1 = 7.
     */
    public int getDayOfWeek() {
        return (getCenturyOffset() + getYearOffset() + getMonthOffset() +
                getDayOffset()) % 7 + 1;
    }

    public int getFirstWeekday() {
        return (new GregorianDate(year, month, 1)).getDayOfWeek();
    }

    public int getDaysInMonth() {
        int days = daysInMonth[month - 1];
        // 1900 fails the century rule in isLeapYear, so its February stays at 28.
        if (isLeapYear() && month == 2) {
            days = 29;
        }
        return days;
    }

    public int getDayOfYear() {
        int dayOfYear = 0;
        for (int i = 0; i < month - 1; i++) {
            dayOfYear += daysInMonth[i];
        }
        dayOfYear = dayOfYear + day;
        // The table holds 28 for February, so the leap day is added only from March on; 1 March
        // 2024 gives 59 + 1 + 1 = 61.
        if (isLeapYear() && month >= 3) {
            dayOfYear++;
        }
        return dayOfYear;
    }

    public boolean isLeapYear() {
        return year % 4 == 0 && (year % 400 == 0 || year % 100 != 0);
    }

}
