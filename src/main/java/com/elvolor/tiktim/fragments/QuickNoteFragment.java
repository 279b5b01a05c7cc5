/*
 * Lets the user create, view, edit, delete and share one quick note, storing notes through
 * PriorityDao and reading category titles through CategoryStore. onCreate captures the context and
 * activity, then onCreateView reads the arguments, builds or loads the static currentNote and
 * snapshots it into originalNote, and initViews and bindViews fill the widgets and attach
 * listeners. Edits stay in the widgets until readInputs copies them into currentNote, which
 * happens on share, in addToCalendar and in saveNote, called from onStop. The static resultCode
 * records whether a note was inserted, deleted or updated, and saveNote reads it so that a deleted
 * note is not written back.
 */
package com.elvolor.tiktim.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvolor.tiktim.AH;
import com.elvolor.tiktim.R;
import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.database.CategoryStore;
import com.elvolor.tiktim.database.PriorityDao;
import com.elvolor.tiktim.database.TaskDao;
import com.elvolor.tiktim.dialog.CategoryDialog;
import com.elvolor.tiktim.dialog.UpgradeDialog;
import com.elvolor.tiktim.model.Record;
import com.elvolor.tiktim.model.Tally;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.settings.PreferenceHub;

/**
 * Screen for a single quick note. Arguments: "id" (0 means a new note), "fromOut" (text shared in
 * through Intent extras) and "cId" (a fixed category, 0 for none). The static currentNote and
 * resultCode outlive the instance, and edits are saved whenever onStop runs.
 */
public class QuickNoteFragment extends android.support.v4.app.Fragment {
    /**
     * Set in onCreate, which runs before onCreateView, so every helper below can rely on it
     * together with activity.
     */
    private Context context;
    private View rootView;
    // Result of the last operation: 1 inserted, 2 deleted, 3 updated
    public static int resultCode = 0;
    private EditText etTitle;
    private EditText etDescription;
    private TextView tvDay, tvDayOfMonth, tvMonth, tvPriority, tvCategory;
    private SettingsActivity settings;
    private PreferenceHub accountManager;
    private android.support.v7.app.AppCompatActivity activity;
    /**
     * noteId 0 means the note is not stored yet, and saveNote replaces it with the inserted id. A
     * nonzero categoryId locks the category row in bindViews.
     */
    private long noteId, categoryId;
    private PriorityDao noteStore;
    private CategoryStore categoryStore;
    /**
     * Static, so each onCreateView replaces it. The CategoryPicker and readInputs both write
     * straight into this object.
     */
    public static Record currentNote;
    /**
     * True when the note was built from shared text. After saving, onStop then resets resultCode
     * to 0.
     */
    private boolean fromOutside;
    private String[] priorityNames;
    private View viewMore;
    private LinearLayout llCategory;
    /**
     * Snapshot taken after loading. saveNote compares currentNote with it to skip writing an
     * unchanged note, and refreshes it after an insert.
     */
    private Record originalNote;

    private void initViews() {
        tvCategory = rootView.findViewById(R.id.tvCategory);
        etTitle = rootView.findViewById(R.id.etTitle);
        etDescription = rootView.findViewById(R.id.etDescription);

        tvDay = rootView.findViewById(R.id.tvDay);
        tvDayOfMonth = rootView.findViewById(R.id.tvDayOfMonth);
        tvMonth = rootView.findViewById(R.id.tvMonth);

        tvPriority = rootView.findViewById(R.id.tvPriority);
        // bindViews indexes this array directly with the note's priority, so that priority must be
        // a valid index into it.
        priorityNames = context.getResources().getStringArray(R.array.arrayABCD);

        viewMore = rootView.findViewById(R.id.viewMore);
        llCategory = rootView.findViewById(R.id.llCategory);

        // Only a new note gets focus in the description and an attempt to show the keyboard.
        if (noteId == 0) {
            etDescription.requestFocus();
            showKeyboard();
        }
    }

    /**
     * Fills the fields with data found in database.
     */
    private void bindViews() {
        etTitle.setText(currentNote.getTitle());

        etDescription.setText(currentNote.getDescription());
        tvPriority.setText(priorityNames[currentNote.getPriority()]);
        updatePriorityColor();

        categoryStore.open();
        // The note's categoryId is looked up, and 0 shows myNotes, with or without a
        // category passed in. The store is open only around this lookup.
        if (categoryId == 0 && currentNote.getCategoryId() == 0) {
            tvCategory.setText(context.getResources().getString(R.string.myNotes));
        } else {
            if (currentNote.getCategoryId() == 0) {
                tvCategory.setText(context.getResources().getString(R.string.myNotes));
            } else {
                tvCategory.setText(categoryStore.getTitle(currentNote.getCategoryId()));
            }
        }
        categoryStore.close();
        // A fixed category passed in hides the more indicator and disables the row. With
        // categoryId 0 the row stays enabled and opens the picker.
        if (categoryId == 0) {
            viewMore.setVisibility(View.VISIBLE);
            llCategory.setEnabled(true);
        } else {
            viewMore.setVisibility(View.GONE);
            llCategory.setEnabled(false);
        }

        llCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker receives the categoryId argument rather than the note's current
                // category.
                new CategoryPicker(context, categoryId, true).showCategories();
            }
        });

        CalendarDate date = currentNote.getCreatedMoment();

        // Calendar type 0 shows Gregorian day, date and month, and any other value shows Persian
        // ones. The day of month goes through settings so its digits follow the language setting
        // applied in onCreateView.
        if (accountManager.getConfig().getCalendarType() == 0) {
            tvDay.setText(date.toLocalizedGregorian(context).getLocalizedDayName(accountManager));
            tvDayOfMonth.setText(settings.localizeNumber(date.toGregorianDate().getDay()));
            tvMonth.setText(date.toLocalizedGregorian(context).getMonthName());
        } else {
            tvDay.setText(date.toLocalizedPersian(context).getLocalizedDayName(accountManager));
            tvDayOfMonth.setText(settings.localizeNumber(date.toPersianDate().getDay()));
            tvMonth.setText(date.toLocalizedPersian(context).getMonthName());
        }

        etTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Stops a title from starting with a space. Typing " " into an empty title
                    // gives s = " ", before = 0 and length 1, so the field is cleared. Pasting "
                    // x" has length 3 and is kept.
                    if (before == 0 && s.charAt(0) == ' ' && s.length() == 1) {
                        etTitle.setText(null);
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Reads the contents of fields and insert them into class variables.
     */
    private void readInputs() {
        currentNote.setTitle(etTitle.getText().toString());
        currentNote.setDescription(etDescription.getText().toString());
    }

    /**
     * Inserts new priority into database or updates the old one.
     */
    private void saveNote() {
        // readInputs runs first, so text typed since the last save reaches currentNote before it
        // is checked.
        readInputs();
        if (noteId == 0) { // Insert new item
            // A new note is stored only if it has a title or a description. With title "" and
            // description "Buy milk", the title becomes truncateToLimit("Buy milk"). With both
            // empty, nothing is stored and resultCode is left as it was.
            if (!currentNote.getTitle().equals("") || !currentNote.getDescription().equals("")) {
                if (currentNote.getTitle().equals("")) {
                    currentNote.setTitle(SettingsActivity.truncateToLimit(currentNote.getDescription()));
                }
                noteStore.initialize();
                noteStore.insertPriority(currentNote);
                noteStore.release();
                resultCode = 1;
                // Later stops update the stored note instead of inserting it again.
                noteId = currentNote.getId();
                originalNote.copyFrom(currentNote);
            }
        } else { // Update Item
            // An existing note is written only when it differs from the snapshot taken on load. A
            // cleared title falls back to the original title rather than being stored empty.
            // A note just deleted (resultCode 2) is not written back. A note inserted on an
            // earlier stop (resultCode 1) stays an insert for the list.
            if (resultCode != 2 && !currentNote.isSameAs(originalNote)) {
                if (currentNote.getTitle().equals("")) {
                    currentNote.setTitle(originalNote.getTitle());
                }
                noteStore.initialize();
                noteStore.updatePriority(currentNote);
                noteStore.release();
                if (resultCode != 1)
                    resultCode = 3;
            }
        }
    }

    /**
     * Shows a confirmation dialog to delete current note.
     */
    private void confirmDelete() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setMessage(context.getResources().getString(R.string.areYouSure));
        builder.setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletion happens at once on Yes. resultCode 2 then makes the onStop that follows
                // onBackPressed skip the update in saveNote.
                noteStore.initialize();
                noteStore.deletePriority(currentNote);
                noteStore.release();
                resultCode = 2;
                activity.onBackPressed();
            }
        });
        builder.setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    private void addToCalendar() {
        readInputs();
        // Ask for premium
        if (!accountManager.getLogin().isPremium()) { // Check if has pro
            TaskDao taskStore = new TaskDao(context);
            if (taskStore.countAllTasks() >= settings.getSpacingDp()) { // Check free limit
                UpgradeDialog.showUpgradePrompt(context, 1);
                return;
            }
        }

        Bundle args = new Bundle();
        args.putLong("id", 12345L);
        ShowTaskFragment showTaskFragment = new ShowTaskFragment();
        showTaskFragment.setArguments(args);
        AH.showFragment(showTaskFragment);
    }

    /**
     * Changes the color of priority text between red, purple, colorPrimary and gray.
     */
    private void updatePriorityColor() {
        // Priority 0 is red, 1 purple and 2 colorPrimary; any other value, such as 3 or a negative
        // one, falls to gray.
        switch (currentNote.getPriority()) {
            case 0: {
                tvPriority.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.red));
                break;
            }
            case 1: {
                tvPriority.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.holo_purple));
                break;
            }
            case 2: {
                tvPriority.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.colorPrimary));
                break;
            }
            default: {
                tvPriority.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.darker_gray));
                break;
            }
        }
    }

    /**
     * Shows the keyboard.
     */
    private void showKeyboard() {
        // toggleSoftInput flips the current keyboard state rather than forcing it open.
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //noinspection ConstantConditions
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.pages_fragment_show_priority_main, container, false);

        // Get settings manager
        settings = new SettingsActivity(context);
        accountManager = PreferenceHub.getInstance(context);
        // Language and digit settings are applied here, before bindViews calls localizeNumber.
        settings.setLanguage(accountManager.getConfig().getLanguage());
        settings.setUseLatinDigits(accountManager.getConfig().isLatinDigitsEnabled());

        // Initialize toolbar
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        noteStore = new PriorityDao(context);
        categoryStore = new CategoryStore(context);
        originalNote = new Record();

        // The back arrow points left in left-to-right layouts and right otherwise.
        if (settings.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_left);
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_right);
        }

        // Load Arguments
        Bundle bundle = getArguments();
        // The bundle is used without a null check, so the fragment must be created with arguments.
        noteId = bundle.getLong("id", 0L);
        fromOutside = bundle.getBoolean("fromOut", false);
        categoryId = bundle.getLong("cId", 0L);

        // If priority wasn't new, load it from database by ID.
        if (noteId == 0L) {
            currentNote = new Record();
            if (fromOutside) {
                // Shared text supplies the note. A null or empty subject falls back to the
                // truncated text, so "Meeting at noon" with no subject becomes both title and
                // description.
                String subject = bundle.getString(Intent.EXTRA_SUBJECT);
                String text = bundle.getString(Intent.EXTRA_TEXT);
                currentNote.setCategoryId(0L);
                currentNote.setTitle(bundle.getString(Intent.EXTRA_SUBJECT));
                currentNote.setDescription(bundle.getString(Intent.EXTRA_TEXT));
                if (subject == null || subject.length() == 0) { // No subject
                    subject = SettingsActivity.truncateToLimit(text);
                }
                currentNote.setTitle(subject);
                currentNote.setDescription(text);
            } else {
                // For a new note, categoryId carries the category id passed in.
                currentNote.setCategoryId(categoryId);
            }
        } else {
            // The store is opened only around the lookup of the saved note.
            noteStore.initialize();
            currentNote = noteStore.findPriorityById(noteId);
            noteStore.release();
        }

        if (noteId == 0L) {
            toolbar.setTitle(getResources().getString(R.string.newQuickNote));
        } else {
            toolbar.setTitle(getResources().getString(R.string.quickNote));
        }

        activity.setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });

        // The snapshot must be taken after loading and before any edits, so that saveNote detects
        // only changes made on this screen.
        originalNote.copyFrom(currentNote);

        initViews();
        bindViews();

        // The edit cursors are shown only while the soft keyboard is open.
        net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent.setEventListener(activity, new net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                etTitle.setCursorVisible(isOpen);
                etDescription.setCursorVisible(isOpen);
            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.act_show_priority, menu);
        // The calendar item is always hidden. Delete and share are hidden when noteId is 0 or 1,
        // judged by noteId at the time the menu is built.
        menu.findItem(R.id.addToCalender).setVisible(false);
        if ((noteId == 0L) || (noteId == 1L)) {
            menu.findItem(R.id.delete).setVisible(false);
            menu.findItem(R.id.share).setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete: {
                confirmDelete();
                break;
            }
            case R.id.addToCalender: {
                addToCalendar();
                break;
            }
            case R.id.share: {
                // readInputs runs first, so the shared subject and summary include edits that have
                // not been saved yet.
                readInputs();
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, currentNote.getTitle());
                shareIntent.putExtra(Intent.EXTRA_TEXT, Record.buildSummary(context, currentNote));
                startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.share)));
                break;
            }
        }
        // Returns true for every item, including ones not handled above.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu would not be invoked for this fragment.
        setHasOptionsMenu(true);
        context = getContext();
        activity = (android.support.v7.app.AppCompatActivity) getActivity();
        // Cleared here and set from the "fromOut" argument in onCreateView.
        fromOutside = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving runs on every stop, including back navigation, switching apps and the delete
        // path. For a note from shared text, resultCode is then reset to 0 whatever saveNote set.
        saveNote();
        if (fromOutside) {
            resultCode = 0;
        }
    }

    private class CategoryPicker extends CategoryDialog {
        CategoryPicker(Context context, long categoryId, boolean allCategories) {
            super(context, categoryId, allCategories, false);
        }

        @Override
        public void onCategorySelected(Tally selectedTally) {
            super.onCategorySelected(selectedTally);

            // The dialog's -1 maps to category 0 labelled myNotes. The chosen id goes into
            // categoryId and is written on the next save.
            if (selectedTally.getId() == -1) {
                selectedTally.setId(0L);
                selectedTally.setTitle(QuickNoteFragment.this.context.getResources().getString(R.string.myNotes));
            }

            // Only currentNote changes here; the categoryId field keeps its argument value. For an
            // existing note the new category is stored on the next stop, because it makes the note
            // differ from the snapshot.
            currentNote.setCategoryId(selectedTally.getId());
            tvCategory.setText(selectedTally.getTitle());
        }
    }
}
