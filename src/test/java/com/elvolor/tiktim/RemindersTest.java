/*
 * End-to-end Robolectric tests of task and event reminders, the daily summary, the quick-add
 * notification and popup, boot and connectivity handling, and the home-screen widget. The static
 * helpers here are shared with RemindersRulesTest. They replay what Android would do: fire alarms
 * through the shadow AlarmManager, start TiktimJobService for each pending job with JobParameters
 * built by reflection, run started services, and read notifications, windows and dialogs back
 * through shadows. A typical test calls startApp, adds a task through the popup or a DAO, fires
 * the armed alarm, and then inspects the notification. fire and tapQuickAdd always run idle,
 * runJobs and runServices in that order, because a broadcast can schedule a job and a job can
 * start a service.
 */
package com.elvolor.tiktim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.TimePickerDialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.database.CategoryStore;
import com.elvolor.tiktim.database.DatabaseHelper;
import com.elvolor.tiktim.database.EventStore;
import com.elvolor.tiktim.database.GoalDao;
import com.elvolor.tiktim.fragments.ShowEventFragment;
import com.elvolor.tiktim.fragments.ShowTaskFragment;
import com.elvolor.tiktim.model.Plan;
import com.elvolor.tiktim.model.Routine;
import com.elvolor.tiktim.model.Schedule;
import com.elvolor.tiktim.model.Tally;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.services.TiktimIntentService;
import com.elvolor.tiktim.services.TiktimJobService;
import com.elvolor.tiktim.services.TiktimService;
import com.elvolor.tiktim.settings.ConfigPrefs;
import com.elvolor.tiktim.settings.PreferenceHub;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Issue 9: reminders, notifications, boot, widget and the quick-add popup, each driven the way Android
 * drives it (alarms fired to Receiver, jobs run, started services run, PendingIntents sent) and read
 * through Robolectric's shadows. The static helpers are shared with RemindersRulesTest.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * Notification ids of the quick-add and daily summary notifications. Task notifications use
     * the task id modulo 1000000000, and event notifications use the event's request code.
     */
    static final int QUICK_ADD = 12457896, DAILY = 159346268;
    static final String CONFIG_URL = "tiktim.config.url";
    /**
     * Every TiktimService that runServices creates, in start order. The list is static, so it is
     * cleared before each test.
     */
    static final List<Service> services = new ArrayList<>();

    @Before
    public void freshApp() throws Exception {
        AppStartTest.forgetStaticState();
        // The services list is static and would otherwise still hold instances from the previous
        // test.
        services.clear();
        // Each start of AH loads the server config: with no server set, from a closed loopback port.
        if (System.getProperty(CONFIG_URL) == null)
            System.setProperty(CONFIG_URL, "http://127.0.0.1:9/config");
        // Overlay permission is granted so the quick-add popup can be added as a window, which
        // popup() looks for.
        ShadowSettings.setCanDrawOverlays(true);
        config().setFirstRun(false);
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static ConfigPrefs config() {
        return PreferenceHub.getInstance(app()).getConfig();
    }

    static SQLiteDatabase db() {
        return DatabaseHelper.getInstance(app()).getWritableDb();
    }

    /**
     * Returns every row with its columns joined by "|" and a ";" after each row. For example, rows
     * (5,0) and (6,1) give "5|0;6|1;". An empty result gives "", and a SQL null column appears as
     * "null".
     */
    static String query(String sql) {
        Cursor cursor = db().rawQuery(sql, null);
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++)
                rows.append(i == 0 ? "" : "|").append(cursor.getString(i));
            rows.append(";");
        }
        cursor.close();
        return rows.toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher's start of AH, then the services it starts. */
    static AH startApp() throws Exception {
        AH activity = AppStartTest.start();
        runServices();
        return activity;
    }

    /** Runs every service started so far as Android would: onStartCommand, and IntentService's worker. */
    static void runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(TiktimService.class.getName()))
                services.add(Robolectric.buildService(TiktimService.class, intent).create().startCommand(0, 1).get());
            if (name.equals(TiktimIntentService.class.getName())) {
                TiktimIntentService service = Robolectric.buildService(TiktimIntentService.class, intent)
                        .create().startCommand(0, 1).get();
                // An IntentService handles its intent on its own looper. Idling that looper runs
                // the work synchronously inside the test.
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
            // The main looper is idled after each service so anything it posted is handled before
            // the next intent is polled.
            idle();
        }
    }

    /** Runs the jobs Receiver scheduled, as JobScheduler would. */
    static void runJobs() throws Exception {
        JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            // Cancelled first so a later runJobs call does not run the same job a second time.
            scheduler.cancel(job.getId());
            Constructor<?> constructor = null;
            // The JobParameters constructor is chosen by reflection. Any public constructor with a
            // PersistableBundle parameter qualifies, and if several do, the last one found is
            // used.
            for (Constructor<?> candidate : JobParameters.class.getConstructors())
                if (Arrays.asList(candidate.getParameterTypes()).contains(PersistableBundle.class))
                    constructor = candidate;
            Class<?>[] types = constructor.getParameterTypes();
            Object[] args = new Object[types.length];
            // Every int parameter gets the job id, every boolean gets false, the bundle gets the
            // job's extras, and everything else gets null. The job service therefore sees only the
            // job id and its extras.
            for (int i = 0; i < types.length; i++)
                args[i] = types[i] == int.class ? job.getId() : types[i] == boolean.class ? (Object) false
                        : types[i] == PersistableBundle.class ? job.getExtras() : null;
            Robolectric.setupService(TiktimJobService.class).onStartJob((JobParameters) constructor.newInstance(args));
            idle();
        }
    }

    static AlarmManager alarmManager() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    /** The armed alarms whose broadcast carries this "et". */
    static List<ScheduledAlarm> alarms(int execType) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("et", 0) == execType)
                found.add(alarm);
        return found;
    }

    /**
     * Fails unless exactly one alarm of this kind is armed, then returns it.
     */
    static ScheduledAlarm alarm(int execType) {
        List<ScheduledAlarm> found = alarms(execType);
        assertEquals("alarms with et " + execType, 1, found.size());
        return found.get(0);
    }

    /** The alarm goes off: its broadcast reaches Receiver, which hands it on to the job service. */
    static void fire(ScheduledAlarm alarm) throws Exception {
        // The shadow sends the alarm's PendingIntent. idle delivers the broadcast to Receiver,
        // then the jobs it scheduled run, then any services those jobs started.
        shadowOf(alarmManager()).fireAlarm(alarm);
        idle();
        runJobs();
        runServices();
    }

    /**
     * Clears every alarm and notification, as a restart would, while the database and preferences
     * stay as they are.
     */
    static void reboot() {
        for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms())
            alarmManager().cancel(alarm.operation);
        notifications().cancelAll();
    }

    static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static Notification notification(int id) {
        return shadowOf(notifications()).getNotification(id);
    }

    static String title(Notification notification) {
        // String.valueOf turns a missing title into "null" instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static View shown(RemoteViews views) {
        // Inflates the RemoteViews into real views under a throwaway FrameLayout so their texts
        // can be read and their clicks performed.
        return views.apply(app(), new FrameLayout(app()));
    }

    static String quickAddLine(int id) {
        return ((TextView) shown(notification(QUICK_ADD).contentView).findViewById(id)).getText().toString();
    }

    /** A tap on a view of the quick-add notification, then what Android starts from it. */
    static void tapQuickAdd(int id) throws Exception {
        // Clicking a view inflated from RemoteViews sends its PendingIntent, which is then
        // followed through jobs and services the same way fire does.
        shown(notification(QUICK_ADD).contentView).findViewById(id).performClick();
        idle();
        runJobs();
        runServices();
    }

    static View popup() {
        WindowManager windowManager = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        // The popup is the window whose views contain etTitle. Once the popup closes, this returns
        // null.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews())
            if (view.findViewById(R.id.etTitle) != null)
                return view;
        return null;
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** Tapping the quick-add notification opens the popup; a title (and a time) is typed and saved. */
    static void addTask(String title, int hour, int minute) throws Exception {
        tapQuickAdd(R.id.frameLayout);
        View popup = popup();
        ((EditText) popup.findViewById(R.id.etTitle)).setText(title);
        // A negative hour skips the time picker, so the task is saved without a time.
        if (hour >= 0) {
            click(popup, R.id.llTime);
            // Clicking llTime opens a TimePickerDialog, which is the latest dialog at this point.
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateTime(hour, minute);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        click(popup, R.id.fabAdd);
    }

    /**
     * Today at hour:minute, with seconds and milliseconds zeroed. For example, today(23, 59) is
     * one minute before midnight.
     */
    static CalendarDate today(int hour, int minute) {
        CalendarDate date = new CalendarDate();
        date.setHour(hour);
        date.setMinute(minute);
        date.setSecond(0);
        date.setMillisecond(0);
        return date;
    }

    static String number(int value) {
        // Formats the number in the app's localized digits, so expected strings match what the app
        // shows.
        return new SettingsActivity(app()).localizeNumber(value);
    }

    @Test
    public void taskReminderNotifiesWithDoneAndOpensTheTask() throws Exception {
        startApp();
        addTask("Call the bank", 23, 59);
        String row = query("select _id, reminder, done from tasks where title = 'Call the bank'");
        long id = Long.parseLong(row.split("\\|")[0]);
        // The row is "id|reminder|done": a time was picked, so the reminder is set and the task is
        // still open.
        assertTrue(row, row.endsWith("|1|0;"));
        ScheduledAlarm armed = alarm(12);
        // Compared in whole minutes, so a difference of seconds between the picked time and the
        // trigger is ignored.
        assertEquals(today(23, 59).getMillis() / 60000, armed.triggerAtTime / 60000);

        fire(armed);
        // The id is reduced modulo 1000000000 to fit an int notification id.
        Notification shown = notification((int) (id % 1000000000));
        assertEquals("T", shown.getChannelId());
        assertEquals("Call the bank", title(shown));
        // The first action on the notification is the Done action.
        assertEquals(app().getString(R.string.done), shown.actions[0].title.toString());

        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        // Building AH from the notification's saved content intent shows ShowTaskFragment.
        AH opened = Robolectric.buildActivity(AH.class, open).setup().get();
        idle();
        assertTrue(opened.currentFragment() instanceof ShowTaskFragment);

        // Sending the Done action starts a service. Running that service marks the task done and
        // removes its notification.
        shown.actions[0].actionIntent.send();
        runServices();
        assertEquals("1;", query("select done from tasks where _id = " + id));
        assertNull(notification((int) (id % 1000000000)));
    }

    @Test
    public void twoRemindersGoingOffBeforeTheJobsRunBothNotify() throws Exception {
        startApp();
        addTask("Call the bank", 23, 59);
        addTask("Book the tickets", 23, 59);
        // Both alarms go off before any job has run, so one runJobs call has to produce both
        // notifications.
        for (ScheduledAlarm alarm : alarms(12))
            shadowOf(alarmManager()).fireAlarm(alarm);
        idle();
        runJobs();
        // The two task ids, one per ";"-terminated row.
        String[] ids = query("select _id from tasks where reminder = 1").split(";");
        assertEquals(2, ids.length);
        for (String id : ids)
            assertNotNull(id, notification((int) (Long.parseLong(id) % 1000000000)));
    }

    @Test
    public void doneSentThroughReceiverCancelsTheTaskNotification() throws Exception {
        startApp();
        addTask("Call the bank", 23, 59);
        fire(alarm(12));
        long id = Long.parseLong(query("select _id from tasks where title = 'Call the bank'").replace(";", ""));
        Notification shown = notification((int) (id % 1000000000));
        Intent done = shadowOf(shown.actions[0].actionIntent).getSavedIntent();

        // The Done action's extras are sent as a plain broadcast to Receiver, so the work goes
        // through a job rather than the action's own PendingIntent.
        app().sendBroadcast(new Intent(app(), Receiver.class).putExtras(done.getExtras()));
        idle();
        runJobs();
        assertEquals("1;", query("select done from tasks where _id = " + id));
        assertNull(notification((int) (id % 1000000000)));
    }

    @Test
    public void eventAlarmNotifiesTheTimeAndTomorrowAndOpensTheOccurrence() throws Exception {
        startApp();
        Plan event = new Plan();
        event.setTitle("Dentist");
        CalendarDate start = today(10, 30);
        // The event is tomorrow at 10:30, which makes the notification text end with the localized
        // word for tomorrow.
        start.setJulianDay(start.toJulianDay() + 1);
        event.getStartTime().setMillis(start.getMillis());
        event.getEndTime().setMillis(start.getMillis() + 3600000);
        // The alarm goes off one to two minutes from now, the day before the event.
        event.getAlarms().get(0).setMinutesBefore((int) ((start.getMillis() - System.currentTimeMillis()) / 60000) - 1);
        event.reset();
        EventStore store = new EventStore(app());
        store.open();
        store.insertEvent(event);

        fire(alarm(1));
        Notification shown = notification(event.getRequestCode());
        assertEquals("E", shown.getChannelId());
        assertEquals("Dentist", title(shown));
        // Expected text: hour and minute in localized digits, the localized comma, a space, then
        // the word for tomorrow.
        assertEquals(number(10) + ":" + number(30) + app().getString(R.string.comma) + " "
                + app().getString(R.string.tomorrow), text(shown));

        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        // The open intent carries execType 2 and the event id, which make AH show
        // ShowEventFragment.
        assertEquals(2, open.getIntExtra("execType", 0));
        assertEquals(event.getId(), open.getLongExtra("id", 0));
        AH opened = Robolectric.buildActivity(AH.class, open).setup().get();
        idle();
        assertTrue(opened.currentFragment() instanceof ShowEventFragment);
    }

    @Test
    public void eventAlarmOnALaterDayOfAnEventThatDoesNotRepeatNotifiesIt() throws Exception {
        startApp();
        Plan event = new Plan();
        event.setTitle("Conference");
        CalendarDate start = today(10, 30);
        // Started yesterday at 10:30 and lasts two days, so the alarm falls on a later day of the
        // same occurrence.
        start.setJulianDay(start.toJulianDay() - 1);
        event.getStartTime().setMillis(start.getMillis());
        event.getEndTime().setMillis(start.getMillis() + 2 * 86400000L);
        // The alarm keeps its own time (a negative minutesBefore): one to two minutes from now, after the start day.
        event.getAlarms().get(0).setMinutesBefore(-1);
        event.getAlarms().get(0).getTime().setMillis(System.currentTimeMillis() + 90000);
        event.reset();
        EventStore store = new EventStore(app());
        store.open();
        store.insertEvent(event);

        fire(alarm(1));
        Notification shown = notification(event.getRequestCode());
        assertNotNull(shown);
        assertEquals("Conference", title(shown));
    }

    @Test
    public void dailyReminderSumsUpTodaysTasksAtTheSetTime() throws Exception {
        config().setDailyReminderEnabled(true);
        config().setDailyReminderTime(today(8, 0).getUnixTime());
        startApp();
        addTask("Water the plants", -1, 0);
        addTask("Pay the rent", -1, 0);

        ScheduledAlarm armed = alarm(2);
        CalendarDate next = today(8, 0);
        // If 8:00 has already passed today, the summary is expected at 8:00 tomorrow.
        if (next.getMillis() < System.currentTimeMillis())
            next.setJulianDay(next.toJulianDay() + 1);
        assertEquals(next.getMillis(), armed.triggerAtTime);
        assertEquals(AlarmManager.INTERVAL_DAY, armed.interval);

        fire(armed);
        Notification summary = notification(DAILY);
        assertEquals("D", summary.getChannelId());
        // Two open tasks use the plural thingsToDo string, placed after the localized count and
        // two spaces.
        assertEquals(number(2) + "  " + app().getString(R.string.thingsToDo), title(summary));
    }

    @Test
    public void quickAddNotificationShowsTheDayThePendingCountAndTheNextTask() throws Exception {
        // With the badge counter on, a resolvable launcher and a BADGE_COUNT_UPDATE receiver are
        // registered so the app has somewhere to send the count.
        config().setBadgeCounter(true);
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        home.activityInfo.name = "Home";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        ResolveInfo badgeReceiver = new ResolveInfo();
        badgeReceiver.activityInfo = home.activityInfo;
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent("android.intent.action.BADGE_COUNT_UPDATE"), badgeReceiver);
        startApp();

        Notification quickAdd = notification(QUICK_ADD);
        assertEquals("Q", quickAdd.getChannelId());
        // The quick-add notification is ongoing, so the user cannot swipe it away.
        assertTrue((quickAdd.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        int day = new CalendarDate().getDay();
        // The small icon shows the day of the month, e.g. day 7 uses ic_num_07_en.
        assertEquals(R.drawable.class.getField(String.format("ic_num_%02d_en", day)).getInt(null),
                quickAdd.getSmallIcon().getResId());
        assertTrue(quickAddLine(R.id.tv1), quickAddLine(R.id.tv1).contains(" " + number(day) + " "));
        assertEquals(app().getString(R.string.nothingToDo), quickAddLine(R.id.tv2));

        addTask("Buy milk", -1, 0);
        addTask("Post the letter", -1, 0);
        assertEquals(number(2) + "  " + app().getString(R.string.thingsToDo), quickAddLine(R.id.tv2));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The newest broadcast must be the badge update carrying the two open tasks.
        Intent badge = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(2, badge.getIntExtra("badge_count", -1));

        // Each tap on change shows another open task in tv2. Two taps show both tasks, and they
        // are compared in sorted order because their order is not fixed.
        tapQuickAdd(R.id.change);
        String first = quickAddLine(R.id.tv2);
        tapQuickAdd(R.id.change);
        String second = quickAddLine(R.id.tv2);
        assertEquals("Buy milk,Post the letter", first.compareTo(second) < 0 ? first + "," + second : second + "," + first);

        ScheduledAlarm midnight = null;
        // Of the et 14 alarms, the one that repeats daily is expected one second after tomorrow's
        // midnight.
        for (ScheduledAlarm alarm : alarms(14))
            if (alarm.interval == AlarmManager.INTERVAL_DAY)
                midnight = alarm;
        assertNotNull(midnight);
        CalendarDate tomorrow = today(0, 0);
        tomorrow.setJulianDay(tomorrow.toJulianDay() + 1);
        assertEquals(tomorrow.getMillis() / 1000 + 1, midnight.triggerAtTime / 1000);
        // Clearing all notifications first means that seeing quick-add again proves the midnight
        // alarm posted it anew.
        notifications().cancelAll();
        fire(midnight);
        assertNotNull(notification(QUICK_ADD));
    }

    /** Taps the row of the open list dialog at this position, or the one showing this title. */
    static void pick(int position, String title) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lv);
        for (int i = 0; title != null && i < list.getAdapter().getCount(); i++)
            if (((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvTitle)).getText().toString().equals(title))
                position = i;
        list.performItemClick(null, position, 0);
        idle();
    }

    /** Taps this day in the open date picker, then its OK button. */
    static void pickDay(int julianDay) {
        // The decor view is measured and laid out at 480x800 so the pager builds its pages and
        // their grids.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        ViewGroup pager = dialog.findViewById(R.id.viewPager);
        View day = null;
        // Searches every page's grid for the adapter item equal to the julian day and takes that
        // item's gridLayout view. The later page wins if several match.
        for (int page = 0; page < pager.getChildCount(); page++) {
            GridView grid = pager.getChildAt(page).findViewById(R.id.gridLayout);
            for (int i = 0; i < grid.getAdapter().getCount(); i++)
                if (Integer.valueOf(julianDay).equals(grid.getAdapter().getItem(i)))
                    day = grid.getAdapter().getView(i, null, grid).findViewById(R.id.gridLayout);
        }
        day.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void quickAddPopupSavesATaskAMemoAndAClipboardItemThenCloses() throws Exception {
        GoalDao goals = new GoalDao(app());
        // A goal and a notebook exist before the app starts, so the popup's pickers have a row to
        // choose.
        goals.initialize();
        Routine goal = new Routine();
        goal.setTitle("Learn Spanish");
        goals.insertGoal(goal);
        CategoryStore notebooks = new CategoryStore(app());
        notebooks.open();
        Tally home = new Tally();
        home.setTitle("Home");
        notebooks.insertCategory(home);
        startApp();

        tapQuickAdd(R.id.frameLayout);
        View popup = popup();
        // The newest TiktimService is the one started by the tap. It is checked below to have
        // stopped itself after saving.
        Service service = services.get(services.size() - 1);
        ((EditText) popup.findViewById(R.id.etTitle)).setText("Renew the passport");
        click(popup, R.id.tvPriority);
        // The first priority is picked, so it is stored as 0 and shown as the first entry of
        // arrayABCD.
        pick(0, null);
        assertEquals(app().getResources().getStringArray(R.array.arrayABCD)[0],
                ((TextView) popup.findViewById(R.id.tvPriority)).getText().toString());
        click(popup, R.id.frameLayoutGoal);
        pick(-1, "Learn Spanish");
        int tomorrow = new CalendarDate().toJulianDay() + 1;
        click(popup, R.id.glDueDate);
        pickDay(tomorrow);
        click(popup, R.id.fabAdd);
        // Expected row: priority 0, the picked goal's id, and tomorrow's julian day.
        assertEquals("0|" + goal.getId() + "|" + tomorrow + ";",
                query("select priority, goal_id, _due_date from tasks where title = 'Renew the passport'"));
        assertNull(popup());
        assertTrue(shadowOf(service).isStoppedBySelf());

        tapQuickAdd(R.id.frameLayout);
        popup = popup();
        // Switching to a memo saves the entry with its category into the priorities table instead
        // of tasks.
        click(popup, R.id.tvAddMemo);
        ((EditText) popup.findViewById(R.id.etTitle)).setText("Door code 4711");
        click(popup, R.id.llCategory);
        pick(-1, "Home");
        assertEquals("Home", ((TextView) popup.findViewById(R.id.tvCategory)).getText().toString());
        click(popup, R.id.fabAdd);
        assertEquals("Door code 4711|" + home.getId() + ";", query("select title, category_id from priorities"));

        tapQuickAdd(R.id.frameLayout);
        popup = popup();
        // A clipboard item is expected as a tasks row with type 1 and no due time.
        click(popup, R.id.tvAddClipboard);
        ((EditText) popup.findViewById(R.id.etTitle)).setText("IBAN DE02 1203 0000 0000 2020 51");
        click(popup, R.id.fabAdd);
        assertEquals("1|0;", query("select type, _due from tasks where title like 'IBAN%'"));
        assertNull(popup());
    }

    @Test
    public void bootRearmsTheQuickAddNotificationAndEveryReminderThirtySecondsLater() throws Exception {
        config().setDailyReminderEnabled(true);
        config().setDailyReminderTime(today(8, 0).getUnixTime());
        startApp();
        addTask("Take the pills", 23, 59);
        reboot();

        long booted = System.currentTimeMillis();
        // The boot broadcast is expected to repost the quick-add notification at once and arm an
        // et 5 alarm about thirty seconds later.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNotNull(notification(QUICK_ADD));
        ScheduledAlarm later = alarm(5);
        // The window from 29 to 31 seconds allows for time spent between reading the clock and
        // arming.
        assertTrue(later.triggerAtTime - booted >= 29000 && later.triggerAtTime - booted <= 31000);
        // The person opens the app at once; the boot's alarm stays.
        startApp();
        assertEquals(later.triggerAtTime, alarm(5).triggerAtTime);

        // Firing the boot alarm arms the task reminder again at 23:59 and the daily summary alarm
        // with a daily repeat.
        fire(alarm(5));
        assertEquals(today(23, 59).getMillis() / 60000, alarm(12).triggerAtTime / 60000);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm(2).interval);
    }

    @Test
    public void connectivityChangeLoadsTheConfigThenUploadsThePendingTask() throws Exception {
        // A local server on a free port records each requested path. It answers /config with the
        // JSON built below and every other path with "[]".
        List<String> asked = Collections.synchronizedList(new ArrayList<String>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        JSONObject services = new JSONObject(), urls = new JSONObject(), config = new JSONObject();
        for (String key : "aa ab ac ad ae af ag ah ai aj ak al am an ao ap mm du".split(" "))
            services.put(key, key);
        for (String key : "j9 k9 l9 m9 n9 nn9 rt o p q r s s123 t sa sb sc sd se sf d3".split(" "))
            urls.put(key, base + key);
        config.put("services", services).put("urls", urls).put("ml", "").put("bd", "").put("be", "")
                .put("bf", 0).put("bh", 0).put("bi", 0).put("version", 16).put("index", 0)
                .put("endpoints", new JSONArray(Collections.nCopies(9, base)));
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            byte[] reply = (exchange.getRequestURI().getPath().equals("/config") ? config.toString() : "[]").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        String serverBefore = System.getProperty(CONFIG_URL);
        try {
            // Pointing CONFIG_URL at the local server makes the app load its config from there.
            System.setProperty(CONFIG_URL, base + "config");
            PreferenceHub.getInstance(app()).getLogin().setDone(true);
            PreferenceHub.getInstance(app()).getLogin().setGroup(1);
            Schedule task = new Schedule();
            task.setTitle("Sync me");
            com.elvolor.tiktim.database.TaskDao tasks = new com.elvolor.tiktim.database.TaskDao(app());
            tasks.reopen();
            tasks.insertTask(task);

            app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Requests run off the main thread, so the test polls for up to 20 seconds, idling the
            // main looper between tries, until /j9 has been asked for.
            long end = System.currentTimeMillis() + 20000;
            while (!asked.contains("/j9") && System.currentTimeMillis() < end) {
                idle();
                Thread.sleep(20);
            }
            // The config must be the first request.
            assertEquals("/config", asked.get(0));
            assertTrue(asked.toString(), asked.contains("/j9"));
        } finally {
            System.setProperty(CONFIG_URL, serverBefore);
            server.stop(0);
        }
    }

    @Test
    public void widgetUpdateHandsItsLayoutToEveryWidget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app());
        ShadowAppWidgetManager widgets = shadowOf(manager);
        ComponentName provider = new ComponentName(app(), SimpleWidget.class);
        // Ids 7 and 8 are bound to SimpleWidget and named in the update broadcast; each must end
        // up showing the app name in its first child.
        widgets.bindAppWidgetId(7, provider);
        widgets.bindAppWidgetId(8, provider);
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{7, 8}));
        idle();
        for (int id : new int[]{7, 8}) {
            View view = widgets.getViewFor(id);
            assertNotNull(view);
            assertEquals(app().getString(R.string.app_name), ((TextView) ((FrameLayout) view).getChildAt(0)).getText().toString());
        }
    }
}
