package com.elvolor.tiktim.calendar;

/**
 * Converts a Persian date to Gregorian. The Persian year is taken to start in March of persianYear
 * + 621.
 */
public class PersianToGregorian {

    private int persianYear, persianMonth, persianDay;
    private int gregorianYear, gregorianMonth, gregorianDay;
    /**
     * Month lengths from April onward: index 0 is April, 8 is December, and 9-11 are January-March
     * of the next year. Each instance has its own copy because adjustLeapDay changes it.
     */
    private int[] daysInMonth = new int[]{30, 31, 30, 31, 31, 30, 31, 30, 31, 31, 28, 31};

    public PersianToGregorian(int year, int month, int day) {
        persianYear = year;
        persianMonth = month;
        persianDay = day;
        computeGregorian();
    }

    private void setMonthFromIndex(int month) {
        // Indices above 8 are January-March, so the Gregorian year moves on by one.
        if (month > 8) {
            gregorianMonth = month - 8;
            gregorianYear++;
        } else {
            gregorianMonth = month + 4;
        }
    }

    /**
     * Example: day 1 with marchDays 11 gives March 21.
     */
    private void setMarchDay(int dayOfYear, int marchDays) {
        gregorianMonth = 3;
        gregorianDay = 31 - marchDays + dayOfYear;
    }

    private void adjustLeapDay(int year) {
        // February of the following Gregorian year (index 10) has 29 days
        // when that year is a leap year
        if (new GregorianDate(year + 1, 1, 1).isLeapYear()) {
            daysInMonth[10] = daysInMonth[10] + 1;
        }
    }

    private int getMarchDays() {
        // Number of days at the start of the Persian year that still fall in March
        int marchDays = 11;
        if (new GregorianDate(gregorianYear, 1, 1).isLeapYear()) {
            marchDays = 12;
        }
        return marchDays;
    }

    private void computeGregorian() {
        int dayOfYear;
        int i = 0;

        gregorianYear = persianYear + 621;
        dayOfYear = getPersianDayOfYear();

        int marchDays = getMarchDays();

        // Days up to marchDays fall in March, and the rest are counted from April 1. Example: day
        // 12 with marchDays 11 leaves 1, so April 1.
        if (dayOfYear <= marchDays) {
            setMarchDay(dayOfYear, marchDays);
        } else {
            dayOfYear = dayOfYear - marchDays;
            adjustLeapDay(gregorianYear);
            while (dayOfYear > daysInMonth[i]) {
                dayOfYear = dayOfYear - daysInMonth[i];
                i = i + 1;
            }
            gregorianDay = dayOfYear;
            setMonthFromIndex(i);
        }
    }

    private int getPersianDayOfYear() {
        return new PersianDate(persianYear, persianMonth, persianDay).getDayOfYear();
    }

    public int getGregorianYear() {
        return gregorianYear;
    }

    public int getGregorianMonth() {
        return gregorianMonth;
    }

    public int getGregorianDay() {
        return gregorianDay;
    }

}
