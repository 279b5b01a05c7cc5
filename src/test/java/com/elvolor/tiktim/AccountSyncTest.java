package com.elvolor.tiktim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import com.elvolor.tiktim.fragments.HomeFragment;
import com.elvolor.tiktim.fragments.LoginFragment;
import com.elvolor.tiktim.fragments.ProfileFragment;
import com.elvolor.tiktim.server.ReplacementServer;
import com.elvolor.tiktim.settings.PreferenceHub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

/**
 * Issue 8: account and sync from AH's start against the replacement server, running in-process.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest {
    static final String EMAIL = "ana@mail.example", PASSWORD = "password1";
    ReplacementServer server;
    AH activity;

    @Before
    public void startHome() throws Exception {
        // The app keeps its stores and prefs in statics, which would outlive the previous test's app.
        for (Class<?> type : new Class<?>[]{PreferenceHub.class, com.elvolor.tiktim.database.DatabaseHelper.class,
                com.elvolor.tiktim.database.TaskDao.class, com.elvolor.tiktim.database.EventStore.class,
                com.elvolor.tiktim.database.PriorityDao.class, com.elvolor.tiktim.database.CategoryStore.class,
                com.elvolor.tiktim.database.GoalDao.class, com.elvolor.tiktim.database.DayStore.class})
            for (Field field : type.getDeclaredFields())
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
        server = ReplacementServer.startOnce();
        server.clear();
        activity = AppStartTest.start();
        waitFor(() -> activity.findViewById(R.id.tvSkip) != null);
        click(R.id.tvSkip);
        waitFor(() -> showing(HomeFragment.class));
    }

    /** Whether the screen of this class is on show (the app adds each under its class name). */
    boolean showing(Class<?> screen) {
        android.support.v4.app.Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(screen.getName());
        return fragment != null && fragment.isVisible();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out " + AH.currentActivity.getSupportFragmentManager().getFragments(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    static String dialogText(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    String string(int id) {
        return activity.getString(id);
    }

    PreferenceHub prefs() {
        return PreferenceHub.getInstance(activity);
    }

    /** The drawer's account header: the login screen when signed out, else the profile. */
    void openAccount() throws InterruptedException {
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        navigation.getHeaderView(0).findViewById(R.id.textView).performClick();
        waitFor(() -> LoginFragment.isBusy || ProfileFragment.networkReady);
    }

    void signIn(String email, String password) throws InterruptedException {
        openAccount();
        type(R.id.etEmail, email);
        type(R.id.etPassword, password);
        click(R.id.btnLogin);
        waitFor(() -> showing(HomeFragment.class) && prefs().getLogin().isLoggedIn());
    }

    @Test
    public void signUpChecksTheEmailThenOpensTheProfileWithItsWelcomeSignedIn() throws Exception {
        openAccount();
        click(R.id.tvSignUp);
        type(R.id.etEmail, EMAIL);
        click(R.id.btnProceed);
        waitFor(() -> shown(R.id.etPass1));
        type(R.id.etPass1, PASSWORD);
        type(R.id.etPass2, PASSWORD);
        click(R.id.btnProceed);
        waitFor(() -> showing(ProfileFragment.class) && ProfileFragment.networkReady);

        assertEquals(EMAIL, text(R.id.tvEmail));
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        assertEquals(string(R.string.pleaseVerifyYourEmailAddress), dialogText(welcome, R.id.alertTitle));
        assertTrue(prefs().getLogin().isLoggedIn());
        ReplacementServer.Account account = server.account(EMAIL);
        assertEquals(PASSWORD, account.password);
        assertEquals(string(R.string.tiktim), account.loginType);
        assertEquals(account.username, prefs().getLogin().getSecretJ());
    }

    @Test
    public void signInSavesTheAccountGoesBackAndDownloadsEverything() throws Exception {
        ReplacementServer.Account account = server.addAccount(EMAIL, PASSWORD);
        account.nickname = "Ana";
        account.phone = "0912";

        signIn(EMAIL, PASSWORD);

        assertEquals(EMAIL, prefs().getLogin().getSecretE());
        assertEquals(PASSWORD, prefs().getLogin().getAccount());
        assertEquals("Ana", prefs().getLogin().getSecretF());
        assertEquals("0912", prefs().getLogin().getSecretK());
        assertEquals(1, prefs().getLogin().getVeri());
        waitFor(() -> server.requests.contains("down/goals"));
        assertEquals(java.util.Arrays.asList("down/categories", "down/priorities", "down/tasks", "down/events",
                "down/alarms", "down/goals"), server.requests.subList(server.requests.indexOf("down/categories"),
                server.requests.indexOf("down/goals") + 1));
    }
}
