/*
 * Robolectric tests that drive the goal screens as a person would, then check what the screens
 * show and what the stores hold. Each UI test starts AH on Home with empty stores through home(),
 * seeds goals and tasks straight through GoalDao and TaskDao, and reaches screens with drawer()
 * and menu(). It reads rows that are built fresh from the list adapters. Loads finish off the main
 * thread, so every action is followed by settle() before any assertion. The @After method resets
 * the shared settings and data, and the last three tests use GoalDao and TaskDao alone against the
 * application context.
 */
package com.elvolor.tiktim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.database.DatabaseHelper;
import com.elvolor.tiktim.database.GoalDao;
import com.elvolor.tiktim.database.TaskDao;
import com.elvolor.tiktim.fragments.GoalsFragment;
import com.elvolor.tiktim.fragments.HomeFragment;
import com.elvolor.tiktim.fragments.ShowGoalFragment;
import com.elvolor.tiktim.fragments.SubGoalFragment;
import com.elvolor.tiktim.model.Routine;
import com.elvolor.tiktim.model.Schedule;
import com.elvolor.tiktim.settings.ConfigPrefs;
import com.elvolor.tiktim.settings.PreferenceHub;
import com.github.mikephil.charting.charts.PieChart;

import java.lang.reflect.Method;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 5: goals, their tasks and progress charts, each job run from AH's start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoalsTest {

    /**
     * Computed once, when the class loads. date() turns offsets from it into calendar dates by
     * adding the same offset to LocalDate.now(), so both must name the same day.
     */
    static final int TODAY = new CalendarDate().toJulianDay();

    /** AH started as the launcher does, on Home (a first start shows the introduction), with empty stores. */
    static AH home() throws Exception {
        // A first start may stop on the introduction. If Home is not the current fragment after
        // settling, AH is started once more, and only one retry is made.
        AH activity = AppStartTest.start();
        settle();
        if (!(activity.currentFragment() instanceof HomeFragment))
            activity = AppStartTest.start();
        // Cleared after the start, so the stores are empty when the test seeds its rows, whatever
        // start-up wrote.
        DatabaseHelper.getInstance(activity).clearAllData();
        return activity;
    }

    /**
     * PreferenceHub and DatabaseHelper keep their first instance for the whole JVM: leaves stores and
     * the settings these tests change as a fresh install has them, for the test classes run later.
     */
    @After
    public void leaveAFreshInstall() {
        ConfigPrefs config = PreferenceHub.getInstance(RuntimeEnvironment.getApplication()).getConfig();
        // Set back to true so the next start shows the introduction again, the case home() handles
        // with its second start.
        config.setFirstRun(true);
        config.setDraftTask("");
        config.setTaskSortOrder("");
        config.setGoalSortOrder("");
        config.setShowCompleted(false);
        // This runs after every test, including the ones that never call home(), so no seeded rows
        // reach the next test class.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).clearAllData();
    }

    /** Runs the main looper while AsyncTasks and DelayedTasks finish on their own threads. */
    static void settle() throws Exception {
        // Each of the 20 rounds sleeps 15 ms of real time, letting work on other threads progress,
        // then advances the paused main looper by 20 ms so posted and delayed callbacks run. In
        // all this is about 300 ms of wall time and 400 ms of looper time.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(15);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** "16 December" for a Julian day, as the goal screens show a date. */
    static String date(int julianDay) {
        // getDayOfMonth is a plain int, so the day has no leading zero, and the month is the full
        // English name. An offset of -1 from TODAY gives yesterday's day and month.
        LocalDate date = LocalDate.now().plusDays(julianDay - TODAY);
        return date.getDayOfMonth() + " " + date.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
    }

    /**
     * Inserts a goal and returns the same in-memory Routine, whose id task() copies into each
     * task's goal id. The id is the default id plus the title's hash code, so goals in one test
     * need titles with distinct hash codes to get distinct ids.
     */
    static Routine goal(Context activity, String title, int startDay, int endDay) {
        Routine goal = new Routine();
        goal.setId(goal.getId() + title.hashCode());
        goal.setTitle(title);
        goal.getStartDate().setJulianDay(startDay);
        goal.getEndDate().setJulianDay(endDay);
        GoalDao goals = new GoalDao(activity);
        goals.initialize();
        goals.insertGoal(goal);
        goals.release();
        return goal;
    }

    /**
     * Tasks made without a due day fall due on TODAY.
     */
    static Schedule task(Context activity, Routine goal, String title, int done) {
        return task(activity, goal, title, done, TODAY);
    }

    static Schedule task(Context activity, Routine goal, String title, int done, int dueDay) {
        Schedule task = new Schedule();
        task.getDueTime().setJulianDay(dueDay);
        // As in goal(), the id adds the title's hash code to the default, so tasks need distinct
        // titles. done is 1 for a finished task and 0 for an open one, as the count checks below
        // read it.
        task.setId(task.getId() + title.hashCode());
        task.setTitle(title);
        task.setGoalId(goal.getId());
        task.setDone(done);
        TaskDao tasks = new TaskDao(activity);
        // The TaskDao is reopened before the insert and is not released afterwards.
        tasks.reopen();
        tasks.insertTask(task);
        return task;
    }

    /**
     * Acts as a tap on a navigation drawer item: the item's action runs by id, the screen change
     * settles, and the fragment that is then current is returned for the caller to cast.
     */
    static Fragment drawer(AH activity, int item) throws Exception {
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(item, 0);
        settle();
        return activity.currentFragment();
    }

    static void menu(Fragment fragment, int item) throws Exception {
        // Each screen has its own toolbar under R.id.toolbar, so the menu item is looked up in the
        // given fragment's view.
        Toolbar toolbar = fragment.getView().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(item, 0);
        settle();
    }

    static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new row from its current data, so
        // assertions see the adapter's state. A click on this row, on a checkbox say, acts on the
        // new view, not on one already drawn.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Pulls the list down by touch until the spinner lets go, as a person refreshes. Robolectric
     * runs the spinner's view animation without the View.onAnimationEnd call Android makes when it
     * settles (that call is what hands on to the refresh listener), so it is made here.
     */
    static void pull(ViewGroup swipe) throws Exception {
        // All events share one down time. Each later event's time grows with its y, and the lift
        // comes at 900 ms.
        long time = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Moves go down in 40-pixel steps from y = 10 to the height. A 400-pixel view gets moves
        // at 10, 50, ... 370, ten in all, before the lift at the bottom edge.
        for (int y = 10; y <= swipe.getHeight(); y += 40)
            swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, x, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 900, MotionEvent.ACTION_UP, x, swipe.getHeight(), 0));
        settle();
        // onAnimationEnd is protected on View, so it is reached by reflection and made accessible.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        // Every child except the ListView gets the call, which leaves the spinner.
        for (int child = 0; child < swipe.getChildCount(); child++)
            if (!(swipe.getChildAt(child) instanceof ListView))
                animationEnd.invoke(swipe.getChildAt(child));
        settle();
    }

    static int position(ListView list, String title) {
        // A linear scan that compares the title of each freshly built row. The result -1 means no
        // row shows the title, which the tests use to check that a row is hidden.
        for (int position = 0; position < list.getAdapter().getCount(); position++)
            if (title.equals(text(row(list, position), R.id.tvTitle)))
                return position;
        return -1;
    }

    /** Clicks the view showing this text (an action mode item, say) under root. */
    static boolean clickText(View root, String label) {
        // A depth-first search that returns at the first matching TextView whose click was
        // handled. If performClick returns false, the search goes on to later views.
        if (root instanceof TextView && label.equals(((TextView) root).getText().toString()))
            return root.performClick();
        if (root instanceof ViewGroup)
            for (int child = 0; child < ((ViewGroup) root).getChildCount(); child++)
                if (clickText(((ViewGroup) root).getChildAt(child), label))
                    return true;
        return false;
    }

    static String text(View view, int id) {
        // The cast fails if the id names a view that is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog() {
        // Casts to the support AlertDialog. pickDay() reads its picker as a platform
        // android.app.AlertDialog instead, since the two classes differ.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** In the open date picker, taps the first (or last) day of the month page showing today, then OK. */
    static int pickDay(boolean last) throws Exception {
        settle();
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ViewPager pager = picker.findViewById(R.id.viewPager);
        // Only the pages the pager has built as children are searched. Item 0 of a page's grid
        // adapter is the Julian day of its first cell, and the day returned is first + cell, one
        // day per cell.
        for (int page = 0; page < pager.getChildCount(); page++) {
            GridView grid = pager.getChildAt(page).findViewById(R.id.gridLayout);
            int first = (Integer) grid.getAdapter().getItem(0);
            // A page holds TODAY when its days, first through first + count - 1, include it. With
            // first = TODAY - 10 and 42 cells, the page runs to TODAY + 31, and a last-cell pick
            // returns TODAY + 31.
            if (first <= TODAY && TODAY < first + grid.getAdapter().getCount()) {
                int cell = last ? grid.getAdapter().getCount() - 1 : 0;
                // The click goes to the R.id.gridLayout view inside the built cell, then OK
                // confirms the choice.
                grid.getAdapter().getView(cell, null, grid).findViewById(R.id.gridLayout).performClick();
                picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                settle();
                return first + cell;
            }
        }
        // Reached only when no built page contains TODAY.
        throw new AssertionError("no page shows today");
    }

    /**
     * Two goals ended yesterday. "Late" still has an open task and "Achieved one" has every task
     * done, so only the late one is listed as current, with one thing left.
     */
    @Test
    public void goalsListShowsCurrentAndAchievedRefreshesSortsAddsAndCapsAFreeAccount() throws Exception {
        AH activity = home();
        Routine late = goal(activity, "Late", TODAY - 9, TODAY - 1);
        task(activity, late, "open", 0);
        Routine achieved = goal(activity, "Achieved one", TODAY - 9, TODAY - 1);
        task(activity, achieved, "finished", 1);

        GoalsFragment goals = (GoalsFragment) drawer(activity, R.id.goals);
        ListView list = goals.getView().findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        View lateRow = row(list, 0);
        assertEquals("Late", text(lateRow, R.id.tvTitle));
        assertEquals("1 thing to do  -  until  " + date(TODAY - 1), text(lateRow, R.id.tvStartDate));
        PieChart pie = lateRow.findViewById(R.id.pieChart);
        // The late goal's pie is drawn in holo_red_light and shows 0% at its centre, since its one
        // task is open.
        assertEquals(activity.getResources().getColor(R.color.holo_red_light), pie.getData().getDataSet().getColor(0));
        assertEquals("0%", pie.getCenterText().toString());

        // The archive lists the achieved goal under the "Achieved" subtitle. Back then returns to
        // the current list inside the same fragment instead of leaving it.
        menu(goals, R.id.archive);
        assertEquals("Achieved one", text(row(list, 0), R.id.tvTitle));
        Toolbar toolbar = goals.getView().findViewById(R.id.toolbar);
        assertEquals("Achieved", toolbar.getSubtitle().toString());
        activity.onBackPressed();
        settle();
        assertEquals(goals, activity.currentFragment());
        assertEquals("Late", text(row(list, 0), R.id.tvTitle));

        menu(goals, R.id.name);
        goal(activity, "Active", TODAY + 1, TODAY + 5);
        // The goal is written straight to the store, so only the pull-to-refresh makes it appear,
        // and the name order picked above puts "Active" before "Late".
        pull(goals.getView().findViewById(R.id.swipe));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Active", text(row(list, 0), R.id.tvTitle));

        // The add dialog's OK stays disabled until a title is typed. After adding, three goals are
        // listed while the store holds four, since the achieved one counts too.
        menu(goals, R.id.add);
        AlertDialog add = dialog();
        assertFalse(add.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((TextView) add.findViewById(R.id.etTitle)).setText("Learn Persian");
        assertTrue(add.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(3, list.getAdapter().getCount());
        GoalDao store = new GoalDao(activity);
        assertEquals(4, store.countGoals());

        // With four goals stored, asking to add again shows the sorryGoal message, and the store
        // count stays at four.
        menu(goals, R.id.add);
        assertEquals(activity.getString(R.string.sorryGoal),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(4, store.countGoals());
    }

    /**
     * Zebra starts a day before Apple, so Apple is on top only under the name sort. That proves a
     * sort picked before the first load finished was still applied.
     */
    @Test
    public void goalsSortPickedWhileTheListStillLoadsAppliesOnceItHasLoaded() throws Exception {
        AH activity = home();
        goal(activity, "Zebra", TODAY, TODAY + 5);
        goal(activity, "Apple", TODAY + 1, TODAY + 6);
        // The drawer tap is made without settle(), so the load it starts can still be held back.
        activity.<NavigationView>findViewById(R.id.nav_view).getMenu().performIdentifierAction(R.id.goals, 0);
        // the list's load, started when the screen comes up, waits until released below
        List<Runnable> held = AppStartTest.holdBackgroundWork();
        settle();
        GoalsFragment goals = (GoalsFragment) activity.currentFragment();
        // Picked while the load is held, so the pick must survive a load that completes later.
        menu(goals, R.id.name);
        AppStartTest.releaseBackgroundWork(held);
        settle();
        ListView list = goals.getView().findViewById(R.id.listView);
        assertEquals("Apple", text(row(list, 0), R.id.tvTitle));
        assertEquals("Zebra", text(row(list, 1), R.id.tvTitle));
    }

    /**
     * The goal runs from TODAY - 5 to TODAY + 5, so the time pie shows 50%, five of its ten days
     * gone. Of three tasks one is done (33%, three chart entries), and one is open and due two
     * days ago, so it is overdue.
     */
    @Test
    public void goalScreenEditsTitleAndDatesDrawsBothPiesGoesToTasksAndDeletes() throws Exception {
        AH activity = home();
        Routine goal = goal(activity, "Run a marathon", TODAY - 5, TODAY + 5);
        task(activity, goal, "shoes", 1);
        task(activity, goal, "first 10 km", 0, TODAY - 2);
        task(activity, goal, "half marathon", 0);

        GoalsFragment goals = (GoalsFragment) drawer(activity, R.id.goals);
        ListView list = goals.getView().findViewById(R.id.listView);
        list.performItemClick(row(list, 0), 0, 0);
        settle();
        ShowGoalFragment screen = (ShowGoalFragment) activity.currentFragment();
        View view = screen.getView();
        assertEquals("Run a marathon", text(view, R.id.etTitle));
        assertEquals(date(TODAY - 5), text(view, R.id.tvStartDayOfMonth) + " " + text(view, R.id.tvStartMonth));
        assertEquals("50%", ((PieChart) view.findViewById(R.id.pcTime)).getCenterText().toString());
        PieChart progress = view.findViewById(R.id.pcPro);
        assertEquals("33%", progress.getCenterText().toString());
        assertEquals(3, progress.getData().getDataSet().getEntries().size());
        assertEquals("3", text(view, R.id.tvAll));
        assertEquals("1", text(view, R.id.tvCompleted));
        assertEquals("1", text(view, R.id.tvOverdue));
        AppStartTest.screenshot(activity, "screen-goal.png");

        // The end is set to the last shown day, then the start to that same day, which is allowed.
        // Next the end is set to the first shown day, which lies before the start and is refused
        // with err_matching_dates. Finally the end goes back to the last day.
        view.findViewById(R.id.glEndDate).performClick();
        pickDay(true);
        view.findViewById(R.id.glStartDate).performClick();
        int lastDay = pickDay(true);
        view.findViewById(R.id.glEndDate).performClick();
        pickDay(false);
        assertEquals(activity.getString(R.string.err_matching_dates), ShadowToast.getTextOfLatestToast());
        view.findViewById(R.id.glEndDate).performClick();
        pickDay(true);
        // The screen's day may carry a leading zero, so the zero is stripped before comparing with
        // date()'s unpadded day.
        assertEquals(date(lastDay).split(" ")[0], text(view, R.id.tvEndDayOfMonth).replaceFirst("^0", ""));
        ((TextView) view.findViewById(R.id.etTitle)).setText("");
        activity.onBackPressed();
        settle();
        GoalDao store = new GoalDao(activity);
        store.initialize();
        Routine saved = store.findGoalById(goal.getId());
        assertEquals("Run a marathon", saved.getTitle());
        assertEquals(lastDay, saved.getStartDate().toJulianDay());
        assertEquals(lastDay, saved.getEndDate().toJulianDay());
        assertTrue(text(row(list, 0), R.id.tvStartDate).endsWith(date(lastDay)));

        list.performItemClick(row(list, 0), 0, 0);
        settle();
        view = activity.currentFragment().getView();
        ((TextView) view.findViewById(R.id.etTitle)).setText("Run two marathons");
        // Going to the tasks shows the edited title in the tasks toolbar, and the title is already
        // stored before Back is pressed.
        view.findViewById(R.id.tvGoToTasks).performClick();
        settle();
        SubGoalFragment subGoals = (SubGoalFragment) activity.currentFragment();
        assertEquals("Run two marathons", ((Toolbar) subGoals.getView().findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Run two marathons", store.findGoalById(goal.getId()).getTitle());
        activity.onBackPressed();
        settle();

        // Deleting from the goal screen returns to the goals list with its empty text visible, and
        // removes the goal's three tasks along with the goal.
        menu(activity.currentFragment(), R.id.delete);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(goals, activity.currentFragment());
        assertEquals(View.VISIBLE, goals.getView().findViewById(R.id.tvGoals).getVisibility());
        assertEquals(0, store.countGoals());
        assertEquals(0, new TaskDao(activity).countAllTasks());
    }

    /**
     * The start is set to the last shown day, which is TODAY or later and so after the end at
     * TODAY - 1. It is refused with a toast, the screen keeps the old start, and leaving stores it
     * unchanged.
     */
    @Test
    public void goalScreenRefusesAStartAfterTheEnd() throws Exception {
        AH activity = home();
        Routine goal = goal(activity, "Paint the fence", TODAY - 9, TODAY - 1);
        task(activity, goal, "buy paint", 0);
        GoalsFragment goals = (GoalsFragment) drawer(activity, R.id.goals);
        ListView list = goals.getView().findViewById(R.id.listView);
        list.performItemClick(row(list, 0), 0, 0);
        settle();
        View view = activity.currentFragment().getView();
        view.findViewById(R.id.glStartDate).performClick();
        pickDay(true);
        assertEquals(activity.getString(R.string.err_matching_dates), ShadowToast.getTextOfLatestToast());
        assertEquals(date(TODAY - 9), text(view, R.id.tvStartDayOfMonth) + " " + text(view, R.id.tvStartMonth));
        activity.onBackPressed();
        settle();
        GoalDao store = new GoalDao(activity);
        store.initialize();
        assertEquals(TODAY - 9, store.findGoalById(goal.getId()).getStartDate().toJulianDay());
    }

    /**
     * A goal whose title was edited and which was then deleted from its screen is not saved again
     * when the screen closes: the list and the store both end empty.
     */
    @Test
    public void aGoalRenamedThenDeletedIsNotWrittenBackOnLeaving() throws Exception {
        AH activity = home();
        goal(activity, "Learn to swim", TODAY, TODAY + 5);
        GoalsFragment goals = (GoalsFragment) drawer(activity, R.id.goals);
        ListView list = goals.getView().findViewById(R.id.listView);
        list.performItemClick(row(list, 0), 0, 0);
        settle();
        Fragment screen = activity.currentFragment();
        ((TextView) screen.getView().findViewById(R.id.etTitle)).setText("Learn to dive");
        menu(screen, R.id.delete);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(goals, activity.currentFragment());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, new GoalDao(activity).countGoals());
    }

    @Test
    public void goalTasksAddToggleEditSelectDeleteShowSortAndKeepTheDraft() throws Exception {
        AH activity = home();
        Routine goal = goal(activity, "Read more", TODAY, TODAY + 30);
        task(activity, goal, "Buy a book", 0, TODAY + 3);
        GoalsFragment goals = (GoalsFragment) drawer(activity, R.id.goals);
        ListView goalList = goals.getView().findViewById(R.id.listView);
        goalList.performItemClick(row(goalList, 0), 0, 0);
        settle();
        activity.currentFragment().getView().findViewById(R.id.tvGoToTasks).performClick();
        settle();
        SubGoalFragment tasks = (SubGoalFragment) activity.currentFragment();
        View view = tasks.getView();
        ListView list = view.findViewById(R.id.lvSubGoals);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        GoalDao store = new GoalDao(activity);
        store.initialize();
        // The subtitle counts the goal's open tasks, here the one seeded task.
        assertEquals("1 thing to do", toolbar.getSubtitle().toString());

        ((TextView) view.findViewById(R.id.etNewTask)).setText("Zen and the art");
        view.findViewById(R.id.viewTask).performClick();
        settle();
        assertEquals("2 things to do", toolbar.getSubtitle().toString());
        assertEquals(2, store.findGoalById(goal.getId()).getTaskCount());

        // The add button opens the task editor, and Back from it saves the typed title, giving
        // three rows and a stored count of three.
        view.findViewById(R.id.fabAddTask).performClick();
        settle();
        ((TextView) activity.currentFragment().getView().findViewById(R.id.etTitle)).setText("Atlas of birds");
        activity.onBackPressed();
        settle();
        assertEquals(tasks, activity.currentFragment());
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(3, store.findGoalById(goal.getId()).getTaskCount());

        // The row and its position are both looked up by title, so the click hits "Zen and the
        // art" whatever the current order.
        list.performItemClick(row(list, position(list, "Zen and the art")), position(list, "Zen and the art"), 0);
        settle();
        ((TextView) activity.currentFragment().getView().findViewById(R.id.etTitle)).setText("Zen and motorcycles");
        activity.onBackPressed();
        settle();
        assertTrue(position(list, "Zen and motorcycles") >= 0);

        // Ticking the done box hides the task, since completed tasks are not shown at this point.
        // The open count drops to two and the stored done count becomes one.
        row(list, position(list, "Buy a book")).findViewById(R.id.cbDone).performClick();
        settle();
        assertEquals(-1, position(list, "Buy a book"));
        assertEquals("2 things to do", toolbar.getSubtitle().toString());
        assertEquals(1, store.findGoalById(goal.getId()).getDoneTaskCount());
        // Showing completed tasks brings back the third row. The name sort puts "Atlas of birds"
        // first, and hiding completed tasks again drops "Buy a book".
        menu(tasks, R.id.showCompletedTasks);
        assertEquals(3, list.getAdapter().getCount());
        menu(tasks, R.id.name);
        assertEquals("Atlas of birds", text(row(list, 0), R.id.tvTitle));
        menu(tasks, R.id.showCompletedTasks);
        assertEquals(-1, position(list, "Buy a book"));

        // Under the name sort, row 0 is "Atlas of birds". Its row menu's Tomorrow choice moves its
        // date, which the row then shows as "Tomorrow".
        row(list, 0).findViewById(R.id.frameLayoutMenu).performClick();
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.frameLayoutTomorrow).performClick();
        settle();
        assertEquals("Tomorrow", text(row(list, position(list, "Atlas of birds")), R.id.tvDate));

        // Checking an item brings up the Delete action, which is found by its label anywhere in
        // the window and then confirmed, leaving two stored tasks.
        list.setItemChecked(position(list, "Zen and motorcycles"), true);
        settle();
        assertTrue(clickText(activity.getWindow().getDecorView(), "Delete"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(-1, position(list, "Zen and motorcycles"));
        assertEquals(2, store.findGoalById(goal.getId()).getTaskCount());

        ((TextView) view.findViewById(R.id.etNewTask)).setText("half typed");
        activity.onBackPressed();
        settle();
        activity.currentFragment().getView().findViewById(R.id.tvGoToTasks).performClick();
        settle();
        assertEquals("half typed", text(activity.currentFragment().getView(), R.id.etNewTask));
    }

    /**
     * Titles, marked when isActive is true, are sorted so the check does not depend on the order
     * the DAO returns them. List.toString then joins them in brackets, separated by commas.
     */
    static String names(List<Routine> goals) {
        List<String> names = new ArrayList<>();
        for (Routine goal : goals)
            names.add(goal.getTitle() + (goal.isActive() ? " (active)" : ""));
        Collections.sort(names);
        return names.toString();
    }

    /**
     * A goal past its end stays current while any of its tasks is open, and goals ending today or
     * starting later are current too. Only ended goals with every task done or with no tasks go to
     * the expired list, and isActive agrees on each one.
     */
    @Test
    public void currentAndAchievedGoalsSplitAsIsActiveSays() {
        Context context = RuntimeEnvironment.getApplication();
        // No home() here, so the stores are cleared directly through the application context.
        DatabaseHelper.getInstance(context).clearAllData();
        task(context, goal(context, "ends today, done", TODAY - 3, TODAY), "a", 1);
        task(context, goal(context, "ended, done", TODAY - 3, TODAY - 1), "b", 1);
        task(context, goal(context, "ended, open", TODAY - 3, TODAY - 1), "c", 0);
        goal(context, "ended, no tasks", TODAY - 3, TODAY - 1);
        goal(context, "starts tomorrow", TODAY + 1, TODAY + 2);

        GoalDao goals = new GoalDao(context);
        goals.initialize();
        assertEquals("[ended, open (active), ends today, done (active), starts tomorrow (active)]",
                names(goals.listCurrentGoals()));
        assertEquals("[ended, done, ended, no tasks]", names(goals.listExpiredGoals()));
    }

    /**
     * Builds "tasks/done" for each goal, read fresh from the store, joined by spaces with the last
     * space trimmed. "2/1 0/0" means the first goal has two tasks, one of them done, and the
     * second has none.
     */
    static String counts(GoalDao goals, Routine... routines) {
        String counts = "";
        for (Routine routine : routines) {
            Routine stored = goals.findGoalById(routine.getId());
            counts += stored.getTaskCount() + "/" + stored.getDoneTaskCount() + " ";
        }
        return counts.trim();
    }

    @Test
    public void aGoalsTaskAndDoneCountsFollowInsertCompleteMoveAndDelete() {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseHelper.getInstance(context).clearAllData();
        Routine first = goal(context, "first", TODAY, TODAY + 9);
        Routine second = goal(context, "second", TODAY, TODAY + 9);
        GoalDao goals = new GoalDao(context);
        goals.initialize();
        TaskDao tasks = new TaskDao(context);
        tasks.reopen();

        Schedule open = task(context, first, "open", 0);
        Schedule done = task(context, first, "done", 1);
        assertEquals("2/1 0/0", counts(goals, first, second));

        // Each change starts from the stored row, re-read by id, so the edit is applied to what
        // the store holds.
        open = tasks.findTaskById(open.getId());
        open.setDone(1);
        // Marking the open task done raises only the done count, giving 2/2.
        tasks.setTaskDone(open);
        assertEquals("2/2 0/0", counts(goals, first, second));

        // Moving the done task to the second goal carries both its task count and its done count
        // across, giving 1/1 1/1.
        done = tasks.findTaskById(done.getId());
        done.setGoalId(second.getId());
        tasks.updateTask(done);
        assertEquals("1/1 1/1", counts(goals, first, second));

        // Moving it back while reopening it updates both goals in one call, giving 2/1 0/0.
        done = tasks.findTaskById(done.getId());
        done.setGoalId(first.getId());
        done.setDone(0);
        tasks.updateTask(done);
        assertEquals("2/1 0/0", counts(goals, first, second));

        // The task titled "open" was marked done above. Deleting it leaves the first goal one
        // task, which is not done, giving 1/0.
        tasks.deleteTask(tasks.findTaskById(open.getId()));
        assertEquals("1/0 0/0", counts(goals, first, second));
        tasks.deleteTask(tasks.findTaskById(done.getId()));
        assertEquals("0/0 0/0", counts(goals, first, second));
    }
}
