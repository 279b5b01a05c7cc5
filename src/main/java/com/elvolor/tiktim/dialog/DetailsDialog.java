/*
 * Shows a read-only dialog with the pro start and expiry dates from the login record, formatted in
 * the configured calendar, together with a tier label, color and icon. When a login counter equals
 * -1, it shows an upgrade link in place of the icon. showDetails drives it: it calls
 * showDetailsDialog to inflate and show the layout, then fills the views from PreferenceHub's
 * login and config data. dialogView is the state the two methods share, and it is replaced on
 * every call.
 */
package com.elvolor.tiktim.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elvolor.tiktim.R;
import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.calendar.LocalizedGregorianDate;
import com.elvolor.tiktim.calendar.LocalizedPersianDate;
import com.elvolor.tiktim.prefs.Links;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.settings.PreferenceHub;

public class DetailsDialog {
    private final Context context;
    private View dialogView;

    public DetailsDialog(Context context) {
        this.context = context;
    }

    /**
     * Inflates the layout, stores it in dialogView and shows the dialog. showDetails reads the children
     * afterwards, so this must run first. Filling the views after show() works because they stay
     * live while the dialog is open.
     */
    @SuppressLint("InflateParams")
    private void showDetailsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        this.dialogView = inflater.inflate(R.layout.dialog_show_details, null);
        builder.setView(dialogView);
        builder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Each call builds and shows a new dialog and refills it from current preferences; nothing
     * carries over from an earlier call.
     */
    public void showDetails() {

        showDetailsDialog();

        TextView startDate = this.dialogView.findViewById(R.id.tvPD);
        TextView endDate = this.dialogView.findViewById(R.id.tvED);
        TextView proMode = this.dialogView.findViewById(R.id.tvPro);
        View proImage = this.dialogView.findViewById(R.id.viewPro);
        // The upgrade link keeps the visibility the layout gives it. It is switched to VISIBLE
        // below only when getCounterI returns -1.
        TextView buyPro = this.dialogView.findViewById(R.id.tvUpgrade);

        PreferenceHub robot = PreferenceHub.getInstance(context);
        // SettingsActivity is used here only to localize numbers. The Latin-digit flag must be set
        // before the first localizeNumber call below so that every date uses the configured
        // digits.
        SettingsActivity formatter = new SettingsActivity(context);
        formatter.setUseLatinDigits(robot.getConfig().isLatinDigitsEnabled());

        // Both dates are wrapped in CalendarDate so the branch below can convert them to either
        // calendar.
        CalendarDate pro = new CalendarDate(robot.getLogin().getProStartDate(), 1);
        CalendarDate exp = new CalendarDate(robot.getLogin().getProExpireDate(), 1);

        // calendar type 0 shows Gregorian dates, anything else Persian dates
        if (robot.getConfig().getCalendarType() == 0) {
            LocalizedGregorianDate startDateFormatted = pro.toLocalizedGregorian(context);
            // Gregorian order is month name, day, year, joined by two spaces. For example, day 5
            // and year 2019 render as "<month>  5  2019", with each number passed through
            // localizeNumber.
            startDate.setText(startDateFormatted.getMonthName() + "  " + formatter.localizeNumber(startDateFormatted.getDay()) + "  " +formatter.localizeNumber(startDateFormatted.getYear()));
            LocalizedGregorianDate endDateFormatted = exp.toLocalizedGregorian(context);
            endDate.setText(endDateFormatted.getMonthName() + "  " + formatter.localizeNumber(endDateFormatted.getDay()) + "  " + formatter.localizeNumber(endDateFormatted.getYear()));
        } else {
            LocalizedPersianDate startDateFormatted = pro.toLocalizedPersian(context);
            // Persian order puts the day first: day, month name, year, with the same two-space
            // separator.
            startDate.setText(formatter.localizeNumber(startDateFormatted.getDay()) + "  " + startDateFormatted.getMonthName() + "  " + formatter.localizeNumber(startDateFormatted.getYear()));
            LocalizedPersianDate endDateFormatted = exp.toLocalizedPersian(context);
            endDate.setText(formatter.localizeNumber(endDateFormatted.getDay()) + "  " + endDateFormatted.getMonthName() + "  " + formatter.localizeNumber(endDateFormatted.getYear()));
        }

        // getCounterH picks the tier. Values 1 to 4 set the label, its color and its icon; 0 and
        // any value outside 0 to 4 leave the layout defaults in place.
        switch (robot.getLogin().getCounterH()) {
            case 0:
                break;
            case 1:
                proMode.setText(context.getResources().getString(R.string.Gift));
                proMode.setTextColor(ContextCompat.getColor(context, R.color.pink));
                proImage.setBackgroundResource(R.drawable.ic_gift);
                break;
            case 2:
                proMode.setText(context.getResources().getString(R.string.Silver));
                proMode.setTextColor(ContextCompat.getColor(context, R.color.sliver));
                proImage.setBackgroundResource(R.drawable.ic_trophy_silver);
                break;
            case 3:
                proMode.setText(context.getResources().getString(R.string.Gold));
                proMode.setTextColor(ContextCompat.getColor(context, R.color.gold));
                proImage.setBackgroundResource(R.drawable.ic_trophy_gold);
                break;
            case 4:
                proMode.setText(context.getResources().getString(R.string.Diamond));
                proMode.setTextColor(ContextCompat.getColor(context, R.color.diamond));
                proImage.setBackgroundResource(R.drawable.ic_diamond_pro);
                break;
        }

        // This check runs after the tier switch so that its black text color overrides any tier
        // color. The icon is removed from the layout and the upgrade link takes its place.
        if (robot.getLogin().getCounterI() == -1) {
            proMode.setTextColor(ContextCompat.getColor(context, R.color.black));
            proImage.setVisibility(View.GONE);
            buyPro.setVisibility(View.VISIBLE);
        }

        // The listener is attached whatever the counter is, but a view that is not visible
        // receives no taps. A tap opens the tariff URL with ACTION_VIEW in whichever app handles
        // it.
        buyPro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = Links.getTariffUrl();
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                context.startActivity(intent);
            }
        });
    }
}
