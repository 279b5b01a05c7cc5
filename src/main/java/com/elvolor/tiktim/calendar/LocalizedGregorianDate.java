/*
 * Adds Android string-resource lookups of Gregorian day and month names to GregorianDate, plus
 * construction from a Julian day or a LocalizedPersianDate. The name methods read through the
 * context field, so setContext must be called first; while it is null they throw
 * NullPointerException. The overriding setters only delegate to GregorianDate.
 */
package com.elvolor.tiktim.calendar;

import android.content.Context;

import com.elvolor.tiktim.R;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.settings.PreferenceHub;

public class LocalizedGregorianDate extends GregorianDate {

    private Context context;

    public LocalizedGregorianDate() {
        super();
    }

    public LocalizedGregorianDate(int year, int month, int day) {
        super(year, month, day);
    }

    /**
     * super() first fills in today's date, which the fields converted from the Julian day then
     * replace.
     */
    public LocalizedGregorianDate(int julianDay) {
        super();
        CalendarDate calendarDate = new CalendarDate(julianDay, 0);
        setYear(calendarDate.getYear());
        setMonth(calendarDate.getMonth());
        setDay(calendarDate.getDay());
    }

    public LocalizedGregorianDate(LocalizedPersianDate persianDate) {
        super();
        PersianToGregorian converter = new PersianToGregorian(persianDate
                .getYear(), persianDate.getMonth(), persianDate.getDay());
        setYear(converter.getGregorianYear());
        setMonth(converter.getGregorianMonth());
        setDay(converter.getGregorianDay());
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Language "en" selects days_s_gre and any other value selects days_gre. getDayOfWeek counts
     * from Sunday as 1, so Sunday uses element 0.
     */
    public String getLocalizedDayName(PreferenceHub prefHub) {
        String day;

        if (prefHub.getConfig().getLanguage().equals("en")) {
            day = context.getResources().getStringArray(R.array
                    .days_s_gre)[getDayOfWeek() - 1];
        }
        else {
            day = context.getResources().getStringArray(R.array
                    .days_gre)[getDayOfWeek() - 1];
        }

        return day;
    }

    public String getDayName() { // Day of week
        return context.getResources().getStringArray(R.array
                .days_gre)[getDayOfWeek() - 1];
    }

    @Override
    public void setYear(int year) {
        super.setYear(year);
    }

    public String getMonthName() {
        return context.getResources().getStringArray(R.array
                .months_gre)[getMonth() - 1];
    }

    public String getShortMonthName() {
        String monthName;

        // Here the language is read through SettingsActivity on the stored context, not from a
        // PreferenceHub. English names are cut to their first three characters, so each name must
        // have at least three.
        if (new SettingsActivity(context).getLanguageCode().equals("en")) {
            monthName = getMonthName().substring(0, 3);
        }
        else {
            monthName = getMonthName();
        }

        return monthName;
    }

    @Override
    public void setMonth(int month) {
        super.setMonth(month);
    }

    /**
     * The CalendarDate starts at the current time, but toJulianDay reads only year, month and day.
     */
    public int getJulianDay() {
        CalendarDate c = new CalendarDate();
        c.setYear(getYear());
        c.setMonth(getMonth());
        c.setDay(getDay());
        return c.toJulianDay();
    }

    @Override
    public void setDay(int day) {
        super.setDay(day);
    }
}
