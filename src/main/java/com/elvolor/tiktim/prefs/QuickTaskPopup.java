/*
 * Shows a full-screen overlay window, opened from a Service, where the user types a title and
 * saves it as a task, a memo or a clipboard entry. The constructor builds the window parameters,
 * inflates the layout into a back-key-aware root and looks up the views. show() must then be
 * called: it starts a fresh Schedule, wires every listener and adds the view to the window
 * manager. The inner picker dialogs write their choices back into the shared task, notebookId and
 * the labels. Saving or closing removes the view, hides the keyboard after a short delay and stops
 * the owning service.
 */
package com.elvolor.tiktim.prefs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Service;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.elvolor.tiktim.AH;
import com.elvolor.tiktim.R;
import com.elvolor.tiktim.auth.CalendarFragment;
import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.calendar.LocalizedGregorianDate;
import com.elvolor.tiktim.calendar.LocalizedPersianDate;
import com.elvolor.tiktim.database.PriorityDao;
import com.elvolor.tiktim.database.TaskDao;
import com.elvolor.tiktim.dialog.CategoryDialog;
import com.elvolor.tiktim.dialog.DatePickerDialog;
import com.elvolor.tiktim.dialog.GoalDialog;
import com.elvolor.tiktim.dialog.PriorityDialog;
import com.elvolor.tiktim.download.DelayedTask;
import com.elvolor.tiktim.fragments.HomeFragment;
import com.elvolor.tiktim.model.Record;
import com.elvolor.tiktim.model.Routine;
import com.elvolor.tiktim.model.Schedule;
import com.elvolor.tiktim.model.Tally;
import com.elvolor.tiktim.settings.PreferenceHub;

public class QuickTaskPopup {

    /**
     * Notebook chosen in NotebookPicker, where zero stands for the default notebook. It is written
     * into memo records on save and seeds the picker on the next open.
     */
    private long notebookId = 0L;

    private final Service service;
    private LayoutParams layoutParams;
    private WindowManager windowManager;
    private View popupView;
    private EditText titleInput;
    private TextView priorityText;
    private TextView dueMonthText;
    private TextView dueDayText;
    private TextView dueDayOfMonthText;
    private GridLayout dueDateGrid;
    private LinearLayout timeLayout;
    private TextView hourText;
    private TextView minuteText;
    private FrameLayout removeAlarmFrame;
    private TextView equalText;
    private TextView addClipboardText;
    private LinearLayout taskLayout;
    private LinearLayout memoLayout;
    private LinearLayout categoryLayout;
    private TextView addTaskText;
    private TextView addMemoText;
    private TextView categoryText;
    private View notebookView;
    private FrameLayout addFrame;
    private FloatingActionButton addButton;
    private View goalView;
    private FrameLayout goalFrame;
    private View closeView;
    private Context context;
    /**
     * Draft entry that the pickers fill in. show() replaces it with a new Schedule, so every
     * handler depends on show() having run first.
     */
    private Schedule task;
    private PreferenceHub settings;
    private SettingsActivity formatter;
    /**
     * Labels indexed by priority value. Any priority used by this class must be a valid index into
     * this array, or the label lookup throws.
     */
    private String[] priorityLabels;
    /**
     * Values for mode, which decides what the save listener writes. Each tab handler sets one of
     * these three.
     */
    private final int TYPE_TASK = 10;
    private int mode;
    private final int TYPE_MEMO = 12;
    private final int TYPE_CLIPBOARD = 14;
    private boolean closing;
    private boolean active;

    @SuppressLint("InflateParams")
    public QuickTaskPopup(Context mContext, Service mService) {

        priorityLabels = mContext.getResources().getStringArray(R.array.arrayABCD);
        context = mContext;
        mode = TYPE_TASK;
        service = mService;
        active = true;
        closing = false;
        int LAYOUT_FLAG;

        // Android O and later require TYPE_APPLICATION_OVERLAY for app overlay windows in place of
        // TYPE_PHONE, and older versions lack the newer type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // Match-parent size lets the dim cover the whole screen. FLAG_NOT_TOUCH_MODAL passes
        // touches outside the window's bounds to the windows behind it, and
        // FLAG_WATCH_OUTSIDE_TOUCH reports such touches as ACTION_OUTSIDE.
        layoutParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                LAYOUT_FLAG,
                LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        LayoutParams.FLAG_BLUR_BEHIND |
                        LayoutParams.FLAG_DIM_BEHIND,
                PixelFormat.TRANSLUCENT
        );

        // Animate the popup like a dialog
        layoutParams.windowAnimations = android.R.style.Animation_Dialog;
        // How much the content behind the popup is dimmed, from 0 to 1
        layoutParams.dimAmount = 0.4f;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // An overlay has no activity to receive the back key, so the root view intercepts it,
        // removes itself from the window manager and stops the service, as closing does.
        LinearLayout tempView = new LinearLayout(mContext) {

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
                    windowManager.removeView(popupView);
                    service.stopSelf();
                }
                // Every key event, back included, still goes on to the normal LinearLayout
                // dispatch after the check above.
                return super.dispatchKeyEvent(event);
            }
        };
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null root, inflate attaches the layout to tempView and returns tempView
        // itself. So popupView is the overriding LinearLayout, and its back-key handling applies
        // to the window that show() adds.
        popupView = inflater.inflate(R.layout.popup_quick_task, tempView);


        titleInput = popupView.findViewById(R.id.etTitle);
        priorityText = popupView.findViewById(R.id.tvPriority);
        dueMonthText = popupView.findViewById(R.id.tvDueMonth);
        dueDayText = popupView.findViewById(R.id.tvDueDay);
        dueDayOfMonthText = popupView.findViewById(R.id.tvDueDayOfMonth);
        dueDateGrid = popupView.findViewById(R.id.glDueDate);
        timeLayout = popupView.findViewById(R.id.llTime);
        hourText = popupView.findViewById(R.id.tvHourOfDay);
        minuteText = popupView.findViewById(R.id.tvMinute);
        removeAlarmFrame = popupView.findViewById(R.id.frameLayoutRemoveAlarm);
        equalText = popupView.findViewById(R.id.tvEqual);
        addClipboardText = popupView.findViewById(R.id.tvAddClipboard);
        taskLayout = popupView.findViewById(R.id.llTask);
        memoLayout = popupView.findViewById(R.id.llMemo);
        categoryLayout = popupView.findViewById(R.id.llCategory);
        addTaskText = popupView.findViewById(R.id.tvAddTask);
        addMemoText = popupView.findViewById(R.id.tvAddMemo);
        categoryText = popupView.findViewById(R.id.tvCategory);
        notebookView = popupView.findViewById(R.id.viewNotebook);

        // Before Lollipop the layout's save control is a plain frame, and from Lollipop on it is a
        // floating action button. Only one of addFrame and addButton is set, and show() attaches
        // the save listener using the same SDK check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            addFrame = popupView.findViewById(R.id.frameLayoutAdd);
        } else {
            addButton = popupView.findViewById(R.id.fabAdd);
        }

        closeView = popupView.findViewById(R.id.frameLayoutClose);
        goalFrame = popupView.findViewById(R.id.frameLayoutGoal);
        goalView = popupView.findViewById(R.id.viewGoal);
        settings = PreferenceHub.getInstance(mContext);
        // Used here only to localize numbers. Its language is set from the saved config, so the
        // digits shown match the chosen language.
        formatter = new SettingsActivity(mContext);
        formatter.setLanguage(settings.getConfig().getLanguage());
    }

    /**
     * Colors the priority label from the task's priority: 0 red, 1 purple, 2 primary, and any
     * other value gray, including the starting value 3. In this class it is called only after a
     * pick in PriorityPicker.
     */
    private void updatePriorityColor(Context context) {
        // Change priority icon color
        switch (task.getPriority()) {
            case 0:
                priorityText.setTextColor(ContextCompat.getColor(context, R.color.red));
                break;
            case 1:
                priorityText.setTextColor(ContextCompat.getColor(context, R.color.holo_purple));
                break;
            case 2:
                priorityText.setTextColor(ContextCompat.getColor(context,R.color.colorPrimary));
                break;
            default:
                priorityText.setTextColor(ContextCompat.getColor(context,R.color.darker_gray));
        }
    }

    /**
     * Resets the form for a new entry and must follow the constructor. It creates a new Schedule,
     * fills the labels from its defaults, attaches all listeners, and as its last step adds
     * popupView to the window manager, so every control is wired before the popup appears.
     */
    @SuppressLint("SetTextI18n")
    public void show(){

        task = new Schedule();
        // Priority 3 is the starting value, so priorityLabels must hold at least four entries for
        // the label lookup below.
        task.setPriority(3);

        // A long press replaces the title with the first clip item when the clipboard holds plain
        // text. Otherwise it clears the title to an empty string. Returning false leaves the event
        // unconsumed, so the normal long-press handling also runs.
        titleInput.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                String paste = "";

                if (!clipboard.hasPrimaryClip()) {
                    // Nothing to paste
                } else {
                    if (!clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                        // Only plain text is pasted
                    } else {
                        // Take the first item of the clip
                        ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);

                        // Gets the clipboard as text.
                        paste = item.getText().toString();
                    }
                }

                titleInput.setText(paste);
                return false;
            }
        });

        // Posting defers the keyboard request to the view's message queue, so it runs after this
        // method has reached the addView call at its end.
        titleInput.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(
                        android.content.Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(titleInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        // Time is grayed out until an alarm is set
        hourText.setTextColor(ContextCompat.getColor(context, R.color.darker_gray));
        minuteText.setTextColor(ContextCompat.getColor(context, R.color.darker_gray));
        equalText.setTextColor(ContextCompat.getColor(context, R.color.darker_gray));

        // Shows the new Schedule's default hour and minute, padded by the formatter, in gray until
        // a time is picked.
        minuteText.setText(formatter.localizeNumberPadded(task.getDueTime().getMinute()));
        hourText.setText(formatter.localizeNumberPadded(task.getDueTime().getHour()));

        priorityText.setText(priorityLabels[task.getPriority()]);
        titleInput.setText("");

        // Hide remove alarm button
        removeAlarmFrame.setVisibility(View.GONE);

        // Calendar type 0 uses the Gregorian month name. Any other type uses the Persian month
        // name.
        if (settings.getConfig().getCalendarType() == 0) {
            LocalizedGregorianDate calendar = task.getDueTime().toLocalizedGregorian(context);
            dueDayText.setText(calendar.getLocalizedDayName(settings));
            dueDayOfMonthText.setText(formatter.localizeNumber(calendar.getDay()));
            dueMonthText.setText(calendar.getMonthName());
        } else {
            LocalizedPersianDate calendar = task.getDueTime().toLocalizedPersian(context);
            dueDayText.setText(calendar.getLocalizedDayName(settings));
            dueDayOfMonthText.setText(formatter.localizeNumber(calendar.getDay()));
            dueMonthText.setText(calendar.getMonthName());
        }

        // Each tab sets mode, highlights itself with white text and the selected background, and
        // grays out the other two. Task mode enables and shows the priority label and the task
        // row, and hides the memo row.
        addTaskText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = TYPE_TASK;
                titleInput.setHint(context.getResources().getString(R.string.addTask));
                addTaskText.setTextColor(ContextCompat.getColor(context, R.color.white));
                addTaskText.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_show_tasks_true));
                addMemoText.setTextColor(ContextCompat.getColor(context, R.color.darker_gray));
                addMemoText.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_show_tasks));
                addClipboardText.setTextColor(ContextCompat.getColor(context, R.color.darker_gray));
                addClipboardText.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_show_tasks));
                priorityText.setEnabled(true);
                priorityText.setVisibility(View.VISIBLE);
                taskLayout.setVisibility(View.VISIBLE);
                memoLayout.setVisibility(View.GONE);
            }
        });

        // Memo mode disables and hides the priority label and the task row and shows the memo row,
        // since a memo is saved as a Record and no priority is set on it.
        addMemoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = TYPE_MEMO;
                titleInput.setHint(context.getResources().getString(R.string.addMemo));
                addMemoText.setTextColor(ContextCompat.getColor(context, R.color.white));
                addMemoText.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_show_tasks_true));
                addTaskText.setTextColor(ContextCompat.getColor(context, R.color.darker_gray));
                addTaskText.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_show_tasks));
                addClipboardText.setTextColor(ContextCompat.getColor(context, R.color.darker_gray));
                addClipboardText.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_show_tasks));
                priorityText.setEnabled(false);
                priorityText.setVisibility(View.INVISIBLE);
                taskLayout.setVisibility(View.GONE);
                memoLayout.setVisibility(View.VISIBLE);
            }
        });

        // Clipboard mode keeps the priority label usable but hides both the task row and the memo
        // row.
        addClipboardText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = TYPE_CLIPBOARD;
                titleInput.setHint(context.getResources().getString(R.string.addClipboard));
                addMemoText.setTextColor(ContextCompat.getColor(context, R.color.darker_gray));
                addMemoText.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_show_tasks));
                addTaskText.setTextColor(ContextCompat.getColor(context, R.color.darker_gray));
                addTaskText.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_show_tasks));
                addClipboardText.setTextColor(ContextCompat.getColor(context, R.color.white));
                addClipboardText.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_show_tasks_true));
                priorityText.setEnabled(true);
                priorityText.setVisibility(View.VISIBLE);
                taskLayout.setVisibility(View.GONE);
                memoLayout.setVisibility(View.GONE);
            }
        });

        // The goal icon starts gray. GoalPicker switches it to the primary-colored diamond once a
        // nonzero goal id is chosen.
        goalView.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_diamond_gray));

        // The picker's listener writes the hour and minute into the due time and sets the
        // reminder. The dialog's onClick then updates the labels.
        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });

        removeAlarmFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear the alarm and gray out the time again
                task.setReminder(0);
                hourText.setTextColor(ContextCompat.getColor(context, R.color.darker_gray));
                minuteText.setTextColor(ContextCompat.getColor(context, R.color.darker_gray));
                equalText.setTextColor(ContextCompat.getColor(context, R.color.darker_gray));
                removeAlarmFrame.setVisibility(View.GONE);
            }
        });

        categoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new picker on each tap, seeded with the current notebookId so that the current
                // choice is marked.
                new NotebookPicker(context, notebookId, false).showCategories();
            }
        });

        goalFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Seeded with the task's goal id. GoalPicker writes the chosen id back into task.
                new GoalPicker(context, task.getGoalId(), false).showGoals();
            }
        });

        priorityText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Seeded with the current priority. PriorityPicker stores the new value and
                // updates the label text and color.
                new PriorityPicker(context, task.getPriority()).showPriorities();
            }
        });

        dueDateGrid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker works on Julian day numbers in the configured calendar type.
                // DueDatePicker turns the chosen day back into the task's due date.
                new DueDatePicker(context, task.getDueTime().toJulianDay(), settings.getConfig().getCalendarType()).open();
            }
        });

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing discards the draft. The view is removed at once, the keyboard is hidden
                // by a 150 ms DelayedTask with any exception ignored, and stopSelf is called
                // before that delay elapses.
                windowManager.removeView(popupView);
                new DelayedTask(150L) {
                    @Override
                    public void onDelayElapsed() {
                        try {
                            hideKeyboard();
                        } catch (Exception ex) {
                            // Ignored
                        }

                    }
                }.execute();
                service.stopSelf();
            }
        });

        // An empty title only shows a toast and leaves the popup open. Any other title, including
        // one of only spaces since only "" is rejected, is saved according to mode, and the popup
        // then closes the same way closeView does.
        View.OnClickListener saveListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Longer titles are cut to 64 characters, and the full text is kept as the
                // description. For example, a 100-character title gives a 64-character title and a
                // 100-character description, while a 30-character title is stored whole and no
                // description is set.
                int maxNameLength = 64;
                String title = titleInput.getText().toString();
                if(title.equals("")){
                    Toast.makeText(context, context.getResources().getString(R.string.noTitle), Toast.LENGTH_SHORT).show();
                } else {
                    switch (mode){
                        case TYPE_TASK:
                            if(title.length() > maxNameLength) {
                                task.setTitle(title.substring(0, maxNameLength));
                                task.setDescription(title);
                            } else {
                                task.setTitle(title);
                            }
                            // A task is inserted with whatever date, reminder, priority and goal
                            // the pickers set. The DAO is reopened before the insert, and
                            // notifyPendingCount follows it. notebookId is not used for tasks.
                            TaskDao taskDao = new TaskDao(context);
                            taskDao.reopen();
                            taskDao.insertTask(task);
                            taskDao.notifyPendingCount();
                            Toast.makeText(context, context.getResources().getString(R.string.taskSaved), Toast.LENGTH_SHORT).show();
                            break;
                        case TYPE_MEMO:
                            // Memos go through PriorityDao as a Record, with initialize before the
                            // insert and release after it. The description always holds the full
                            // text, whatever its length.
                            PriorityDao priorityDao = new PriorityDao(context);
                            priorityDao.initialize();
                            Record record = new Record();
                            // The notebook id goes into the record through setCategoryId. Zero
                            // files the memo in the default notebook.
                            record.setCategoryId(notebookId);
                            record.setDescription(title);
                            // The title is the first min(length, 64) characters. A 10-character
                            // memo keeps all 10, and a 90-character memo is cut to 64.
                            int length = title.length();
                            if(length > maxNameLength){
                                length = maxNameLength;
                            }
                            record.setTitle(title.substring(0, length));
                            priorityDao.insertPriority(record);
                            priorityDao.release();
                            Toast.makeText(context, context.getResources().getString(R.string.memoSaved), Toast.LENGTH_SHORT).show();
                            break;
                        case TYPE_CLIPBOARD:
                            // Same truncation rule as task mode: over 64 characters gives a cut
                            // title plus the full text as description.
                            if(title.length() > maxNameLength) {
                                task.setTitle(title.substring(0, maxNameLength));
                                task.setDescription(title);
                            } else {
                                task.setTitle(title);
                            }
                            // Clipboard items are saved as tasks with type 1 and due time
                            // millis 0. This sets them apart from ordinary tasks.
                            task.setType(1);
                            task.getDueTime().setMillis(0);
                            TaskDao clipDao = new TaskDao(context);
                            clipDao.reopen();
                            clipDao.insertTask(task);
                            clipDao.notifyPendingCount();
                            Toast.makeText(context, context.getResources().getString(R.string.clipboardSaved), Toast.LENGTH_SHORT).show();
                            break;
                    }

                    // Reached only after a non-empty title has been saved in one of the three
                    // modes.
                    windowManager.removeView(popupView);

                    // The keyboard is hidden 150 ms later, with any exception ignored, while
                    // stopSelf below runs right away.
                    new DelayedTask(150L) {
                        @Override
                        public void onDelayElapsed() {
                            try {
                                hideKeyboard();
                            } catch (Exception ex) {
                                // Ignored
                            }

                        }
                    }.execute();

                    service.stopSelf();

                    // If the home screen is resumed, its task list is reloaded on the thread pool
                    // for the currently selected calendar date, so the new entry appears. Failures
                    // are ignored because the save has already finished.
                    try {
                        if (HomeFragment.resumed) {
                            new HomeFragment.TaskLoader(context, CalendarFragment.selectedDate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } catch (Exception ex) {
                        // Ignored
                    }

                }
            }
        };

        // Only the control found by the constructor's matching SDK check exists, so the listener
        // goes on that one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            addFrame.setOnClickListener(saveListener);
        } else {
            addButton.setOnClickListener(saveListener);
        }

        windowManager.addView(popupView, layoutParams);
    }

    /**
     * Time picker that can open from a Service. Its window gets the same overlay type as the
     * popup, since without an activity the dialog needs an overlay window type to be shown. A
     * positive click marks the reminder, shows the picked time in the primary color and reveals
     * the remove-alarm button.
     */
    private class StyledTimePickerDialog extends TimePickerDialog {

        StyledTimePickerDialog(Context context,
                                      int themeResId,
                                      OnTimeSetListener listener,
                                      int hourOfDay,
                                      int minute,
                                      boolean is24HourView) {
            super(context, themeResId, listener, hourOfDay, minute, is24HourView);

            int FLAG_TYPE;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                FLAG_TYPE = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                FLAG_TYPE = WindowManager.LayoutParams.TYPE_PHONE;
            }

            // Full width, content height, and a 0.3 dim behind. setAttributes replaces the dialog
            // window's attributes with these.
            LayoutParams windowParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    FLAG_TYPE,
                    LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_DIM_BEHIND,
                    PixelFormat.TRANSLUCENT
            );

            windowParams.dimAmount = 0.3F;

            windowParams.windowAnimations = android.R.style.Animation_Dialog;

            getWindow().setAttributes(windowParams);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            super.onClick(dialog, which);
            if(which == Dialog.BUTTON_POSITIVE){
                timeLayout.setVisibility(View.VISIBLE);
                task.setReminder(1);
                hourText.setText(formatter.localizeNumberPadded(task.getDueTime().getHour()));
                minuteText.setText(formatter.localizeNumberPadded(task.getDueTime().getMinute()));
                removeAlarmFrame.setVisibility(View.VISIBLE);
                hourText.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                minuteText.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                equalText.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            }
        }
    }

    /**
     * Opens at the current time while no reminder is set, or at the task's due time once one is,
     * always in 24-hour view.
     */
    private void showTimePicker(){
        CalendarDate interval;
        if (task.getReminder() == 0) {
            interval = new CalendarDate();
        } else {
            interval = task.getDueTime();
        }

        TimePickerDialog dialog = new StyledTimePickerDialog(context, R.style.Theme_AppCompat_Light_Dialog,  new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Millis 0 means no date yet. The task's created moment is filled in first so the
                // hour and minute apply to a real date.
                if(task.getDueTime().getMillis() == 0){
                    task.getDueTime().setMillis(task.getId());
                }
                // Only the data changes here. Label text and colors are updated in
                // StyledTimePickerDialog.onClick.
                timeLayout.setVisibility(View.VISIBLE);
                task.getDueTime().setHour(hourOfDay);
                task.getDueTime().setMinute(minute);
                task.setReminder(1);
            }
        }, interval.getHour(), interval.getMinute(), true);
        dialog.show();
    }

    /**
     * Category dialog whose choice goes into notebookId for memos. The entry with id -1 is mapped
     * to 0, the default notebook, and is given the myNotes title before display.
     */
    private class NotebookPicker extends CategoryDialog {

        NotebookPicker(Context context, long selectedId, boolean light) {
            super(context, selectedId, light, true);
        }

        @Override
        public void onCategorySelected(Tally category) {
            super.onCategorySelected(category);
            if(category.getId() == -1){
                notebookId = 0;
                category.setTitle(context.getResources().getString(R.string.myNotes));
            } else {
                notebookId = category.getId();
            }

            // A gray icon and gray text mark the default notebook. A cyan icon and primary-colored
            // text mark any other notebook.
            if(notebookId == 0){
                notebookView.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_notebook_gray));
                categoryText.setTextColor(ContextCompat.getColor(context, R.color.darker_gray));
            } else {
                notebookView.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_notebook_cyan));
                categoryText.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            }

            categoryText.setText(category.getTitle());
        }
    }

    /**
     * Stores the chosen goal's id in task. Id 0 is shown as no goal with the gray diamond, and any
     * other id with the primary-colored one.
     */
    private class GoalPicker extends GoalDialog {


        GoalPicker(Context context, long selectedId, boolean light) {
            super(context, selectedId, light, true);
        }

        @Override
        public void onGoalSelected(Routine goal) {
            super.onGoalSelected(goal);
            task.setGoalId(goal.getId());
            if (goal.getId() != 0) {
                goalView.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_diamond_primary_color));
            } else {
                goalView.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_diamond_gray));
            }
        }
    }

    /**
     * Writes the chosen priority into task, then updates its label and color. selectedPriority
     * must be a valid index into priorityLabels.
     */
    private class PriorityPicker extends PriorityDialog {

        PriorityPicker(Context context, int selected) {
            super(context, selected, true);
        }

        @Override
        public void onPrioritySelected(int selectedPriority) {
            task.setPriority(selectedPriority);
            priorityText.setText(priorityLabels[selectedPriority]);
            updatePriorityColor(context);
        }
    }

    /**
     * Turns the chosen Julian day into the task's due date. It then redraws the day name, the
     * padded day of month and the month name in the calendar type from the settings, using the
     * same Gregorian-or-Persian choice as show().
     */
    private class DueDatePicker extends DatePickerDialog {

        DueDatePicker(Context context, int selectedValue, int calendarMode) {
            super(context, selectedValue, calendarMode, false, true);
        }

        @Override
        public void onValueChanged(int val) {
            task.getDueTime().setJulianDay(val);
            if (settings.getConfig().getCalendarType() == 0) {
                LocalizedGregorianDate calendar = task.getDueTime().toLocalizedGregorian(context);
                dueDayText.setText(calendar.getLocalizedDayName(settings));
                dueDayOfMonthText.setText(formatter.localizeNumberPadded(calendar.getDay()));
                dueMonthText.setText(calendar.getMonthName());
            } else {
                LocalizedPersianDate calendar = task.getDueTime().toLocalizedPersian(context);
                dueDayText.setText(calendar.getLocalizedDayName(settings));
                dueDayOfMonthText.setText(formatter.localizeNumberPadded(calendar.getDay()));
                dueMonthText.setText(calendar.getMonthName());
            }
        }
    }

    /**
     * When AH has a current activity, the keyboard is toggled and then hidden through AH.
     * Otherwise the soft input is toggled with HIDE_NOT_ALWAYS only while the input method manager
     * reports itself active. Both callers run this inside a try that ignores exceptions.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (AH.currentActivity != null) {
            AH.toggleKeyboard();
            AH.hideKeyboard();
        } else {
            if (imm.isActive()) {
                imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
            }
        }
    }

}
