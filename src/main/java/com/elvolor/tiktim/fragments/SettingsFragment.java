/*
 * Builds the settings screen: it reads stored preferences through PreferenceHub, shows them in the
 * inflated layout and writes each change back through the same config object. onCreate prepares
 * the shared helpers (context, localizer, preferences, reminder time, status notifier), and
 * onViewCreated runs once per inflated view, calling findViews, then setupSettings, then attaching
 * the remaining listeners. Language, digit and calendar changes refresh the status notification,
 * and some also relaunch AH in a cleared task. The static calendarChanged and languageChanged
 * flags are reset on every creation and raised by the calendar and speech menus for other code to
 * read.
 */
package com.elvolor.tiktim.fragments;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.elvolor.tiktim.AH;
import com.elvolor.tiktim.R;
import com.elvolor.tiktim.notify.IconBadgeUpdater;
import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.database.TaskDao;
import com.elvolor.tiktim.dialog.VersionHistoryDialog;
import com.elvolor.tiktim.notifications.DailyReminder;
import com.elvolor.tiktim.notifications.EventNotifier;
import com.elvolor.tiktim.notifications.QuickAddNotifier;
import com.elvolor.tiktim.notifications.TaskNotifier;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.services.TiktimService;
import com.elvolor.tiktim.settings.PreferenceHub;

import org.json.JSONException;

/**
 * Settings Fragment.
 */
public class SettingsFragment extends Fragment {

    /**
     * Set to true if special calendar setting changed.
     */
    public static boolean calendarChanged;

    /**
     * Set to true if the speech language setting changed.
     */
    public static boolean languageChanged;

    /**
     * Inflated once and then reused, so later onCreateView calls hand back this same view with its
     * fields and listeners already bound.
     */
    private View rootView;
    private Context context;
    private AppCompatActivity activity;

    private LinearLayout languageLayout;
    private TextView languageText;
    private LinearLayout calendarLayout;
    private TextView calendarText;
    private PreferenceHub settings;
    private SwitchCompat englishDigitSwitch;
    private SwitchCompat dailyReminderSwitch;
    private LinearLayout reminderDetailsLayout;
    private SwitchCompat calendarWidgetSwitch;
    private SwitchCompat vibrateSwitch;
    private SwitchCompat clipboardSwitch;
    private SwitchCompat animationSwitch;
    private SwitchCompat badgeSwitch;
    private TextView statusBarText;
    private View englishDigitDivider;
    private LinearLayout eventNotificationLayout;
    private LinearLayout taskNotificationLayout;
    private TextView eventSoundText;
    private TextView taskSoundText;
    /**
     * Shared by the language, calendar, digit and quick-add handlers; start() is called after any
     * change that alters what the status notification shows.
     */
    private QuickAddNotifier statusNotifier;
    private TextView speechText;
    private LinearLayout speechLayout;
    private TextView versionText;
    private LinearLayout notificationSettingsLayout;
    private LinearLayout vibrateLayout;
    private LinearLayout clipboardLayout;
    private LinearLayout helpLayout;
    private LinearLayout supportLayout;
    private LinearLayout aboutLayout;
    private LinearLayout privacyLayout;
    private LinearLayout termLayout;
    private LinearLayout englishDigitLayout;
    private LinearLayout badgeLayout;
    private LinearLayout rateLayout;
    private LinearLayout reminderTimeLayout;
    private LinearLayout calendarWidgetLayout;
    private LinearLayout animationLayout;

    /**
     * Whether views are initialized in use or not.
     */
    public boolean initialized = false;

    /**
     * Holds the daily reminder hour and minute. It is read from preferences in onCreate, edited by
     * the time picker and passed to DailyReminder when scheduling.
     */
    private CalendarDate reminderTime;
    private TextView hourText;
    private TextView minuteText;

    /**
     * Formats numbers and supplies the language code and layout direction, which decide label
     * text, padded digits and the toolbar arrow.
     */
    private SettingsActivity localizer;


    /**
     * Runs before any view exists, so everything set here can be used by the view callbacks that
     * follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both are captured once here, and the listeners reuse them later instead of calling
        // getContext or getActivity again.
        context = getContext();
        activity = (AppCompatActivity) getActivity();
        // The localizer is given the stored digit and language choices before setupSettings uses
        // it to pick labels and format the reminder time.
        localizer = new SettingsActivity(context);
        settings = PreferenceHub.getInstance(context);
        localizer.setUseLatinDigits(settings.getConfig().isLatinDigitsEnabled());
        localizer.setLanguage(settings.getConfig().getLanguage());
        // Both statics are cleared on every creation, so a true value only reflects changes made
        // since this fragment instance was created.
        calendarChanged = false;
        languageChanged = false;

        // Reminder time
        reminderTime = new CalendarDate(settings.getConfig().getDailyReminderTime(), 1);

        // Created once and kept, so the menus and switches all call start or cancelNotification on
        // the same instance.
        statusNotifier = new QuickAddNotifier(context);
    }

    /**
     * Delegates to inflateRootView so a returning fragment gets its existing view back instead of
     * a fresh, unbound layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflateRootView(inflater, container);
    }

    /**
     * Inflates view and creates {@link #rootView}.
     * @param inflater inflater object
     * @param container view container
     * @return inflated root view
     */
    public View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        // The null check makes inflation happen only once per fragment instance, and the container
        // is used only for layout parameters because attachToRoot is false.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.pages_fragment_setting_main, container, false);
        }
        return rootView;
    }

    /**
     * Sets up the toolbar and the views once and sets their listeners.
     * @param view    view
     * @param savedInstanceState  savedInstanceState
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Guards against binding twice when the cached rootView comes back through onViewCreated
        // again. Without it, every listener would be attached a second time.
        if (!initialized) {
            initialized = true;

            Toolbar toolbar = rootView.findViewById(R.id.toolbar);
            toolbar.setTitle(getResources().getString(R.string.settings));
            activity.setSupportActionBar(toolbar);

            findViews();
            // This must run before the switch listeners below are attached. Its setChecked calls
            // for the daily reminder, English digit, vibrate and animation switches then fire no
            // listener, so opening the screen does not reschedule the reminder or restart
            // the activity.
            setupSettings();

            // From Android O on, sounds, vibration and badges belong to notification channels, so
            // the per-setting rows are hidden. The single row that opens the system notification
            // settings is shown in their place, and the dividers next to the hidden rows are
            // hidden with them.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                taskNotificationLayout.setVisibility(View.GONE);
                eventNotificationLayout.setVisibility(View.GONE);
                vibrateLayout.setVisibility(View.GONE);
                badgeLayout.setVisibility(View.GONE);
                notificationSettingsLayout.setVisibility(View.VISIBLE);
                View task = rootView.findViewById(R.id.viewTask);
                View event = rootView.findViewById(R.id.viewEvent);
                View anim = rootView.findViewById(R.id.viewAnimation);
                task.setVisibility(View.GONE);
                event.setVisibility(View.GONE);
                anim.setVisibility(View.GONE);
            }


            // An RTL layout direction points the back arrow right, for example when the localizer
            // is set to Farsi; otherwise it points left.
            if (localizer.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                toolbar.setNavigationIcon(R.drawable.ic_arrow_right);
            else
                toolbar.setNavigationIcon(R.drawable.ic_arrow_left);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Navigation goes through the activity's back handling, so leaving via the
                    // toolbar behaves exactly like the system back button.
                    activity.onBackPressed();
                }
            });

            languageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is anchored to the language label, so the menu opens next to the
                    // currently shown value.
                    PopupMenu popup = new PopupMenu(activity, languageText);
                    popup.getMenuInflater().inflate(R.menu.select_language, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.popup_menu_select_lang_english:
                                    // The branch only acts when the stored language differs from
                                    // the choice. Picking English while "en" is stored does
                                    // nothing.
                                    if (settings.getConfig().getLanguage().equals("fa")) {
                                        Intent intent = new Intent(context, AH.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

                                        // CLEAR_TASK together with NEW_TASK removes the current
                                        // task and starts AH as its new root. The launch is only
                                        // queued, so the lines after it still run on this
                                        // fragment.
                                        startActivity(intent);
                                        localizer.setLanguage("en");
                                        languageText.setText(getResources().getString(R.string.english));
                                        statusNotifier.start();
                                    }
                                    break;

                                case R.id.popup_menu_select_lang_farsi:
                                    // This mirrors the English branch: it only acts when the
                                    // stored language is "en", then relaunches AH and updates the
                                    // localizer and label.
                                    if (settings.getConfig().getLanguage().equals("en")
                                            ) {
                                        Intent intent = new Intent(context, AH.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                        localizer.setLanguage("fa");
                                        languageText.setText(getResources().getString(R.string.farsi));
                                        statusNotifier.start();
                                    }
                                    break;
                            }
                            // Returning false leaves the click unconsumed, and the popup still
                            // dismisses after a selection.
                            return false;
                        }
                    });
                    popup.show();
                }
            });

            calendarLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(activity, calendarText);
                    popup.getMenuInflater().inflate(R.menu.select_calender_type, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.popup_menu_select_calender_gregorian:
                                    // Calendar type 0 is shown as Gregorian and 1 as Shamsi.
                                    // setupSettings reads it back with the same mapping, treating
                                    // any non-zero value as Shamsi.
                                    settings.getConfig().setCalendarType(0);
                                    calendarText.setText(getResources().getString(R.string.gregorian));
                                    // The flag is raised even when the same calendar is picked
                                    // again, because the branch does not compare against the
                                    // stored type.
                                    calendarChanged = true;
                                    statusNotifier.start();
                                    break;
                                case R.id.popup_menu_select_calender_shamsi:
                                    settings.getConfig().setCalendarType(1);
                                    calendarText.setText(getResources().getString(R.string.shamsi));
                                    calendarChanged = true;
                                    statusNotifier.start();
                                    break;
                            }
                            return false;
                        }
                    });
                    popup.show();
                }
            });

            taskNotificationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The picker opens with the stored task sound preselected by parsing the saved
                    // URI string, and its title comes from resources.
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE
                            , context.getResources().getString(R.string.selectRingtone));
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(settings.getConfig().getTaskSound()));
                    // The picker is started through the hosting activity, so the result with
                    // request code 14 goes to that activity's onActivityResult, not to this
                    // fragment.
                    getActivity().startActivityForResult(intent, 14);
                }
            });

            eventNotificationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE
                            , context.getResources().getString(R.string.selectRingtone));
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(settings.getConfig().getEventSound()));
                    // Request code 15 marks the event sound pick, separating its result from the
                    // task sound pick (14) in the activity's result handling.
                    getActivity().startActivityForResult(intent, 15);
                }
            });

            supportLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String uriText = "support@help-desk.example";
                    Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto", uriText, null));
                    // The try block catches any exception from the launch, for example when no
                    // mail app can handle the mailto intent.
                    try {
                        startActivity(Intent.createChooser(intent, context.getResources()
                                .getString(R.string.sendFeedBack)));
                    } catch (Exception e) {
                        // A failed launch shows only a short error toast and leaves the screen as
                        // it was.
                        Toast.makeText(context, context.getResources().getString(R.string.error)
                                , Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // This listener is replaced further down by the digit listener that also relaunches
            // AH.
            englishDigitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        settings.getConfig().setLatinDigitsEnabled(isChecked);
                }
            });

            // The preference is saved first, then the reminder is scheduled or cancelled and the
            // time row is shown or hidden. Stored value, alarm and visibility therefore change
            // together on every toggle.
            dailyReminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    settings.getConfig().setDailyReminderEnabled(isChecked);

                    // Scheduling uses the current reminderTime field, so any time already picked
                    // in the dialog is what gets scheduled.
                    if (isChecked) {
                        new DailyReminder(context).scheduleReminder(reminderTime);
                        reminderDetailsLayout.setVisibility(View.VISIBLE);
                    } else {
                        new DailyReminder(context).cancelReminder();
                        reminderDetailsLayout.setVisibility(View.GONE);
                    }
                }
            });

            englishDigitLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the row flips the switch, and the switch's own listener then does
                    // the real work, so row and switch taps behave the same.
                    if (englishDigitSwitch.isChecked())
                        englishDigitSwitch.setChecked(false);
                    else
                        englishDigitSwitch.setChecked(true);
                }
            });

            // A CompoundButton holds a single OnCheckedChangeListener, so this one replaces the
            // listener set above. Toggling English digits saves the preference, refreshes the
            // status notification and restarts AH in a cleared task.
            englishDigitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    settings.getConfig().setLatinDigitsEnabled(isChecked);
                    statusNotifier.start();
                    Intent intent = new Intent(context, AH.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });

            // The stored vibration flag follows the switch on every change, including changes made
            // through the row below.
            vibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    settings.getConfig().setVibrationEnabled(isChecked);
                }
            });

            vibrateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row decides from the stored flag rather than the switch. The two agree
                    // because the switch listener writes the flag on every change.
                    if (settings.getConfig().isVibrationEnabled())
                        vibrateSwitch.setChecked(false);
                    else
                        vibrateSwitch.setChecked(true);
                }
            });

            // The animation setting is stored as a fragment transition constant rather than a
            // boolean.
            animationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // On stores TRANSIT_FRAGMENT_FADE and off stores 0. setupSettings only checks
                    // the switch for an exact FADE match, so any other stored value shows as off.
                    if (isChecked)
                        settings.getConfig().setFragmentTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    else
                        settings.getConfig().setFragmentTransition(0);
                }
            });

            animationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (animationSwitch.isChecked())
                        animationSwitch.setChecked(false);
                    else
                        animationSwitch.setChecked(true);
                }
            });

            notificationSettingsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same version check as in onViewCreated, so on older releases this click
                    // does nothing, although the row there is left as the layout defines it.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        // getSystemService can return null, which is why the channel creation
                        // below is guarded.
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                        // Channels are created here before opening the system screen, so all four
                        // already appear there. Creating a channel that already exists does not
                        // reset the importance the user has set.
                        NotificationChannel eventChannel = new NotificationChannel(EventNotifier.channelId
                                , EventNotifier.channelName, NotificationManager.IMPORTANCE_HIGH);

                        NotificationChannel taskChannel = new NotificationChannel(TaskNotifier.channelId
                                , TaskNotifier.channelName, NotificationManager.IMPORTANCE_HIGH);

                        NotificationChannel dailyReminderChannel = new NotificationChannel(DailyReminder.channelId
                                , DailyReminder.channelName, NotificationManager.IMPORTANCE_HIGH);

                        NotificationChannel quickAddChannel = new NotificationChannel(QuickAddNotifier.channelId
                                , QuickAddNotifier.channelName, NotificationManager.IMPORTANCE_DEFAULT);


                        // When the manager is null, the channels are skipped but the settings
                        // screen is still opened.
                        if (notificationManager != null) {
                            notificationManager.createNotificationChannel(eventChannel);
                            notificationManager.createNotificationChannel(taskChannel);
                            notificationManager.createNotificationChannel(dailyReminderChannel);
                            notificationManager.createNotificationChannel(quickAddChannel);
                        }

                        // Both the app uid and the package name are passed, because different
                        // Android releases read different extras for this screen.
                        Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra("app_uid", context.getApplicationInfo().uid);
                        intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.getPackageName());


                        // The launch is not wrapped in a try block, unlike the support and rate
                        // rows.
                        context.startActivity(intent);
                    }
                }
            });

            versionText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A JSONException from loading the version history is only logged, and no
                    // dialog is shown.
                    try {
                        new VersionHistoryDialog(context).showVersionHistory();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });

        }
    }

    /**
     * Finds and sets the views to its layout.
     */
    private void findViews() {
        // Every view field used later is bound here from rootView. onViewCreated calls this before
        // setupSettings and before any listener is attached, since all of them rely on these
        // fields being set.
        languageText = rootView.findViewById(R.id.tvLang);
        calendarText = rootView.findViewById(R.id.tvCalender);
        languageLayout = rootView.findViewById(R.id.llChangeLang);
        calendarLayout = rootView.findViewById(R.id.llChangeCalender);
        taskNotificationLayout = rootView.findViewById(R.id.llSetTaskNotification);
        eventNotificationLayout = rootView.findViewById(R.id.llSetEventNNotification);
        eventSoundText = rootView.findViewById(R.id.tvEventNotificationSound);
        taskSoundText = rootView.findViewById(R.id.tvTaskNotificationSound);
        helpLayout = rootView.findViewById(R.id.llHelp);
        supportLayout = rootView.findViewById(R.id.llSupport);
        englishDigitLayout = rootView.findViewById(R.id.llEnglishDigit);
        englishDigitSwitch = rootView.findViewById(R.id.swc);
        englishDigitDivider = rootView.findViewById(R.id.view);
        dailyReminderSwitch = rootView.findViewById(R.id.swcDaily);
        reminderDetailsLayout = rootView.findViewById(R.id.llRemind);
        hourText = rootView.findViewById(R.id.tvHourOfDay);
        minuteText = rootView.findViewById(R.id.tvMinute);
        aboutLayout = rootView.findViewById(R.id.llAbout);
        privacyLayout = rootView.findViewById(R.id.llPrivacy);
        termLayout = rootView.findViewById(R.id.llTerm);
        reminderTimeLayout = rootView.findViewById(R.id.llDailyReminder);
        calendarWidgetLayout = rootView.findViewById(R.id.llShowCalenderWidget);
        calendarWidgetSwitch = rootView.findViewById(R.id.swcShowCalenderWidget);
        statusBarText = rootView.findViewById(R.id.tvStatusBar);
        vibrateLayout = rootView.findViewById(R.id.llVibrate);
        vibrateSwitch = rootView.findViewById(R.id.swcVibrate);
        clipboardLayout = rootView.findViewById(R.id.llAddViaClipboard);
        clipboardSwitch = rootView.findViewById(R.id.swcAddViaClipboard);
        animationLayout = rootView.findViewById(R.id.llAnimation);
        animationSwitch = rootView.findViewById(R.id.swcAnimation);
        speechLayout = rootView.findViewById(R.id.llChangeSpeech);
        speechText = rootView.findViewById(R.id.tvSpeech);
        badgeLayout = rootView.findViewById(R.id.llBadge);
        badgeSwitch = rootView.findViewById(R.id.swcBadge);
        rateLayout = rootView.findViewById(R.id.llRate);
        notificationSettingsLayout = rootView.findViewById(R.id.llNotificationSettings);
        versionText = rootView.findViewById(R.id.tvVersion);

        // The version label is a fixed literal, so it has to be updated here by hand whenever the
        // app version changes.
        versionText.setText("Tiktim for Android version 1.1.5 (16)");
    }

    /**
     * Sets up the previous settings as Initial state in Settings view.
     */
    private void setupSettings() {

        // The interface language label follows the localizer's code. Any code other than "en"
        // shows Farsi.
        if (localizer.getLanguageCode().equals("en"))
            languageText.setText(getResources().getString(R.string.english));
        else
            languageText.setText(getResources().getString(R.string.farsi));

        // The speech language is read from preferences separately from the interface language,
        // with the same rule: "en" shows English and anything else shows Farsi.
        if (settings.getConfig().getSpeechLanguage().equals("en"))
            speechText.setText(getResources().getString(R.string.english));
        else
            speechText.setText(getResources().getString(R.string.farsi));

        // The digit row and its divider are only made visible here when the language is "fa";
        // otherwise they keep the visibility the layout gives them.
        if (settings.getConfig().getLanguage().equals("fa")) {
            englishDigitLayout.setVisibility(View.VISIBLE);
            englishDigitDivider.setVisibility(View.VISIBLE);
        }

        // These checks run before the badge, clipboard and quick-add listeners are attached
        // further down in this method, so restoring their state triggers no side effects.
        if (settings.getConfig().isBadgeCounter())
            badgeSwitch.setChecked(true);

        // Status bar type 0 shows the date label, and any other value shows the tasks label.
        if (settings.getConfig().getStatusBarType() == 0)
            statusBarText.setText(context.getResources().getString(R.string.date));
        else
            statusBarText.setText(context.getResources().getString(R.string.tasksToDo));

        if (settings.getConfig().isAddViaClipboardEnabled())
            clipboardSwitch.setChecked(true);

        // Hour and minute are padded and localized, so 9:05 shows as "09" and "05", or in Persian
        // digits when the localizer uses them.
        hourText.setText(localizer.localizeNumberPadded(reminderTime
                .getHour()));
        minuteText.setText(localizer.localizeNumberPadded(reminderTime
                .getMinute()));

        // Both switches are set from stored values before onViewCreated attaches their listeners,
        // so this restores state without scheduling anything or relaunching AH.
        dailyReminderSwitch.setChecked(settings.getConfig().isDailyReminderEnabled());
        englishDigitSwitch.setChecked(settings.getConfig().isLatinDigitsEnabled());

        // The reminder time row is shown only while the daily reminder is enabled, which matches
        // the switch listener's show and hide behavior.
        if (settings.getConfig().isDailyReminderEnabled())
            reminderDetailsLayout.setVisibility(View.VISIBLE);
        else
            reminderDetailsLayout.setVisibility(View.GONE);

        if (settings.getConfig().isVibrationEnabled())
            vibrateSwitch.setChecked(true);

        // The animation switch is only ever checked here, never unchecked, so a stored value other
        // than FADE relies on the layout's default off state.
        if (settings.getConfig().getFragmentTransition() == FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            animationSwitch.setChecked(true);

        // A non-zero calendar type also reveals the calendarWidgetLayout row, so that row only
        // appears while the Shamsi label is shown.
        if (settings.getConfig().getCalendarType() == 0)
            calendarText.setText(getResources().getString(R.string.gregorian));
        else {
            calendarText.setText(getResources().getString(R.string.shamsi));
            calendarWidgetLayout.setVisibility(View.VISIBLE);
        }

        if (settings.getConfig().isQuickAddEnabled())
            calendarWidgetSwitch.setChecked(true);

        // An empty stored title means no sound has been picked, and the default label is shown
        // instead.
        if (settings.getConfig().getEventSoundTitle().equals(""))
            eventSoundText.setText(context.getResources().getString(R.string._default));
        else {
            eventSoundText.setText(settings.getConfig().getEventSoundTitle());
        }
        if (settings.getConfig().getTaskSoundTitle().equals(""))
            taskSoundText.setText(context.getResources().getString(R.string._default));
        else {
            taskSoundText.setText(settings.getConfig().getTaskSoundTitle());
        }

        // These click listeners do not depend on restored state, so attaching them here rather
        // than in onViewCreated changes nothing.
        helpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AH.showFragment(new IntroductionFragment());
            }
        });

        // Tapping the time row opens the picker, which reschedules the reminder only when the user
        // confirms.
        reminderTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReminderTimePicker();
            }
        });

        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three info rows each open a WebViewFragment and differ only in the "des"
                // integer they pass: 0, 1 or 2.
                Bundle args = new Bundle();
                args.putInt("des", 0);
                WebViewFragment newPage = new WebViewFragment();
                newPage.setArguments(args);
                AH.showFragment(newPage);
            }
        });

        privacyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putInt("des", 1);
                WebViewFragment newPage = new WebViewFragment();
                newPage.setArguments(args);
                AH.showFragment(newPage);
            }
        });

        termLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putInt("des", 2);
                WebViewFragment newPage = new WebViewFragment();
                newPage.setArguments(args);
                AH.showFragment(newPage);
            }
        });

        // As with the vibrate row, the choice is made from the stored quick-add flag, which the
        // switch listener keeps in step with the switch.
        calendarWidgetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row only flips the switch, and the switch's listener then saves the
                // flag and updates the notification.
                if (settings.getConfig().isQuickAddEnabled())
                    calendarWidgetSwitch.setChecked(false);
                else
                    calendarWidgetSwitch.setChecked(true);
            }
        });

        clipboardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settings.getConfig().isAddViaClipboardEnabled())
                    clipboardSwitch.setChecked(false);
                else
                    clipboardSwitch.setChecked(true);
            }
        });

        // The stored flag and TiktimService are changed together, so the service runs exactly
        // while this option is on in the UI.
        clipboardSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.getConfig().setAddViaClipboardEnabled(isChecked);

                // The explicit intent targets TiktimService by class for both start and stop.
                if (isChecked)
                    context.startService(new Intent(context, TiktimService.class));
                else
                    context.stopService(new Intent(context, TiktimService.class));
            }
        });

        // Turning it on starts the status notification and turning it off cancels it, with the
        // quick-add preference written to match.
        calendarWidgetSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.getConfig().setQuickAddEnabled(isChecked);

                // The flag is written again in each branch with the same value already stored from
                // isChecked, so the branch only decides whether the notification is started or
                // cancelled.
                if (isChecked) {
                    statusNotifier.start();
                    settings.getConfig().setQuickAddEnabled(true);
                } else {
                    statusNotifier.cancelNotification();
                    settings.getConfig().setQuickAddEnabled(false);
                }
            }
        });

        speechLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This reuses the interface language menu and is anchored to the language label,
                // but it writes only the speech language and the speech label.
                PopupMenu popup = new PopupMenu(activity, languageText);
                popup.getMenuInflater().inflate(R.menu.select_language, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.popup_menu_select_lang_english:
                                    speechText.setText(context.getResources().getString(R.string.english));
                                    settings.getConfig().setSpeechLanguage("en");
                                break;

                            case R.id.popup_menu_select_lang_farsi:
                                    speechText.setText(context.getResources().getString(R.string.farsi));
                                    settings.getConfig().setSpeechLanguage("fa");
                                break;
                        }
                        // The flag is raised after any menu item click, including picking the
                        // language already stored.
                        languageChanged = true;
                        return false;
                    }
                });
                popup.show();
            }
        });

        badgeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settings.getConfig().isBadgeCounter())
                    badgeSwitch.setChecked(false);
                else
                    badgeSwitch.setChecked(true);
            }
        });

        // Turning the badge on saves the flag, sets the launcher icon count to today's task total
        // and shows an explanatory toast. Turning it off removes the count.
        badgeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.getConfig().setBadgeCounter(isChecked);

                if (isChecked) {
                    // A fresh TaskDao is opened, queried once and closed within this handler, so
                    // no database handle stays open after the toggle.
                    TaskDao db = new TaskDao(context);
                    db.reopen();
                    IconBadgeUpdater.applyCount(context, db.countTodayTasks());
                    db.close();

                    Toast.makeText(context, context.getResources()
                            .getString(R.string.tasksCountOnTiktimIconDef), Toast.LENGTH_LONG)
                            .show();
                } else
                    IconBadgeUpdater.removeCount(context);
            }

        });

        // The launch is wrapped in a try block, so a device with nothing to handle the market link
        // shows an error toast instead of failing.
        rateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from startActivity is caught, the same way the support row handles
                // its launch.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=com.elvolor.tiktim")));
                } catch (Exception e) {
                    Toast.makeText(context, context.getResources()
                            .getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Shows the time picker for the daily reminder.
     */
    private void showReminderTimePicker() {
        // The dialog opens on the current reminderTime in 24-hour mode. Its listener updates
        // reminderTime, and ReminderTimeDialog applies the result on confirm.
        new ReminderTimeDialog(context,
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // Seconds and milliseconds are zeroed so the reminder fires at the
                            // start of the chosen minute; picking 07:30 gives 07:30:00.000.
                            reminderTime.setHour(hourOfDay);
                            reminderTime.setMinute(minute);
                            reminderTime.setMillisecond(0);
                            reminderTime.setSecond(0);
                        }
                    },
                    reminderTime.getHour(),
                    reminderTime.getMinute(),
                    true
            ).show();
    }

    /**
     * Time picker dialog that applies the daily reminder time when confirmed.
     */
    private class ReminderTimeDialog extends TimePickerDialog {

        /**
         * The constructor passes everything straight to TimePickerDialog. The class exists only to
         * add the onClick handling below.
         */
        ReminderTimeDialog(Context context, TimePickerDialog.OnTimeSetListener listener,
                           int hourOfDay, int minute, boolean is24HourView) {
            super(context, listener, hourOfDay, minute, is24HourView);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // super.onClick runs first because TimePickerDialog calls onTimeSet from it for the
            // positive button, so reminderTime already holds the new time before the labels and
            // schedule below read it.
            super.onClick(dialog, which);

            // Only the positive button applies; cancelling the dialog leaves the labels,
            // switch and schedule unchanged.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // The labels are refreshed from reminderTime rather than from the dialog, so they
                // show exactly what is scheduled.
                hourText.setText(localizer.localizeNumberPadded(reminderTime.getHour()));
                minuteText.setText(localizer.localizeNumberPadded(reminderTime.getMinute()));
                reminderDetailsLayout.setVisibility(View.VISIBLE);
                // If the switch was off, this fires its listener, which saves the enabled flag and
                // schedules the reminder; if it was already on, no listener runs.
                dailyReminderSwitch.setChecked(true);

                // This call schedules the new time even when the switch was already on and its
                // listener did not fire.
                new DailyReminder(context).scheduleReminder(reminderTime);
            }
        }
    }

    /**
     * taskSoundText is bound in findViews, so this must only be called after onViewCreated has
     * run.
     */
    public void setTaskSoundText(String name) {
        taskSoundText.setText(name);
    }

    /**
     * This has the same precondition as setTaskSoundText: eventSoundText is null until findViews
     * has run.
     */
    public void setEventSoundText(String name) {
        eventSoundText.setText(name);
    }
}
