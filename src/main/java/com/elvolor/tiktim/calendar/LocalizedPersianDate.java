/*
 * Adds Android string-resource lookups of Persian day and month names to PersianDate, plus
 * construction from a LocalizedGregorianDate through PersianConverter. The name methods read
 * through the context field, so setContext must be called before any of them.
 */
package com.elvolor.tiktim.calendar;

import android.content.Context;

import com.elvolor.tiktim.R;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.settings.PreferenceHub;

public class LocalizedPersianDate extends PersianDate {

    private Context context;

    public LocalizedPersianDate() {
        super();
    }

    public LocalizedPersianDate(int year, int month, int day) {
        super(year, month, day);
    }

    /**
     * super() first computes today's Persian date, which the converted fields then replace.
     */
    public LocalizedPersianDate(LocalizedGregorianDate lgd) {
        super();
        PersianConverter converter = new PersianConverter(lgd.getYear(),
                lgd.getMonth(), lgd.getDay());
        setYear(converter.getYear());
        setMonth(converter.getMonth());
        setDay(converter.getDay());
    }

    @Override
    public void setYear(int year) {
        super.setYear(year);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void setMonth(int month) {
        super.setMonth(month);
    }

    @Override
    public void setDay(int day) {
        super.setDay(day);
    }

    /**
     * PersianDate.getDayOfWeek counts Saturday as 1, so element 0 of days_s_per or days_per is
     * used for Saturday. "en" picks days_s_per.
     */
    public String getLocalizedDayName(PreferenceHub prefHub) {
        String day;

        if (prefHub.getConfig().getLanguage().equals("en")) {
            day = context.getResources().getStringArray(R.array.
                    days_s_per)[getDayOfWeek() - 1];
        }
        else {
            day = context.getResources().getStringArray(R.array
                    .days_per)[getDayOfWeek() - 1];
        }

        return day;
    }

    public String getDayName() {
        return context.getResources().getStringArray(R.array
                .days_per)[getDayOfWeek() - 1];
    }

    public String getMonthName() {
        return context.getResources().getStringArray(R.array
                .months_per)[getMonth() - 1];
    }

    public String getShortMonthName() {
        String monthName;

        // The language comes from SettingsActivity here, not from a PreferenceHub. English names
        // are cut to three characters.
        if (new SettingsActivity(context).getLanguageCode().equals("en")) {
            monthName = getMonthName().substring(0, 3);
        }
        else {
            monthName = getMonthName();
        }

        return monthName;
    }
}
