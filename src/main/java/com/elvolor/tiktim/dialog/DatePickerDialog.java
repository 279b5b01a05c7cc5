/*
 * Shows a date picker dialog whose header shows year, day number, weekday and month name for a day
 * value, in Gregorian form when mode is 0 and Persian form otherwise. The chosen day lives in the
 * static selectedValue, set by the constructor and rewritten by DateValuePagerAdapter on each day
 * tap. open must be used: it builds and shows the dialog, then binds the views, then fills the
 * header and the month pager. Subclasses learn the result through onValueChanged or
 * onForeverSelected, and CalendarFragment.selectedDate is put back to the value it had when the
 * dialog opened.
 */
package com.elvolor.tiktim.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.elvolor.tiktim.R;
import com.elvolor.tiktim.auth.CalendarFragment;
import com.elvolor.tiktim.auth.MonthPagerAdapter;
import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.calendar.LocalizedGregorianDate;
import com.elvolor.tiktim.calendar.LocalizedPersianDate;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.settings.PreferenceHub;

public class DatePickerDialog {
    /**
     * Static, so every instance shares it: creating a new picker overwrites the value, and the
     * pager adapter writes each tapped day here.
     */
    public static int selectedValue;
    private final Context context;
    /**
     * 0 selects Gregorian display; any other value selects Persian.
     */
    private final int mode;
    /**
     * Used only to format numbers, with Latin digits when the stored config enables them.
     */
    private final SettingsActivity formatter;
    @SuppressLint("StaticFieldLeak")
    public static TextView dayLabel;

    private View dialogView;
    private TextView yearText;
    private TextView dayNumberText;
    private TextView dayText;
    private TextView monthNameText;
    private ViewPager pager;
    private boolean foreverAllowed;
    private boolean showInSystemWindow;

    /**
     * Only stores settings and sets the shared value; no view exists until open is called.
     */
    public DatePickerDialog(Context context, int value, int mode, boolean foreverAllowed, boolean showInSystemWindow) {
        this.context = context;
        this.mode = mode;
        formatter = new SettingsActivity(context);
        formatter.setUseLatinDigits(PreferenceHub.getInstance(context).getConfig().isLatinDigitsEnabled());
        selectedValue = value;
        this.foreverAllowed = foreverAllowed;
        this.showInSystemWindow = showInSystemWindow;
    }

    /**
     *
     * @param selectedValue the value that user selects in date picker
     */
    public void onValueChanged(int selectedValue) {}

    /**
     * Needs dialogView, which exists only after showDialog has inflated it.
     */
    private void bindViews() {
        yearText = dialogView.findViewById(R.id.tvYear);
        dayText = dialogView.findViewById(R.id.tvDay);
        dayNumberText = dialogView.findViewById(R.id.tvMonth);
        monthNameText = dialogView.findViewById(R.id.tvDayOfMonth);
        pager = dialogView.findViewById(R.id.viewPager);
    }

    /**
     * The day value goes into CalendarDate with 0 as the second argument and is converted to the
     * localized form for the mode before the four header texts are set.
     */
    private void loadDate() {
        CalendarDate date = new CalendarDate(selectedValue, 0);
        if (mode == 0) {
            LocalizedGregorianDate gregorianDate = date.toLocalizedGregorian(context);
            int day = gregorianDate.getDay();
            int year = gregorianDate.getYear();
            yearText.setText(formatter.localizeNumber(year));
            dayNumberText.setText(formatter.localizeNumber(day));
            dayText.setText(gregorianDate.getDayName());
            monthNameText.setText(gregorianDate.getMonthName());
        }
        else {
            LocalizedPersianDate persianDate = date.toLocalizedPersian(context);
            int day = persianDate.getDay();
            int year = persianDate.getYear();
            yearText.setText(formatter.localizeNumber(year));
            dayNumberText.setText(formatter.localizeNumber(day));
            dayText.setText(persianDate.getDayName());
            monthNameText.setText(persianDate.getMonthName());
        }
        DateValuePagerAdapter dateValueAdapter = new DateValuePagerAdapter(context, selectedValue, mode);
        pager.setAdapter(dateValueAdapter);
        // Moves the pager to the page the adapter reports as current rather than page 0.
        pager.setCurrentItem(dateValueAdapter.getCurrentPosition());
    }

    @SuppressLint("InflateParams")
    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        dialogView = inflater.inflate(R.layout.dialog_date_picker, null);
        builder.setView(dialogView);
        // The day pager marks its pick in CalendarFragment.selectedDate, which is Home's selected
        // day: Home's day is put back before the hooks run and when the dialog closes.
        final int homeDay = CalendarFragment.selectedDate;

        builder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CalendarFragment.selectedDate = homeDay;
                onValueChanged(selectedValue);
            }
        });
        builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //cancel
            }
        });
        // The third button exists only when the caller allowed it; otherwise onForeverSelected can
        // never run.
        if (foreverAllowed) {
            builder.setNeutralButton(context.getResources().getString(R.string.forEver), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The shared static value itself is offset, so onForeverSelected and any later
                    // reader of selectedValue see the offset value.
                    selectedValue += 999;
                    CalendarFragment.selectedDate = homeDay;
                    onForeverSelected(selectedValue);
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        // Runs on every close, including Cancel, back and a touch outside, so Home's day is
        // restored even when no button hook ran.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                CalendarFragment.selectedDate = homeDay;
            }
        });
        try {
            if (showInSystemWindow) {
                // TYPE_APPLICATION_OVERLAY is required from Android O on; older releases use
                // TYPE_SYSTEM_ALERT.
                int overlayType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                dialog.getWindow().setType(overlayType);
                dialog.show();
            }
            else {
                dialog.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Default does nothing; receives selectedValue after the 999 offset has been added.
     */
    public void onForeverSelected(int foreverValue) {}

    /**
     * Order matters: views can be bound only after showDialog inflates them, and loadDate writes
     * into those bound views.
     */
    public void open() {
        showDialog();
        bindViews();
        loadDate();
    }

    private class DateValuePagerAdapter extends MonthPagerAdapter {

        DateValuePagerAdapter(Context context, int selectedValue, int mode) {
            super (context, mode);
        }

        @Override
        public void onDaySelected(int day) {
            CalendarDate date = new CalendarDate(day, 0);
            DatePickerDialog.selectedValue = day;
            if (DatePickerDialog.this.mode == 0) {
                LocalizedGregorianDate gregorianDate = date.toLocalizedGregorian(context);
                gregorianDate.setContext(context);
                yearText.setText(formatter.localizeNumber(gregorianDate.getYear()));
                dayNumberText.setText(formatter.localizeNumber(gregorianDate.getDay()));
                dayText.setText(gregorianDate.getDayName());
                monthNameText.setText(gregorianDate.getMonthName());
            }
            else {
                LocalizedPersianDate persianDate = date.toLocalizedPersian(context);
                yearText.setText(formatter.localizeNumber(persianDate.getYear()));
                dayNumberText.setText(formatter.localizeNumber(persianDate.getDay()));
                dayText.setText(persianDate.getDayName());
                monthNameText.setText(persianDate.getMonthName());
            }
        }
    }
}
