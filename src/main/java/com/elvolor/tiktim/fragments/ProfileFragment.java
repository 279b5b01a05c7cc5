/*
 * Shows the signed-in user's profile from the PreferenceHub session: email, phone, nickname,
 * verification badge and a tier row driven by getCounterH() and getCounterI(). It also opens
 * dialogs that edit those values and handles sign-out. onCreate keeps the host activity.
 * onCreateView fills the views from stored login data and starts a ProfileLoadTask, whose
 * onIndexReceived callback sets networkReady and repaints the pro rows. Most actions wait for that
 * flag. Sign-out first drains the SyncQueue with concurrent ProfileSyncTask instances, then clears
 * the session and leaves through the activity's back press, with other code seeing progress
 * through the public static flags.
 */
package com.elvolor.tiktim.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvolor.tiktim.AH;
import com.elvolor.tiktim.R;
import com.elvolor.tiktim.auth.SignUpFragment;
import com.elvolor.tiktim.database.SyncQueue;
import com.elvolor.tiktim.dialog.ChangeNickNameDialog;
import com.elvolor.tiktim.dialog.ChangePasswordDialog;
import com.elvolor.tiktim.dialog.ChangePhoneNumberDialog;
import com.elvolor.tiktim.dialog.DetailsDialog;
import com.elvolor.tiktim.dialog.ProGiftDialog;
import com.elvolor.tiktim.download.ApiRequestTask;
import com.elvolor.tiktim.download.ConfigLoadTask;
import com.elvolor.tiktim.download.TypeSyncTask;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.settings.PreferenceHub;

public class ProfileFragment extends Fragment {
    /**
     * These flags are static, so every instance shares them and other classes can read them.
     * networkReady and nickNameChanged are reset to false in each onCreateView. created is set
     * true in onCreate and never cleared here.
     */
    public static boolean created, networkReady, nickNameChanged;
    public static boolean signingOut;
    @SuppressLint("StaticFieldLeak")
    public static Toolbar toolbar;
    private AppCompatActivity activity;
    private Context context;
    private PreferenceHub session;
    private TextView nickNameView, phoneView, proView, detailsView;
    private View proIcon;
    private RelativeLayout upgradedView;
    /**
     * Read from the "boom" argument. It decides whether removeLoginAfterSignUp does anything.
     */
    private boolean openedAfterSignUp;
    // Set by the sync task that signs out, so the tasks finishing after it do not sign out again.
    private boolean signedOut;

    /**
     * Asks for confirmation before signOut() runs. The negative listener is empty, so "no" only
     * dismisses the dialog and keeps the session.
     */
    private void showSignOutDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.signOut));
        builder.setMessage(context.getResources().getString(R.string.areYouSure));
        builder.setPositiveButton(context.getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        signOut();
                    }
                });
        builder.setNegativeButton(context.getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        builder.create().show();
    }

    /**
     * Pending sync items decide the path. If the queue is non-empty, six sync tasks upload them
     * before the session is cleared. If it is empty, the session is cleared at once, but only
     * after the load task has reported in.
     */
    private void signOut() {
        SyncQueue syncQueue = new SyncQueue(context);
        syncQueue.open();
        if (syncQueue.getCount() > 0) {
            // Both the live connectivity check and the load task's networkReady flag must pass.
            // With items queued and either one false, only a toast is shown and nothing is
            // cleared.
            if (ApiRequestTask.isNetworkAvailable(context) && networkReady) {
                final ProgressDialog progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(context.getResources().getString(R.string.pleaseWait));
                progressDialog.show();
                // One task per id from 0 through 5 shares the same queue and progress dialog.
                // THREAD_POOL_EXECUTOR lets them run in parallel instead of one after another on
                // the default serial executor. Each finish is handled in
                // ProfileSyncTask.onFinished.
                for (int i = 0; i < 6; i++) {
                    new ProfileSyncTask(context, i, syncQueue, progressDialog).
                            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.noInternetConnection), Toast.LENGTH_SHORT).show();
            }
        } else {
            // With an empty queue there is nothing to upload, so the live connectivity check is
            // skipped and only networkReady is required.
            if (networkReady) {
                session.clearAll();
                // signingOut is set before leaving. onCreate(Bundle) resets it to false when a new
                // instance is set up.
                signingOut = true;
                activity.onBackPressed();
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.waitingForNetwork), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Acts only when the fragment was opened with the "boom" argument set to true; otherwise this
     * call does nothing.
     */
    public void removeLoginAfterSignUp() {
        if (openedAfterSignUp) {
            AH.removeLoginFragment();
        }
    }

    /**
     * Runs after onCreate in the fragment lifecycle, so activity is already set when
     * setSupportActionBar is called below.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pages_fragment_profile_main, container, false);
        context = getContext();

        //Sets Session Variables
        SettingsActivity settingsActivity = new SettingsActivity(context);
        // The language is applied from the stored config before any strings are read from
        // resources below.
        session = PreferenceHub.getInstance(context);
        settingsActivity.setLanguage(session.getConfig().getLanguage());
        networkReady = false;
        nickNameChanged = false;

        // Get arguments
        try {
            openedAfterSignUp = getArguments().getBoolean("boom", false);
        } catch (Exception e) {
            openedAfterSignUp = false;
        }

        //Setup Toolbar
        toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.profile));
        activity.setSupportActionBar(toolbar);

        View approved = rootView.findViewById(R.id.viewApproved);

        // Only state 1 gets the approval icon. Every other value, 0 included, shows the
        // not-approved icon.
        if (session.getLogin().getVerificationState() == 1) {
            approved.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_approval));
        } else {
            approved.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_not_approved));
        }

        // Check Pro Version
        new ProfileLoadTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Sets Toolbar Icon
        if (settingsActivity.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_left);
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_right);
        }

        // Toolbar Navigation On Click Listener
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });

        //View Variables
        final TextView emailView = rootView.findViewById(R.id.tvEmail);
        phoneView = rootView.findViewById(R.id.tvPhoneNumber);
        nickNameView = rootView.findViewById(R.id.tvNickName);

        //Linear Layouts
        LinearLayout setNickName = rootView.findViewById(R.id.llNickName);
        LinearLayout setPassword = rootView.findViewById(R.id.llChangePassword);
        LinearLayout setPhone = rootView.findViewById(R.id.llPhoneNumber);
        LinearLayout setEmail = rootView.findViewById(R.id.llChangeEmail);
        upgradedView = rootView.findViewById(R.id.llUpgraded);

        //Text Views
        proView = rootView.findViewById(R.id.tvPro);
        detailsView = rootView.findViewById(R.id.tvDetails);

        //Icon View
        proIcon = rootView.findViewById(R.id.viewPro);

        // Set Views
        emailView.setText(session.getLogin().getEmail());
        phoneView.setText(session.getLogin().getPhoneNumber());
        nickNameView.setText(session.getLogin().getNickName());
        // Both pro rows start hidden. The counterI check below then shows exactly one of them.
        upgradedView.setVisibility(View.GONE);
        proView.setVisibility(View.GONE);

        // Values 1 to 4 each set the tier label, colour and icon. Any other value leaves the
        // layout's defaults in place.
        switch (session.getLogin().getCounterH()) {
            case 1:
                detailsView.setText(context.getResources().getString(R.string.Gift));
                detailsView.setTextColor(ContextCompat.getColor(context, R.color.pink));
                proIcon.setBackgroundResource(R.drawable.ic_gift);
                break;
            case 2:
                detailsView.setText(context.getResources().getString(R.string.Silver));
                detailsView.setTextColor(ContextCompat.getColor(context, R.color.sliver));
                proIcon.setBackgroundResource(R.drawable.ic_trophy_silver);
                break;
            case 3:
                detailsView.setText(context.getResources().getString(R.string.Gold));
                detailsView.setTextColor(ContextCompat.getColor(context, R.color.gold));
                proIcon.setBackgroundResource(R.drawable.ic_trophy_gold);
                break;
            case 4:
                detailsView.setText(context.getResources().getString(R.string.Diamond));
                detailsView.setTextColor(ContextCompat.getColor(context, R.color.diamond));
                proIcon.setBackgroundResource(R.drawable.ic_diamond_pro);
                break;
            default:
                break;
        }

        // Runs after the switch so it overrides the tier colour. For example, counterH 3 with
        // counterI -1 ends with the Gold text in black and no icon. Because -1 is not 0, the
        // upgraded row is shown below.
        if (session.getLogin().getCounterI() == -1) {
            proIcon.setVisibility(View.GONE);
            detailsView.setTextColor(ContextCompat.getColor(context, R.color.black));
        }

        // Only counterI 0 shows the upgrade offer. Every other value, including -1, shows the
        // upgraded row instead. onIndexReceived later redoes this choice from its own id.
        if (session.getLogin().getCounterI() == 0) {
            proView.setVisibility(View.VISIBLE);
        } else {
            upgradedView.setVisibility(View.VISIBLE);
        }

        //Listeners To Set Nick Name And Register To Pro Version
        setNickName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (networkReady) {
                    new NickNameEditor(context);
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.waitingForNetwork), Toast.LENGTH_SHORT).show();
                }
            }
        });

        setPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (networkReady) {
                    new ChangePasswordDialog(context);
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.waitingForNetwork), Toast.LENGTH_SHORT).show();
                }
            }
        });

        setPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (networkReady) {
                    new PhoneEditor(context);
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.waitingForNetwork), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Buying needs both the network flag and a verified account. An unverified user is sent to
        // the verification dialog with the "pr" mode instead.
        proView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (networkReady) {
                    if (session.getLogin().getVerificationState() == 1) {
                        new ProUpgradeDialog(context).showProGift();
                    } else {
                        SettingsActivity.showVerificationDialog(context, session, "pr", false);
                    }
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.waitingForNetwork), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // This is the one row handler that does not wait for networkReady.
        upgradedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DetailsDialog(context).showDetails();
            }
        });

        // Acts only when the verification state is exactly 0. The badge above shows not-approved
        // for any value other than 1, but for other values this tap does nothing.
        setEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (session.getLogin().getVerificationState() == 0) {
                    SettingsActivity.showVerificationDialog(context, session, "pr", false);
                }
            }
        });


        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.act_profile, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Returns true for every item, so any selection is reported as handled. Only the signOut id
     * triggers an action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.signOut:
                showSignOutDialog();
                break;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activity = (AppCompatActivity) getActivity();
        created = true;
        // Cleared here so a new instance does not inherit a true value left by an earlier
        // sign-out.
        signingOut = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, not only the first, so returning to the fragment issues the
        // request again.
        ConfigLoadTask.sendRequest();
    }

    /**
     * Carries the shared queue and progress dialog into each task that signOut starts, so any of
     * them can close the dialog and finish sign-out.
     */
    private class ProfileSyncTask extends TypeSyncTask {
        private final SyncQueue syncQueue;
        private final ProgressDialog progressDialog;

        ProfileSyncTask(Context context, int id, SyncQueue storage, ProgressDialog pd) {
            super(context, id);
            syncQueue = storage;
            progressDialog = pd;
        }

        @Override
        public void onFinished() {
            // onFinished runs once per sync task. If items remain after every task has finished,
            // the dialog stays open and the session is kept. Only the first finish that sees the
            // queue empty signs out and leaves.
            if (!signedOut && syncQueue.getCount() == 0) {
                // Set before the other steps, so a task finishing later on the same instance skips
                // the block even while the back press is still in progress.
                signedOut = true;
                progressDialog.cancel();
                session.clearAll();
                signingOut = true;
                activity.onBackPressed();
            }
        }
    }

    /**
     * Reports back to this fragment through onIndexReceived. The subtitle it sets stays until
     * other code changes it.
     */
    private class ProfileLoadTask extends ConfigLoadTask {

        /**
         * The constructor writes to the static toolbar, so it must run after toolbar is assigned
         * in onCreateView(...).
         */
        ProfileLoadTask(Context context) {
            super(context);
            toolbar.setSubtitle(context.getResources().getString(R.string.waitingForNetwork));
        }

        @Override
        public void onIndexReceived(int id) {
            // networkReady is set on every index callback, whatever the id.
            networkReady = true;
            // An id of 0 brings back the upgrade offer. Any other id shows the upgraded row and
            // repaints the tier from the session values read at callback time.
            if (id == 0) {
                upgradedView.setVisibility(View.GONE);
                proView.setVisibility(View.VISIBLE);
            } else {
                upgradedView.setVisibility(View.VISIBLE);
                proView.setVisibility(View.GONE);

                switch (session.getLogin().getCounterH()) {
                    case 1:
                        // Each case makes the icon visible again, because an earlier counterI of
                        // -1 may have hidden it.
                        proIcon.setVisibility(View.VISIBLE);
                        detailsView.setText(context.getResources().getString(R.string.Gift));
                        detailsView.setTextColor(ContextCompat.getColor(context, R.color.pink));
                        proIcon.setBackgroundResource(R.drawable.ic_gift);
                        break;
                    case 2:
                        proIcon.setVisibility(View.VISIBLE);
                        detailsView.setText(context.getResources().getString(R.string.Silver));
                        detailsView.setTextColor(ContextCompat.getColor(context, R.color.sliver));
                        proIcon.setBackgroundResource(R.drawable.ic_trophy_silver);
                        break;
                    case 3:
                        proIcon.setVisibility(View.VISIBLE);
                        detailsView.setText(context.getResources().getString(R.string.Gold));
                        detailsView.setTextColor(ContextCompat.getColor(context, R.color.gold));
                        proIcon.setBackgroundResource(R.drawable.ic_trophy_gold);
                        break;
                    case 4:
                        proIcon.setVisibility(View.VISIBLE);
                        detailsView.setText(context.getResources().getString(R.string.Diamond));
                        detailsView.setTextColor(ContextCompat.getColor(context, R.color.diamond));
                        proIcon.setBackgroundResource(R.drawable.ic_diamond_pro);
                        break;
                    default:
                        break;
                }
                // Applied last, as in onCreateView, so -1 hides the icon and blackens the text
                // whichever tier case ran.
                if (session.getLogin().getCounterI() == -1) {
                    detailsView.setTextColor(ContextCompat.getColor(context, R.color.black));
                    proIcon.setVisibility(View.GONE);
                }
            }

            //Check for first installation
            if (SignUpFragment.accountCreated) {
                SettingsActivity.showVerificationDialog(context, session, "first", false);
            }

        }
    }

    /**
     * Ties a completed purchase back to this fragment's rows without waiting for another load
     * callback.
     */
    private class ProUpgradeDialog extends ProGiftDialog {
        ProUpgradeDialog(Context context) {
            super(context);
        }

        @Override
        public void onPurchaseDone() {
            // Swaps the same two rows that onIndexReceived toggles, here as if it had reported a
            // non-zero id.
            proView.setVisibility(View.GONE);
            upgradedView.setVisibility(View.VISIBLE);
        }
    }

    private class NickNameEditor extends ChangeNickNameDialog {

        NickNameEditor(Context context) {
            super(context);
        }

        @Override
        public void onNameChanged(String name) {
            nickNameView.setText(name);
            // The static flag lets other classes see that the name changed during this visit. The
            // next onCreateView resets it.
            nickNameChanged = true;
        }
    }

    private class PhoneEditor extends ChangePhoneNumberDialog {

        PhoneEditor(Context context) {
            super(context);
        }

        @Override
        public void onPhoneNumberChanged(String phoneNumber) {
            // Only the visible text is updated here. Any saving of the new number happens inside
            // ChangePhoneNumberDialog.
            phoneView.setText(phoneNumber);
        }
    }
}
