/*
 * Runs a sign-up screen as a small state machine kept in signUpStep, which the proceed button
 * dispatches on. The first step checks the email's form and asks the server whether it is free,
 * and a "1" reply reveals the password fields. The last step posts email, password, code and login
 * type to create the account. Each reply is handled in an ApiRequestTask subclass that updates the
 * views and the step, and VerifyCodeTask moves to the same password step on a "3". On a JSON
 * sign-up reply the login is saved, the static accountCreated flag is set, and a ProfileFragment
 * is shown.
 */
package com.elvolor.tiktim.auth;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvolor.tiktim.AH;
import com.elvolor.tiktim.R;
import com.elvolor.tiktim.download.ApiRequestTask;
import com.elvolor.tiktim.download.ConfigLoadTask;
import com.elvolor.tiktim.fragments.LoginFragment;
import com.elvolor.tiktim.fragments.ProfileFragment;
import com.elvolor.tiktim.settings.PreferenceHub;
import com.elvolor.tiktim.prefs.SettingsActivity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpFragment extends Fragment {

    //"SC" check email, "CC" check code, "SU" sign up
    private String signUpStep = "SC";
    private LinearLayout passwordRow;
    private EditText codeField, emailField, passwordField, confirmPasswordField;
    private View emailRow, codeRow, verifiedRow;
    private TextView loginLink, errorText;
    private Button proceedButton;
    /**
     * Static; cleared in onCreate and set true only after a JSON sign-up reply has been saved.
     */
    public static boolean accountCreated;

    //saved values
    private String password = "", email = "";

    private View rootView;
    private Context context;
    private PreferenceHub session;

    private void bindViews(){
        emailField = rootView.findViewById(R.id.etEmail);
        codeField = rootView.findViewById(R.id.etCode);
        errorText = rootView.findViewById(R.id.tvInvalidEmail);
        emailRow = rootView.findViewById(R.id.vEmail);
        verifiedRow = rootView.findViewById(R.id.viewVerified);
        loginLink = rootView.findViewById(R.id.tvLogin);
        proceedButton = rootView.findViewById(R.id.btnProceed);
        codeRow = rootView.findViewById(R.id.viewCode);
        passwordRow = rootView.findViewById(R.id.llPass);
        passwordField = rootView.findViewById(R.id.etPass1);
        confirmPasswordField = rootView.findViewById(R.id.etPass2);
    }

    //submit code
    private void submitVerificationCode(){
        // Sends the email stored by checkEmail, not the field's current text.
        VerifyCodeTask verifyCodeTask = new VerifyCodeTask();
        try {
            verifyCodeTask.addParam(session.getService().getEmailKey(), email)
                    .addParam(session.getService().getCodeKey(), codeField.getText().toString());
        }catch (UnsupportedEncodingException ignored){}
        verifyCodeTask.setShowProgress(true);
        verifyCodeTask.setShowError(true);
        verifyCodeTask.setCancelOnDialogCancel(false);
        // Runs on the thread pool rather than the serial executor, as does the email check; the
        // sign-up task uses plain execute().
        verifyCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //check if email exists
    private void checkEmail() {
        // Stored before validation, so the later sign-up sends this checked value even if the text
        // box is edited afterwards.
        email = emailField.getText().toString();
        if (!SettingsActivity.isValidEmail(email)) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(context.getResources().getString(R.string.invalidEmailForm));
        } else {
            errorText.setVisibility(View.GONE);
            // Gets its URL as an argument, unlike the other two tasks, which pass theirs in their
            // own constructors.
            CheckEmailTask checkEmailTask = new CheckEmailTask(context, ConfigLoadTask.checkEmailUrl);
            checkEmailTask.setShowProgress(true);
            try {
                checkEmailTask.addParam(session.getService().getEmailKey(), email);
            } catch (UnsupportedEncodingException ignore) {}
            checkEmailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    //submit sign up details
    private void submitSignUp(){
        // Read from the code field even when that field is hidden, so it sends whatever text the
        // field still holds, empty if nothing was typed.
        String verificationCode = codeField.getText().toString();
        // Kept in the field before the checks, so SignUpTask can save it with the login on
        // success.
        password = passwordField.getText().toString();
        // Checked in order, first failure wins: match, then length, then email. Example: "abc1234"
        // in both boxes matches but has length 7, so the not-strong-enough message shows and
        // nothing is sent.
        if(!passwordField.getText().toString().equals(confirmPasswordField.getText().toString())){
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(context.getResources().getString(R.string.thesePasswordsDoNotMatch));
        }else if(passwordField.getText().toString().length()<8){
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(context.getResources().getString(R.string.passwordIsNotStrongEnough));
        }else if(!SettingsActivity.isValidEmail(email)) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(context.getResources().getString(R.string.serverErrorTryLater));
        }else{
            //send task
            SignUpTask signUpTask = new SignUpTask();
            try {
                // The login type sent here is the same string resource that SignUpTask stores as
                // the login type on success.
                signUpTask.addParam(session.getService().getEmailKey(), email)
                        .addParam(session.getService().getLoginTypeKey(), context.getResources().getString(R.string.tiktim))
                        .addParam(session.getService().getPasswordKey(), password)
                        .addParam(session.getService().getCodeKey(), verificationCode)
                        .addParam(session.getService().getVersionKey(), String.valueOf(16));
            }catch (UnsupportedEncodingException ignore){ignore.printStackTrace();}
            signUpTask.setShowProgress(true);
            signUpTask.setShowError(true);
            signUpTask.setCancelOnDialogCancel(false);
            signUpTask.execute();
        }
    }

    public void onLoginClick(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sign_up, container, false);
        bindViews();
        loginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginClick();
            }
        });
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Proceed acts only while isBusy is true; otherwise just the waiting toast shows.
                // A step value matching no case does nothing.
                if (!LoginFragment.isBusy) {
                    Toast.makeText(context, context.getResources().getString(R.string.waitingForNetwork), Toast.LENGTH_SHORT).show();
                } else {
                    switch (signUpStep){
                        case "SC" : checkEmail(); break;
                        case "CC" : submitVerificationCode(); break;
                        case "SU" : submitSignUp(); break;
                    }
                }
            }
        });
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        session = PreferenceHub.getInstance(context);
        // Cleared on each creation, so a true value left by an earlier instance is not taken for
        // this attempt's result.
        accountCreated = false;
    }

    //sign up task
    private class SignUpTask extends ApiRequestTask{
        SignUpTask(){
            super(context, ConfigLoadTask.signUpUrl);
            // Hides any earlier error when the task is built, which happens only after every check
            // has passed.
            errorText.setVisibility(View.GONE);
        }

        @Override
        public void onResponse(String response) {
            // Only "4" is a known failure code; every other reply is parsed as JSON, so a non-JSON
            // reply ends in the catch with the server-error text.
            switch (response){
                case "4":
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(context.getResources().getString(R.string.serverErrorTryLater));
                    break;
                default:
                    try {
                        // The JSONObject is built first, so a reply that fails to parse changes no
                        // saved state and shows no profile.
                        JSONObject obj = new JSONObject(response);
                        String loginType = context.getResources().getString(R.string.tiktim);
                        session.getLogin().setLoginType(loginType);
                        session.saveLogin(obj, email, password);
                        accountCreated = true;
                        Bundle args = new Bundle();
                        args.putBoolean("boom", true);
                        ProfileFragment profile = new ProfileFragment();
                        profile.setArguments(args);
                        AH.showFragment(profile);
                    } catch (JSONException e) {
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText(context.getResources().getString(R.string.serverErrorTryLater));
                    }
                    break;
            }
        }
    }

    //verification code
    private class VerifyCodeTask extends ApiRequestTask{
        VerifyCodeTask(){
            super(context, ConfigLoadTask.checkEmailUrl);
            errorText.setVisibility(View.GONE);
        }

        @Override
        public void onResponse(String response) {
            // Reply "3" moves to the password step like CheckEmailTask's "1", except that the
            // email row and login link stay visible.
            switch (response){
                case "0":
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(context.getResources().getString(R.string.invalidVerificationCode));
                    break;
                case "3": //allow to continue
                    signUpStep = "SU";
                    verifiedRow.setVisibility(View.VISIBLE);
                    passwordRow.setVisibility(View.VISIBLE);
                    codeField.setVisibility(View.GONE);
                    codeRow.setVisibility(View.GONE);
                    proceedButton.setText(context.getResources().getString(R.string.signUp));
                    passwordField.requestFocus();
                    break;
                default:
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(context.getResources().getString(R.string.serverErrorTryLater));
                    break;
            }
        }
    }

    private class CheckEmailTask extends ApiRequestTask{
        CheckEmailTask(Context context, String url){super(context, url);}

        @Override
        public void onResponse(String response) {
            // Any reply other than "1", a server failure included, shows the email-already-exists
            // message.
            switch (response){
                case "1": //email is available
                    // Hides the email row and login link so the checked email stays fixed, then
                    // shows the password fields and sets the step to "SU".
                    emailRow.setVisibility(View.GONE);
                    loginLink.setVisibility(View.GONE);
                    signUpStep = "SU";
                    verifiedRow.setVisibility(View.VISIBLE);
                    passwordRow.setVisibility(View.VISIBLE);
                    codeField.setVisibility(View.GONE);
                    codeRow.setVisibility(View.GONE);
                    proceedButton.setText(context.getResources().getString(R.string.signUp));
                    passwordField.requestFocus();
                    break;
                default:
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(context.getResources().getString(R.string.emailAlreadyExists));
                    break;
            }
        }
    }

}
