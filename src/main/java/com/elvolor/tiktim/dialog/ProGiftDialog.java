/*
 * Shows an upgrade dialog with fixed figures and a purchase button, and after a successful reply
 * updates the stored login and may call onPurchaseDone. showProGift shows the dialog, fills in the
 * four figures and wires the button. While the button's text is the PURCHASE string, a tap starts
 * a PurchaseTask if the network is available and otherwise shows a toast; once the text has
 * changed, a tap dismisses the dialog. PurchaseTask sends the stored username, password and zone
 * offset to ConfigLoadTask.ninthUrl. Its callbacks hide the progress bar, and they switch the
 * button to CLOSE on a reply other than "0" or on cancellation.
 */
package com.elvolor.tiktim.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvolor.tiktim.R;
import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.download.ApiRequestTask;
import com.elvolor.tiktim.download.ConfigLoadTask;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.settings.PreferenceHub;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Pro gift dialog.
 */
public class ProGiftDialog {
    private final Context context;
    private View dialogView;
    private AlertDialog dialog;
    private ProgressBar progressBar;
    private TextView accountText;
    private Button purchaseButton;
    /**
     * Supplies the zone offset sent with each PurchaseTask.
     */
    private CalendarDate clock;
    private PreferenceHub session;

    /**
     * Instantiates a new Pro gift dialog.
     *
     * @param context the context
     */
    public ProGiftDialog(Context context) {
        this.context = context;
        clock = new CalendarDate();
        session = PreferenceHub.getInstance(context);
    }

    @SuppressLint("InflateParams")
    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        dialogView = inflater.inflate(R.layout.dialog_set_pro_gift, null);
        builder.setView(dialogView);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Show pro gift.
     */
    public void showProGift() {
        // showDialog must run first, because the views below are looked up in the dialogView it
        // inflates.
        showDialog();

        progressBar = dialogView.findViewById(R.id.progressBar);
        accountText = dialogView.findViewById(R.id.tvAccount);
        // These fields are read by PurchaseTask, so a task may only be created after showProGift has
        // run.
        purchaseButton = dialogView.findViewById(R.id.btnPurchase);

        TextView goalText, taskText, eventText, projectText;
        goalText = dialogView.findViewById(R.id.tvGoals);
        taskText = dialogView.findViewById(R.id.tvTasks);
        eventText = dialogView.findViewById(R.id.tvEvents);
        projectText = dialogView.findViewById(R.id.tvPriorities);

        SettingsActivity settings = new SettingsActivity(context);
        // The counts are formatted with localizeNumber, using Latin digits when the stored config
        // enables them; the projects row shows the unlimited string instead.
        settings.setUseLatinDigits(PreferenceHub.getInstance(context).getConfig().isLatinDigitsEnabled());
        goalText.setText(settings.localizeNumber(150));
        taskText.setText(settings.localizeNumber(1000));
        eventText.setText(settings.localizeNumber(550));
        projectText.setText(context.getResources().getString(R.string.unlimited));

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's text decides its role, so it must equal the PURCHASE string exactly
                // to start a purchase.
                if (purchaseButton.getText().equals(context.getResources().getString(R.string
                        .PURCHASE))) {
                    if (ApiRequestTask.isNetworkAvailable(context)) {
                        // The task is created on the click, so its constructor shows the progress
                        // bar right away; THREAD_POOL_EXECUTOR lets it run alongside other
                        // AsyncTasks.
                        PurchaseTask purchaseTask = new PurchaseTask();
                        purchaseTask.setShowError(false);
                        purchaseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string
                                        .noInternetConnection),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * On purchase done.
     */
    public void onPurchaseDone() {
    }

    private class PurchaseTask extends ApiRequestTask {

        PurchaseTask() {
            // If addParam throws, the stack trace is printed and the task still goes ahead with
            // the parameters already added.
            super(context, ConfigLoadTask.ninthUrl);
            try {
                this.addParam(session.getService().getUsernameKey(), session.getLogin().getUsername());
                this.addParam(session.getService().getPasswordKey(), session.getLogin().getPassword());
                // The offset is divided by 1000 before sending; for example, 12600000 becomes
                // "12600".
                this.addParam(session.getService().getTimeZoneKey(), String.valueOf(clock.getZoneOffset() /
                        1000L));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onResponse(String response) {
            progressBar.setVisibility(View.GONE);
            // A reply of "0" shows a server error and leaves the button as PURCHASE, so the user
            // can tap again.
            if (response.equals("0")) {
                Toast.makeText(context, context.getResources().getString(R.string
                        .serverErrorTryLater), Toast.LENGTH_SHORT).show();
            } else {
                // Any other reply turns the button into a close button and shows the account text,
                // even if the JSON below fails to parse.
                purchaseButton.setText(context.getResources().getString(R.string.CLOSE));
                accountText.setVisibility(View.VISIBLE);

                PreferenceHub session = PreferenceHub.getInstance(context);
                try {
                    JSONObject json = new JSONObject(response);
                    // The three fields are read by the keys that digitAt returns for 1, 2 and 3. A
                    // missing key throws and skips onPurchaseDone, as does an unpaid reply.
                    session.getLogin().setGroup(json
                            .getInt(SettingsActivity.digitAt(1, false)));
                    session.getLogin().setCounterH(json.getInt(SettingsActivity.digitAt(2, false)));
                    session.getLogin().setCounterI(json.getInt(SettingsActivity.digitAt(3, false)));
                    // The group and both counters are stored first, and onPurchaseDone runs only
                    // if the login then reports premium.
                    if (session.getLogin().isPremium()) onPurchaseDone();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(String errorMessage) {
            // A failure hides the progress bar but keeps the PURCHASE text, so another tap tries
            // again.
            super.onFailure(errorMessage);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // After cancellation the button becomes CLOSE, so the next tap dismisses the dialog.
            purchaseButton.setText(context.getResources().getString(R.string.CLOSE));
            progressBar.setVisibility(View.GONE);
        }

    }
}
