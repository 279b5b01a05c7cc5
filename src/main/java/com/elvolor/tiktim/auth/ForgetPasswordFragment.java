/*
 * Lets the user ask for a password reset by email. The submit button checks the address format
 * first and shows a warning when the check fails, while the resend link posts the field's text
 * without that check; both post to the forgotten-password URL. Either action goes ahead only while
 * LoginFragment.isBusy is true, and otherwise a waiting-for-network toast is shown. The server's
 * reply code leads either to the empty onEmailSent hook, after the address is saved in the static
 * savedEmail, or to a red warning message.
 */
package com.elvolor.tiktim.auth;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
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

public class ForgetPasswordFragment extends Fragment {

    private View rootView;
    private Context context;
    private EditText emailField;
    private TextView loginLink, resendLink, warningText;
    private Button submitButton;
    /**
     * Set only on a "5" reply; being static, it stays available after this fragment is gone.
     */
    public static String savedEmail;

    public ForgetPasswordFragment() {
    }

    /**
     * Needs rootView to be inflated first.
     */
    private void bindViews() {
        emailField = rootView.findViewById(R.id.etEmail);
        loginLink = rootView.findViewById(R.id.tvLogin);
        resendLink = rootView.findViewById(R.id.tvResendLink);
        warningText = rootView.findViewById(R.id.tvWarning);
        submitButton = rootView.findViewById(R.id.btnSubmit);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_forget_password, container, false);

        bindViews();

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (LoginFragment.isBusy) {
                    validateAndSubmit();
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.waitingForNetwork), Toast.LENGTH_SHORT).show();
                }
            }
        });

        loginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoginClicked();
            }
        });

        resendLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resend posts whatever is in the field, with no format check.
                if (LoginFragment.isBusy) {
                    sendResetEmail();
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.waitingForNetwork), Toast.LENGTH_SHORT).show();
                }
            }
        });

        return rootView;
    }

    public void onLoginClicked() {
        // called when the login link is clicked; empty by default
    }

    private void validateAndSubmit() {
        // A valid address hides any earlier warning before the request is sent; an invalid one
        // shows the invalid-format text and sends nothing.
        if (SettingsActivity.isValidEmail(emailField.getText().toString())) {
            warningText.setVisibility(View.GONE);
            sendResetEmail();
        } else {
            warningText.setVisibility(View.VISIBLE);
            warningText.setText(context.getResources().getString(R.string.invalidEmailForm));
        }
    }

    private void sendResetEmail() {
        ResetRequestTask req = new ResetRequestTask();
        try {
            // The parameter name comes from the service config; if addParam throws
            // UnsupportedEncodingException, the exception is dropped and the request is still
            // sent.
            req.addParam(PreferenceHub.getInstance(context).getService().getEmailKey(), emailField.getText().toString());
        } catch (UnsupportedEncodingException ignored) {
        }
        req.setShowProgress(true);
        req.setShowError(true);
        req.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken here and used by the listeners and the request task, so onCreate must run before
        // any click.
        context = getContext();
    }

    public void onEmailSent() {
        // called after the server accepted the request; empty by default
    }

    private class ResetRequestTask extends ApiRequestTask {

        ResetRequestTask() {
            // Being an inner class, it reads the fragment's context when it is constructed.
            super(context, ConfigLoadTask.forgotPasswordUrl);
        }

        @Override
        public void onResponse(String response) {
            // "5" means success, "0" a server error and "2" an unknown address; any other reply
            // leaves the screen unchanged.
            switch (response) {
                case "5":
                    // The field is read again when the response arrives, so any edit made while
                    // the request ran is what gets saved.
                    savedEmail = emailField.getText().toString();
                    onEmailSent();
                    break;
                case "0":
                    warningText.setVisibility(View.VISIBLE);
                    // Both error codes turn the warning red; the success case leaves the warning
                    // as it was.
                    warningText.setTextColor(ContextCompat.getColor(context, R.color.holo_red_light));
                    warningText.setText(context.getResources().getString(R.string.serverErrorTryLater));
                    break;
                case "2":
                    warningText.setVisibility(View.VISIBLE);
                    warningText.setTextColor(ContextCompat.getColor(context, R.color.holo_red_light));
                    warningText.setText(context.getResources().getString(R.string.emailDoesNotExist));
                    break;
            }
        }
    }
}
