/*
 * Builds and immediately shows a dialog where the signed-in user types a new nick name, then sends
 * it with the stored username and password through an ApiRequestTask. The constructor wires the
 * views, keeps Continue disabled until the text reaches six characters, and takes over the
 * button's click so the dialog stays open across failed tries. submitNickName validates the name
 * and starts NickNameChangeTask, whose constructor shows the progress bar and whose callbacks hide
 * it. On a success response the stored login is updated, the subclass's onNameChanged runs, and
 * the dialog is dismissed.
 */
package com.elvolor.tiktim.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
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
 * Constructing an instance is enough to show the dialog; there is no separate open call, and
 * subclasses must implement onNameChanged.
 */
public abstract class ChangeNickNameDialog {
    private android.support.v7.app.AlertDialog dialog;
    private Context context;
    private final EditText nickNameInput;
    private final TextView invalidNameText;
    private final ProgressBar progressBar;
    /**
     * Supplies the stored login and the request parameter keys; the same login object receives the
     * new nick name on success.
     */
    private final PreferenceHub accountManager;

    public ChangeNickNameDialog(Context context) {
        this.context = context;
        accountManager = PreferenceHub.getInstance(context);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.changeName));
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE ) ;
        assert inflater != null;
        View view = inflater.inflate(R.layout.dialog_change_nick_name_,  null);
        nickNameInput = view.findViewById(R.id.etNickName);
        invalidNameText = view.findViewById(R.id.tvInvalidName);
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
        // show() must come before the getButton calls below, because AlertDialog creates its
        // buttons only when shown and getButton returns null before that.
        dialog.show();
        // post queues the AH call on the input's message queue, so it runs after the freshly shown
        // dialog has been attached and laid out.
        nickNameInput.post(new Runnable() {
            @Override
            public void run() {
                AH.showKeyboard();
            }
        });
        // the positive button keeps the dialog open until the request succeeds
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        // A View listener on the button replaces the dialog's own handler, which would dismiss the
        // dialog after any click; here the dialog closes only from onResponse.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    submitNickName();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
        nickNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: five characters keep Continue disabled and the sixth enables it. Length
                // only gates the button; the full username rules are checked again on submit.
                if (s.length() < 6) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Hides any earlier error first, so a retry that passes validation shows no stale message.
     */
    private void submitNickName() throws UnsupportedEncodingException {
        String nickName = nickNameInput.getText().toString();
        invalidNameText.setVisibility(View.GONE);
        if (SettingsActivity.isValidUsername(nickName)) {
            // Creating the task already shows the progress bar, before any parameter is added.
            NickNameChangeTask nickNameChangeTask = new NickNameChangeTask(context, ConfigLoadTask.changeNickNameUrl);
            // Only the nick name comes from this dialog; username and password are taken from the
            // stored login.
            nickNameChangeTask.addParam(accountManager.getService().getNickNameKey(), nickName)
                    .addParam(accountManager.getService().getPasswordKey(), accountManager.getLogin().getPassword())
                    .addParam(accountManager.getService().getUsernameKey(), accountManager.getLogin().getUsername());
            nickNameChangeTask.setShowError(true);
            nickNameChangeTask.execute();
        } else {
            invalidNameText.setVisibility(View.VISIBLE);
        }
    }

    /**
     *
     * @param nickName the new nick name
     */
    public abstract void onNameChanged(String nickName);

    private class NickNameChangeTask extends ApiRequestTask {
        NickNameChangeTask(Context context, String url) {
            super(context, url);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onResponse(String response) {
            progressBar.setVisibility(View.GONE);
            // Response "0" toasts a server error, "3" commits the change, and any other string
            // only hides the progress bar and leaves the dialog open for another try.
            switch (response) {
                case "0":
                    Toast.makeText(context, context.getResources().getString(R.string.serverErrorTryLater), Toast.LENGTH_SHORT).show();
                    break;

                case "3":
                    Toast.makeText(context, context.getResources().getString(R.string.nameChanged),
                            Toast.LENGTH_SHORT).show();
                    // The nick name is read from the input again when the response arrives, and
                    // saved in the stored login before the subclass hook runs.
                    accountManager.getLogin().setNickName(nickNameInput.getText().toString());
                    onNameChanged(nickNameInput.getText().toString());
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
                    break;
            }
        }

        @Override
        public void onFailure(String cause) {
            // Hiding the bar here as well as in onResponse stops it whether the request answers or
            // fails.
            super.onFailure(cause);
            progressBar.setVisibility(View.GONE);
        }
    }
}
