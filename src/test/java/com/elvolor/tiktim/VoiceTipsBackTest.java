package com.elvolor.tiktim;

import static com.elvolor.tiktim.SettingsTest.config;
import static com.elvolor.tiktim.SettingsTest.drawFrames;
import static com.elvolor.tiktim.SettingsTest.home;
import static com.elvolor.tiktim.SettingsTest.openFromDrawer;
import static com.elvolor.tiktim.SettingsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.elvolor.tiktim.calendar.LocalizedGregorianDate;
import com.elvolor.tiktim.calendar.LocalizedPersianDate;
import com.elvolor.tiktim.fragments.GoalsFragment;
import com.elvolor.tiktim.fragments.HomeFragment;
import com.elvolor.tiktim.fragments.InboxFragment;
import com.elvolor.tiktim.fragments.QuickNoteFragment;
import com.elvolor.tiktim.model.Schedule;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.settings.PreferenceHub;
import com.spotlight.view.SpotlightView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Issue 7: voice input, the one-time tips and Back, each from AH's start; then the rules beneath them.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceTipsBackTest {

    private static void touch(View view, int action) {
        touch(view, action, 5, 5);
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static void hold(View mic) throws InterruptedException {
        touch(mic, MotionEvent.ACTION_DOWN);
        touch(mic, MotionEvent.ACTION_UP);
        settle();
    }

    /** The tips laid over the window, oldest first. */
    private static ArrayList<SpotlightView> tips(AH activity) {
        ArrayList<SpotlightView> tips = new ArrayList<>();
        ViewGroup window = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < window.getChildCount(); i++)
            if (window.getChildAt(i) instanceof SpotlightView)
                tips.add((SpotlightView) window.getChildAt(i));
        return tips;
    }

    private static void tap(View view) {
        tap(view, 5, 5);
    }

    /** A tap at this point of the window, over which a tip lies. */
    private static void tap(View view, float x, float y) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static ArrayList<String> taskTitles(AH activity) {
        ArrayList<String> titles = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("db1").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("select title from tasks", null)) {
            while (cursor.moveToNext())
                titles.add(cursor.getString(0));
        }
        return titles;
    }

    @Test
    public void holdingTheMicOnHomeAsksPermissionShowsItsTipListensAndTheFirstResultBecomesATask() throws Exception {
        AH activity = home();
        View mic = activity.findViewById(R.id.addTaskByVoice);
        hold(mic);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(activity.getString(R.string.insufficientPermissions), ShadowToast.getTextOfLatestToast());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        hold(mic);
        assertTrue(tips(activity).size() == 1 && config(activity).isVoiceHintShown());
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertNull(recognizer.getLastRecognizerIntent());

        hold(mic);
        assertEquals("en", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        recognizer.triggerOnReadyForSpeech(new Bundle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cardViewVoice).getVisibility());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("buy bread", "by bread")));
        recognizer.triggerOnEndOfSpeech();
        recognizer.triggerOnResults(results);
        settle();
        assertEquals(View.GONE, activity.findViewById(R.id.cardViewVoice).getVisibility());
        assertEquals(Arrays.asList("buy bread"), taskTitles(activity));
        ListView tasks = activity.findViewById(R.id.lvTasks);
        assertEquals("buy bread", ((Schedule) tasks.getAdapter().getItem(0)).getTitle());

        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(activity.getString(R.string.noMatch), ShadowToast.getTextOfLatestToast());

        hold(openFromDrawer(activity, R.id.clipboards).findViewById(R.id.addTaskByVoice));
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("call mom")));
        recognizer.triggerOnResults(results);
        settle();
        assertEquals(Arrays.asList("buy bread", "call mom"), taskTitles(activity));
    }

    @Test
    public void afterAPauseAndResumeTheMicListensOnALiveRecognizer() throws Exception {
        home();
        ActivityController<AH> app = Robolectric.buildActivity(AH.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        settle();
        AH activity = app.get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View mic = activity.findViewById(R.id.addTaskByVoice);
        hold(mic);
        SpeechRecognizer beforePause = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        app.pause().resume();
        settle();
        hold(mic);
        assertTrue(shadowOf(beforePause).isDestroyed());
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals("en", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("water plants")));
        recognizer.triggerOnResults(results);
        settle();
        assertEquals(Arrays.asList("water plants"), taskTitles(activity));
    }

    @Test
    public void speechErrorCodesShowTheirMessages() throws Exception {
        AH activity = home();
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        int[] codes = {SpeechRecognizer.ERROR_AUDIO, SpeechRecognizer.ERROR_CLIENT, SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS,
                SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT, SpeechRecognizer.ERROR_NO_MATCH,
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY, SpeechRecognizer.ERROR_SERVER, SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
                SpeechRecognizer.ERROR_TOO_MANY_REQUESTS};
        int[] messages = {R.string.audioRecordingError, R.string.clientSideError, R.string.insufficientPermissions,
                R.string.networkError, R.string.networkTimeout, R.string.noMatch, R.string.recognitionServiceBusy,
                R.string.errorFromServer, R.string.noSpeechInput, R.string.didNotUnderstandPleaseTryAgain};
        for (int i = 0; i < codes.length; i++) {
            recognizer.triggerOnError(codes[i]);
            assertEquals(activity.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void tipsShowOncePerUsageIdOverTheirTargetAndTouchDismissesThem() throws Exception {
        AH activity = home();
        openFromDrawer(activity, R.id.goals);
        assertEquals(1, tips(activity).size());
        activity.onBackPressed();
        settle();
        openFromDrawer(activity, R.id.goals);
        assertEquals(1, tips(activity).size());
        tap(tips(activity).get(0));
        assertTrue(tips(activity).isEmpty());
        activity.onBackPressed();
        settle();
        openFromDrawer(activity, R.id.goals);
        assertTrue(tips(activity).isEmpty());
        activity.onBackPressed();
        settle();

        // Back, or a tap beside a tip, only dismisses it; a tap on its target clicks the target
        EditText input = activity.findViewById(R.id.etNewTask);
        input.setText("milk");
        ((View) input.getParent()).findViewById(R.id.viewTask).performClick();
        assertEquals(1, tips(activity).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(tips(activity).isEmpty());
        activity.findViewById(R.id.viewAddEvent).performClick();
        tap(tips(activity).get(0));
        assertTrue(tips(activity).isEmpty());
        assertEquals(HomeFragment.class, activity.currentFragment().getClass());
        assertTrue(taskTitles(activity).isEmpty());

        ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.textView).performClick();
        settle();
        View signUp = activity.findViewById(R.id.tvSignUp);
        int[] at = new int[2];
        signUp.getLocationInWindow(at);
        tap(tips(activity).get(0), at[0] + signUp.getWidth() / 2f, at[1] + signUp.getHeight() / 2f);
        assertTrue(tips(activity).isEmpty());
        assertNull(activity.findViewById(R.id.tvSignUp));
    }

    @Test
    public void backHidesTheKeyboardFirstThenClosesTheDrawerThenLeaves() throws Exception {
        AH activity = home();
        openFromDrawer(activity, R.id.inBox);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        drawFrames(activity);
        View window = activity.getWindow().getDecorView();
        InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
        keyboard.showSoftInput(window, 0);
        window.layout(0, 0, window.getWidth(), window.getHeight() * 2);

        activity.onBackPressed();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        window.layout(0, 0, window.getWidth(), window.getHeight() / 2);
        settle();
        drawFrames(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(InboxFragment.class, activity.currentFragment().getClass());
        activity.onBackPressed();
        settle();
        assertEquals(HomeFragment.class, activity.currentFragment().getClass());
    }

    @Test
    public void backFromTheAchievedGoalsReturnsToTheGoalsInProcess() throws Exception {
        AH activity = home();
        openFromDrawer(activity, R.id.goals);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.archive, 0);
        settle();
        assertEquals(activity.getString(R.string.achieved), toolbar.getSubtitle());
        activity.onBackPressed();
        settle();
        assertEquals(GoalsFragment.class, activity.currentFragment().getClass());
        assertEquals(activity.getString(R.string.inProcess), toolbar.getSubtitle());
        activity.onBackPressed();
        settle();
        assertEquals(HomeFragment.class, activity.currentFragment().getClass());
    }

    @Test
    public void backFinishesWhenOpenedFromOutside() throws Exception {
        home();
        AH shared = Robolectric.buildActivity(AH.class, new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TEXT, "call the bank").setType("text/plain")).setup().get();
        settle();
        assertEquals(QuickNoteFragment.class, shared.currentFragment().getClass());
        shared.onBackPressed();
        assertTrue(shared.isFinishing());
    }

    @Test
    public void backOnHomeExitsOnlyOnASecondPressWithinTwoSeconds() throws Exception {
        AH activity = home();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.pressAgainToExit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        Thread.sleep(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        Thread.sleep(1500);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnHomeWithTheDrawerOpenOnlyClosesTheDrawer() throws Exception {
        AH activity = home();
        SettingsTest.tapHamburger(activity);
        assertTrue(HomeFragment.drawer.isDrawerOpen(GravityCompat.START));
        int toasts = ShadowToast.shownToastCount();
        activity.onBackPressed();
        drawFrames(activity);
        assertFalse(HomeFragment.drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(toasts, ShadowToast.shownToastCount());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void languageDigitsAndCalendarShapeFormattedNumbersAndDates() throws Exception {
        AH activity = home();
        SettingsActivity english = new SettingsActivity(activity);
        assertEquals("2026", english.localizeNumber(2026));
        assertEquals("07", english.localizeNumberPadded(7));
        assertEquals("12", english.localizeNumberPadded(12));

        english.setLanguage("fa");
        SettingsActivity farsi = new SettingsActivity(activity);
        assertEquals("۲۰۲۶", farsi.localizeNumber(2026));
        assertEquals("۰۷", farsi.localizeNumberPadded(7));
        config(activity).setLatinDigitsEnabled(true);
        assertEquals("2026", new SettingsActivity(activity).localizeNumber(2026));

        LocalizedGregorianDate saturday = new LocalizedGregorianDate(2017, 2, 11);
        saturday.setContext(activity);
        assertEquals("Saturday", saturday.getDayName());
        assertEquals("Saturday", saturday.getLocalizedDayName(PreferenceHub.getInstance(activity)));
        assertEquals("February", saturday.getShortMonthName());
        LocalizedPersianDate persian = new LocalizedPersianDate(saturday);
        persian.setContext(activity);
        assertEquals(Arrays.asList(1395, 11, 23), Arrays.asList(persian.getYear(), persian.getMonth(), persian.getDay()));
        assertEquals("Saturday", persian.getDayName());
        assertEquals(activity.getResources().getStringArray(R.array.months_per)[10], persian.getMonthName());
        LocalizedGregorianDate nowruz = new LocalizedGregorianDate(new LocalizedPersianDate(1396, 1, 12));
        assertEquals(Arrays.asList(2017, 4, 1), Arrays.asList(nowruz.getYear(), nowruz.getMonth(), nowruz.getDay()));

        english.setLanguage("en");
        config(activity).setLatinDigitsEnabled(false);
        assertEquals("Sat", saturday.getLocalizedDayName(PreferenceHub.getInstance(activity)));
        assertEquals("Feb", saturday.getShortMonthName());
        assertEquals("Sat", persian.getLocalizedDayName(PreferenceHub.getInstance(activity)));
    }
}
