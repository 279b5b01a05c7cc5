/*
 * Hosts the app's single fragment container, plus the static helpers that other code calls to swap
 * fragments and to show or hide the soft keyboard. onCreate stores the activity, context, fragment
 * manager and root view in static fields that those helpers read, so the helpers need an instance
 * to have been created first. onCreate also applies first-run language defaults and picks the
 * first fragment from the launching intent's "execType" extra or a share action. Recognized speech
 * text is routed to whichever fragment is current by comparing class names, whether it arrives
 * through the listener callbacks or through an activity result. Back presses are routed the same
 * way in handleBack. Lifecycle methods start TiktimService with different exec type extras and run
 * PeriodicSyncTrigger on the thread pool.
 */
package com.elvolor.tiktim;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.elvolor.tiktim.auth.SignUpFragment;
import com.elvolor.tiktim.download.DelayedTask;
import com.elvolor.tiktim.download.PeriodicSyncTrigger;
import com.elvolor.tiktim.fragments.ClipboardsFragment;
import com.elvolor.tiktim.fragments.GoalsFragment;
import com.elvolor.tiktim.fragments.HomeFragment;
import com.elvolor.tiktim.fragments.InboxFragment;
import com.elvolor.tiktim.fragments.IntroductionFragment;
import com.elvolor.tiktim.fragments.LoginFragment;
import com.elvolor.tiktim.fragments.ManageCategoriesFragment;
import com.elvolor.tiktim.fragments.PrioritiesFragment;
import com.elvolor.tiktim.fragments.ProfileFragment;
import com.elvolor.tiktim.fragments.QuickNoteFragment;
import com.elvolor.tiktim.fragments.ShowEventFragment;
import com.elvolor.tiktim.fragments.ShowTaskFragment;
import com.elvolor.tiktim.fragments.SubGoalFragment;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.services.TiktimService;
import com.elvolor.tiktim.settings.PreferenceHub;
import com.elvolor.tiktim.state.AppState;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class AH extends AppCompatActivity implements RecognitionListener {
    /**
     * Carries the speech language as read from config in onCreate. A later change to that setting
     * is not reflected here until the next onCreate.
     */
    public static Intent speechIntent;
    /**
     * Created in onCreate, destroyed in onPause and created again in onResume, always with this
     * activity as its listener.
     */
    public static SpeechRecognizer speechRecognizer = null;
    /**
     * Set to this activity in onCreate. errorMessage and the keyboard helpers read it, so calling
     * them before any onCreate would dereference null.
     */
    public static Context appContext;
    /**
     * Passed to the keyboard visibility library by showFragment, onBackPressed and the keyboard
     * helpers to ask whether the keyboard is up.
     */
    public static AppCompatActivity currentActivity;
    /**
     * execType is reset to 0 in onCreate. frameId is the container id that every transaction
     * replaces into and that currentFragment() matches against; it is set in onCreate right after
     * setContentView.
     */
    public static int execType = 0, frameId;
    /**
     * Set in onCreate. showFragment and removeLoginFragment use it without a null check.
     */
    private static FragmentManager fragmentManager;
    /**
     * Set in onCreate. Three of the keyboard helpers also create it from appContext if it is still
     * null, but hideKeyboardNow does not.
     */
    private static InputMethodManager inputMethodManager;
    /**
     * Its window token is what hideKeyboard and hideKeyboardNow pass to hideSoftInputFromWindow.
     */
    private static View rootView;
    /**
     * Request code matched in onActivityResult for speech results. Being a final int with a
     * constant initializer, it is a compile-time constant and can serve as a case label.
     */
    private final int speechRequestCode = 100;
    /**
     * These names are compared exactly with the current fragment's class name to dispatch back
     * presses and speech results, so a subclass of a listed fragment does not match.
     */
    private final String prioritiesFragmentName = PrioritiesFragment.class.getName();
    private final String manageCategoriesFragmentName = ManageCategoriesFragment.class.getName();
    private final String inboxFragmentName = InboxFragment.class.getName();
    private final String subGoalFragmentName = SubGoalFragment.class.getName();
    private final String homeFragmentName = HomeFragment.class.getName();
    private final String profileFragmentName = ProfileFragment.class.getName();
    private final String goalsFragmentName = GoalsFragment.class.getName();
    private final String clipboardsFragmentName = ClipboardsFragment.class.getName();
    /**
     * Time of the last home-screen back press that showed the exit toast. onResume sets it 2000 ms
     * in the past, so the first press after resuming does not exit.
     */
    private long lastBackTime;
    /**
     * True when the activity was opened for a notification task or event, or for a share. Back
     * then finishes the activity instead of navigating.
     */
    private boolean launchedExternally;
    /**
     * Set from config in onCreate and cleared once the introduction fragment has been scheduled.
     */
    private boolean firstRun;
    private PreferenceHub settings;
    /**
     * Card shown when the recognizer is ready for speech, and hidden at end of speech or on error.
     */
    private CardView voiceCard;
    /**
     * Both animations are loaded in onCreate, after setContentView.
     */
    private Animation showAnimation, hideAnimation;

    /**
     * Use this method to show or switch between fragments.
     *
     * @param fragment new fragment to be shown.
     */
    public static void showFragment(Fragment fragment) {
        // The class name serves both as the tag that skips a fragment already in the manager and
        // as the back stack entry name. A second call with the same fragment class while one is
        // present therefore adds nothing.
        final Fragment showFragment = fragment;
        final String fragmentName = fragment.getClass().getName();
        // If the keyboard is up, it is hidden first and the transaction runs from onDelayElapsed
        // of a DelayedTask built with 100; otherwise the transaction commits immediately.
        boolean keyboardExists = net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent.isKeyboardVisible(currentActivity);
        if (keyboardExists) {
            new DelayedTask(100) {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Called in onPreExecute, before the delay starts, so the keyboard is already
                    // closing when the transaction runs.
                    hideKeyboardNow();
                }

                @Override
                public void onDelayElapsed() {
                    // The transaction is committed only when fragmentManager.findFragmentByTag(fragmentName)
                    // returns null. Keep this branch identical to the undelayed one below.
                    if (fragmentManager.findFragmentByTag(fragmentName) == null) {
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.addToBackStack(fragmentName);
                        // The transition style is read from the user config on each call, so a
                        // settings change applies to the next switch.
                        transaction.setTransition(PreferenceHub.getInstance(appContext).getConfig().getFragmentTransition());
                        // replace removes the fragments currently in frameId; because of
                        // addToBackStack, back restores them.
                        transaction.replace(frameId, showFragment, fragmentName);
                        transaction.commit();
                    }
                }
            }.execute();
        } else {
            if (fragmentManager.findFragmentByTag(fragmentName) == null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.addToBackStack(fragmentName);
                transaction.setTransition(PreferenceHub.getInstance(appContext).getConfig().getFragmentTransition());
                transaction.replace(frameId, showFragment, fragmentName);
                transaction.commit();
            }
        }
    }

    /**
     * Maps a SpeechRecognizer error constant to a localized string. Any other code, including 0,
     * falls back to the generic try-again message.
     */
    public static String errorMessage(int errno) {
        String message;
        switch (errno) {
            case SpeechRecognizer.ERROR_AUDIO:
                message = appContext.getResources().getString(R.string.audioRecordingError);
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                message = appContext.getResources().getString(R.string.clientSideError);
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                message = appContext.getResources().getString(R.string.insufficientPermissions);
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                message = appContext.getResources().getString(R.string.networkError);
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                message = appContext.getResources().getString(R.string.networkTimeout);
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                message = appContext.getResources().getString(R.string.noMatch);
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                message = appContext.getResources().getString(R.string.recognitionServiceBusy);
                break;
            case SpeechRecognizer.ERROR_SERVER:
                message = appContext.getResources().getString(R.string.errorFromServer);
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                message = appContext.getResources().getString(R.string.noSpeechInput);
                break;
            default:
                message = appContext.getResources().getString(R.string.didNotUnderstandPleaseTryAgain);
                break;
        }
        return message;
    }

    /**
     * Show keyboard.
     */
    public static void showKeyboard() {
        // Creates the manager from appContext on first use if onCreate has not set it yet.
        if (inputMethodManager == null)
            inputMethodManager = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles only when the library reports the keyboard hidden, so an already visible
        // keyboard is not toggled off.
        if (!net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent.isKeyboardVisible(currentActivity))
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Toggle keyboard off if visible.
     */
    public static void toggleKeyboard() {
        if (inputMethodManager == null)
            inputMethodManager = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the same toggle call as showKeyboard but only when the keyboard is visible, so in
        // practice it closes it.
        if (net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent.isKeyboardVisible(currentActivity))
            inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Hide keyboard if visible.
     */
    public static void hideKeyboard() {
        if (inputMethodManager == null)
            inputMethodManager = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses rootView's window token, so rootView must have been set by onCreate.
        if (net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent.isKeyboardVisible(currentActivity))
            inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    /**
     * Instantly hide keyboard.
     */
    public static void hideKeyboardNow() {
        // Has no visibility check and no lazy creation of the manager; both inputMethodManager and
        // rootView must already be set.
        inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    /**
     * Remove the login fragment and pop the back stack.
     */
    public static void removeLoginFragment() {
        // Expects a fragment tagged with LoginFragment's class name to be in the manager.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(fragmentManager.findFragmentByTag(LoginFragment.class.getName()));
        transaction.commit();
        // popBackStack is queued, so it runs after pending transactions such as the removal
        // committed above.
        fragmentManager.popBackStack();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static fields are reassigned on each create because they outlive any single activity
        // instance, and the static helpers read them.
        firstRun = false;
        // Set false again in onPause.
        AppState.ready = true;
        currentActivity = this;
        fragmentManager = getSupportFragmentManager();
        execType = 0;
        appContext = this;
        // This helper is used three times: to apply Latin digits now, to read the device language
        // display name on first run, and to apply the UI language before setContentView.
        SettingsActivity localeHelper = new SettingsActivity(appContext);
        settings = PreferenceHub.getInstance(appContext);
        localeHelper.setUseLatinDigits(settings.getConfig().isLatinDigitsEnabled());
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        launchedExternally = false;
        com.elvolor.tiktim.fragments.SettingsFragment.calendarChanged = false;
        // Starts TiktimService with exec type 2 on every create; onPause sends 3 and onResume
        // sends 4.
        Intent backgroundServiceIntent = new Intent(AH.this, TiktimService.class);
        backgroundServiceIntent.putExtra(TiktimService.execTypeKey, 2);
        startService(backgroundServiceIntent);
        // On first run the defaults depend on the device language display name. The one listed
        // name sets language and speech language to "fa" and calendar type 1. Any other name sets
        // both to "en" and leaves the calendar type unchanged.
        if (settings.getConfig().isFirstRun()) {
            firstRun = true;
            String defaultLanguage = localeHelper.getLanguageDisplayName();
            switch (defaultLanguage) {
                case "فارسی":
                    settings.getConfig().setLanguage("fa");
                    settings.getConfig().setCalendarType(1);
                    settings.getConfig().setSpeechLanguage("fa");
                    break;
                default:
                    settings.getConfig().setLanguage("en");
                    settings.getConfig().setSpeechLanguage("en");
                    break;
            }
            // Clearing the flag in config makes later creates skip this block; the local firstRun
            // carries the state on to the introduction step below.
            settings.getConfig().setFirstRun(false);
        }
        if (SignUpFragment.accountCreated)
            SettingsActivity.showVerificationDialog(appContext, settings, "first", false);
        // The language is applied before setContentView so the layout is inflated with it.
        localeHelper.setLanguage(settings.getConfig().getLanguage());
        setContentView(R.layout.activity_main);
        // frameId and rootView must be set before the showFragment calls below, which read them.
        frameId = R.id.frameLayout_mjk;
        rootView = findViewById(R.id.frameLayout_mjk);
        voiceCard = findViewById(R.id.cardViewVoice);
        showAnimation = AnimationUtils.loadAnimation(appContext, R.anim.show);
        hideAnimation = AnimationUtils.loadAnimation(appContext, R.anim.hide);
        // The "execType" extra chooses the first fragment. 1 opens a task and 2 opens an event,
        // each with the "id" extra (default 0) and fromNotification set. 0 or a missing extra
        // checks for a share. Any other value shows no fragment.
        switch (getIntent().getIntExtra("execType", 0)) {
            case 1:
                launchedExternally = true;
                Bundle taskBundle = new Bundle();
                taskBundle.putLong("id", getIntent().getLongExtra("id", 0L));
                taskBundle.putBoolean("fromNotification", true);
                ShowTaskFragment showTaskFragment = new ShowTaskFragment();
                showTaskFragment.setArguments(taskBundle);
                showFragment(showTaskFragment);
                break;
            case 2:
                launchedExternally = true;
                Bundle eventBundle = new Bundle();
                eventBundle.putLong("id", getIntent().getLongExtra("id", 0L));
                // An event also carries the "date" int extra, defaulting to 0 when absent.
                eventBundle.putInt("date", getIntent().getIntExtra("date", 0));
                eventBundle.putBoolean("fromNotification", true);
                ShowEventFragment showEventFragment = new ShowEventFragment();
                showEventFragment.setArguments(eventBundle);
                showFragment(showEventFragment);
                break;
            case 0:
                // A SEND intent opens the quick note with the shared subject and text; the break
                // inside this if skips the home fragment.
                if (getIntent().getAction() != null && getIntent().getAction().equals(android.content.Intent.ACTION_SEND)) {
                    launchedExternally = true;
                    Bundle bundle = new Bundle();
                    bundle.putString(android.content.Intent.EXTRA_SUBJECT, getIntent().getStringExtra(android.content.Intent.EXTRA_SUBJECT));
                    bundle.putString(android.content.Intent.EXTRA_TEXT, getIntent().getStringExtra(android.content.Intent.EXTRA_TEXT));
                    bundle.putBoolean("fromOut", true);
                    QuickNoteFragment quickNoteFragment = new QuickNoteFragment();
                    quickNoteFragment.setArguments(bundle);
                    showFragment(quickNoteFragment);
                    break;
                }

                showFragment(new HomeFragment());

                if (firstRun) {
                    // Records app version 16 in config on first run.
                    settings.getConfig().setAppVersion(16);
                    // The introduction is shown only after DelayedTask(50) elapses, so its
                    // transaction comes after the home one.
                    new DelayedTask(50) {
                        @Override
                        public void onDelayElapsed() {
                            showFragment(new IntroductionFragment());
                        }
                    }.execute();
                    firstRun = false;
                }
                break;
        }
        // The recognizer is built on each onCreate and rebuilt on each onResume. The speech
        // language is read from config once, at this point.
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        speechRecognizer.setRecognitionListener(this);
        speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, settings.getConfig().getSpeechLanguage());
    }

    /**
     * Handle back action which minimizes or hides / shows child elements
     */
    private void handleBack() {
        Fragment currentFragment = currentFragment();
        final String currentFragmentName = currentFragment.getClass().getName();
        // An externally launched session finishes on back instead of walking the back stack.
        if (launchedExternally) {
            finishActivity();
        } else {
            // Each listed fragment may consume back first: priorities and inbox close an open
            // drawer, and goals switches back to current goals. The default back runs only when
            // they return false.
            if (currentFragmentName.equals(prioritiesFragmentName)) {
                boolean drawerClosed = ((PrioritiesFragment) currentFragment).closeDrawer();
                if (!drawerClosed)
                    super.onBackPressed();
            } else if (currentFragmentName.equals(inboxFragmentName)) {
                boolean drawerClosed = ((InboxFragment) currentFragment).
                        closeDrawerIfOpen();
                if (!drawerClosed)
                    super.onBackPressed();
            } else if (currentFragmentName.equals(profileFragmentName)) {
                ((ProfileFragment) currentFragment).removeLoginAfterSignUp();
                // removeLoginAfterSignUp runs before leaving; back is never consumed here.
                super.onBackPressed();
            } else if (currentFragmentName.equals(goalsFragmentName)) {
                boolean toggled = ((GoalsFragment) currentFragment).showCurrentGoals();
                if (!toggled)
                    super.onBackPressed();
            }else if (currentFragmentName.equals(homeFragmentName)) {
                // On home, a false result means back was not consumed. The app exits only if this
                // press is within 2000 ms of lastBackTime; otherwise the toast is shown and the
                // time recorded. Example: presses at 10000 and 11500 give 10000 + 2000 > 11500, so
                // the second press finishes.
                boolean drawerClosed = ((HomeFragment) currentFragment).allowsBackNavigation();
                if (!drawerClosed) {
                    if (lastBackTime + 2000 > System.currentTimeMillis()) {
                        finishActivity();
                    } else {
                        Toast.makeText(appContext, appContext.getResources().getString(R.string.pressAgainToExit), Toast.LENGTH_SHORT).show();
                        lastBackTime = System.currentTimeMillis();
                    }
                }
            }  else {
                // Any other fragment gets the default behavior, which pops the fragment back stack
                // or finishes the activity.
                super.onBackPressed();
            }
        }
    }

    /**
     * Shared exit path for external launches and the double-press exit from home.
     */
    private void finishActivity(){
        finish();
    }

    /**
     * Returns the current visible fragment
     *
     * @return fragment that is visible
     */
    public Fragment currentFragment() {
        // Returns the first non-null fragment in frameId whose isVisible() is true, or null when there is none or the
        // list is null.
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible() && fragment.getId() == frameId)
                    return fragment;
            }
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Uri currentUri;
        String title;
        switch (requestCode) {
            case speechRequestCode:
                // On success, the top recognition result (index 0) goes to the matching fragment's
                // add method, and a fragment not listed receives nothing. A cancel or missing data
                // shows the failed-to-add toast.
                if (resultCode == RESULT_OK && null != intent) {
                    ArrayList<String> result = intent.
                            getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    String speechResult = result.get(0);
                    Fragment currentFragment = currentFragment();
                    String currentFragmentName = currentFragment.getClass().getName();
                    if (currentFragmentName.equals(homeFragmentName)) {
                        ((HomeFragment) currentFragment).addQuickTask(speechResult);
                    } else if (currentFragmentName.equals(prioritiesFragmentName)) {
                        ((PrioritiesFragment) currentFragment).addNote(speechResult);
                    } else if (currentFragmentName.equals(manageCategoriesFragmentName)) {
                        ((ManageCategoriesFragment) currentFragment).addCategory(speechResult);
                    } else if (currentFragmentName.equals(goalsFragmentName)) {
                        ((GoalsFragment) currentFragment).addGoal(speechResult);
                    } else if (currentFragmentName.equals(subGoalFragmentName)) {
                        ((SubGoalFragment) currentFragment).addTaskFromText(speechResult);
                    }
                } else {
                    Toast.makeText(appContext, appContext.getResources()
                            .getString(R.string.failedToAddTask), Toast.LENGTH_SHORT).show();
                }
                break;
            // 14 stores the task sound and 15 the event sound. A null intent or no picked sound
            // (silent) leaves the settings unchanged. The settings screen label is updated only
            // while that fragment is current.
            case 14:
                if (intent != null && intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) != null) {
                    currentUri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    // The ringtone title is stored next to the URI string, so the settings label
                    // shows a name rather than a URI.
                    title = RingtoneManager.getRingtone(appContext, currentUri).getTitle(appContext);
                    settings.getConfig().setTaskSound(currentUri.toString());
                    settings.getConfig().setTaskSoundTitle(title);
                    if (currentFragment().getClass().getName().equals(com.elvolor.tiktim.fragments.SettingsFragment.class.getName()))
                        ((com.elvolor.tiktim.fragments.SettingsFragment) currentFragment()).setTaskSoundText(title);
                }
                break;
            case 15:
                if (intent != null && intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) != null) {
                    currentUri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    title = RingtoneManager.getRingtone(appContext, currentUri).getTitle(appContext);
                    settings.getConfig().setEventSound(currentUri.toString());
                    settings.getConfig().setEventSoundTitle(title);
                    if (currentFragment().getClass().getName().equals(com.elvolor.tiktim.fragments.SettingsFragment.class.getName()))
                        ((com.elvolor.tiktim.fragments.SettingsFragment) currentFragment()).setEventSoundText(title);
                }
                break;
        }
    }

    /**
     * Hide keyboard if visible else handle back navigation
     */
    @Override
    public void onBackPressed() {
        // With the keyboard open, back first hides it and then handles back after
        // DelayedTask(100), so one press both closes the keyboard and navigates.
        boolean keyboardVisible = net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent.isKeyboardVisible(currentActivity);
        if (keyboardVisible) {
            hideKeyboardNow();
            new DelayedTask(100) {
                @Override
                public void onDelayElapsed() {
                    handleBack();
                }
            }.execute();
        } else
            handleBack();
    }

    @Override
    public void onBeginningOfSpeech() {

    }

    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs PeriodicSyncTrigger on the thread pool as the activity is destroyed, as onResume
        // also does.
        new PeriodicSyncTrigger(appContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onEndOfSpeech() {
        // The card is hidden when the user stops speaking, before any result arrives.
        hideVoiceCard();
    }

    @Override
    public void onError(int errno) {
        // errorMessage turns the code into text, and the card is hidden because no results will
        // follow.
        Toast.makeText(appContext, errorMessage(errno), Toast.LENGTH_SHORT).show();
        hideVoiceCard();
    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the app not ready while paused; only onCreate sets it back to true.
        AppState.ready = false;
        Intent processServiceIntent = new Intent(AH.this, TiktimService
                .class);
        processServiceIntent.putExtra(TiktimService.execTypeKey,
                3);
        // Exec type 3 is sent on pause, in contrast to 2 on create and 4 on resume.
        startService(processServiceIntent);
        // The recognizer is released on every pause and built again on resume.
        if (speechRecognizer != null)
            speechRecognizer.destroy();
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        // The card appears once the recognizer starts listening.
        showVoiceCard();
    }

    @Override
    public void onResults(Bundle results) {
        // Only the top result is used. This listener path routes to home, clipboards and sub-goal,
        // a different set from onActivityResult. Any other fragment gets the failed-to-add toast.
        ArrayList<String> voiceResults = results
                .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        assert voiceResults != null;
        String speechResult = voiceResults.get(0);
        Fragment currentFragment = currentFragment();
        String currentFragmentName = currentFragment.getClass().getName();
        if (currentFragmentName.equals(homeFragmentName)) {
            ((HomeFragment) currentFragment()).addQuickTask(speechResult);
        } else if (currentFragmentName.equals(clipboardsFragmentName)) {
            ((ClipboardsFragment) currentFragment).addClipboardText(speechResult);
        } else if (currentFragmentName.equals(subGoalFragmentName)) {
            ((SubGoalFragment) currentFragment).addTaskFromText(speechResult);
        } else {
            Toast.makeText(appContext, appContext.getResources()
                    .getString(R.string.failedToAddTask), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A recognizer destroyed by onPause cannot listen again, so a new one replaces it.
        speechRecognizer.destroy();
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        speechRecognizer.setRecognitionListener(this);
        // Starts a sync on every resume, in addition to the one in onDestroy.
        new PeriodicSyncTrigger(appContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Version migration and the verification dialog both run on each resume, after the
        // recognizer has been rebuilt.
        SettingsActivity.runVersionMigration(appContext);
        SettingsActivity.showVerificationDialog(appContext, settings, "ah", false);
        // Placing lastBackTime exactly 2000 ms back makes the strict greater-than check false for
        // the next home back press.
        lastBackTime = System.currentTimeMillis() - 2000;
        Intent processServiceIntent = new Intent(AH.this, TiktimService
                .class);
        processServiceIntent.putExtra(TiktimService.execTypeKey,
                4);
        // Exec type 4 is sent on every resume.
        startService(processServiceIntent);
    }

    @Override
    public void onRmsChanged(float rmsdB) {

    }

    /**
     * Both visibility checks keep an animation from replaying when the card is already in the
     * requested state.
     */
    public void showVoiceCard() {
        if (voiceCard.getVisibility() == View.GONE) {
            voiceCard.setVisibility(View.VISIBLE);
            voiceCard.startAnimation(showAnimation);
        }
    }

    /**
     * Hiding sets GONE before the animation starts, so the hide animation plays on a view that is
     * already gone.
     */
    public void hideVoiceCard() {
        if (voiceCard.getVisibility() == View.VISIBLE) {
            voiceCard.setVisibility(View.GONE);
            voiceCard.startAnimation(hideAnimation);
        }
    }
}
