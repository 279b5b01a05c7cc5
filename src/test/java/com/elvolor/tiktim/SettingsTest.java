/*
 * Drives the app's settings screen end to end under Robolectric and checks each setting in three
 * places: what the screen shows, what ConfigPrefs stores, and what Android was asked to do
 * (started activities, services, alarms, notifications, dialogs). Every test starts from home(),
 * which resets static state, launches the app and skips the introduction. From there
 * openFromDrawer reaches a screen through Home's drawer. The shared helpers depend on a fixed
 * order: the drawer must be open before an item is picked, a popup must be attached before it is
 * searched, and settle must run after each step that starts background work so later asserts see
 * its result.
 */
package com.elvolor.tiktim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.calendar.LocalizedPersianDate;
import com.elvolor.tiktim.fragments.HomeFragment;
import com.elvolor.tiktim.fragments.IntroductionFragment;
import com.elvolor.tiktim.fragments.SettingsFragment;
import com.elvolor.tiktim.fragments.WebViewFragment;
import com.elvolor.tiktim.prefs.Links;
import com.elvolor.tiktim.services.TiktimService;
import com.elvolor.tiktim.settings.ConfigPrefs;
import com.elvolor.tiktim.settings.PreferenceHub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Issue 7, settings: each row reached from Home's drawer, its effect read on screen, in the stores
 * and in what Android was asked to do.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Runs the main looper until the background work the screens start (DelayedTask, loaders) is done. */
    static void settle() throws InterruptedException {
        // The executor is cast to ThreadPoolExecutor so its active count and queue can be read.
        // Both must be zero for a round to count as quiet.
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Returns after five quiet rounds in a row, or after at most 300 rounds (about 9 s of real
        // sleep). For example, if work is still running in rounds 0–2 and then stops, quiet counts
        // 1 to 5 over rounds 3–7 and the loop ends after eight rounds.
        for (int quiet = 0, round = 0; quiet < 5 && round < 300; round++) {
            // The real sleep gives background threads wall-clock time to finish. The looper idle
            // that follows then runs the callbacks they posted to the main thread.
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(30));
            boolean idle = background.getActiveCount() == 0 && background.getQueue().isEmpty();
            // Any busy round resets the count, so a short gap between two tasks cannot end the
            // wait early.
            quiet = idle ? quiet + 1 : 0;
        }
    }

    /**
     * The preference hub and the database helper keep the first context they are given in statics,
     * which outlive a test: a fresh start forgets them, as a fresh process does.
     */
    /** AH as the launcher starts it in a fresh process, with the first start's introduction skipped. */
    static AH home() throws Exception {
        // Runs before start(), so the new activity gives the statics their first context, the way
        // a new process would.
        AppStartTest.forgetStaticState();
        AH activity = AppStartTest.start();
        settle();
        // The first start shows the introduction. Tapping its skip label and settling again leaves
        // Home as the current fragment.
        activity.findViewById(R.id.tvSkip).performClick();
        settle();
        return activity;
    }

    /** Opens the drawer on Home, picks an item and returns the screen it shows. */
    static View openFromDrawer(AH activity, int itemId) throws InterruptedException {
        tapHamburger(activity);
        // Checks that the hamburger tap really opened the drawer, so a later failure points at the
        // menu item and not at the drawer.
        assertTrue(HomeFragment.drawer.isDrawerOpen(GravityCompat.START));
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(itemId, 0);
        settle();
        // The current fragment's view is read only after settle, so it is the screen the item
        // opened and not Home.
        return activity.currentFragment().getView();
    }

    /** Taps the navigation button (the hamburger) of Home's toolbar, then lets the drawer slide, frame by frame. */
    static void tapHamburger(AH activity) {
        android.support.v7.widget.Toolbar toolbar = activity.currentFragment().getView().findViewById(R.id.toolbar);
        // Clicks each ImageButton among the toolbar's direct children, not just the first one
        // found.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton)
                toolbar.getChildAt(i).performClick();
        // The drawer opens by animation, so frames are drawn until the slide finishes.
        drawFrames(activity);
    }

    /** Picks the item titled so in the popup menu shown last. */
    static void clickPopupItem(CharSequence title) throws InterruptedException {
        // Idling first lets the popup window attach before the window list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // The last view in the window list is the popup added most recently. If it holds no
        // ListView, findList returns null and the test fails with an exception on the next line.
        ListView list = findList(windows.get(windows.size() - 1));
        // Every item whose title equals the given one is clicked, so two items with the same title
        // would both be picked.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().equals(title))
                list.performItemClick(null, i, i);
        settle();
    }

    /**
     * Depth-first, pre-order search: returns the first ListView met, or null when the subtree
     * holds none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (list != null)
                    return list;
            }
        return null;
    }

    /** Draws the window frame by frame for a second, which is what moves a pager's scroll on. */
    static void drawFrames(AH activity) {
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current size, so the window must already be laid out
        // with a nonzero width and height, because createBitmap rejects zero dimensions.
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // Sixty frames of 16 ms each advance the clock by 960 ms. Drawing each frame is what lets
        // scrolling and drawer animations compute their next step.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            window.draw(canvas);
        }
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static TextView todayLabel(AH activity) {
        android.support.v7.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Reads the label inside the today item's action view of the first toolbar found in the
        // activity.
        return toolbar.getMenu().findItem(R.id.today).getActionView().findViewById(R.id.textView);
    }

    static ConfigPrefs config(AH activity) {
        return PreferenceHub.getInstance(activity).getConfig();
    }

    @Test
    public void farsiRestartsTheAppRightToLeftWithPersianDigitsAndEnglishDigitsBringLatinOnes() throws Exception {
        AH activity = home();
        // The day is read before the language change so the same number can be compared in Persian
        // and then in Latin digits.
        String day = String.valueOf(new CalendarDate().getDay());
        openFromDrawer(activity, R.id.setting).findViewById(R.id.llChangeLang).performClick();
        clickPopupItem(activity.getString(R.string.farsi));

        // The language change restarts the app: the next started activity must be the same class
        // with FLAG_ACTIVITY_CLEAR_TASK set, and the new language must already be stored.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(AH.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("fa", config(activity).getLanguage());
        // Building an activity from the captured intent stands for the restart, so the asserts
        // below read the new activity's configuration.
        AH farsi = Robolectric.buildActivity(AH.class, restart).setup().get();
        settle();
        assertEquals("fa", Locale.getDefault().getLanguage());
        assertEquals(View.LAYOUT_DIRECTION_RTL, farsi.getResources().getConfiguration().getLayoutDirection());
        assertEquals(View.LAYOUT_DIRECTION_RTL, farsi.getWindow().getDecorView().getLayoutDirection());
        View header = ((NavigationView) farsi.findViewById(R.id.nav_view)).getHeaderView(0);
        // The header's linearLayout must be mirrored (scaleX −1) while the text's parent keeps
        // scaleX 1, so the header flips for right-to-left and the text still reads correctly.
        assertEquals(-1f, header.findViewById(R.id.linearLayout).getScaleX(), 0);
        assertEquals(1f, ((View) header.findViewById(R.id.textView).getParent()).getScaleX(), 0);
        // Maps each Latin digit to its Persian digit, so a day of "12" is expected as "۱۲".
        assertEquals(day.replace('1', '۱').replace('2', '۲').replace('3', '۳').replace('4', '۴').replace('5', '۵')
                .replace('6', '۶').replace('7', '۷').replace('8', '۸').replace('9', '۹').replace('0', '۰'),
                todayLabel(farsi).getText().toString());

        View settings = openFromDrawer(farsi, R.id.setting);
        assertEquals(farsi.getString(R.string.farsi), text(settings, R.id.tvLang));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.llEnglishDigit).getVisibility());
        // Turning on English digits must store the flag and restart again. The rebuilt activity
        // then shows the day from before the change in Latin digits.
        settings.findViewById(R.id.llEnglishDigit).performClick();
        assertTrue(config(farsi).isLatinDigitsEnabled());
        AH latin = Robolectric.buildActivity(AH.class, shadowOf(farsi).getNextStartedActivity()).setup().get();
        settle();
        assertEquals(day, todayLabel(latin).getText().toString());
    }

    @Test
    public void persianCalendarTurnsHomeCalendarAndQuickAddNotificationPersian() throws Exception {
        AH activity = home();
        View settings = openFromDrawer(activity, R.id.setting);
        settings.findViewById(R.id.llChangeCalender).performClick();
        clickPopupItem(activity.getString(R.string.shamsi));
        // Picking the Persian calendar stores calendar type 1 and updates the row's label in
        // place.
        assertEquals(1, config(activity).getCalendarType());
        assertEquals(activity.getString(R.string.shamsi), text(settings, R.id.tvCalender));
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Reads the quick-add notification by the id the test uses for it. applying its
        // contentView inflates the RemoteViews so their TextViews can be checked.
        Notification quickAdd = shadowOf(notifications).getNotification(12457896);
        LocalizedPersianDate today = new LocalizedPersianDate();
        // The expected day comes from a LocalizedPersianDate given the activity as context, the
        // same kind of date the notification is expected to show.
        today.setContext(activity);
        View shade = quickAdd.contentView.apply(activity, null);
        assertEquals(String.valueOf(today.getDay()), ((TextView) shade.findViewById(R.id.tvDayOfMonth)).getText().toString());
        // the day number and the date are dark, to read on the light notification shade
        assertTrue(android.graphics.Color.luminance(((TextView) shade.findViewById(R.id.tvDayOfMonth)).getCurrentTextColor()) < 0.5f);
        assertTrue(android.graphics.Color.luminance(((TextView) shade.findViewById(R.id.tv1)).getCurrentTextColor()) < 0.5f);

        activity.onBackPressed();
        settle();
        // After going back, Home's today label and toolbar title ("year monthName") must follow
        // the Persian calendar as well.
        assertEquals(String.valueOf(today.getDay()), todayLabel(activity).getText().toString());
        android.support.v7.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(today.getYear() + " " + today.getMonthName(), toolbar.getTitle().toString());

        settings = openFromDrawer(activity, R.id.setting);
        // Clicking the row toggles quick-add: the first click removes the notification and clears
        // the stored flag, and the second click posts it again.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.llShowCalenderWidget).getVisibility());
        settings.findViewById(R.id.llShowCalenderWidget).performClick();
        assertEquals(null, shadowOf(notifications).getNotification(12457896));
        assertEquals(false, config(activity).isQuickAddEnabled());
        settings.findViewById(R.id.llShowCalenderWidget).performClick();
        assertNotNull(shadowOf(notifications).getNotification(12457896));
    }

    @Test
    public void homeToolbarShowsThePersianTodayAfterAnotherScreenHadTheActionBar() throws Exception {
        AH activity = home();
        // The toolbar is taken from Home before leaving it. The asserts below check this same
        // object once the inbox screen has used the action bar and the app has returned.
        android.support.v7.widget.Toolbar toolbar = activity.currentFragment().getView().findViewById(R.id.toolbar);
        openFromDrawer(activity, R.id.inBox);
        activity.onBackPressed();
        settle();
        openFromDrawer(activity, R.id.setting).findViewById(R.id.llChangeCalender).performClick();
        clickPopupItem(activity.getString(R.string.shamsi));
        activity.onBackPressed();
        settle();
        tapHamburger(activity);
        assertTrue(HomeFragment.drawer.isDrawerOpen(GravityCompat.START));
        // The day is read from the toolbar captured at the start, proving that Home's original
        // toolbar, and not a replacement, shows the Persian day.
        assertEquals(String.valueOf(new LocalizedPersianDate().getDay()), ((TextView) toolbar.getMenu()
                .findItem(R.id.today).getActionView().findViewById(R.id.textView)).getText().toString());
        // Picking the show-completed action must flip that item's title to the hide wording.
        toolbar.getMenu().performIdentifierAction(R.id.showCompletedTasks, 0);
        assertEquals(activity.getString(R.string.hideCompletedTasks), toolbar.getMenu().findItem(R.id.showCompletedTasks).getTitle().toString());
    }

    private static ShadowAlarmManager.ScheduledAlarm dailyReminder(AH activity) {
        // Finds the scheduled alarm whose PendingIntent has the request code this test treats as
        // the daily reminder. Returns null if no alarm has it.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (shadowOf(alarm.operation).getRequestCode() == 1482857833)
                return alarm;
        return null;
    }

    @Test
    public void dailyReminderSwitchAndTimeSetOrCancelTheAlarm() throws Exception {
        AH activity = home();
        View settings = openFromDrawer(activity, R.id.setting);
        SwitchCompat daily = settings.findViewById(R.id.swcDaily);
        // The reminder switch starts checked. Turning it off must store the change, hide the time
        // row and cancel the alarm.
        assertTrue(daily.isChecked());
        daily.performClick();
        assertEquals(false, config(activity).isDailyReminderEnabled());
        assertEquals(View.GONE, settings.findViewById(R.id.llRemind).getVisibility());
        assertNull(dailyReminder(activity));

        // Choosing a time opens a TimePickerDialog. Setting 8:30 and confirming must show
        // zero-padded "08" and "30" and switch the reminder back on.
        settings.findViewById(R.id.llDailyReminder).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(8, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("08", text(settings, R.id.tvHourOfDay));
        assertEquals("30", text(settings, R.id.tvMinute));
        assertTrue(daily.isChecked() && config(activity).isDailyReminderEnabled());
        ShadowAlarmManager.ScheduledAlarm alarm = dailyReminder(activity);
        // The alarm repeats every INTERVAL_DAY and fires at 8:30 in the future. Its trigger time,
        // converted by CalendarDate.getUnixTime, must equal the stored reminder time.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        CalendarDate at = new CalendarDate(alarm.getTriggerAtMs());
        assertEquals(8, at.getHour());
        assertEquals(30, at.getMinute());
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        assertEquals(at.getUnixTime(), config(activity).getDailyReminderTime());
        // Unchecking once more must cancel the alarm again.
        daily.performClick();
        assertNull(dailyReminder(activity));
    }

    @Test
    public void switchesStoreTheirSettingAndStartWhatTheyStand_for() throws Exception {
        AH activity = home();
        View settings = openFromDrawer(activity, R.id.setting);
        // Each click toggles a switch row. The badge counter also explains itself with a toast.
        settings.findViewById(R.id.llVibrate).performClick();
        assertTrue(config(activity).isVibrationEnabled());
        settings.findViewById(R.id.llBadge).performClick();
        assertTrue(config(activity).isBadgeCounter());
        assertEquals(activity.getString(R.string.tasksCountOnTiktimIconDef), ShadowToast.getTextOfLatestToast());

        // The clipboard row starts TiktimService when turned on and stops it when turned off. Both
        // are read from the application's shadow, not the activity's.
        settings.findViewById(R.id.llAddViaClipboard).performClick();
        assertTrue(config(activity).isAddViaClipboardEnabled());
        assertEquals(TiktimService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        settings.findViewById(R.id.llAddViaClipboard).performClick();
        assertEquals(TiktimService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());

        // The animation row stores transition 0. The fragment opened next (help) must then be
        // recorded with no transition.
        settings.findViewById(R.id.llAnimation).performClick();
        assertEquals(0, config(activity).getFragmentTransition());
        settings.findViewById(R.id.llHelp).performClick();
        settle();
        FragmentManager fragments = activity.getSupportFragmentManager();
        Object lastSwitch = fragments.getBackStackEntryAt(fragments.getBackStackEntryCount() - 1);
        // Back stack entries expose their transition only through their runtime class.
        // setAccessible lets invoke run even when that class itself is not public.
        java.lang.reflect.Method transition = lastSwitch.getClass().getMethod("getTransition");
        transition.setAccessible(true);
        assertEquals(0, transition.invoke(lastSwitch));
        // The first entry, recorded before the change, must still carry the fade transition, so
        // the setting only affects transactions made after it.
        assertEquals(FragmentTransaction.TRANSIT_FRAGMENT_FADE, transition.invoke(fragments.getBackStackEntryAt(0)));
    }

    @Test
    public void ringtonePickerResultIsStoredAndShownForTasksAndEvents() throws Exception {
        AH activity = home();
        View settings = openFromDrawer(activity, R.id.setting);
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Registers media info for the tone's data source so any MediaPlayer the screen creates
        // for this URI finds it in the shadow.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, tone), new ShadowMediaPlayer.MediaInfo());
        settings.findViewById(R.id.llSetTaskNotification).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // Request codes 14 and 15 tell the task and event picker results apart when they come
        // back.
        assertEquals(14, picker.requestCode);
        // receiveResult sends the picked URI back through the activity's result callback, the same
        // path a real picker's result takes.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), config(activity).getTaskSound());
        assertEquals(config(activity).getTaskSoundTitle(), text(settings, R.id.tvTaskNotificationSound));

        settings.findViewById(R.id.llSetEventNNotification).performClick();
        picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(15, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), config(activity).getEventSound());
        assertEquals(config(activity).getEventSoundTitle(), text(settings, R.id.tvEventNotificationSound));
    }

    @Test
    public void silentPickedForTasksAndEventsKeepsTheStoredSounds() throws Exception {
        AH activity = home();
        View settings = openFromDrawer(activity, R.id.setting);
        settings.findViewById(R.id.llSetTaskNotification).performClick();
        // A null picked URI is what the picker returns for silence.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri) null));
        settings.findViewById(R.id.llSetEventNNotification).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri) null));
        // Joining both stored sounds checks that each one is empty in a single assert. Both rows
        // then show the default label.
        assertEquals("", config(activity).getTaskSound() + config(activity).getEventSound());
        assertEquals(activity.getString(R.string._default), text(settings, R.id.tvTaskNotificationSound));
        assertEquals(activity.getString(R.string._default), text(settings, R.id.tvEventNotificationSound));
    }

    @Test
    public void speechLanguageGoesIntoTheRecognizerIntent() throws Exception {
        AH activity = home();
        View settings = openFromDrawer(activity, R.id.setting);
        settings.findViewById(R.id.llChangeSpeech).performClick();
        // The speech row offers the same language popup as the app language, but stores its choice
        // separately.
        clickPopupItem(activity.getString(R.string.farsi));
        assertEquals("fa", config(activity).getSpeechLanguage());
        assertEquals(activity.getString(R.string.farsi), text(settings, R.id.tvSpeech));
        activity.onBackPressed();
        settle();
        // After returning home, the static recognizer intent must carry the stored speech language
        // as EXTRA_LANGUAGE.
        assertEquals("fa", AH.speechIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    }

    @Test
    public void channelsSupportAndRateOpenWhatAndroidShows() throws Exception {
        AH activity = home();
        View settings = openFromDrawer(activity, R.id.setting);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.llNotificationSettings).getVisibility());
        settings.findViewById(R.id.llNotificationSettings).performClick();
        // Opening notification settings must leave four channels registered and launch the
        // system's per-app notification settings for this package.
        assertEquals(4, shadowOf(activity.getSystemService(NotificationManager.class)).getNotificationChannels().size());
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals(activity.getPackageName(), started.getStringExtra(android.provider.Settings.EXTRA_APP_PACKAGE));

        settings.findViewById(R.id.llSupport).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The support row starts a chooser. The wrapped intent in EXTRA_INTENT is a SENDTO with a
        // mailto URI.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        settings.findViewById(R.id.llRate).performClick();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.elvolor.tiktim", rate.getDataString());
    }

    @Test
    public void helpOpensTheIntroductionAndAboutPrivacyTermsTheirWebPages() throws Exception {
        AH activity = home();
        View settings = openFromDrawer(activity, R.id.setting);
        settings.findViewById(R.id.llHelp).performClick();
        settle();
        assertEquals(IntroductionFragment.class, activity.currentFragment().getClass());
        activity.onBackPressed();
        settle();
        // The three arrays are parallel: index i ties a row to the URL and toolbar title its page
        // must show.
        int[] rows = {R.id.llAbout, R.id.llPrivacy, R.id.llTerm};
        String[] urls = {Links.getSiteUrl(), Links.getPrivacyUrl(), Links.getTermsUrl()};
        int[] titles = {R.string.about, R.string.privacy, R.string.termsOfUseAndPrivacy};
        for (int i = 0; i < 3; i++) {
            // The settings view found before the loop is reused. Going back after each page must
            // return to that same view for the next click to reach it.
            settings.findViewById(rows[i]).performClick();
            settle();
            View page = activity.currentFragment().getView();
            assertEquals(WebViewFragment.class, activity.currentFragment().getClass());
            // Each page is a WebViewFragment that loaded the row's URL and shows the row's title
            // in its toolbar.
            assertEquals(urls[i], shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
            assertEquals(activity.getString(titles[i]), ((android.support.v7.widget.Toolbar) page.findViewById(R.id.toolbar)).getTitle());
            activity.onBackPressed();
            settle();
        }
    }

    @Test
    public void versionHistoryShowsOnceAfterTheMigrationAndOnLongPress() throws Exception {
        AH first = home();
        // A normal first start shows no version history dialog.
        assertNull(ShadowDialog.getLatestDialog());
        // Storing an older version makes the next launch act as an upgrade. That launch must show
        // the history once, starting with version 1.1.5, and store version 16.
        config(first).setAppVersion(15);
        ActivityController<AH> upgraded = Robolectric.buildActivity(AH.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        settle();
        Dialog history = ShadowDialog.getLatestDialog();
        assertTrue(history.isShowing());
        LinearLayout content = history.findViewById(R.id.llContent);
        assertEquals(upgraded.get().getString(R.string.version) + ": 1.1.5", ((TextView) content.getChildAt(0).findViewById(R.id.textView)).getText().toString());
        assertEquals(16, config(first).getAppVersion());
        history.dismiss();
        // Pausing and resuming after dismissal must not show it again: the latest dialog is still
        // the dismissed one.
        upgraded.pause().resume();
        settle();
        assertEquals(history, ShadowDialog.getLatestDialog());

        View settings = openFromDrawer(upgraded.get(), R.id.setting);
        // A long press on the version label opens a new history dialog on demand.
        settings.findViewById(R.id.tvVersion).performLongClick();
        assertTrue(ShadowDialog.getLatestDialog() != history && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void introductionHasSevenPagesWithDotsAndNextSkipAndTheLastCheckCloseIt() throws Exception {
        AppStartTest.forgetStaticState();
        AH activity = AppStartTest.start();
        settle();
        assertEquals(IntroductionFragment.class, activity.currentFragment().getClass());
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(7, pager.getAdapter().getCount());
        int[] dots = {R.id.view1, R.id.view2, R.id.view3, R.id.view4, R.id.view5, R.id.view6, R.id.view7};
        // Clicks next six times to go from page 0 to page 6. Drawing frames after each click lets
        // the pager's scroll settle before its position is read.
        for (int page = 1; page < 7; page++) {
            activity.findViewById(R.id.gridLayoutNext).performClick();
            drawFrames(activity);
            assertEquals(page, pager.getCurrentItem());
            // Only the dot at the current page is cyan and all the others are gray.
            for (int dot = 0; dot < 7; dot++)
                assertEquals(dot == page ? R.drawable.circle_fill_cyan : R.drawable.circle_fill_gray,
                        shadowOf(activity.findViewById(dots[dot]).getBackground()).getCreatedFromResId());
        }
        // On the last page the next button turns into a check. Clicking it closes the introduction
        // and shows Home.
        assertEquals(R.drawable.ic_check_cyan, shadowOf(activity.findViewById(R.id.viewNext).getBackground()).getCreatedFromResId());
        activity.findViewById(R.id.gridLayoutNext).performClick();
        settle();
        assertEquals(HomeFragment.class, activity.currentFragment().getClass());

        // Opened again from settings, the introduction's skip returns to SettingsFragment instead
        // of Home.
        openFromDrawer(activity, R.id.setting).findViewById(R.id.llHelp).performClick();
        settle();
        assertEquals(IntroductionFragment.class, activity.currentFragment().getClass());
        activity.findViewById(R.id.tvSkip).performClick();
        settle();
        assertEquals(SettingsFragment.class, activity.currentFragment().getClass());
    }
}
