/*
 * Shows the email-and-password login screen, checks the email's form locally, and posts the
 * credentials with an ApiRequestTask subclass whose reply code chooses a warning, a
 * suspended-account dialog, or a save. onCreate must run first, because it sets the context,
 * activity and PreferenceHub session that the listeners and the task use. On a reply outside the
 * known codes, the reply text goes to the login store, the activity goes back, and a DataSyncTask
 * runs on the thread pool. It also reads static flags shared with other screens: the
 * confirmed-email flag and saved email left by the password reset fragments, and two flags on the
 * same-named class in the fragments package.
 */
package com.elvolor.tiktim.auth;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvolor.tiktim.R;
import com.elvolor.tiktim.download.ApiRequestTask;
import com.elvolor.tiktim.download.ConfigLoadTask;
import com.elvolor.tiktim.download.DataSyncTask;
import com.elvolor.tiktim.download.DelayedTask;
import com.elvolor.tiktim.notify.ReminderNotifier;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.settings.PreferenceHub;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

public class LoginFragment extends Fragment {

    private TextView warningText, forgotPasswordLink;
    private EditText emailField, passwordField;
    private TextView signUpLink;
    private Button loginButton;
    private AppCompatActivity activity;

    private View rootView;
    private PreferenceHub session;
    private Context context;

    /**
     * Must run after inflation in onCreateView, since each view is looked up in rootView; every
     * listener below relies on these fields being set.
     */
    private void bindViews() {
        emailField = rootView.findViewById(R.id.etEmail);
        passwordField = rootView.findViewById(R.id.etPassword);
        loginButton = rootView.findViewById(R.id.btnLogin);
        signUpLink = rootView.findViewById(R.id.tvSignUp);
        warningText = rootView.findViewById(R.id.tvWarning);
        forgotPasswordLink = rootView.findViewById(R.id.tvForgetPassword);
    }

    /**
     * Non-cancelable, so the user has to press one of the two buttons to close it.
     */
    private void showSuspendedDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setMessage(context.getResources().getString(R.string.yourAccountHasBeenSuspended));
        //contact support team button
        builder.setPositiveButton(context.getResources().getString(R.string.contactSupportTeam), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Builds a mailto SENDTO intent with a fixed subject and the typed email on its
                // own line in the body, so the message names the account in question.
                Intent i = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", "support@mail.example", null));
                i.putExtra(Intent.EXTRA_SUBJECT,
                        context.getResources().getString(R.string.emailConfirmationProblem));
                i.putExtra(Intent.EXTRA_TEXT,
                        "\n" + emailField.getText().toString() + "\n");
                // startActivity throws when no app can handle the intent; the catch turns that
                // into an error toast instead of a crash.
                try {
                    startActivity(i);
                } catch (Exception ex) {
                    Toast.makeText(context, context.getResources().getString(R.string.error),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        //cancel button
        builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        //show dialog
        builder.create().show();
    }

    /**
     * Empty public hooks called by the sign-up and forgot-password links, so any navigation comes
     * from an override.
     */
    public void onSignUpClick() { }

    public void onForgotPasswordClick() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_login, container, false);
        bindViews();
        // The fragments package LoginFragment has to be written with its full name because this
        // class is also called LoginFragment. After the delay, the create-account reminder shows
        // once and the flag is cleared so it does not repeat.
        new DelayedTask(250L){
            @Override
            public void onDelayElapsed() {
                if(com.elvolor.tiktim.fragments.LoginFragment.isAttached){
                    new ReminderNotifier(activity, signUpLink).notifyCreateAccount();
                    com.elvolor.tiktim.fragments.LoginFragment.isAttached = false;
                }
            }
        }.execute();
        // Set by NewPasswordFragment after a successful reset: prefill the email saved by
        // ForgetPasswordFragment, show the confirmed banner, then clear both so the banner appears
        // only this once.
        if(NewPasswordFragment.emailConfirmed){
            try {
                emailField.setText(ForgetPasswordFragment.savedEmail);
                ForgetPasswordFragment.savedEmail = null;
            }catch (Exception ignore){}

            rootView.findViewById(R.id.tvEmailConfirmed).setVisibility(View.VISIBLE);
            NewPasswordFragment.emailConfirmed = false;
        }
        signUpLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignUpClick();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A request goes out only while isBusy is true; when it is false, only the
                // waiting-for-network toast shows.
                if (!com.elvolor.tiktim.fragments.LoginFragment.isBusy) {
                    Toast.makeText(context, context.getResources().getString(R.string.waitingForNetwork), Toast.LENGTH_SHORT).show();
                } else {
                    // An empty field fails the first test without calling the validator; for
                    // example "" or "abc" shows the invalid-form warning and sends nothing.
                    if (emailField.getText().length() == 0 || !SettingsActivity.isValidEmail(emailField.getText().toString())) {
                        warningText.setVisibility(View.VISIBLE);
                        warningText.setText(context.getResources().getString(R.string.invalidEmailForm));
                    } else {
                        warningText.setVisibility(View.GONE);
                        LoginTask loginTask = new LoginTask();
                        try {
                            // Parameter names come from the session's service settings; an
                            // encoding failure is swallowed, so the task still runs with whatever
                            // parameters were added before it.
                            loginTask.addParam(session.getService().getEmailKey(), emailField.getText().toString())
                                    .addParam(session.getService().getPasswordKey(), passwordField.getText().toString())
                                    .addParam(session.getService().getVersionKey(), String.valueOf(16));
                        } catch (UnsupportedEncodingException e) {}
                        loginTask.setShowProgress(true);
                        loginTask.setShowError(true);
                        loginTask.execute();
                    }
                }
            }
        });
        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onForgotPasswordClick();
            }
        });
        return rootView;
    }

    /**
     * Runs before onCreateView in the fragment lifecycle, so context, activity and session are
     * ready by the time the listeners are wired.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        activity = (AppCompatActivity) getActivity();
        session = PreferenceHub.getInstance(context);
    }

    //login task
    private class LoginTask extends ApiRequestTask{
        LoginTask(){super(context, ConfigLoadTask.loginUrl);}

        @Override
        public void onResponse(String response) {
            // Codes "1", "3" and "4" map to fixed messages; any other reply, an empty one
            // included, is treated as the login payload.
            switch (response) {
                case "1":
                    warningText.setVisibility(View.VISIBLE);
                    warningText.setText(context.getResources().getString(R.string.emailDoesNotExist));
                    break;
                case "3":
                    showSuspendedDialog();
                    break;
                case "4":
                    warningText.setVisibility(View.VISIBLE);
                    warningText.setText(context.getResources().getString(R.string.emailOrPasswordIsIncorrect));
                    break;
                default: //success, save details
                    // If the payload cannot be saved, the exception is caught here and the
                    // server-error warning is shown while the screen stays open.
                    try {
                        saveLoginDetails(response);
                    }catch (Exception e){
                        e.printStackTrace();
                        warningText.setVisibility(View.VISIBLE);
                        warningText.setText(context.getResources().getString(R.string.serverErrorTryLater));
                    }
                    break;
            }
        }

        private void saveLoginDetails(String response) throws JSONException {
            //save details and return to previous
            session.getLogin().saveLoginResponse(response, emailField.getText().toString(), passwordField.getText().toString());
            returnAndSync();
        }

        private void returnAndSync(){
            // Leaves the login screen first; the sync then runs on the thread pool, so it can
            // overlap other AsyncTasks instead of queuing on the serial executor.
            activity.onBackPressed();
            //background sync
            DataSyncTask dataSyncTask = new DataSyncTask(context);
            dataSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

}
