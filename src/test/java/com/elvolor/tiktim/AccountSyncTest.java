/*
 * Robolectric tests that drive the app from its first screen against ReplacementServer, running in
 * the same process, and check both the screens and what the server and local database hold
 * afterwards. Before each test the server is emptied and the app is started and moved past its
 * intro to the home screen. Helpers click views, type text and poll conditions while draining the
 * main looper. finishBackgroundWork runs after each test and after each sign-in, so that no
 * network task or queued upload carries over into the next step. The SyncQueue tests call the
 * queue directly, using the batch time stamps that getPendingJson takes.
 */
package com.elvolor.tiktim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.elvolor.tiktim.database.CategoryStore;
import com.elvolor.tiktim.database.DatabaseHelper;
import com.elvolor.tiktim.database.EventStore;
import com.elvolor.tiktim.database.GoalDao;
import com.elvolor.tiktim.database.PriorityDao;
import com.elvolor.tiktim.database.SyncQueue;
import com.elvolor.tiktim.database.TaskDao;
import com.elvolor.tiktim.fragments.GoalsFragment;
import com.elvolor.tiktim.fragments.HomeFragment;
import com.elvolor.tiktim.fragments.LoginFragment;
import com.elvolor.tiktim.fragments.ProfileFragment;
import com.elvolor.tiktim.model.Plan;
import com.elvolor.tiktim.model.Record;
import com.elvolor.tiktim.model.Routine;
import com.elvolor.tiktim.model.Schedule;
import com.elvolor.tiktim.model.Tally;
import com.elvolor.tiktim.server.ReplacementServer;
import com.elvolor.tiktim.settings.PreferenceHub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Issue 8: account and sync from AH's start against the replacement server, running in-process.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest {
    /**
     * Most tests register these credentials with server.addAccount. The sign-up test creates the
     * account through the app instead.
     */
    static final String EMAIL = "ana@mail.example", PASSWORD = "password1";
    ReplacementServer server;
    AH activity;

    @Before
    public void startHome() throws Exception {
        AppStartTest.forgetStaticState();
        // The server is started and emptied before the app starts, so the app's first requests
        // already reach the emptied server.
        server = ReplacementServer.startOnce();
        server.clear();
        activity = AppStartTest.start();
        // The wait is needed because clicking before the skip view exists would call performClick
        // on null.
        waitFor(() -> activity.findViewById(R.id.tvSkip) != null);
        click(R.id.tvSkip);
        waitFor(() -> showing(HomeFragment.class));
    }

    /**
     * Lets the requests and tasks this test started finish, so none runs on into the next test or step. Quiet is
     * no task on the pool and no result waiting on the main looper, three times in a row 20 ms apart, checked
     * before the looper runs: what it runs may hand the pool new tasks, which count as active only once a
     * thread has taken them up.
     */
    @After
    public void finishBackgroundWork() throws InterruptedException {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // This gives a 20 second limit. Once it passes, assertTrue fails the test with "timed
        // out".
        long end = System.currentTimeMillis() + 20000;
        for (int quiet = 0; quiet < 3; ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Any sign of work resets the count to zero. For example, the rounds quiet, quiet,
            // busy, quiet leave the count at 1, so two more quiet rounds are needed.
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle()
                    ? quiet + 1 : 0;
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Whether the screen of this class is on show (the app adds each under its class name). */
    boolean showing(Class<?> screen) {
        // isVisible is false when a fragment with this tag exists but is hidden or not attached,
        // so a screen kept on the back stack does not count.
        android.support.v4.app.Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(screen.getName());
        return fragment != null && fragment.isVisible();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // The looper is drained before each check, so results from tasks that have finished
            // get delivered. The condition is tested before the deadline, so a condition that is
            // true on the last round still passes.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        // Draining the looper runs whatever work the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * This only sets the text. The next click or action reads it.
     */
    void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        View view = activity.findViewById(id);
        // isShown is false when the view or any of its ancestors is not visible, so a view that
        // exists but is hidden counts as not shown.
        return view != null && view.isShown();
    }

    static String dialogText(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Gives null when the dialog has no view with this id. Callers that compare it with equals
        // on a string constant treat that as not matching.
        return view == null ? null : view.getText().toString();
    }

    String string(int id) {
        return activity.getString(id);
    }

    PreferenceHub prefs() {
        return PreferenceHub.getInstance(activity);
    }

    /** The drawer's account header: the login screen when signed out, else the profile, once it has the config. */
    void openAccount() throws InterruptedException {
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        navigation.getHeaderView(0).findViewById(R.id.textView).performClick();
        // Either screen ends the wait, but only once its flag is set. LoginFragment.isBusy is set
        // to true by ConfigLoadTask.onResponse, so the login screen counts only after the config
        // has loaded.
        waitFor(() -> showing(LoginFragment.class) && LoginFragment.isBusy
                || showing(ProfileFragment.class) && ProfileFragment.networkReady);
    }

    static android.support.v7.app.AlertDialog latestDialog() {
        // The cast throws if the latest dialog is not a support AlertDialog.
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(android.support.v7.app.AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    void signIn(String email, String password) throws InterruptedException {
        openAccount();
        type(R.id.etEmail, email);
        type(R.id.etPassword, password);
        click(R.id.btnLogin);
        // Sign-in counts as done when the home screen is back and the preferences say the user is
        // logged in.
        waitFor(() -> showing(HomeFragment.class) && prefs().getLogin().isLoggedIn());
        // The full download follows, and the upload of what is queued after it.
        waitFor(() -> server.requests.contains("down/goals"));
        // Waiting here lets the download and upload finish, so later row counts and request lists
        // stay fixed.
        finishBackgroundWork();
    }

    /**
     * The index of each table is its record type: server.account(...).records(type) and the loop
     * in the upload test pair type 0 with priorities, 1 with tasks and 5 with categories.
     */
    static final String[] TABLES = {"priorities", "tasks", "events", "event_alarms", "goals", "categories"};

    SQLiteDatabase db() {
        return DatabaseHelper.getInstance(activity).getWritableDb();
    }

    long count(String table) {
        return DatabaseUtils.queryNumEntries(db(), table);
    }

    /** Every row of a table, column by column, in id order. */
    List<Map<String, String>> rows(String table) {
        List<Map<String, String>> rows = new ArrayList<>();
        // The table name is put straight into the SQL, so it must be one of the TABLES names.
        Cursor cursor = db().rawQuery("select * from " + table + " order by _id", null);
        while (cursor.moveToNext()) {
            Map<String, String> row = new HashMap<>();
            // Every column is read as text, so numbers are compared by their string form and a
            // null column stays null.
            for (int i = 0; i < cursor.getColumnCount(); i++) row.put(cursor.getColumnName(i), cursor.getString(i));
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    /**
     * A table's rows without the columns that do not go up: events and goals take their arrival as last change,
     * a task's notified flag is worked out again on arrival, and an event's user_id stays behind.
     */
    List<Map<String, String>> synced(String table) {
        // Removing a key that is not there does nothing, so tables without these columns come
        // through unchanged.
        List<Map<String, String>> rows = rows(table);
        for (Map<String, String> row : rows) {
            if (table.equals("events") || table.equals("goals")) row.remove("_last_modified");
            if (table.equals("events")) row.remove("user_id");
            row.remove("notified");
        }
        return rows;
    }

    /** A task, an event with its alarm, a goal, a note and a category, made through the app's stores (which queue them). */
    void makeOneOfEach() {
        // Each store is opened (reopen, open or initialize) before its insert.
        TaskDao tasks = new TaskDao(activity);
        tasks.reopen();
        Schedule task = new Schedule();
        task.setTitle("Buy bread");
        task.setDescription("two loaves");
        tasks.insertTask(task);
        EventStore events = new EventStore(activity);
        events.open();
        Plan event = new Plan();
        event.setTitle("Dentist");
        event.setLocation("Main street");
        event.setRepetition(7);
        events.insertEvent(event);
        GoalDao goals = new GoalDao(activity);
        goals.initialize();
        Routine goal = new Routine();
        goal.setTitle("Read more");
        goals.insertGoal(goal);
        PriorityDao notes = new PriorityDao(activity);
        notes.initialize();
        Record note = new Record();
        note.setTitle("Shopping");
        note.setDescription("milk");
        notes.insertPriority(note);
        CategoryStore categories = new CategoryStore(activity);
        categories.open();
        Tally category = new Tally();
        category.setTitle("Home");
        // The five inserts add six rows to the sync queue, because the event comes with its alarm.
        // The upload test checks this count.
        categories.insertCategory(category);
    }

    /** Reopening the app starts the upload of what is queued (AH.onResume). */
    void reopenAndUpload() throws InterruptedException {
        // Starting the app again creates a new activity, whose onResume starts the upload. The
        // wait ends once the sync table is empty, or times out after 20 seconds.
        activity = AppStartTest.start();
        waitFor(() -> count("sync") == 0);
    }

    @Test
    public void signUpChecksTheEmailThenOpensTheProfileWithItsWelcomeSignedIn() throws Exception {
        // Sign-up takes two steps. The first proceed checks the email, and the password fields
        // appear only after the server accepts it.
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
        // The latest dialog is the welcome, whose title asks the user to verify the email.
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        assertEquals(string(R.string.pleaseVerifyYourEmailAddress), dialogText(welcome, R.id.alertTitle));
        assertTrue(prefs().getLogin().isLoggedIn());
        ReplacementServer.Account account = server.account(EMAIL);
        assertEquals(PASSWORD, account.password);
        assertEquals(string(R.string.tiktim), account.loginType);
        // The server chooses the username, and the app must have stored the same one.
        assertEquals(account.username, prefs().getLogin().getUsername());
    }

    @Test
    public void signInSavesTheAccountGoesBackAndDownloadsEverything() throws Exception {
        // addAccount returns the server's Account, so the nickname and phone set here are what the
        // login reply carries.
        ReplacementServer.Account account = server.addAccount(EMAIL, PASSWORD);
        account.nickname = "Ana";
        account.phone = "0912";

        signIn(EMAIL, PASSWORD);

        assertEquals(EMAIL, prefs().getLogin().getEmail());
        assertEquals(PASSWORD, prefs().getLogin().getPassword());
        assertEquals("Ana", prefs().getLogin().getNickName());
        assertEquals("0912", prefs().getLogin().getPhoneNumber());
        assertEquals(1, prefs().getLogin().getVerificationState());
        // The part of the request log from the first down/categories to the first down/goals must
        // be exactly these six, in this order. Any request in between fails the test.
        assertEquals(Arrays.asList("down/categories", "down/priorities", "down/tasks", "down/events",
                "down/alarms", "down/goals"), server.requests.subList(server.requests.indexOf("down/categories"),
                server.requests.indexOf("down/goals") + 1));
    }

    @Test
    public void forgotPasswordSendsACodeAndTheNewPasswordLeadsBackToSignInConfirmed() throws Exception {
        server.addAccount(EMAIL, PASSWORD);
        openAccount();
        click(R.id.tvForgetPassword);
        type(R.id.etEmail, EMAIL);
        click(R.id.btnSubmit);
        waitFor(() -> shown(R.id.etCode));
        assertEquals(string(R.string.weJustEmailedYouACode), dialogText(latestDialog(), android.R.id.message));
        // Resending waits for a second "forgot". The first one is no longer the last entry, while
        // the latest one is.
        click(R.id.tvResendCode);
        waitFor(() -> server.requests.lastIndexOf("forgot") == server.requests.size() - 1
                && server.requests.indexOf("forgot") < server.requests.size() - 1);

        // The code is read from the server's account, so the test does not have to know how it is
        // made.
        type(R.id.etCode, server.account(EMAIL).resetCode);
        type(R.id.etPassword, "password2");
        type(R.id.etPassword2, "password2");
        click(R.id.btnProceed);
        waitFor(() -> shown(R.id.tvEmailConfirmed));

        // After the reset, the sign-in screen comes back with the email already filled in.
        assertEquals(EMAIL, text(R.id.etEmail));
        assertEquals("password2", server.account(EMAIL).password);
    }

    @Test
    public void profileShowsTheAccountAndChangesNicknamePhoneAndPasswordAndResendsTheVerifyLink() throws Exception {
        ReplacementServer.Account account = server.addAccount(EMAIL, PASSWORD);
        account.nickname = "Ana";
        account.phone = "0912";
        // With verified set to 0, the profile shows ic_not_approved, which the test checks by the
        // drawable the background was created from.
        account.verified = 0;
        signIn(EMAIL, PASSWORD);
        openAccount();
        assertEquals(EMAIL, text(R.id.tvEmail));
        assertEquals("0912", text(R.id.tvPhoneNumber));
        assertEquals("Ana", text(R.id.tvNickName));
        assertEquals(R.drawable.ic_not_approved,
                shadowOf(activity.findViewById(R.id.viewApproved).getBackground()).getCreatedFromResId());

        click(R.id.llNickName);
        android.support.v7.app.AlertDialog dialog = latestDialog();
        type(dialog, R.id.etNickName, "Anahita");
        // Each profile change waits until the profile shows the new value, then checks the server
        // and the local preferences.
        press(dialog, Dialog.BUTTON_POSITIVE);
        waitFor(() -> text(R.id.tvNickName).equals("Anahita"));
        assertEquals("Anahita", server.account(EMAIL).nickname);
        assertEquals("Anahita", prefs().getLogin().getNickName());

        click(R.id.llPhoneNumber);
        dialog = latestDialog();
        type(dialog, R.id.etPhoneNumber, "0935");
        type(dialog, R.id.etPassword, PASSWORD);
        press(dialog, Dialog.BUTTON_POSITIVE);
        waitFor(() -> text(R.id.tvPhoneNumber).equals("0935"));
        assertEquals("0935", server.account(EMAIL).phone);

        click(R.id.llChangePassword);
        dialog = latestDialog();
        type(dialog, R.id.etCurrentPassword, PASSWORD);
        type(dialog, R.id.etPassword, "password2");
        type(dialog, R.id.etPassword2, "password2");
        press(dialog, Dialog.BUTTON_POSITIVE);
        // The profile does not show a password change, so the toast is what the test waits on.
        waitFor(() -> string(R.string.passwordChanged).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("password2", server.account(EMAIL).password);
        assertEquals("password2", prefs().getLogin().getPassword());

        click(R.id.llChangeEmail);
        dialog = latestDialog();
        assertEquals(string(R.string.pleaseVerifyYourEmailAddress), dialogText(dialog, R.id.alertTitle));
        // For an unverified account the change-email row opens the verify dialog. Its negative
        // button asks for the link, which the toast confirms.
        press(dialog, Dialog.BUTTON_NEGATIVE);
        waitFor(() -> string(R.string.weJustEmailedYouALinkToChangeEmail).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signOutUploadsWhatIsQueuedFirstThenClearsTheSession() throws Exception {
        server.addAccount(EMAIL, PASSWORD);
        signIn(EMAIL, PASSWORD);
        TaskDao tasks = new TaskDao(activity);
        tasks.reopen();
        Schedule task = new Schedule();
        task.setTitle("Buy bread");
        // The task is inserted after sign-in so that it is queued. Sign-out must upload it before
        // clearing.
        tasks.insertTask(task);
        openAccount();

        shadowOf(activity).clickMenuItem(R.id.signOut);
        press(latestDialog(), Dialog.BUTTON_POSITIVE);
        waitFor(() -> !prefs().getLogin().isLoggedIn() && showing(HomeFragment.class));

        // Type 1 holds tasks, and field "h" holds a task's title.
        assertEquals("Buy bread", server.account(EMAIL).records(1).values().iterator().next().getString("h"));
        assertEquals(0, count("tasks"));
        assertEquals(0, count("sync"));
    }

    @Test
    public void proPurchaseStaysFreeWhileBillingIsUnpaidAndOnlyAPaidReplyShowsTheUpgradedPanel() throws Exception {
        server.addAccount(EMAIL, PASSWORD);
        signIn(EMAIL, PASSWORD);
        openAccount();
        assertTrue(shown(R.id.tvPro));

        click(R.id.tvPro);
        Dialog gift = ShadowDialog.getLatestDialog();
        gift.findViewById(R.id.btnPurchase).performClick();
        // While billing is unpaid, the purchase button only turns into CLOSE. The account stays
        // free and the pro row stays visible. The second click closes the dialog.
        waitFor(() -> dialogText(gift, R.id.btnPurchase).equals(string(R.string.CLOSE)));
        assertFalse(prefs().getLogin().isPremium());
        assertTrue(shown(R.id.tvPro));
        assertFalse(shown(R.id.llUpgraded));
        gift.findViewById(R.id.btnPurchase).performClick();

        // After setPaid(true), the next purchase is answered as paid, and the upgraded panel
        // replaces the pro row.
        server.setPaid(true);
        click(R.id.tvPro);
        Dialog paid = ShadowDialog.getLatestDialog();
        paid.findViewById(R.id.btnPurchase).performClick();
        waitFor(() -> shown(R.id.llUpgraded));
        assertTrue(prefs().getLogin().isPremium());
        assertFalse(shown(R.id.tvPro));
        click(R.id.llUpgraded);
        assertEquals(string(R.string.Gift), dialogText(ShadowDialog.getLatestDialog(), R.id.tvPro));

        // the profile's next config load brings the grant's start and expiry, a year on
        activity.onBackPressed();
        waitFor(() -> showing(HomeFragment.class));
        openAccount();
        waitFor(() -> prefs().getLogin().getProExpireDate() != 0);
        click(R.id.llUpgraded);
        // The pattern has two spaces between its parts, to match what the upgraded dialog shows.
        // tvPD is expected to show today and tvED 365 days later.
        java.time.format.DateTimeFormatter shown = java.time.format.DateTimeFormatter.ofPattern("MMMM  d  yyyy", java.util.Locale.ENGLISH);
        assertEquals(shown.format(java.time.LocalDate.now()), dialogText(ShadowDialog.getLatestDialog(), R.id.tvPD));
        assertEquals(shown.format(java.time.LocalDate.now().plusDays(365)), dialogText(ShadowDialog.getLatestDialog(), R.id.tvED));
    }

    @Test
    public void uploadSendsEveryQueuedKindAndTheServerIdsComeBackIntoTheRows() throws Exception {
        server.addAccount(EMAIL, PASSWORD);
        signIn(EMAIL, PASSWORD);
        makeOneOfEach();
        // Six rows: the task, the event, its alarm, the goal, the note and the category.
        assertEquals(6, count("sync"));

        reopenAndUpload();
        ReplacementServer.Account account = server.account(EMAIL);
        for (int type = 0; type < 6; type++) {
            Map<String, String> row = rows(TABLES[type]).get(0);
            org.json.JSONObject held = account.records(type).get(Integer.parseInt(row.get("_ser_id")));
            // For each type, the row's _ser_id is the key of the server's record, and that
            // record's "a" is the local _id. This shows that the server ids were written back into
            // the rows. The table name is the failure message.
            assertEquals(TABLES[type], row.get("_id"), held.getString("a"));
        }
        assertEquals("Buy bread", account.records(1).values().iterator().next().getString("h"));

        TaskDao tasks = new TaskDao(activity);
        tasks.reopen();
        Schedule task = tasks.findTaskById(Long.parseLong(rows("tasks").get(0).get("_id")));
        task.setTitle("Buy rye bread");
        tasks.updateTask(task);
        PriorityDao notes = new PriorityDao(activity);
        notes.initialize();
        notes.deletePriority(notes.findPriorityById(Long.parseLong(rows("priorities").get(0).get("_id"))));
        reopenAndUpload();
        assertEquals("Buy rye bread", account.records(1).values().iterator().next().getString("h"));
        // The deleted note leaves type 0 empty on the server, while the edited task replaces its
        // title there.
        assertTrue(account.records(0).isEmpty());
    }

    @Test
    public void anEditedNoteAndARenamedCategoryGoUpUnderTheirServerIds() throws Exception {
        server.addAccount(EMAIL, PASSWORD);
        signIn(EMAIL, PASSWORD);
        makeOneOfEach();
        reopenAndUpload();

        PriorityDao notes = new PriorityDao(activity);
        notes.initialize();
        Record note = notes.findPriorityById(Long.parseLong(rows("priorities").get(0).get("_id")));
        note.setTitle("Groceries");
        notes.updatePriority(note);
        CategoryStore categories = new CategoryStore(activity);
        categories.open();
        Tally category = categories.findById(Long.parseLong(rows("categories").get(0).get("_id")));
        category.setTitle("House");
        categories.updateCategory(category);
        reopenAndUpload();
        ReplacementServer.Account account = server.account(EMAIL);
        // Field "b" holds the title for both notes (type 0) and categories (type 5).
        assertEquals("Groceries", account.records(0).values().iterator().next().getString("b"));
        assertEquals("House", account.records(5).values().iterator().next().getString("b"));
    }

    @Test
    public void downloadAfterSignInBringsBackEveryRowAsItWentUpWithItsNotification() throws Exception {
        server.addAccount(EMAIL, PASSWORD);
        signIn(EMAIL, PASSWORD);
        makeOneOfEach();
        reopenAndUpload();
        Map<String, List<Map<String, String>>> before = new HashMap<>();
        // A snapshot taken before sign-out, without the columns that synced leaves out.
        for (String table : TABLES) before.put(table, synced(table));

        openAccount();
        shadowOf(activity).clickMenuItem(R.id.signOut);
        press(latestDialog(), Dialog.BUTTON_POSITIVE);
        waitFor(() -> showing(HomeFragment.class));
        for (String table : TABLES) assertEquals(0, count(table));
        // The log is emptied because signIn waits for "down/goals", and the earlier download's
        // entry would otherwise end that wait at once.
        server.requests.clear();
        signIn(EMAIL, PASSWORD);

        // Each table's rows are compared as lists in _id order, so the local ids must come back
        // the same as well.
        for (String table : TABLES) assertEquals(table, before.get(table), synced(table));
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertEquals(string(R.string.downloadCompleted), shadowOf(shadowOf(notifications).getAllNotifications().get(0))
                .getContentText());
    }

    @Test
    public void syncQueueMergesCreateUpdateAndDeleteAndReleasesAFailedBatch() throws Exception {
        SyncQueue queue = new SyncQueue(activity);
        queue.open();
        queue.queueCreate(1, 11);
        queue.queueUpdate(1, 11, 0);
        // queued() lists _id:operation. Here the create and then the update of row 11 leave a
        // single row, still operation 0.
        assertEquals("11:0", queued());
        queue.queueDelete(1, 11, 0);
        // A delete after a create removes the row from the queue, so nothing is left.
        assertEquals("", queued());
        queue.queueUpdate(1, 12, 500);
        queue.queueDelete(1, 12, 500);
        // An update and then a delete for server id 500 merge into a single row with operation 2.
        assertEquals("500:2", queued());

        queue.queueCreate(1, 13);
        long batch = System.currentTimeMillis();
        assertEquals(1, new org.json.JSONArray(queue.getPendingJson(1, batch).get(0)).length());
        // The row was already taken by the first batch stamp, so a second stamp gets an empty list
        // until releaseBatch frees it.
        assertEquals(0, new org.json.JSONArray(queue.getPendingJson(1, batch + 1).get(0)).length());
        queue.releaseBatch(1, batch);
        // A failed create is sent again with the resend request; the delete waits for the next batch.
        assertEquals(1, new org.json.JSONArray(queue.getDeletedJson(1, batch + 2).get(0)).length());
        queue.clearDeleted(1, batch + 2, null);
        assertEquals("500:2", queued());
        // List 2 of the pending JSON holds the deletes, and the one left for server id 500 goes
        // with this next batch.
        assertEquals(1, new org.json.JSONArray(queue.getPendingJson(1, batch + 3).get(2)).length());
    }

    @Test
    public void anUpdateLeftLockedByABatchThatNeverFinishedGoesWithTheNextBatch() throws Exception {
        SyncQueue queue = new SyncQueue(activity);
        queue.open();
        queue.queueUpdate(1, 12, 500);
        // Taken by a batch 200 s ago that never finished: its lock is stale now.
        assertEquals(1, new org.json.JSONArray(queue.getPendingJson(1, System.currentTimeMillis() - 200000).get(1)).length());
        long batch = System.currentTimeMillis();
        // The same update, in list 1, is handed out again to a new batch, and clearPending with
        // that stamp removes it.
        assertEquals(1, new org.json.JSONArray(queue.getPendingJson(1, batch).get(1)).length());
        queue.clearPending(1, batch, null);
        assertEquals("", queued());
    }

    @Test
    public void aQueuedNoteOrGoalWhoseRowIsGoneIsSentEmptyAsATaskIs() throws Exception {
        SyncQueue queue = new SyncQueue(activity);
        queue.open();
        queue.queueCreate(0, 21);
        queue.queueCreate(4, 22);
        long batch = System.currentTimeMillis();
        // Rows 21 and 22 are not in the notes or goals tables, but each is still sent as one
        // create.
        assertEquals(1, new org.json.JSONArray(queue.getPendingJson(0, batch).get(0)).length());
        assertEquals(1, new org.json.JSONArray(queue.getPendingJson(4, batch).get(0)).length());
    }

    @Test
    public void aRowQueuedWhileABatchIsTakenIsSentWithItOrLeftForTheNext() throws Exception {
        SyncQueue queue = new SyncQueue(activity);
        queue.open();
        // This thread queues deletes for ids 1 to 400 while the loop below keeps taking and
        // clearing batches, each with a new stamp.
        Thread user = new Thread(() -> {
            for (int id = 1; id <= 400; id++) queue.queueDelete(2, 0, id);
        });
        user.start();
        java.util.Set<Integer> sent = new java.util.HashSet<>();
        long batch = System.currentTimeMillis();
        // The loop ends only once the thread has finished and the queue is empty.
        while (user.isAlive() || count("sync") != 0) {
            org.json.JSONArray deleted = new org.json.JSONArray(queue.getPendingJson(2, ++batch).get(2));
            for (int i = 0; i < deleted.length(); i++) sent.add(deleted.getJSONObject(i).getInt("_id"));
            queue.clearPending(2, batch, null);
        }
        // The set ignores duplicates, so this checks that none of the 400 was lost, not that each
        // was sent only once.
        assertEquals(400, sent.size());
    }

    String queued() {
        StringBuilder rows = new StringBuilder();
        Cursor cursor = db().rawQuery("select _id, operation from sync order by _id", null);
        // Rows are joined with commas in _id order, and an empty queue gives "".
        while (cursor.moveToNext()) rows.append(rows.length() == 0 ? "" : ",").append(cursor.getLong(0)).append(':')
                .append(cursor.getInt(1));
        cursor.close();
        return rows.toString();
    }

    @Test
    public void signInAndSignUpShowEachReplyOfTheServer() throws Exception {
        ReplacementServer.Account account = server.addAccount(EMAIL, PASSWORD);
        openAccount();
        type(R.id.etEmail, "ana at mail");
        click(R.id.btnLogin);
        // The email form is checked on the device, so no "login" request is sent.
        assertEquals(string(R.string.invalidEmailForm), text(R.id.tvWarning));
        assertFalse(server.requests.contains("login"));

        type(R.id.etEmail, "nobody@mail.example");
        type(R.id.etPassword, PASSWORD);
        click(R.id.btnLogin);
        waitFor(() -> text(R.id.tvWarning).equals(string(R.string.emailDoesNotExist)));
        type(R.id.etEmail, EMAIL);
        type(R.id.etPassword, "wrong password");
        click(R.id.btnLogin);
        waitFor(() -> text(R.id.tvWarning).equals(string(R.string.emailOrPasswordIsIncorrect)));
        account.suspended = true;
        type(R.id.etPassword, PASSWORD);
        click(R.id.btnLogin);
        // A suspended account gets a dialog instead of the warning text, and its negative button
        // closes it.
        waitFor(() -> string(R.string.yourAccountHasBeenSuspended)
                .equals(dialogText(ShadowDialog.getLatestDialog(), android.R.id.message)));
        press(latestDialog(), Dialog.BUTTON_NEGATIVE);

        click(R.id.tvSignUp);
        type(R.id.etEmail, EMAIL);
        click(R.id.btnProceed);
        waitFor(() -> text(R.id.tvInvalidEmail).equals(string(R.string.emailAlreadyExists)));
        type(R.id.etEmail, "new@mail.example");
        click(R.id.btnProceed);
        waitFor(() -> shown(R.id.etPass1));
        type(R.id.etPass1, PASSWORD);
        type(R.id.etPass2, PASSWORD);
        server.replyNext("4");
        click(R.id.btnProceed);
        // After replyNext("4"), the sign-up ends with serverErrorTryLater shown and the user still
        // logged out.
        waitFor(() -> text(R.id.tvInvalidEmail).equals(string(R.string.serverErrorTryLater)));
        assertFalse(prefs().getLogin().isLoggedIn());
    }

    @Test
    public void forgotAndResetPasswordShowEachReplyOfTheServer() throws Exception {
        server.addAccount(EMAIL, PASSWORD);
        openAccount();
        click(R.id.tvForgetPassword);
        type(R.id.etEmail, "nobody@mail.example");
        click(R.id.btnSubmit);
        waitFor(() -> text(R.id.tvWarning).equals(string(R.string.emailDoesNotExist)));
        server.replyNext("0");
        click(R.id.btnSubmit);
        waitFor(() -> text(R.id.tvWarning).equals(string(R.string.serverErrorTryLater)));

        type(R.id.etEmail, EMAIL);
        click(R.id.btnSubmit);
        waitFor(() -> shown(R.id.etCode));
        // This picks a code that is sure to differ from the real one.
        type(R.id.etCode, "000000".equals(server.account(EMAIL).resetCode) ? "111111" : "000000");
        type(R.id.etPassword, "password2");
        type(R.id.etPassword2, "password2");
        click(R.id.btnProceed);
        waitFor(() -> shown(R.id.tvInvalidCode));
        type(R.id.etCode, server.account(EMAIL).resetCode);
        server.replyNext("0");
        click(R.id.btnProceed);
        waitFor(() -> text(R.id.tvInvalidPassword).equals(string(R.string.serverErrorTryLater)));
        // The reset failed on the server, so the password stays as it was.
        assertEquals(PASSWORD, server.account(EMAIL).password);
    }

    @Test
    public void profileChangesCheckThePasswordLocallyAndShowServerErrors() throws Exception {
        server.addAccount(EMAIL, PASSWORD);
        signIn(EMAIL, PASSWORD);
        openAccount();
        click(R.id.llChangePassword);
        android.support.v7.app.AlertDialog dialog = latestDialog();
        type(dialog, R.id.etCurrentPassword, "wrong password");
        type(dialog, R.id.etPassword, "password2");
        type(dialog, R.id.etPassword2, "password2");
        int requests = server.requests.size();
        press(dialog, Dialog.BUTTON_POSITIVE);
        // The wrong current password is caught on the device: no request is sent, as the request
        // count below shows.
        assertTrue(dialog.findViewById(R.id.tvInvalidPassword).isShown());
        type(dialog, R.id.etCurrentPassword, PASSWORD);
        server.replyNext("0");
        press(dialog, Dialog.BUTTON_POSITIVE);
        waitFor(() -> string(R.string.serverErrorTryLater).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(requests + 1, server.requests.size());
        assertEquals(PASSWORD, prefs().getLogin().getPassword());
        // After a server error the dialog stays open, so the user can try again.
        assertTrue(dialog.isShowing());

        click(R.id.llNickName);
        dialog = latestDialog();
        type(dialog, R.id.etNickName, "Anahita");
        // The reset is needed because the password step left a serverErrorTryLater toast, which
        // would otherwise end the next wait at once.
        ShadowToast.reset();
        server.replyNext("0");
        press(dialog, Dialog.BUTTON_POSITIVE);
        waitFor(() -> string(R.string.serverErrorTryLater).equals(ShadowToast.getTextOfLatestToast()));
        // The nickname was never set, so it is still "".
        assertEquals("", prefs().getLogin().getNickName());
    }

    @Test
    public void anUnpaidAccountKeepsTheFreeLimitsOf45Tasks10EventsAnd4Goals() throws Exception {
        server.addAccount(EMAIL, PASSWORD);
        signIn(EMAIL, PASSWORD);
        TaskDao tasks = new TaskDao(activity);
        tasks.reopen();
        EventStore events = new EventStore(activity);
        events.open();
        GoalDao goals = new GoalDao(activity);
        goals.initialize();
        for (int i = 0; i < 45; i++) {
            Schedule task = new Schedule();
            task.setId(1000 + i);
            tasks.insertTask(task);
        }
        for (int i = 0; i < 10; i++) {
            Thread.sleep(3);
            events.insertEvent(new Plan());
        }
        for (int i = 0; i < 4; i++) {
            Routine goal = new Routine();
            goal.setId(3000 + i);
            goals.insertGoal(goal);
        }

        type(R.id.etNewTask, "One task too many");
        ((TextView) activity.findViewById(R.id.etNewTask)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(string(R.string.sorryTask), dialogText(latestDialog(), android.R.id.message));
        assertEquals(45, count("tasks"));
        click(R.id.viewAddEvent);
        click(R.id.viewAddEvent);
        assertEquals(string(R.string.sorryEvent), dialogText(latestDialog(), android.R.id.message));

        NavigationView navigation = activity.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(R.id.goals, 0);
        waitFor(() -> showing(GoalsFragment.class));
        // The add item is clicked again on each round until the sorryGoal dialog appears, which
        // copes with the goals screen not being ready for the first click.
        waitFor(() -> {
            shadowOf(activity).clickMenuItem(R.id.add);
            return string(R.string.sorryGoal).equals(dialogText(latestDialog(), android.R.id.message));
        });
        assertFalse(prefs().getLogin().isPremium());
    }
}
