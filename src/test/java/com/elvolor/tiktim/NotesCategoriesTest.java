/*
 * Robolectric tests that drive the notes list, note editor, category manager and text sharing
 * through AH, checking both what the list views show and what the priorities and categories tables
 * hold. Fixtures are written straight to the database with the category and note helpers before AH
 * is started. The screens are then reached through the navigation menu and driven by clicks, menu
 * items and back presses. Each UI step is followed by settle or frames so that posted work runs
 * before assertions read the views. Static state is cleared through AppStartTest before and after
 * every test.
 */
package com.elvolor.tiktim;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvolor.tiktim.database.CategoryStore;
import com.elvolor.tiktim.database.DatabaseHelper;
import com.elvolor.tiktim.database.PriorityDao;
import com.elvolor.tiktim.fragments.PrioritiesFragment;
import com.elvolor.tiktim.fragments.QuickNoteFragment;
import com.elvolor.tiktim.model.Record;
import com.elvolor.tiktim.model.Tally;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Issue 6: notes, categories and shared text, each job run from AH's start. */
@RunWith(RobolectricTestRunner.class)
public class NotesCategoriesTest {

    /**
     * Runs both before and after each test, so even a failing test leaves static state reset for
     * the next one.
     */
    @Before
    @After
    public void forgetStaticDatabases() throws InterruptedException {
        AppStartTest.forgetStaticState();
    }

    /**
     * Alternates 20 ms of real sleep with 20 ms of main Looper time, twenty times, about 400 ms of
     * each, so work from other threads has time to post its results and have them run on the main
     * Looper.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Robolectric draws no frames; a drawer slides on the frames' computeScroll. */
    static void frames(View view) {
        // Thirty 20 ms steps give 600 ms of Looper time, which the drawer open and close checks
        // rely on being long enough for the slide to finish.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            view.computeScroll();
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static Tally category(String label) throws InterruptedException {
        // The 2 ms pause separates back-to-back inserts in time, the same spacing the note helper
        // uses.
        Thread.sleep(2);
        CategoryStore store = new CategoryStore(context());
        store.open();
        Tally tally = new Tally();
        tally.setTitle(label);
        // Callers rely on insertCategory setting the id on the passed Tally, since they use it as
        // the category_id of notes.
        store.insertCategory(tally);
        store.close();
        return tally;
    }

    /** A note stored the way the editor stores it; priority and colour have no editor, so they are set in the table. */
    static Record note(String title, long categoryId, int priority, int colour) throws InterruptedException {
        // Note ids are read as millisecond times in the editor test, so the pause keeps a quick
        // run of inserts from landing on the same millisecond.
        Thread.sleep(2);
        PriorityDao dao = new PriorityDao(context());
        dao.initialize();
        Record note = new Record();
        note.setTitle(title);
        // Category id 0 files the note under My notes, which tallies lists with id 0.
        note.setCategoryId(categoryId);
        dao.insertPriority(note);
        dao.release();
        // Runs after release through the shared DatabaseHelper connection, keyed by the id
        // insertPriority set; for example, note("Apple", id, 2, 1) ends with priority 2 and color
        // 1.
        db().execSQL("update priorities set priority = ?, color = ? where _id = ?", new Object[]{priority, colour, note.getId()});
        return note;
    }

    static android.database.sqlite.SQLiteDatabase db() {
        // Writable connection from the DatabaseHelper singleton, shared with query and never
        // closed here.
        return DatabaseHelper.getInstance(context()).getWritableDb();
    }

    /**
     * Flattens a result set into one string: a row's columns joined by spaces, rows by comma and
     * space, every value read with getString. For example, rows (A, 0) and (B, 0) give "A 0, B 0";
     * no rows give "", which the tests use to show a row is gone.
     */
    static String query(String sql, String... args) {
        Cursor cursor = db().rawQuery(sql, args);
        StringBuilder out = new StringBuilder();
        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) out.append(i == 0 ? "" : " ").append(cursor.getString(i));
            // isLast keeps a separator off the end of the string.
            out.append(cursor.isLast() ? "" : ", ");
        }
        cursor.close();
        return out.toString();
    }

    /** Starts AH as the launcher does; the second start is past the first-run introduction. */
    static AH home() throws Exception {
        // The first activity is dropped; only the one created after settle lets the first start
        // finish is returned.
        AppStartTest.start();
        settle();
        AH activity = AppStartTest.start();
        settle();
        return activity;
    }

    static PrioritiesFragment openNotes(AH activity) throws Exception {
        // Requires the current fragment's layout to contain nav_view.
        NavigationView navigation = activity.currentFragment().getView().findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(R.id.priorities, 0);
        settle();
        // The cast throws ClassCastException if the menu action did not make the notes list
        // current.
        return (PrioritiesFragment) activity.currentFragment();
    }

    /** Each row's text views joined, as the list shows them. */
    static String rows(View row, int... ids) {
        StringBuilder text = new StringBuilder();
        // The separator depends on whether the text so far is empty, so views map in order to, for
        // example, "Work 3" from a title and a count.
        for (int id : ids) text.append(text.length() == 0 ? "" : " ").append(((TextView) row.findViewById(id)).getText());
        return text.toString();
    }

    static List<String> rows(ListView list, int... ids) {
        List<String> rows = new ArrayList<>();
        // Each row is built fresh from the adapter with no convertView, so rows scrolled off
        // screen are included and the adapter's data is what is compared.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(rows(list.getAdapter().getView(i, null, list), ids));
        }
        return rows;
    }

    static void click(ListView list, int position) throws InterruptedException {
        // Passes id 0 rather than the adapter's item id, so the handler has to go by position.
        // settle then lets any fragment switch or dialog it triggers complete.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        settle();
    }

    static <T extends View> T view(Fragment fragment, int id) {
        // The generic return lets callers assign to ListView or View without a cast.
        return fragment.getView().findViewById(id);
    }

    @Test
    public void notesListFiltersByCategorySortsAddsEditsAndDeletes() throws Exception {
        // Title, insertion, priority and colour orders of the three Work notes all differ. The
        // twelve loose notes under My notes make the list long enough to scroll the add button
        // away.
        Tally work = category("Work");
        note("Cherry", work.getId(), 0, 2);
        note("Apple", work.getId(), 2, 1);
        note("Banana", work.getId(), 1, 0);
        for (int i = 1; i <= 12; i++) note("Loose " + i, 0, 3, 2);
        AH activity = home();
        PrioritiesFragment notes = openNotes(activity);
        ListView drawer = view(notes, R.id.lvCategories), list = view(notes, R.id.listView);
        // The drawer lists All, My notes, then categories. The list starts with the 12 My notes
        // entries, so the screen opens on My notes.
        assertEquals(asList("All 15", "My notes 12", "Work 3"), rows(drawer, R.id.tvTitle, R.id.tvCount));
        assertEquals(12, list.getAdapter().getCount());
        View add = view(notes, R.id.fabAddClipboard);
        // Scrolling down to row 8 hides the add button, and returning to row 0 shows it again.
        list.setSelection(8);
        settle();
        assertEquals(View.GONE, add.getVisibility());
        list.setSelection(0);
        settle();
        assertEquals(View.VISIBLE, add.getVisibility());

        // Drawer position 2 is Work; the list view is looked up again after the filter.
        click(drawer, 2);
        list = view(notes, R.id.listView);
        assertEquals(asList("Cherry", "Apple", "Banana"), rows(list, R.id.tvTitle));
        int[] keys = {R.id.name, R.id.date, R.id.priority, R.id.color};
        // Name sorts alphabetically and date keeps insertion order. Priority gives Cherry 0,
        // Banana 1, Apple 2, and colour gives Banana 0, Apple 1, Cherry 2. No settle is needed
        // between menu clicks, so the sorts apply at once.
        String[] orders = {"Apple Banana Cherry", "Cherry Apple Banana", "Cherry Banana Apple", "Banana Apple Cherry"};
        for (int i = 0; i < keys.length; i++) {
            shadowOf(activity).clickMenuItem(keys[i]);
            assertEquals(orders[i], String.join(" ", rows(list, R.id.tvTitle)));
        }

        // Back from a blank editor saves the new note into the filtered Work category, so Work's
        // count rises to 4. The colour sort stays in effect.
        add.performClick();
        settle();
        Fragment editor = activity.currentFragment();
        ((EditText) view(editor, R.id.etTitle)).setText("Date");
        activity.onBackPressed();
        settle();
        assertEquals("Banana Apple Cherry Date", String.join(" ", rows(list, R.id.tvTitle)));
        assertEquals(asList("All 16", "My notes 12", "Work 4"), rows(drawer, R.id.tvTitle, R.id.tvCount));
        assertEquals(work.getId() + "", query("select category_id from priorities where title = 'Date'"));

        // Position 1 in colour order is Apple. Renaming it keeps colour 1, which the query then
        // uses to find the row.
        click(list, 1);
        editor = activity.currentFragment();
        ((EditText) view(editor, R.id.etTitle)).setText("Apricot");
        activity.onBackPressed();
        settle();
        assertEquals("Banana Apricot Cherry Date", String.join(" ", rows(list, R.id.tvTitle)));
        assertEquals("Apricot", query("select title from priorities where color = 1"));

        // Checking a row starts the list's multi-choice action mode. The mode and its callback are
        // private ListView fields, read by reflection so delete can be pressed directly.
        list.setItemChecked(0, true);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        ActionMode.Callback actions = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
        actions.onActionItemClicked(mode, mode.getMenu().findItem(R.id.delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Apricot Cherry Date", String.join(" ", rows(list, R.id.tvTitle)));
        assertEquals(asList("All 15", "My notes 12", "Work 3"), rows(drawer, R.id.tvTitle, R.id.tvCount));
        assertEquals("", query("select _id from priorities where title = 'Banana'"));

        // The categories item opens the drawer, and back then closes only the drawer, leaving the
        // notes screen current.
        shadowOf(activity).clickMenuItem(R.id.categories);
        frames(PrioritiesFragment.drawerLayout);
        assertTrue(PrioritiesFragment.drawerLayout.isDrawerOpen(GravityCompat.START));
        activity.onBackPressed();
        frames(PrioritiesFragment.drawerLayout);
        assertFalse(PrioritiesFragment.drawerLayout.isDrawerOpen(GravityCompat.START));
        assertEquals(notes, activity.currentFragment());
    }

    @Test
    public void notesSortPickedWhileTheListStillLoadsAsksToWait() throws Exception {
        // Inserted in reverse title order, so a name sort that has taken effect is visible.
        note("Banana", 0, 3, 2);
        note("Apple", 0, 3, 2);
        AH activity = home();
        ((NavigationView) activity.currentFragment().getView().findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.priorities, 0);
        // the list's load, started when the screen comes up, waits until released below
        List<Runnable> held = AppStartTest.holdBackgroundWork();
        settle();
        // A sort chosen while the load is held shows the please-wait toast instead of sorting.
        shadowOf(activity).clickMenuItem(R.id.name);
        assertEquals(activity.getString(R.string.pleaseWait), ShadowToast.getTextOfLatestToast());
        AppStartTest.releaseBackgroundWork(held);
        settle();
        // Once the load is released and settled, the same item sorts, putting Apple first.
        shadowOf(activity).clickMenuItem(R.id.name);
        assertEquals(asList("Apple", "Banana"), rows((ListView) view(activity.currentFragment(), R.id.listView), R.id.tvTitle));
    }

    @Test
    public void noteEditorPicksCategoryShowsDateSharesDeletesAndSavesOnLeaving() throws Exception {
        Tally work = category("Work");
        Record old = note("Old", work.getId(), 3, 2);
        AH activity = home();
        PrioritiesFragment notes = openNotes(activity);
        ListView drawer = view(notes, R.id.lvCategories), list = view(notes, R.id.listView);
        // Choosing All before adding shows that a new note defaults to My notes rather than All.
        click(drawer, 0);
        view(notes, R.id.fabAddClipboard).performClick();
        settle();
        Fragment editor = activity.currentFragment();
        // viewMore is shown for a new note and hidden for an existing one, as checked below.
        assertEquals(View.VISIBLE, view(editor, R.id.viewMore).getVisibility());
        assertEquals("My notes", ((TextView) view(editor, R.id.tvCategory)).getText().toString());
        Calendar created = Calendar.getInstance();
        // The new note's id is a millisecond time. The editor shows it as short weekday, day of
        // month and full month name in English.
        created.setTimeInMillis(QuickNoteFragment.currentNote.getId());
        assertEquals(created.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH) + " "
                        + created.get(Calendar.DAY_OF_MONTH) + " " + created.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH),
                rows(editor.getView(), R.id.tvDay, R.id.tvDayOfMonth, R.id.tvMonth));
        ((EditText) view(editor, R.id.etTitle)).setText("New");
        ((EditText) view(editor, R.id.etDescription)).setText("Some text");
        view(editor, R.id.llCategory).performClick();
        ListView picker = ShadowDialog.getLatestDialog().findViewById(R.id.lv);
        // Work is found by title, so its position in the picker does not matter.
        click(picker, rows(picker, R.id.tvTitle).indexOf("Work"));
        assertEquals("Work", ((TextView) view(editor, R.id.tvCategory)).getText().toString());
        activity.onBackPressed();
        settle();
        assertEquals(asList("Old", "New"), rows(list, R.id.tvTitle));
        // Moving the new note to Work leaves My notes empty.
        assertEquals(asList("All 2", "My notes 0", "Work 2"), rows(drawer, R.id.tvTitle, R.id.tvCount));
        assertEquals("Some text " + work.getId(), query("select description, category_id from priorities where title = 'New'"));

        click(list, 0);
        editor = activity.currentFragment();
        assertEquals(View.GONE, view(editor, R.id.viewMore).getVisibility());
        assertEquals("Work", ((TextView) view(editor, R.id.tvCategory)).getText().toString());
        ((EditText) view(editor, R.id.etDescription)).setText("Old text");
        // The started intent wraps the send intent in EXTRA_INTENT. Its text ends with the year,
        // the title and the description just typed, so unsaved edits are shared.
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Old", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith(created.get(Calendar.YEAR) + "\n\nOld\n\nOld text"));
        // Deleting from the editor returns to the notes list, and only New is left in the table.
        shadowOf(activity).clickMenuItem(R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(notes, activity.currentFragment());
        assertEquals(asList("New"), rows(list, R.id.tvTitle));
        assertEquals(asList("All 1", "My notes 0", "Work 1"), rows(drawer, R.id.tvTitle, R.id.tvCount));
        assertEquals("New", query("select title from priorities"));
    }

    @Test
    public void aNewNoteLeftInTheBackgroundAndEditedAgainIsStoredOnceWithTheEdit() throws Exception {
        AppStartTest.start();
        settle();
        ActivityController<AH> controller = Robolectric.buildActivity(AH.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        settle();
        AH activity = controller.get();
        PrioritiesFragment notes = openNotes(activity);
        view(notes, R.id.fabAddClipboard).performClick();
        settle();
        ((EditText) view(activity.currentFragment(), R.id.etTitle)).setText("New");
        // Going to the background and back with an unsaved new note must not store a second copy:
        // after the later edit and back, one row titled Newer exists and My notes counts 1.
        controller.pause().stop().restart().resume();
        settle();
        ((EditText) view(activity.currentFragment(), R.id.etTitle)).setText("Newer");
        activity.onBackPressed();
        settle();
        assertEquals(asList("Newer"), rows((ListView) view(notes, R.id.listView), R.id.tvTitle));
        assertEquals("Newer", query("select title from priorities"));
        assertEquals("All -1 1, My notes 0 1", tallies());
    }

    @Test
    public void textSharedFromAnotherAppOpensAPrefilledNoteAndBackFinishes() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Shared subject").putExtra(Intent.EXTRA_TEXT, "Shared text");
        // An ACTION_SEND text intent opens the editor directly, with the subject as title and the
        // text as description.
        ActivityController<AH> controller = Robolectric.buildActivity(AH.class, send).setup();
        settle();
        Fragment editor = controller.get().currentFragment();
        assertEquals("Shared subject Shared text", rows(editor.getView(), R.id.etTitle, R.id.etDescription));
        controller.get().onBackPressed();
        settle();
        // Back finishes the activity instead of showing the list, and the note is stored under
        // category 0.
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertEquals("Shared subject Shared text 0", query("select title, description, category_id from priorities"));

        // Without a subject the shared text fills the title as well.
        send.removeExtra(Intent.EXTRA_SUBJECT);
        controller = Robolectric.buildActivity(AH.class, send).setup();
        settle();
        assertEquals("Shared text Shared text", rows(controller.get().currentFragment().getView(), R.id.etTitle, R.id.etDescription));
    }

    @Test
    public void categoriesAreAddedRenamedAndDeletedAndTheNotesScreenFollows() throws Exception {
        Tally work = category("Work");
        note("A", work.getId(), 3, 2);
        note("B", work.getId(), 3, 2);
        note("C", 0, 3, 2);
        AH activity = home();
        PrioritiesFragment notes = openNotes(activity);
        ListView drawer = view(notes, R.id.lvCategories), list = view(notes, R.id.listView);
        // Filtering to Work first lets the test check that the subtitle falls back to All once
        // Work is deleted.
        click(drawer, 2);
        view(notes, R.id.tvCategories).performClick();
        settle();
        Fragment manage = activity.currentFragment();
        ListView categories = view(manage, R.id.lvCategories);
        shadowOf(activity).clickMenuItem(R.id.add);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Save stays disabled while the title is empty.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.etTitle)).setText("Home");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Position 0 is Work; clicking it opens the rename dialog, turning Work into Job, which
        // keeps its place ahead of Home.
        click(categories, 0);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etTitle)).setText("Job");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(asList("Job", "Home"), rows(categories, R.id.tvTitle));
        assertEquals("Job, Home", query("select title from categories"));

        // Removing Job moves its notes A and B to category 0, and the notes screen drops back to
        // All.
        categories.getAdapter().getView(0, null, categories).findViewById(R.id.icRemove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(asList("Home"), rows(categories, R.id.tvTitle));
        assertEquals("A 0, B 0, C 0", query("select title, category_id from priorities"));
        activity.onBackPressed();
        settle();
        assertEquals(notes, activity.currentFragment());
        assertEquals("All", ((Toolbar) view(notes, R.id.toolbar)).getSubtitle().toString());
        assertEquals(asList("A", "B", "C"), rows(list, R.id.tvTitle));
        assertEquals(asList("All 3", "My notes 3", "Home 0"), rows(drawer, R.id.tvTitle, R.id.tvCount));
    }

    /**
     * Lists getAllWithDefaults as "title id count" entries. The defaults come first: All with id
     * -1 counting every note, and My notes with id 0.
     */
    static String tallies() {
        CategoryStore store = new CategoryStore(context());
        store.open();
        StringBuilder out = new StringBuilder();
        for (Tally tally : store.getAllWithDefaults()) {
            out.append(out.length() == 0 ? "" : ", ").append(tally.getTitle()).append(" ").append(tally.getId()).append(" ").append(tally.getCount());
        }
        store.close();
        return out.toString();
    }

    @Test
    public void categoryCountsFollowNoteInsertDeleteAndTheMoveOfADeletedCategorysNotes() throws Exception {
        // Two categories and four notes give counts of 2, 1 and 1 for Work, Home and My notes,
        // with All at 4.
        Tally work = category("Work"), home = category("Home");
        Record first = note("A", work.getId(), 3, 2);
        note("B", work.getId(), 3, 2);
        note("C", home.getId(), 3, 2);
        note("D", 0, 3, 2);
        // The ids are padded with spaces to fit between title and count in the tallies string.
        String w = " " + work.getId() + " ", h = " " + home.getId() + " ";
        assertEquals("All -1 4, My notes 0 1, Work" + w + "2, Home" + h + "1", tallies());

        PriorityDao notes = new PriorityDao(context());
        notes.initialize();
        notes.deletePriority(first);
        notes.release();
        assertEquals("All -1 3, My notes 0 1, Work" + w + "1, Home" + h + "1", tallies());

        CategoryStore store = new CategoryStore(context());
        store.open();
        // Deleting Work moves its remaining note B to category 0, raising My notes from 1 to 2
        // while All stays at 3.
        store.deleteCategory(work);
        store.close();
        assertEquals("All -1 3, My notes 0 2, Home" + h + "1", tallies());
        assertEquals("B 0, C " + home.getId() + ", D 0", query("select title, category_id from priorities order by title"));
    }
}
