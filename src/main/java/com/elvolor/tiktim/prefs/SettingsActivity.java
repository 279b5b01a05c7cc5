/*
 * Static helpers prompt for email verification, size list views to their rows, show the version
 * history once and validate account input, while instance helpers switch the app language and
 * render numbers through a digit table. The one-argument constructor stores the context and
 * chooses that table from the saved preference through setUseLatinDigits. Both number methods then
 * index the table by each decimal digit. The verification dialog records its prompt time in the
 * preference hub and can start a background resend task whose reply becomes a toast.
 */
package com.elvolor.tiktim.prefs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.elvolor.tiktim.R;
import com.elvolor.tiktim.auth.SignUpFragment;
import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.crypto.StringTable;
import com.elvolor.tiktim.dialog.VersionHistoryDialog;
import com.elvolor.tiktim.download.ApiRequestTask;
import com.elvolor.tiktim.settings.PreferenceHub;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;

// Language, number formatting and input validation helpers
public class SettingsActivity extends Activity {
    /**
     * Indexed by digit value; setUseLatinDigits installs this array as localDigits.
     */
    public static final String[] latinDigits = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    public static final String[] persianDigits = new String[]{"۰", "۱", "۲", "۳", "۴", "۵", "۶", "۷", "۸", "۹"};
    /**
     * Null after the no-argument constructor, so methods that read resources or preferences need
     * the other constructor.
     */
    private Context context;
    /**
     * Needs ten glyphs indexed by digit value, and stays null until setUseLatinDigits runs.
     */
    private String[] localDigits;
    private boolean useLatinDigits;

    public SettingsActivity() {
    }

    public SettingsActivity(Context context) {
        this.context = context;
        setUseLatinDigits(PreferenceHub.getInstance(context).getConfig().isLatinDigitsEnabled());
    }

    // position is 1-based
    public static String digitAt(int position, boolean english) {
        // Position 0 gives index -1 and throws; with english true the entry goes through
        // StringTable.decode, and with false it is returned as stored.
        return (english ? StringTable.decode(StringTable.entries[position - 1]) : StringTable.entries[position - 1]);
    }

    @SuppressLint("HardwareIds")
    public static String getMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        assert wifiManager != null;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getMacAddress();
    }

    public static void showVerificationDialog(final Context context, final PreferenceHub prefs, final String hideLevel, boolean force) {
        final int verified = prefs.getLogin().getVerificationState();
        // ask again at most every three days unless forced
        boolean needsCheck = force || (new CalendarDate().getMillis() - prefs.getConfig().getLastVerificationPrompt()) > 3 * 24 * 60 * 60 * 1000L;
        // The condition reduces to: logged in, not verified (state 1), and either more than
        // 259,200,000 ms since the last prompt or a hideLevel of "pr" or "first", which bypass the
        // wait. Example: prompted yesterday, hideLevel "other", not forced, so no dialog is shown.
        if ((prefs.getLogin()).isLoggedIn() && (verified != 1 && needsCheck || (hideLevel.equals("pr") || hideLevel.equals("first")) && (verified != 1))) {
            SignUpFragment.accountCreated = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getResources().getString(R.string.pleaseVerifyYourEmailAddress));
            builder.setMessage(context.getResources().getString(R.string.confirmYourEmailAddressDesc));
            builder.setCancelable(false);
            builder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A "pr" prompt leaves the stored time alone, so it does not restart the
                    // three-day wait.
                    if (!hideLevel.equals("pr")) {
                        prefs.getConfig().setLastVerificationPrompt((new CalendarDate()).getMillis());
                    }
                }
            });
            // The "first" level shows only OK, without the resend button.
            if (!hideLevel.equals("first")) {
                builder.setNegativeButton(context.getResources().getString(R.string.resendLink), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ResendVerificationTask task = new ResendVerificationTask(context, prefs.getUrls().getResendVerificationUrl());
                        task.setShowProgress(true);
                        try {
                            // If encoding fails, the task still runs without the username.
                            task.addParam(prefs.getService().getUsernameKey(), prefs.getLogin().getUsername());
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // The thread-pool executor keeps this task from queuing behind other
                        // AsyncTasks on the serial default executor.
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
            }
            builder.create().show();
        }
    }

    public static void fitListViewHeight(ListView sender) {
        ListAdapter adapter = sender.getAdapter();
        if (adapter == null) {
            return;
        }
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(sender.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing the previous row back as the convert view lets the adapter reuse one view
            // for every measurement.
            view = adapter.getView(i, view, sender);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.MATCH_PARENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = sender.getLayoutParams();
        // Adds one divider per row plus one more, then 2 px: three 40 px rows with 2 px dividers
        // give 120 + 8 + 2 = 130.
        params.height = totalHeight + (sender.getDividerHeight() * (adapter.getCount() + 1)) + 2;
        sender.setLayoutParams(params);
        sender.requestLayout();
    }

    public static void runVersionMigration(Context context) {
        // A stored version below 16 shows the history once and then stores 16, even after a
        // JSONException, so later calls do nothing.
        if (16 > PreferenceHub.getInstance(context).getConfig().getAppVersion()) {
            try {
                new VersionHistoryDialog(context).showVersionHistory();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            PreferenceHub.getInstance(context).getConfig().setAppVersion(16);
        }
    }

    public static boolean isValidEmail(String target) {
        final String regex = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        Pattern emailPattern = Pattern.compile(regex);
        return emailPattern.matcher(target).matches();
    }

    public static boolean isValidUsername(String target) {

        // Accepts 6 to 31 ASCII letters, digits or underscores, starting with a letter. Length is
        // tested first, so an empty string never reaches charAt(0). "user_1" passes and "1user_"
        // fails.
        return target.length() >= 6 && target.length() < 32 && (target.matches("^[a-zA-Z0-9_]*$") && isLetters(target.charAt(0) + ""));
    }

    public static boolean isValidPassword(String target) {
        // Checks length only: 8 to 31 characters.
        return target.length() >= 8 && target.length() < 32;
    }

    public static String truncateToLimit(String fullText) {
        return fullText.length() > 64 ? fullText.substring(0, 64) : fullText;
    }

    private static boolean isLetters(String string) {
        return string.matches("^[a-zA-Z]*$");
    }

    public String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public String localizeNumber(int number) {
        String res;
        try {
            String sres = "";
            // abs drops the sign, so -305 gives the digits of 305. Integer.MIN_VALUE stays
            // negative under abs, its '-' maps to index -1, and the catch returns a Latin "0".
            String sNumber = "" + Math.abs(number);
            for (int i = 0; i < sNumber.length(); i++) {
                int num = Character.getNumericValue(sNumber.charAt(i));
                sres += localDigits[num];
            }
            res = sres;
        } catch (Exception e) {
            res = "0";
        }
        return res;
    }

    public void setLanguage(String lang) {
        Locale locale = new Locale(lang);
        // Setting the default first makes getLanguageCode report the new language at once.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        PreferenceHub prefs = PreferenceHub.getInstance(context);
        prefs.getConfig().setLanguage(lang);
    }

    public void setUseLatinDigits(boolean useLatinDigits) {
        this.useLatinDigits = useLatinDigits;
        if (useLatinDigits)
            localDigits = latinDigits;
        else {
            // The nums resource must list the glyphs for 0 to 9 in order.
            localDigits = context.getResources().getStringArray(R.array.nums);
        }
    }

    public String getLanguageDisplayName() {
        return context.getResources().getConfiguration().locale.getDisplayLanguage();
    }

    public String localizeNumberPadded(int number) {

        // Uses the same mapping as localizeNumber but without the catch, so failures throw here.
        String sres = "";
        String sNumber = "" + Math.abs(number);
        for (int i = 0; i < sNumber.length(); i++) {
            int num = Character.getNumericValue(sNumber.charAt(i));
            sres += localDigits[num];
        }
        // Values below 10 get a leading zero glyph: 7 gives "07", -3 gives "03", and 12 stays
        // "12".
        if (Math.abs(number) < 10)
            sres = localDigits[0] + sres;
        return sres;
    }

    public int getLayoutDirection() {
        // Before API 17 the direction is fixed at left-to-right.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) ? context.getResources().getConfiguration().getLayoutDirection() : View.LAYOUT_DIRECTION_LTR;
    }

    public int getSpacingDp() {
        return 45;
    }

    public int getPaddingDp() {
        return 10;
    }

    public int getRetryLimit() {
        return 4;
    }


    /**
     * Sends the resend request and reports the server reply as a toast.
     */
    private static class ResendVerificationTask extends ApiRequestTask {

        ResendVerificationTask(Context context, String endpoint) {
            super(context, endpoint);
        }

        @Override
        public void onResponse(String result) {
            // Only the exact reply "1" counts as success; any other text shows the server error
            // message.
            switch (result) {
                case "1":
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.weJustEmailedYouALinkToChangeEmail), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.serverErrorTryLater), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
