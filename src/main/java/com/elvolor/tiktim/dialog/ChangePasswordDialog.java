/*
 * Shows a dialog that checks the typed current password against the stored login, checks that the
 * new password is typed twice the same and strong enough, and then sends the change with an
 * ApiRequestTask. The constructor builds and shows the dialog at once and takes over the Continue
 * button so failed checks leave it open. submitPassword runs the checks in a fixed order and shows
 * one error text for the first that fails. PasswordChangeTask shows the progress bar while running
 * and, on its one success code, stores the new password locally and closes the dialog.
 */
package com.elvolor.tiktim.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvolor.tiktim.AH;
import com.elvolor.tiktim.R;
import com.elvolor.tiktim.download.ApiRequestTask;
import com.elvolor.tiktim.download.ConfigLoadTask;
import com.elvolor.tiktim.download.DelayedTask;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.settings.PreferenceHub;

import java.io.UnsupportedEncodingException;

/**
 * Unlike the nick name and phone dialogs it has no abstract hook; success shows only as a toast
 * and the updated stored login.
 */
public class ChangePasswordDialog {
    private android.support.v7.app.AlertDialog dialog;
    private Context context;
    private final EditText passwordInput;
    private final EditText passwordConfirmInput;
    private final EditText currentPasswordInput;
    private final TextView invalidPasswordText;
    private final TextView invalidPasswordConfirmText;
    private final ProgressBar progressBar;
    private final PreferenceHub accountManager;

    public ChangePasswordDialog(Context context) {
        this.context = context;
        accountManager = PreferenceHub.getInstance(context);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.changePassword));
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE ) ;
        assert inflater != null;
        View view = inflater.inflate(R.layout.dialog_change_password_,  null);
        currentPasswordInput = view.findViewById(R.id.etCurrentPassword);
        passwordInput = view.findViewById(R.id.etPassword);
        passwordConfirmInput = view.findViewById(R.id.etPassword2);
        invalidPasswordText = view.findViewById(R.id.tvInvalidPassword);
        invalidPasswordConfirmText = view.findViewById(R.id.tvInvalidPassword2);
        progressBar = view.findViewById(R.id.progressBar);
        builder.setView(view);
        builder.setPositiveButton(context.getResources().getString(R.string._continue), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // replaced once the dialog is shown
            }
        });
        builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // dismiss the keyboard after a short delay
                new DelayedTask(150L) {
                    @Override
                    public void onDelayElapsed() {
                        AH.toggleKeyboard();
                        AH.hideKeyboard();
                    }
                }.execute();
            }
        });
        dialog = builder.create();
        dialog.show();
        currentPasswordInput.post(new Runnable() {
            @Override
            public void run() {
                AH.showKeyboard();
            }
        });
        // Replacing the button's click handler keeps the dialog open after a failed check; unlike
        // the nick name dialog, Continue is enabled from the start.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPassword();
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure, each after both error texts have been
     * hidden, so at most one message shows per press.
     */
    private void submitPassword() {
        String currentPassword = currentPasswordInput.getText().toString();
        invalidPasswordText.setVisibility(View.GONE);
        invalidPasswordConfirmText.setVisibility(View.GONE);
        // The current password must be non-empty and equal the stored one; both failures share one
        // message. Example: stored "abc", typed "abd" shows invalidPasswordText and sends nothing.
        if (currentPassword.equals("") || !accountManager.getLogin().getPassword().equals(currentPasswordInput.getText().toString())) {
            invalidPasswordText.setVisibility(View.VISIBLE);
        } else if (!passwordInput.getText().toString().equals(passwordConfirmInput.getText().toString())) {
            invalidPasswordConfirmText.setVisibility(View.VISIBLE);
            invalidPasswordConfirmText.setText(context.getResources().getString(R.string.thesePasswordsDoNotMatch));
        } else if (!SettingsActivity.isValidPassword(passwordConfirmInput.getText().toString())) {
            invalidPasswordConfirmText.setVisibility(View.VISIBLE);
            invalidPasswordConfirmText.setText(context.getString(R.string.passwordIsNotStrongEnough));
        } else {
            // The task's constructor shows the progress bar as soon as it is created.
            PasswordChangeTask passwordChangeTask = new PasswordChangeTask();
            try {
                // The current password sent is the stored one, which the first check proved equal
                // to the typed one; the new password comes from the confirm field.
                passwordChangeTask.addParam(accountManager.getService().getUsernameKey(), accountManager.getLogin().getUsername())
                        .addParam(accountManager.getService().getPasswordKey(), accountManager.getLogin().getPassword())
                        .addParam(accountManager.getService().getNewPasswordKey(), passwordConfirmInput.getText().toString());
            } catch (UnsupportedEncodingException ignored) {}
            passwordChangeTask.execute();
        }
    }

    private class PasswordChangeTask extends ApiRequestTask {
        PasswordChangeTask() {
            super(ChangePasswordDialog.this.context, ConfigLoadTask.changePasswordUrl);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onResponse(String response) {
            progressBar.setVisibility(View.GONE);
            // Only "9" counts as success; every other response toasts a server error and keeps the
            // dialog open with its input.
            switch (response) {
                case "9":
                    // After this, the first check of a later change compares against the new
                    // password.
                    accountManager.getLogin().setPassword(passwordConfirmInput.getText().toString());
                    Toast.makeText(context, context.getResources().getString(R.string.passwordChanged),
                            Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    new DelayedTask(150L) {
                        @Override
                        public void onDelayElapsed() {
                            AH.toggleKeyboard();
                            AH.hideKeyboard();
                        }
                    }.execute();
                    break;

                default:
                    Toast.makeText(context, context.getResources().getString(R.string.serverErrorTryLater), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(String cause) {
            // Stops the progress bar when the request fails, as onResponse does when it answers.
            super.onFailure(cause);
            progressBar.setVisibility(View.GONE);
        }
    }
}
