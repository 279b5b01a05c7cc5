/*
 * Converts a Gregorian date to a Persian year, month and day using only the Gregorian day of year,
 * with day 80 as the first day of the Persian year. The constructor does all the work, and the
 * getters only return the result.
 */
package com.elvolor.tiktim.calendar;

public class PersianConverter {

    private final int gregorianYear;
    private int year, month, day, dayOfYear;

    public PersianConverter(int year, int month, int day) {
        gregorianYear = year;

        dayOfYear = new GregorianDate(year, month, day).getDayOfYear();

        computeDate();
    }

    private void computeDateBeforeNewYear() {
        // Gregorian day 1 becomes day 11 of month 10, or day 12 when the previous Gregorian year
        // was a leap year; 1 January 2000 gives month 10, day 11, year 1378.
        if (new LocalizedGregorianDate(gregorianYear - 1, 1, 1).isLeapYear()) {
            day = dayOfYear + 11;
        }
        else {
            day = dayOfYear + 10;
        }

        int division = day / 30;
        day = day % 30;

        // A remainder of 0 means the last day of the previous 30-day month, so a count of 30 gives
        // month 10, day 30.
        if (day == 0) {
            month = division + 9;
            day = 30;
        }
        else {
            month = division + 10;
        }

        year = gregorianYear - 622;
    }

    private void computeDateFromNewYear() {
        // Months 1 to 6 have 31 days (186 in all) and later months have 30. Day of year 80 gives
        // month 1, day 1, and 266 gives 187, which is month 7, day 1.
        day = dayOfYear - 79;

        if (day <= 186) {
            int division = day / 31;
            day = day % 31;

            if (day == 0) {
                month = division;
                day = 31;
            }
            else {
                month = division + 1;
            }
        }
        else {
            day = day - 186;

            int division = day / 30;
            day = day % 30;

            if (day == 0) {
                month = division + 6;
                day = 30;
            }
            else {
                month = division + 7;
            }
        }

        year = gregorianYear - 621;
    }

    private void computeDate() {
        if (dayOfYear > 79) {
            // Days after the 79th of the Gregorian year fall in the Persian
            // year that starts in this Gregorian year, earlier days in the
            // last months of the previous Persian year
            computeDateFromNewYear();
        }
        else {
            computeDateBeforeNewYear();
        }
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }
}
