/*
 * Holds a Persian year, month and day and derives weekday, leap status, month length and day of
 * year from them. The no-argument constructor takes today's date through GregorianDate and
 * PersianConverter. Weekdays come from converting to Gregorian with PersianToGregorian and
 * shifting GregorianDate's Sunday-based numbering by one, so Saturday is 1.
 */
package com.elvolor.tiktim.calendar;

public class PersianDate {

    private int year, month, day;

    public PersianDate() {
        GregorianDate gregorianDate = new GregorianDate();
        PersianConverter converter = new PersianConverter(gregorianDate
                .getYear(), gregorianDate.getMonth(), gregorianDate.getDay());
        setYear(converter.getYear());
        setMonth(converter.getMonth());
        setDay(converter.getDay());
    }

    public PersianDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getYear() {
        return year;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getMonth() {
        return month;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getDay() {
        return day;
    }

    public int getDayOfWeek() {
        PersianToGregorian converter = new PersianToGregorian(year, month, day);

        GregorianDate gregorianDate = new GregorianDate(converter
                .getGregorianYear(), converter.getGregorianMonth(), converter
                .getGregorianDay());

        // Gregorian Saturday, 7, becomes 8 and wraps to 1; Sunday becomes 2.
        int weekday = gregorianDate.getDayOfWeek() + 1;

        if (weekday == 8) {
            weekday = 1;
        }

        return weekday;
    }

    public boolean isLeapYear() {
        boolean isLeap = false;

        // Eight of every 33 years are leap years. 1403 % 33 is 17, so 1403 is leap; 1400 % 33 is
        // 14, so it is not.
        switch (year % 33) {
            case 1:
            case 5:
            case 9:
            case 13:
            case 17:
            case 22:
            case 26:
            case 30:
                isLeap = true;
        }

        return isLeap;
    }

    /**
     * Months 1 to 6 have 31 days and 7 to 11 have 30. Month 12 has 30 in a leap year and 29
     * otherwise, and any month above 12 gives 0.
     */
    public int getDaysInMonth() {
        int days = 0;
        if (month <= 6) {
            days = 31;
        } else if ((month > 6 && month < 12) || (month == 12 && isLeapYear())) {
            days = 30;
        } else if (month == 12) {
            days = 29;
        }
        return days;
    }

    public int getDayOfYear() {
        int dayOfYear = 0; // excludes day of the month
        if (month <= 6) {
            // Farvardin - Shahrivar
            dayOfYear += (month - 1) * 31;
        } else {
            // Mehr - Esfand
            dayOfYear += 186 + ((month - 7) * 30);
        }
        // Month 7, day 1 gives 186 + 0 + 1 = 187.
        return dayOfYear + day;
    }

    /**
     * Applies the same shift as getDayOfWeek, but to day 1 of the month.
     */
    public int getFirstWeekday() {
        PersianToGregorian converter = new PersianToGregorian(year, month, 1);

        GregorianDate gregorianDate = new GregorianDate(converter
                .getGregorianYear(), converter.getGregorianMonth(), converter
                .getGregorianDay());

        int weekday = gregorianDate.getDayOfWeek() + 1;

        if (weekday == 8) {
            weekday = 1;
        }

        return weekday;
    }

}
