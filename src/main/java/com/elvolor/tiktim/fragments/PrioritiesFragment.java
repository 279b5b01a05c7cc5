/*
 * Shows notes filtered by a category chosen in a side drawer, with a count per category, sorting,
 * multi-select delete and an add button that hides while scrolling. onCreate reads the saved
 * category id from preferences and maps it to a drawer row. Each onViewCreated first applies
 * results that QuickNoteFragment and ManageCategoriesFragment leave in static fields, and on its
 * first pass wires the views and starts the first loads. CategoryLoadTask and NotesLoadTask query
 * the stores off the main thread and replace the adapters in onPostExecute, so both adapters are
 * null until those loads finish. Category id -1 means all notes and 0 the My notes category.
 */
package com.elvolor.tiktim.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvolor.tiktim.AH;
import com.elvolor.tiktim.R;
import com.elvolor.tiktim.adapter.PriorityAdapter;
import com.elvolor.tiktim.database.CategoryStore;
import com.elvolor.tiktim.database.PriorityDao;
import com.elvolor.tiktim.download.DelayedTask;
import com.elvolor.tiktim.model.Record;
import com.elvolor.tiktim.model.Tally;
import com.elvolor.tiktim.notify.ReminderNotifier;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.settings.PreferenceHub;
import com.elvolor.tiktim.views.TiktimListView;

import java.util.ArrayList;
import java.util.List;

public class PrioritiesFragment extends android.support.v4.app.Fragment {

    private Resources resources;
    private Context context;
    private ListView categoryList;
    private CategoryAdapter categoryAdapter;
    private PriorityListAdapter priorityAdapter;
    private TextView emptyView;
    private SettingsActivity settings;

    /**
     * -1 for all notes, 0 for My notes, otherwise a category id from the store. A tap in the
     * drawer writes it here and to preferences, so the two stay equal.
     */
    private long selectedCategoryId;
    /**
     * Index into categoryAdapter's items. Row 0 holds the total, so a position other than 0
     * changes both its own count and row 0's count.
     */
    private int selectedCategoryPosition;
    /**
     * Set when a note is tapped, and read after QuickNoteFragment returns so result codes 2 and 3
     * act on that same row.
     */
    private int selectedNotePosition;
    private boolean ready = true;
    /**
     * Guards the one-time setup in onViewCreated, because the cached root view makes that callback
     * run again on the same views.
     */
    public boolean viewsInitialized = false;
    /**
     * The two flags work together so each change of scroll direction animates the add button once,
     * not once per scroll event.
     */
    private boolean addButtonHidden;
    private boolean addButtonShown;
    private Toolbar toolbar;
    private android.support.v7.app.AppCompatActivity activity;
    private SwipeRefreshLayout refreshLayout;
    @SuppressLint("StaticFieldLeak")
    public static DrawerLayout drawerLayout = null;
    private View rootView;
    private TiktimListView notesListView;
    private FloatingActionButton addButton;
    private Animation showAnimation, hideAnimation;
    /**
     * Opened and closed around each use: in onCreate to map the saved id and in the NotesLoadTask
     * constructor to read a category title.
     */
    private CategoryStore dbHelper;
    private PreferenceHub preferenceHub;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateView(inflater, container);
    }

    public View inflateView(LayoutInflater inflater, ViewGroup container) {
        // Inflates only on the first call. Later calls return the same view tree, which is why
        // onViewCreated keeps its setup behind viewsInitialized.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.pages_fragment_show_priorities_main, container, false);
        }
        return rootView;
    }

    @Override
    @SuppressLint("NewApi")
    public void onViewCreated(final View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        //Apply the result left by QuickNoteFragment
        switch (QuickNoteFragment.resultCode) {
            case 1:
                // The new note goes into the shown list only if it belongs to the shown category
                // or all notes are shown. Otherwise only the drawer counts are reloaded from the
                // store.
                if (selectedCategoryId == QuickNoteFragment.currentNote.getCategoryId() || selectedCategoryId == -1) {
                    priorityAdapter.add(QuickNoteFragment.currentNote);
                    // Row 0 holds the total over all categories. A note added while row 0 is
                    // selected is counted on row 1, the row onCreate maps to category 0, and the
                    // position stays 1 afterwards. The next step then adds one to row 0 as the
                    // total.
                    if (selectedCategoryPosition == 0) {
                        selectedCategoryPosition = 1;
                    }
                    categoryAdapter.items.get(selectedCategoryPosition).increment();
                    if (selectedCategoryPosition != 0) {
                        categoryAdapter.getItems().get(0).increment();
                    }
                    categoryAdapter.notifyDataSetChanged();
                    // In the all-notes view the count went to row 1, but a note in another
                    // category, for example id 7, belongs to that category's row. The reload
                    // replaces the adapter with counts from the store, so the total and the right
                    // row end up correct.
                    if (selectedCategoryId == -1 && selectedCategoryId != QuickNoteFragment.currentNote.getCategoryId()) {
                        new CategoryLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else {
                    // The note is in a category that is not shown, so the list stays as it is and
                    // only the counts are refreshed.
                    new CategoryLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }
                break;
            case 2:
                // The note's position comes from the tap that opened QuickNoteFragment. The
                // current category row and the total row each lose one.
                priorityAdapter.removeNote((Record) priorityAdapter.getItem(selectedNotePosition));
                categoryAdapter.getItems().get(selectedCategoryPosition).decrement();
                if (selectedCategoryPosition != 0) {
                    categoryAdapter.getItems().get(0).decrement();
                }
                categoryAdapter.notifyDataSetChanged();
                // In the all-notes view the row holding the note's category is not known here, so
                // the counts are reloaded from the store, as for an insert.
                if (selectedCategoryId == -1) {
                    new CategoryLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            case 3:
                // Swaps the edited note in at the same position, so counts do not change.
                priorityAdapter.replaceNote(QuickNoteFragment.currentNote, selectedNotePosition);
                break;
            default:
                break;
        }
        // Cleared so the next pass of this callback does not apply the same result again.
        QuickNoteFragment.resultCode = 0;

        //Reload categories if an action was performed in ManageCategoriesFragment
        if (ManageCategoriesFragment.lastAction == 2) {
            if (categoryAdapter.getItems().get(selectedCategoryPosition).getId() == ManageCategoriesFragment.deletedCategoryId) {
                preferenceHub.getConfig().setSelectedCategoryId(-1);
                selectedCategoryId = -1;
                selectedCategoryPosition = 0;
            }
            new CategoryLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // The deleted category's notes moved to My notes, so the shown notes and their
            // subtitle reload.
            new NotesLoadTask(selectedCategoryId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // The category list and the shown notes are both reloaded for this action as well.
        if (ManageCategoriesFragment.lastAction == 4) {
            new CategoryLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new NotesLoadTask(selectedCategoryId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Cleared so the reload happens only once per action.
        ManageCategoriesFragment.lastAction = 0;

        // rootView is cached, so this callback can run again on the same views. Toolbar, listeners
        // and the first loads are set up once only. The result handling above relies on toolbar
        // and adapters from an earlier pass; on the first pass both codes are 0 because onCreate
        // cleared them.
        if (!viewsInitialized) {
            viewsInitialized = true;
            toolbar = rootView.findViewById(R.id.toolbar);
            toolbar.setTitle(resources.getString(R.string.notes));
            activity.setSupportActionBar(toolbar);
            // The back arrow points the way that matches the layout direction: left for
            // left-to-right, right otherwise.
            if (settings.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
                toolbar.setNavigationIcon(R.drawable.ic_arrow_left);
            } else {
                toolbar.setNavigationIcon(R.drawable.ic_arrow_right);
            }
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onBackPressed();
                }
            });

            new ReminderNotifier(activity, toolbar.getChildAt(0)).notifyNotes();

            notesListView = rootView.findViewById(R.id.listView);
            emptyView = rootView.findViewById(R.id.tvClipboard);
            addButton = rootView.findViewById(R.id.fabAddClipboard);
            categoryList = rootView.findViewById(R.id.lvCategories);
            drawerLayout = rootView.findViewById(R.id.drawer_layout);
            refreshLayout = rootView.findViewById(R.id.swipe);
            refreshLayout.setColorSchemeColors(android.support.v4.content.ContextCompat.getColor(context, R.color.colorPrimary));
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                public void onRefresh() {
                    // A swipe reloads the category kept in preferences, which the drawer tap keeps
                    // in step with selectedCategoryId.
                    new NotesLoadTask(preferenceHub.getConfig().getSelectedCategoryId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });

            rootView.findViewById(R.id.tvCategories).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The drawer starts closing in onPreExecute, and ManageCategoriesFragment is
                    // shown only after the delay given to DelayedTask.
                    new DelayedTask(250) {
                        @Override
                        public void onDelayElapsed() {
                            AH.showFragment(new ManageCategoriesFragment());
                        }

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            drawerLayout.closeDrawer(Gravity.START);
                        }
                    }.execute();
                }
            });

            // First category load. categoryAdapter stays null until it finishes.
            new CategoryLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The choice is also stored in preferences, so refresh, the add button and the
                    // next onCreate pick it up.
                    preferenceHub.getConfig().setSelectedCategoryId(categoryAdapter.getItems().get(position).getId());
                    selectedCategoryId = categoryAdapter.getItems().get(position).getId();
                    selectedCategoryPosition = position;
                    // The notes load starts right away, while the drawer closes after the short
                    // delay.
                    new DelayedTask(150) {
                        @Override
                        public void onDelayElapsed() {
                            drawerLayout.closeDrawer(Gravity.START);
                        }
                    }.execute();
                    new NotesLoadTask(categoryAdapter.getItems().get(position).getId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });

            //Show the add button when scrolling up, hide it when scrolling down
            notesListView.setOnDetectScrollListener(new TiktimListView.OnDetectScrollListener() {
                @Override
                public void onScrollUp() {
                    // Trace: the flags start as shown=true and hidden=false. Scrolling down sets
                    // hidden, sees shown and hides the button, setting shown=false. More downward
                    // scrolling finds shown false and does nothing. Scrolling up sets shown, sees
                    // hidden and shows the button again.
                    addButtonShown = true;
                    if (addButtonHidden) {
                        addButton.setVisibility(View.VISIBLE);
                        addButton.startAnimation(showAnimation);
                        addButtonHidden = false;
                    }
                }

                @Override
                public void onScrollDown() {
                    addButtonHidden = true;
                    if (addButtonShown) {
                        addButton.setVisibility(View.GONE);
                        addButton.startAnimation(hideAnimation);
                        addButtonShown = false;
                    }
                }
            });

            // First notes load, for the category stored in preferences.
            new NotesLoadTask(preferenceHub.getConfig().getSelectedCategoryId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While the drawer is open, the button only closes it and does not open the
                    // editor.
                    if (drawerLayout.isDrawerOpen(Gravity.START)) {
                        drawerLayout.closeDrawer(Gravity.START);
                    } else {
                        Bundle bundle = new Bundle();
                        // Id 0 asks QuickNoteFragment for a new note. In the all-notes view the
                        // category id becomes 0, the same default addNote uses.
                        bundle.putLong("id", 0);
                        if (preferenceHub.getConfig().getSelectedCategoryId() == -1) {
                            bundle.putLong("cId", 0);
                        } else {
                            bundle.putLong("cId", preferenceHub.getConfig().getSelectedCategoryId());
                        }
                        QuickNoteFragment quickNote = new QuickNoteFragment();
                        quickNote.setArguments(bundle);
                        AH.showFragment(quickNote);
                    }
                }
            });

            notesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectedNotePosition = position;
                    Bundle bundle = new Bundle();
                    // The position is kept in selectedNotePosition so the result handling can
                    // remove or replace this row on return.
                    bundle.putLong("id", priorityAdapter.getNotes().get(position).getId());
                    bundle.putLong("cId", 123);
                    QuickNoteFragment quickNote = new QuickNoteFragment();
                    quickNote.setArguments(bundle);
                    AH.showFragment(quickNote);
                }
            });

            //Multi-Select
            notesListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.delete:
                            confirmDelete(mode);
                            break;
                        case R.id.selectAll:
                            // Select all works as a toggle. When every row is already selected, a
                            // second press clears the selection and ends the action mode.
                            if (!priorityAdapter.isAllSelected()) {
                                // The list's own checks follow, so a later tap unchecks a selected row.
                                for (int i = 0; i < priorityAdapter.getCount(); i++)
                                    notesListView.setItemChecked(i, true);
                                priorityAdapter.selectAll();
                            } else {
                                priorityAdapter.clearSelection();
                                mode.finish();
                            }
                            mode.setTitle(settings.localizeNumber(priorityAdapter.getSelectedCount()) + "  " + resources.getString(R.string.selected));
                            break;
                    }
                    return false;
                }

                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                    // The adapter flips its own selection for the row whose check changed, and the
                    // title shows the localized selected count.
                    priorityAdapter.toggleSelection(position);
                    mode.setTitle(settings.localizeNumber(priorityAdapter.getSelectedCount()) + "  " + resources.getString(R.string.selected));
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    mode.getMenuInflater().inflate(R.menu.list_view_multi_selected, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                    // False tells the list the menu was not changed.
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Runs however the mode ends, so no selection is left behind when the list
                    // returns to normal.
                    priorityAdapter.clearSelection();
                }

            });
        }
    }

    /**
     * Builds a note in the shown category and adds it through the adapter, then updates the drawer
     * counts with the same row-0 rule as result code 1.
     */
    public void addNote(String title) {
        Record note = new Record();
        // -1 is the all-notes view; the note goes to category 0, and the view stays on all notes.
        long categoryId = selectedCategoryId;
        if (categoryId == -1) {
            categoryId = 0;
        }
        note.setCategoryId(categoryId);
        // Text over 64 characters keeps a shortened title, and the full text goes into the
        // description. An 80-character entry keeps all 80 characters in the description. Text of
        // 64 or fewer characters becomes the title alone.
        if (title.length() > 64) {
            note.setTitle(SettingsActivity.truncateToLimit(title));
            note.setDescription(title);
        } else {
            note.setTitle(title);
        }
        priorityAdapter.addNote(note);
        // As with result code 1, a note added in the all-notes view is counted on row 1, the My
        // notes row.
        if (selectedCategoryPosition == 0) {
            selectedCategoryPosition = 1;
        }
        categoryAdapter.items.get(selectedCategoryPosition).increment();
        if (selectedCategoryPosition != 0) {
            categoryAdapter.getItems().get(0).increment();
        }
        categoryAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Until NotesLoadTask finishes, only the drawer toggle works, since the sort items need
        // priorityAdapter. Other items show a wait message.
        if (priorityAdapter == null && item.getItemId() != R.id.categories) { // the first load has not finished
            Toast.makeText(context, resources.getString(R.string.pleaseWait), Toast.LENGTH_SHORT).show();
            return true;
        }
        switch (item.getItemId()) {
            case R.id.categories:
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                }
                break;
            case R.id.date:
                // Each sort item passes its key to the adapter, which does the ordering.
                priorityAdapter.setSortKey("date");
                break;
            case R.id.priority:
                priorityAdapter.setSortKey("priority");
                break;
            case R.id.color:
                priorityAdapter.setSortKey("color");
                break;
            case R.id.name:
                priorityAdapter.setSortKey("name");
                break;
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.act_show_priorities, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true);
        context = getContext();
        activity = (android.support.v7.app.AppCompatActivity) getActivity();

        // Language and digit style from preferences are applied here and used when counts are
        // localized in the action-mode title.
        settings = new SettingsActivity(context);
        preferenceHub = PreferenceHub.getInstance(context);
        settings.setLanguage(preferenceHub.getConfig().getLanguage());
        settings.setUseLatinDigits(preferenceHub.getConfig().isLatinDigitsEnabled());

        resources = context.getResources();
        dbHelper = new CategoryStore(context);
        dbHelper.open();
        // Read on the main thread only to find the drawer row. The adapter itself is filled later
        // by CategoryLoadTask.
        List<Tally> categories = dbHelper.getAllWithDefaults();
        dbHelper.close();
        selectedCategoryId = preferenceHub.getConfig().getSelectedCategoryId();
        // Maps the stored id to its drawer row: -1 to row 0, 0 to row 1, any other id to its index
        // in getAllWithDefaults(), the same query CategoryLoadTask gives the adapter. An id not found
        // leaves the position unchanged.
        if (selectedCategoryId == -1) {
            selectedCategoryPosition = 0;
        } else if (selectedCategoryId != 0) {
            int count = 0;
            for (Tally tally : categories) {
                if (tally.getId() == preferenceHub.getConfig().getSelectedCategoryId()) {
                    // For example, if the saved id is the fourth entry returned by
                    // getAllWithDefaults, the loop stops with position 3.
                    selectedCategoryPosition = count;
                    break;
                }
                count++;
            }
        } else {
            selectedCategoryPosition = 1;
        }
        showAnimation = AnimationUtils.loadAnimation(context, R.anim.up_);
        hideAnimation = AnimationUtils.loadAnimation(context, R.anim.down_);
        addButtonShown = true;
        addButtonHidden = false;
        // Results left by another fragment before this one existed are dropped, so the first
        // onViewCreated applies nothing.
        QuickNoteFragment.resultCode = 0;
        ManageCategoriesFragment.lastAction = 0;
    }

    /**
     * Yes deletes the selected notes through the adapter, reloads the drawer counts and ends the
     * action mode. No only closes the dialog, and the selection stays active.
     */
    private void confirmDelete(final ActionMode mode) {
        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(context);
        alert.setMessage(resources.getString(R.string.areYouSure));
        alert.setPositiveButton(resources.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                priorityAdapter.deleteSelected();
                new CategoryLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                mode.finish();
            }
        });

        alert.setNegativeButton(resources.getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.create().show();
    }

    /**
     * Returns true when the drawer was open and has been closed, and false when nothing was done,
     * so a caller can tell whether the press was used.
     */
    public boolean closeDrawer() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The empty message shows only when the list has no notes.
     */
    private void updateEmptyView(int count) {
        if (count == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * The constructor runs on the calling thread and sets the toolbar subtitle right away, reading
     * a named category's title from the store. Only the notes query runs in the background.
     */
    private class NotesLoadTask extends AsyncTask {

        private PriorityDao dbHelper;
        private List<Record> notes = new ArrayList<>();
        private final long categoryId;

        NotesLoadTask(long categoryId) {
            this.categoryId = categoryId;
            if (categoryId == -1) {
                toolbar.setSubtitle(resources.getString(R.string.all));
            } else if (categoryId == 0) {
                toolbar.setSubtitle(resources.getString(R.string.myNotes));
            } else {
                PrioritiesFragment.this.dbHelper.open();
                toolbar.setSubtitle(PrioritiesFragment.this.dbHelper.getTitle(categoryId));
                PrioritiesFragment.this.dbHelper.close();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // A new PriorityDao is made for each run and released when the query ends.
            dbHelper = new PriorityDao(context);
            dbHelper.initialize();
            if (categoryId == -1) {
                // -1 lists the notes of every category, and any other id lists only that
                // category's notes.
                notes = dbHelper.listAllPriorities();
            } else {
                notes = dbHelper.listPrioritiesOfCategory(categoryId);
            }
            dbHelper.release();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Each load builds a new adapter, so the sort key and selection held by the old
            // adapter do not carry over.
            priorityAdapter = new PriorityListAdapter(context, R.layout.adapter_list_view_priority, notes);
            notesListView.setAdapter(priorityAdapter);
            // Stops the swipe spinner after every load, whatever started it.
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Each run builds a new adapter from the store, so counts changed by increment or decrement
     * are replaced by stored values.
     */
    private class CategoryLoadTask extends AsyncTask {

        private List<Tally> categories;
        private CategoryStore dbHelper;

        @Override
        protected Object doInBackground(Object[] params) {
            categories = new ArrayList<>();
            dbHelper = new CategoryStore(context);
            dbHelper.open();
            categories = dbHelper.getAllWithDefaults();
            dbHelper.close();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            categoryAdapter = new CategoryAdapter(context, categories);
            categoryList.setAdapter(categoryAdapter);
        }
    }

    /**
     * Drawer rows show each category's title and count. getItem and getItemId carry no data, so
     * callers read rows through getItems().
     */
    private class CategoryAdapter extends BaseAdapter {

        private List<Tally> items;
        private final LayoutInflater inflater;
        private final SettingsActivity settings;

        CategoryAdapter(Context context, List<Tally> items) {
            this.items = items;
            this.settings = new SettingsActivity(context);
            // Counts use the same digit style as the rest of the screen, read from preferences
            // when the adapter is built.
            this.settings.setUseLatinDigits(PreferenceHub.getInstance(context).getConfig().isLatinDigitsEnabled());
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        List<Tally> getItems() {
            return items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = inflater.inflate(R.layout.adapter_list_view_categories, null);
            CategoryViewHolder holder = new CategoryViewHolder();
            holder.titleView = v.findViewById(R.id.tvTitle);
            holder.countView = v.findViewById(R.id.tvCount);
            holder.titleView.setText(items.get(position).getTitle());
            // The count is localized before display, so it follows the chosen digit style.
            holder.countView.setText(settings.localizeNumber(items.get(position).getCount()));
            return v;
        }

        private class CategoryViewHolder {
            TextView titleView;
            TextView countView;
        }
    }

    /**
     * Every change that notifies the adapter also updates the empty message from the new row
     * count.
     */
    private class PriorityListAdapter extends PriorityAdapter {

        PriorityListAdapter(Context context, int textViewResourceId, List<Record> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            updateEmptyView(getCount());
        }
    }
}
