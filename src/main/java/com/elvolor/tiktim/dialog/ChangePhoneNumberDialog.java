/*
 * Shows a dialog where the user confirms their password and enters a new phone number, then sends
 * both with the stored username through an ApiRequestTask. The constructor builds and shows the
 * dialog at once and takes over the Continue button so failed checks keep it open.
 * submitPhoneNumber compares the typed password with the stored login, rejects an empty number,
 * and otherwise starts PhoneNumberChangeTask. On its success code the task saves the number in the
 * stored login, calls the subclass's onPhoneNumberChanged, and closes the dialog; other codes
 * toast a server error.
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
import com.elvolor.tiktim.settings.PreferenceHub;

import java.io.UnsupportedEncodingException;

/**
 * Constructing an instance shows the dialog; subclasses must implement onPhoneNumberChanged to
 * learn the saved number.
 */
public abstract class ChangePhoneNumberDialog {
    private android.support.v7.app.AlertDialog dialog;
    private Context context;
    private final EditText phoneNumberInput;
    private final EditText passwordInput;
    private final TextView invalidPasswordText;
    private final TextView invalidPhoneNumberText;
    private final ProgressBar progressBar;
    private final PreferenceHub accountManager;

    public ChangePhoneNumberDialog(Context context) {
        this.context = context;
        accountManager = PreferenceHub.getInstance(context);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.changePhoneNumber));
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE ) ;
        assert inflater != null;
        View view = inflater.inflate(R.layout.dialog_change_phone_number_,  null);
        phoneNumberInput = view.findViewById(R.id.etPhoneNumber);
        passwordInput = view.findViewById(R.id.etPassword);
        invalidPasswordText = view.findViewById(R.id.tvInvalidPassword);
        invalidPhoneNumberText = view.findViewById(R.id.tvInvalidPhoneNumber);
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
        phoneNumberInput.post(new Runnable() {
            @Override
            public void run() {
                AH.showKeyboard();
            }
        });
        // Replacing the button's click handler means the dialog closes only from the success
        // branch of onResponse.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPhoneNumber();
            }
        });
    }

    /**
     * Password is checked before the number, so a wrong password hides any problem with the number
     * until it is fixed.
     */
    private void submitPhoneNumber() {
        String phoneNumber = phoneNumberInput.getText().toString();
        invalidPasswordText.setVisibility(View.GONE);
        invalidPhoneNumberText.setVisibility(View.GONE);
        PreferenceHub accountManager = PreferenceHub.getInstance(context);
        // The typed password must equal the stored one exactly; a mismatch sets the text as well
        // as showing it, since the layout's own text is replaced here.
        if (!passwordInput.getText().toString().equals(accountManager.getLogin().getPassword())) {
            invalidPasswordText.setVisibility(View.VISIBLE);
            invalidPasswordText.setText(context.getResources().getString(R.string.passwordIsWrong));
        } else if (phoneNumber.length() == 0) {
            invalidPhoneNumberText.setVisibility(View.VISIBLE);
            invalidPhoneNumberText.setText(context.getResources().getString(R.string.invalidPhoneNumber));
        } else {
            PhoneNumberChangeTask phoneNumberChangeTask = new PhoneNumberChangeTask();
            try {
                // Sends the stored username, the number as typed, and the typed password, which
                // the first check proved equal to the stored one.
                phoneNumberChangeTask.addParam(accountManager.getService().getUsernameKey(), accountManager.getLogin().getUsername())
                        .addParam(accountManager.getService().getPhoneKey(), phoneNumber)
                        .addParam(accountManager.getService().getPasswordKey(), passwordInput.getText().toString());
            } catch (UnsupportedEncodingException ignored) {}
            phoneNumberChangeTask.execute();
        }
    }

    /**
     *
     * @param phoneNumber the new phone number
     */
    public abstract void onPhoneNumberChanged(String phoneNumber);

    private class PhoneNumberChangeTask extends ApiRequestTask {
        PhoneNumberChangeTask() {
            super(ChangePhoneNumberDialog.this.context, ConfigLoadTask.changePhoneUrl);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onResponse(String response) {
            progressBar.setVisibility(View.GONE);
            // "3" is the only success code here; any other response toasts a server error and
            // leaves the dialog open.
            switch (response) {
                case "3":
                    Toast.makeText(context, context.getResources().getString(R.string.phoneNumberChanged), Toast.LENGTH_SHORT).show();
                    // The number is read from the input again at response time and saved in the
                    // stored login before the subclass hook sees it.
                    accountManager.getLogin().setPhoneNumber(phoneNumberInput.getText().toString());
                    onPhoneNumberChanged(phoneNumberInput.getText().toString());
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
                    break;
            }
        }

        @Override
        public void onFailure(String cause) {
            // Stops the progress bar on failure, matching onResponse.
            super.onFailure(cause);
            progressBar.setVisibility(View.GONE);
        }
    }
}
