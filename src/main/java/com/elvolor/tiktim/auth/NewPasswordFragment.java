/*
 * Lets a user who asked for a password reset enter the emailed six-character code and a new
 * password twice, then posts them, or asks the server to send the code again. The email is copied
 * once in onCreate from ForgetPasswordFragment.savedEmail, and onCreate also shows the code-sent
 * dialog. Both buttons act only while the isBusy flag on the fragments package LoginFragment is
 * true. A reply of "3" sets the static emailConfirmed flag, which LoginFragment reads to prefill
 * the email and show a confirmed banner, and then calls the login hook.
 */
package com.elvolor.tiktim.auth;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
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
import com.elvolor.tiktim.fragments.LoginFragment;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.settings.PreferenceHub;

import java.io.UnsupportedEncodingException;

public class NewPasswordFragment extends Fragment {

    private TextView loginLink, resendCodeLink, invalidPasswordText, invalidCodeText;
    private EditText codeField, passwordField, confirmPasswordField;
    private Button proceedButton;
    /**
     * Static so it outlives this fragment; LoginFragment reads it and sets it back to false.
     */
    public static boolean emailConfirmed = false;
    /**
     * Copied once in onCreate, so a later change to savedEmail, such as LoginFragment clearing it,
     * does not affect it.
     */
    private String email;

    private View rootView;
    private Context context;
    private PreferenceHub session;

    private void bindViews(){
        codeField = rootView.findViewById(R.id.etCode);
        passwordField = rootView.findViewById(R.id.etPassword);
        confirmPasswordField = rootView.findViewById(R.id.etPassword2);
        invalidCodeText = rootView.findViewById(R.id.tvInvalidCode);
        invalidPasswordText = rootView.findViewById(R.id.tvInvalidPassword);
        loginLink = rootView.findViewById(R.id.tvLogin);
        resendCodeLink = rootView.findViewById(R.id.tvResendCode);
        proceedButton = rootView.findViewById(R.id.btnProceed);
    }

    /**
     * Sends only the email; ResendCodeTask handles the reply and clears the form whatever the
     * reply is.
     */
    private void requestResetCode(){
        ResendCodeTask task = new ResendCodeTask();
        try {
            task.addParam(session.getService().getEmailKey(), email);
        }catch (UnsupportedEncodingException ignore){}
        task.setShowProgress(true);
        task.execute();
    }

    /**
     * Both warnings are hidden first, then checks run in order and the first failure stops the
     * chain. For example, code "12345" has length 5, so only the code warning appears and nothing
     * is sent. The email warning reuses the password warning view.
     */
    private void submitNewPassword(){
        invalidCodeText.setVisibility(View.GONE);
        invalidPasswordText.setVisibility(View.GONE);
        if(!SettingsActivity.isValidEmail(email)){
            invalidPasswordText.setVisibility(View.VISIBLE);
            invalidPasswordText.setText(context.getResources().getString(R.string.invalidEmailForm));
        }else if(codeField.getText().toString().length()!=6){
            invalidCodeText.setVisibility(View.VISIBLE);
        }else if(!passwordField.getText().toString().equals(confirmPasswordField.getText().toString())){
            invalidPasswordText.setVisibility(View.VISIBLE);
            invalidPasswordText.setText(context.getResources().getString(R.string.thesePasswordsDoNotMatch));
        }else if(!SettingsActivity.isValidPassword(passwordField.getText().toString())) {
            invalidPasswordText.setVisibility(View.VISIBLE);
            invalidPasswordText.setText(context.getResources().getString(R.string.passwordIsNotStrongEnough));
        }else{
            // The task reads email, code and password in its constructor, so it sends the values
            // present at this click.
            ResetPasswordTask task = new ResetPasswordTask();
            task.setShowProgress(true);
            task.execute();
        }
    }

    /**
     * Its single button only closes it, and being non-cancelable, a tap outside does not.
     */
    private void showCodeSentDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setMessage(context.getResources().getString(R.string.weJustEmailedYouACode));
        //ok button
        builder.setPositiveButton(context.getResources().getString(R.string._continue), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    /**
     * Empty hook called by the login link and after a successful reset; navigation comes from an
     * override.
     */
    public void onLoginClick(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_new_password, container, false);
        bindViews();
        loginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginClick();
            }
        });
        resendCodeLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both actions run only while isBusy is true; when it is false, the waiting toast
                // shows instead.
                if (!LoginFragment.isBusy) {
                    Toast.makeText(context, context.getResources().getString(R.string.waitingForNetwork), Toast.LENGTH_SHORT).show();
                } else {
                    requestResetCode();
                }
            }
        });
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!LoginFragment.isBusy) {
                    Toast.makeText(context, context.getResources().getString(R.string.waitingForNetwork), Toast.LENGTH_SHORT).show();
                } else {
                    submitNewPassword();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        // Read before the view exists, so the email is set before any button can be pressed.
        email = ForgetPasswordFragment.savedEmail;
        session = PreferenceHub.getInstance(context);
        //dialog that confirmation code has been sent to your email
        showCodeSentDialog();
    }

    //reset password task
    private class ResetPasswordTask extends ApiRequestTask{
        /**
         * Parameters are added in the constructor from the fields as they are when the task is
         * built; an encoding failure is swallowed and the task still runs.
         */
        ResetPasswordTask(){
            super(context, ConfigLoadTask.resetPasswordUrl);
            try {
                addParam(session.getService().getEmailKey(), email)
                        .addParam(session.getService().getCodeKey(), codeField.getText().toString())
                        .addParam(session.getService().getPasswordKey(), passwordField.getText().toString());
            } catch (UnsupportedEncodingException ignore) {}
        }

        @Override
        public void onResponse(String response) {
            // Replies other than "0", "1" and "3" change nothing on screen.
            switch (response){
                case "0": //server error
                    invalidPasswordText.setVisibility(View.VISIBLE);
                    invalidPasswordText.setText(context.getResources().getString(R.string.serverErrorTryLater));
                    break;
                case "1": //code is invalid
                    invalidCodeText.setVisibility(View.VISIBLE);
                    break;
                case "3": //password reset
                    // Set before the hook, so LoginFragment sees it when its view is next created.
                    emailConfirmed = true;
                    //redirect to login
                    onLoginClick();
                    break;
            }
        }
    }

    //resend reset code task
    private class ResendCodeTask extends ApiRequestTask{
        ResendCodeTask(){super(context, ConfigLoadTask.forgotPasswordUrl);}

        @Override
        public void onResponse(String response) {
            //reset all fields
            try {
                invalidPasswordText.setVisibility(View.GONE);
                invalidCodeText.setVisibility(View.GONE);
                codeField.setText(null);
                passwordField.setText(null);
                confirmPasswordField.setText(null);
            }catch (Exception ignore){}
            // Only "0", "2" and "5" give feedback; any other reply leaves just the cleared form.
            switch (response){
                case "0": //server error
                    Toast.makeText(context, context.getResources().getString(R.string.serverErrorTryLater), Toast.LENGTH_SHORT).show();
                    break;
                case "2": //email not found
                    Toast.makeText(context, context.getResources().getString(R.string.emailDoesNotExist), Toast.LENGTH_SHORT).show();
                    break;
                case "5": //code sent
                    showCodeSentDialog();
                    break;
            }
        }
    }

}
