/*
 * Shows an upgrade prompt whose message is chosen by sorryMode. Its continue button passes a
 * ProfileFragment to AH.showFragment for a logged-in user, or a LoginFragment otherwise.
 */
package com.elvolor.tiktim.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.elvolor.tiktim.AH;
import com.elvolor.tiktim.R;
import com.elvolor.tiktim.fragments.LoginFragment;
import com.elvolor.tiktim.fragments.ProfileFragment;
import com.elvolor.tiktim.settings.PreferenceHub;

public class UpgradeDialog {
    public static void showUpgradePrompt(final Context context, int sorryMode) {
        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(context);
        dialog.setTitle(context.getResources().getString(R.string.upgradeToPro));
        String message = "";
        // Modes 1, 2 and 4 pick the task, event and goal messages; any other value, such as 3,
        // keeps the empty message.
        switch (sorryMode) {
            case 1:
                message = context.getResources().getString(R.string.sorryTask);
                break;
            case 2:
                message = context.getResources().getString(R.string.sorryEvent);
                break;
            case 4:
                message = context.getResources().getString(R.string.sorryGoal);
                break;
        }
        dialog.setMessage(message);
        dialog.setPositiveButton(context.getResources().getString(R.string._continue), new android.content
                .DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Login state is read when the button is tapped, not when the prompt is built.
                if (PreferenceHub.getInstance(context).getLogin().isLoggedIn())
                    AH.showFragment(new ProfileFragment());
                else
                    AH.showFragment(new LoginFragment());
            }
        });
        dialog.create().show();
    }
}
