/*
 * Edits one calendar event, either a new one or a stored occurrence picked by the "id" and "date"
 * arguments. onCreateView loads or builds the static currentEvent, takes a snapshot of it in
 * eventBackup, and fills the views. The nested dialog subclasses then change the event's start,
 * end, base times, repetition and alarms, and redraw the labels they affect. onStop copies the
 * text fields into the event and either inserts it or updates it, recording the outcome in the
 * static saveResult; deleting sets saveResult to 2 so that the later stop does not update.
 * onCreate must run before onCreateView, because it creates the formatter, settings, backup and
 * pickedTime that the view code reads.
 */
package com.elvolor.tiktim.fragments;

import android.app.TimePickerDialog;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.elvolor.tiktim.R;
import com.elvolor.tiktim.database.EventStore;
import com.elvolor.tiktim.dialog.EventAlarmDialog;
import com.elvolor.tiktim.dialog.DatePickerDialog;
import com.elvolor.tiktim.dialog.EventRepetitionDialog;
import com.elvolor.tiktim.model.Plan;
import com.elvolor.tiktim.model.Session;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.settings.PreferenceHub;

import java.util.List;

/**
 * Fragment for showing and editing one event. The time dialogs hand the chosen time to their own
 * onClick through pickedTime, and all alarm rows are computed from currentEvent's start and base
 * start.
 */
public class ShowEventFragment extends android.support.v4.app.Fragment {

    /**
     * Outcome of this screen, readable from outside: 0 nothing saved, 1 inserted, 2 deleted, 3
     * updated. onCreateView resets it to 0.
     */
    public static int saveResult;
    /**
     * Julian day numbers. setupRepetitionClick and each AlarmEditDialog write them from the
     * current start and base start.
     */
    public static int originalStartDay, baseStartDay;
    /**
     * The event being edited. It is static, so other code sees the same object; onCreate and
     * onCreateView each replace it.
     */
    public static Plan currentEvent;

    private Context context;
    private PreferenceHub settings;
    private com.elvolor.tiktim.prefs.SettingsActivity dateFormatter;
    private EventStore eventDatabase;
    /**
     * 0 means a new event that has not been stored yet; saveEvent switches it to the stored id
     * after the first insert.
     */
    private long eventId;
    /**
     * Written by the time pickers' OnTimeSetListener and read by StartTimeDialog or EndTimeDialog
     * once the positive button is pressed.
     */
    private com.elvolor.tiktim.calendar.CalendarDate pickedTime;
    private AlarmRemovingAdapter alarmAdapter;
    /**
     * -1 while adding an alarm; otherwise it is the list position of the alarm being edited, and
     * that alarm gets replaced.
     */
    private int selectedAlarmIndex = -1;
    /**
     * Passed to EventStore.applyChange on delete; the delete menu item sets it to 2.
     */
    private int deleteMode = 0;
    /**
     * Snapshot of the event as loaded or last inserted. saveEvent compares against it to decide
     * whether an update is needed.
     */
    private Plan eventBackup;
    private Animation slideUpAnimation;
    private String[] repetitionNames;
    private android.support.v7.app.AppCompatActivity activity;
    private View rootView;

    private EditText etTitle;
    private EditText etLocation;
    private EditText etDescription;
    private TextView tvStartDay;
    private TextView tvStartDayOfMonth;
    private TextView tvStartMonth;
    private TextView tvStartHourOfDay;
    private TextView tvStartMinute;
    private TextView tvEndDay;
    private TextView tvEndDayOfMonth;
    private TextView tvEndMonth;
    private TextView tvEndHourOfDay;
    private TextView tvEndMinute;
    private TextView tvRepetition;
    private CheckBox cbAllDay;
    private LinearLayout llAlarmAdd;
    private LinearLayout llRepetitionAdd;
    private LinearLayout llRootMain;
    private View viewLocation;
    private GridLayout glStartDate;
    private GridLayout glStartTime;
    private GridLayout glEndDate;
    private GridLayout glEndTime;
    private View viewAlarm;
    private ListView lvAlarm;
    private ScrollView scrollView;

    /**
     * Reads the arguments, loads or creates the event, and wires the toolbar and views. For a new
     * event, the start day comes from "date", which defaults to today's Julian day.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.pages_fragment_show_event_main, container, false);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        // Cleared on every new view, so a value left over from an earlier screen is not reported
        // again.
        saveResult = 0;
        // The back arrow points against the reading direction: left for left-to-right layouts,
        // right otherwise. dateFormatter was created in onCreate.
        if (dateFormatter.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_left);
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_right);
        }

        eventDatabase = new EventStore(context);
        eventDatabase.open();
        slideUpAnimation = AnimationUtils.loadAnimation(context, R.anim.up);

        Bundle bnd = getArguments();
        // A missing "id" gives 0, so the screen treats the event as new.
        eventId = bnd.getLong("id", 0);
        int date = bnd.getInt("date", new com.elvolor.tiktim.calendar.CalendarDate().toJulianDay());
        if (eventId == 0) {
            currentEvent = new Plan();
            currentEvent.setTitle(bnd.getString("title", ""));
            currentEvent.getStartTime().setJulianDay(date);
            currentEvent.advance();
        } else {
            // Loads the occurrence of the stored event on the given day, which is why start and
            // end may differ from the series' base start and end.
            currentEvent = eventDatabase.loadEventOccurrence(eventId, date, false);
            eventDatabase.close();
        }
        // Snapshot taken before any edit. For a new event the backup's title is blanked right
        // after.
        eventBackup.copyFrom(currentEvent);
        if (eventId == 0)
            eventBackup.setTitle("");

        if (eventId == 0) {
            toolbar.setTitle(context.getResources().getString(R.string.newEvent));
        } else {
            toolbar.setTitle(context.getResources().getString(R.string.event));
        }
        // The toolbar becomes the action bar, so the menu built in onCreateOptionsMenu appears on
        // it.
        activity.setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });

        // bindViews must run first, because populateViews and the setup methods use the fields it
        // assigns. populateViews checks the all-day box before setupAllDayToggle adds its
        // listener, so that first check does not call setAllDay.
        bindViews();
        populateViews();
        setupAllDayToggle();
        setupStartDateClick();
        setupEndDateClick();
        setupStartTimeClick();
        setupEndTimeClick();
        setupRepetitionClick();
        setupAlarmClick();

        return rootView;
    }

    /**
     * Adjusts the inflated menu to the event's state before it is shown.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.act_show_event, menu);
        // An event that already has a location offers "remove location" instead of "add location".
        if (currentEvent.getLocation().length() != 0) {
            menu.findItem(R.id.addLocation).setTitle(context.getResources().getString(R.string.removeLocation));
        }
        // A new event has nothing stored to delete and nothing to share.
        if (eventId == 0) {
            menu.findItem(R.id.delete).setVisible(false);
            menu.findItem(R.id.share).setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Handles delete, location toggle and share. It returns true for every item, including ones
     * not handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete:
                // Mode 2 is set before the confirmation dialog, which passes it to applyChange.
                deleteMode = 2;
                confirmDelete();
                break;
            case R.id.addLocation:
                // The item's current title decides which way the location toggles. Example: the
                // title reads "add location", so the field is shown and the title flips to "remove
                // location".
                if (item.getTitle().equals(context.getResources().getString(R.string.addLocation))) {
                    item.setTitle(context.getResources().getString(R.string.removeLocation));
                    etLocation.setVisibility(View.VISIBLE);
                    viewLocation.setVisibility(View.VISIBLE);
                } else {
                    item.setTitle(context.getResources().getString(R.string.addLocation));
                    // Removing the location clears both the field and the event, so the onStop
                    // copy sees an empty location as well.
                    etLocation.setText(null);
                    currentEvent.setLocation("");
                    etLocation.setVisibility(View.GONE);
                    viewLocation.setVisibility(View.GONE);
                }
                break;
            case R.id.share:
                // Shares plain text: the subject is the title and the body is the summary
                // Plan.buildSummary builds from the event.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, currentEvent.getTitle());
                sharingIntent.putExtra(Intent.EXTRA_TEXT, Plan.buildSummary(context, currentEvent));
                startActivity(Intent.createChooser(sharingIntent, context.getResources().getString(R.string.share)));
                break;
        }
        return true;
    }

    /**
     * Runs before onCreateView and creates the helpers and empty objects that onCreateView relies
     * on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call, onCreateOptionsMenu would not be invoked for this fragment.
        setHasOptionsMenu(true);
        context = getContext();
        activity = (android.support.v7.app.AppCompatActivity) getActivity();
        // Formatter used for localized numbers and layout direction, set to the configured
        // language and digit style.
        dateFormatter = new com.elvolor.tiktim.prefs.SettingsActivity(context);
        settings = PreferenceHub.getInstance(context);
        dateFormatter.setLanguage(settings.getConfig().getLanguage());
        dateFormatter.setUseLatinDigits(settings.getConfig().isLatinDigitsEnabled());
        repetitionNames = context.getResources().getStringArray(R.array.arrayEventRepetition);
        // Placeholder events so that the fields are never null; onCreateView replaces currentEvent
        // and copies into eventBackup.
        currentEvent = new Plan();
        pickedTime = new com.elvolor.tiktim.calendar.CalendarDate();
        eventBackup = new Plan();
    }

    /**
     * Saving happens whenever the fragment stops, not only on back navigation.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The text fields must be copied into the event first, otherwise saveEvent would compare
        // and store stale text.
        updateEventFromFields();
        saveEvent();
    }

    /**
     * Resets the event through Plan.reset, then writes the title, notes and location from the edit
     * fields. Dates, repetition and alarms are already kept in the event by the listeners.
     */
    private void updateEventFromFields() {
        currentEvent.reset();
        currentEvent.setTitle(etTitle.getText().toString());
        currentEvent.setDescription(etDescription.getText().toString());
        currentEvent.setLocation(etLocation.getText().toString());
    }

    /**
     * A new event is inserted only if its title or notes are non-empty; an empty title then takes
     * the notes text. Once inserted it counts as loaded. A loaded event is updated only if it
     * differs from the backup and was not just deleted (saveResult 2), and an empty title falls back
     * to the backup title. saveResult codes: 0 nothing saved, 1 inserted (kept by later updates),
     * 2 deleted, 3 updated.
     */
    private void saveEvent() {
        if (eventId == 0) {
            if (!currentEvent.getTitle().equals("") || !currentEvent.getDescription().equals("")) {
                if (currentEvent.getTitle().equals(""))
                    currentEvent.setTitle(currentEvent.getDescription());

                eventDatabase.open();
                eventDatabase.insertEvent(currentEvent);
                eventDatabase.close();
                saveResult = 1;
                // From here on the stored event is edited: a later stop updates it, and its alarms
                // are stored already.
                eventId = currentEvent.getId();
                eventBackup.copyFrom(currentEvent);
                currentEvent.getAlarmStates().clear();
            }
        } else {
            // An unchanged event is not written. Example: opening a stored event and leaving
            // without edits finds it matching the backup, so saveResult stays 0.
            if (saveResult != 2 && !currentEvent.matches(eventBackup)) {
                if (currentEvent.getTitle().equals(""))
                    currentEvent.setTitle(eventBackup.getTitle());

                eventDatabase.open();
                eventDatabase.updateEvent(currentEvent);
                eventDatabase.close();
                // An event inserted on this screen stays reported as inserted.
                if (saveResult != 1)
                    saveResult = 3;
            }
        }
    }

    /**
     * Looks up every view from rootView. For a new event it also focuses the title and opens the
     * keyboard, so typing can start right away.
     */
    private void bindViews() {
        etTitle = this.rootView.findViewById(R.id.etTitle);
        etLocation = this.rootView.findViewById(R.id.etLocation);
        etDescription = this.rootView.findViewById(R.id.etDescription);
        tvStartDay = this.rootView.findViewById(R.id.tvStartDay);
        tvStartDayOfMonth = this.rootView.findViewById(R.id.tvStartDayOfMonth);
        tvStartMonth = this.rootView.findViewById(R.id.tvStartMonth);
        tvStartHourOfDay = this.rootView.findViewById(R.id.tvStartHourOfDay);
        tvStartMinute = this.rootView.findViewById(R.id.tvStartMinute);
        tvEndDay = this.rootView.findViewById(R.id.tvEndDay);
        tvEndDayOfMonth = this.rootView.findViewById(R.id.tvEndDayOfMonth);
        tvEndMonth = this.rootView.findViewById(R.id.tvEndMonth);
        tvEndHourOfDay = this.rootView.findViewById(R.id.tvEndHourOfDay);
        tvEndMinute = this.rootView.findViewById(R.id.tvEndMinute);
        tvRepetition = this.rootView.findViewById(R.id.tvRepetition);
        cbAllDay = this.rootView.findViewById(R.id.cbAllDay);
        glStartDate = this.rootView.findViewById(R.id.glStartDate);
        glStartTime = this.rootView.findViewById(R.id.glStartTime);
        glEndDate = this.rootView.findViewById(R.id.glEndDate);
        glEndTime = this.rootView.findViewById(R.id.glEndTime);
        lvAlarm = this.rootView.findViewById(R.id.lvAlarms);
        viewLocation = this.rootView.findViewById(R.id.viewLocation);
        llAlarmAdd = this.rootView.findViewById(R.id.llAddAlarm);
        llRepetitionAdd = this.rootView.findViewById(R.id.llAddRepetition);
        viewAlarm = this.rootView.findViewById(R.id.viewAlarm);
        llRootMain = this.rootView.findViewById(R.id.relativeLayout);
        scrollView = this.rootView.findViewById(R.id.scrollView);

        if (eventId == 0) {
            etTitle.requestFocus();
            showKeyboard();
        }
    }

    /**
     * Copies the event into the views: text fields, localized dates, padded hours and minutes,
     * location and time visibility, alarms and repetition. It also attaches the text and keyboard
     * listeners.
     */
    private void populateViews() {
        etTitle.setText(currentEvent.getTitle());
        etLocation.setText(currentEvent.getLocation());
        etDescription.setText(currentEvent.getDescription());

        // Calendar type 0 shows Gregorian dates; any other value shows Persian dates. Both
        // branches fill the same day name, day number and month labels.
        if (settings.getConfig().getCalendarType() == 0) {
            com.elvolor.tiktim.calendar.LocalizedGregorianDate startTemp = currentEvent.getStartTime().toLocalizedGregorian(context);
            com.elvolor.tiktim.calendar.LocalizedGregorianDate endTemp = currentEvent.getEndTime().toLocalizedGregorian(context);

            tvStartDay.setText(startTemp.getLocalizedDayName(settings));
            tvStartDayOfMonth.setText(dateFormatter.localizeNumber(startTemp.getDay()));
            tvStartMonth.setText(startTemp.getMonthName());

            tvEndDay.setText(endTemp.getLocalizedDayName(settings));
            tvEndDayOfMonth.setText(dateFormatter.localizeNumber(endTemp.getDay()));
            tvEndMonth.setText(endTemp.getMonthName());
        } else {
            com.elvolor.tiktim.calendar.LocalizedPersianDate startTemp = currentEvent.getStartTime().toLocalizedPersian(context);
            com.elvolor.tiktim.calendar.LocalizedPersianDate endTemp = currentEvent.getEndTime().toLocalizedPersian(context);

            tvStartDay.setText(startTemp.getLocalizedDayName(settings));
            tvStartDayOfMonth.setText(dateFormatter.localizeNumber(startTemp.getDay()));
            tvStartMonth.setText(startTemp.getMonthName());

            tvEndDay.setText(endTemp.getLocalizedDayName(settings));
            tvEndDayOfMonth.setText(dateFormatter.localizeNumber(endTemp.getDay()));
            tvEndMonth.setText(endTemp.getMonthName());
        }

        tvStartHourOfDay.setText(dateFormatter.localizeNumberPadded(currentEvent.getStartTime().getHour()));
        tvStartMinute.setText(dateFormatter.localizeNumberPadded(currentEvent.getStartTime().getMinute()));

        tvEndHourOfDay.setText(dateFormatter.localizeNumberPadded(currentEvent.getEndTime().getHour()));
        tvEndMinute.setText(dateFormatter.localizeNumberPadded(currentEvent.getEndTime().getMinute()));

        // The location row is hidden while the location is empty, matching the menu title chosen
        // in onCreateOptionsMenu.
        if (currentEvent.getLocation().length() == 0) {
            etLocation.setVisibility(View.GONE);
            viewLocation.setVisibility(View.GONE);
        } else {
            etLocation.setVisibility(View.VISIBLE);
            viewLocation.setVisibility(View.VISIBLE);
        }

        // For an all-day event the start and end time rows are hidden. Unchecked events keep the
        // layout's own visibility.
        if (currentEvent.getAllDay() == 1) {
            cbAllDay.setChecked(true);
            glStartTime.setVisibility(View.GONE);
            glEndTime.setVisibility(View.GONE);
        }

        // The adapter works on the event's own alarm list, so removals change the event directly.
        alarmAdapter = new AlarmRemovingAdapter(context, currentEvent.getAlarms());
        lvAlarm.setAdapter(alarmAdapter);
        if (currentEvent.getAlarms().size() > 0) {
            lvAlarm.setVisibility(View.VISIBLE);
            viewAlarm.setVisibility(View.VISIBLE);
        }
        // Called after the adapter is set, so the list is sized for the current rows.
        SettingsActivity.fitListViewHeight(lvAlarm);

        // Repetition values 1, 7, 14, 30 and 365 map to entries 1 to 5 of the repetition names,
        // shown in black. 0 shows the grey "repetition" hint, and any other value leaves the label
        // as it is.
        switch (currentEvent.getRepetition()) {
            case 0:
                tvRepetition.setText(context.getResources().getString(R.string.repetition));
                tvRepetition.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.darker_gray));
                break;
            case 1:
                tvRepetition.setText(repetitionNames[1]);
                tvRepetition.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.black));
                break;
            case 7:
                tvRepetition.setText(repetitionNames[2]);
                tvRepetition.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.black));
                break;
            case 14:
                tvRepetition.setText(repetitionNames[3]);
                tvRepetition.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.black));
                break;
            case 30:
                tvRepetition.setText(repetitionNames[4]);
                tvRepetition.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.black));
                break;
            case 365:
                tvRepetition.setText(repetitionNames[5]);
                tvRepetition.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.black));
                break;
        }

        // a title may not begin with a space
        etTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Clears the field only when the whole text is a single space just typed. An
                    // empty string throws on charAt(0); the exception is caught and ignored.
                    if (before == 0 && s.charAt(0) == ' ' && s.length() == 1) {
                        etTitle.setText(null);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // a location may not begin with a line break or a space
        etLocation.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                try {
                    // Clears the whole location whenever text is inserted (before == 0) while the
                    // first character is a line break or a space. An empty string throws and the
                    // exception is ignored.
                    if (before == 0 && (s.charAt(0) == '\n' || s.charAt(0) == ' ')) {
                        etLocation.setText(null);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        llAlarmAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Up to 5 alarms are allowed. With 5 already present, only a short toast is shown.
                if (currentEvent.getAlarms().size() < 5) {
                    showAddAlarmDialog();
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.sorryReminder), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // hides the bottom bar while the keyboard is shown
        net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent.setEventListener(getActivity(), new net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                // Cursors are shown only while the keyboard is open.
                etTitle.setCursorVisible(visible);
                etDescription.setCursorVisible(visible);
                etLocation.setCursorVisible(visible);

                // When the keyboard closes, the bottom bar slides back in with the "up" animation
                // loaded in onCreateView.
                if (visible) {
                    llRootMain.setVisibility(View.GONE);
                } else {
                    llRootMain.setVisibility(View.VISIBLE);
                    llRootMain.startAnimation(slideUpAnimation);
                    // Posted so the scroll runs after the layout change, bringing the view back to
                    // its top.
                    scrollView.post(new Runnable() {
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_UP);
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks for confirmation. "Yes" deletes through applyChange with the current deleteMode; "no"
     * does nothing.
     */
    private void confirmDelete() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setMessage(context.getResources().getString(R.string.areYouSure));
        builder.setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A new event has no stored row, so "yes" does nothing for it.
                if (eventId != 0) {
                    eventDatabase.open();
                    eventDatabase.applyChange(currentEvent, deleteMode);
                    eventDatabase.close();
                    // Set before leaving, so the saveEvent call from onStop skips the update of
                    // the deleted event.
                    saveResult = 2;
                    activity.onBackPressed();
                }
            }
        });
        builder.setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // nothing
            }
        });
        builder.create().show();
    }

    /**
     * Keeps the event's all-day flag (1 or 0) and the time rows' visibility in step with the
     * checkbox.
     */
    private void setupAllDayToggle() {
        cbAllDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    glStartTime.setVisibility(View.GONE);
                    glEndTime.setVisibility(View.GONE);
                    currentEvent.setAllDay(1);
                } else {
                    glStartTime.setVisibility(View.VISIBLE);
                    glEndTime.setVisibility(View.VISIBLE);
                    currentEvent.setAllDay(0);
                }
            }
        });
    }

    private void setupStartDateClick() {
        glStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the date picker on the current start day, in the configured calendar type.
                new StartDateDialog(context, currentEvent.getStartTime().toJulianDay(), settings.getConfig().getCalendarType()).open();
            }
        });
    }

    private void setupEndDateClick() {
        glEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the date picker on the current end day; StartDateDialog and EndDateDialog
                // handle the picked value.
                new EndDateDialog(context, currentEvent.getEndTime().toJulianDay(), settings.getConfig().getCalendarType()).open();
            }
        });
    }

    /**
     * Opens a 24-hour picker on the current start time. The listener only builds pickedTime;
     * StartTimeDialog.onClick applies it.
     */
    private void setupStartTimeClick() {
        glStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new StartTimeDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int min) {
                        // Copies the start time, so the date is kept and only the hour and minute
                        // change, with seconds set to 0.
                        pickedTime = new com.elvolor.tiktim.calendar.CalendarDate(currentEvent.getStartTime());
                        pickedTime.setSecond(0);
                        pickedTime.setHour(hour);
                        pickedTime.setMinute(min);
                    }
                }, currentEvent.getStartTime().getHour(), currentEvent.getStartTime().getMinute(), true).show();
            }
        });
    }

    /**
     * Same as the start time picker, for the end; EndTimeDialog.onClick checks pickedTime against
     * the start before applying it.
     */
    private void setupEndTimeClick() {
        glEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new EndTimeDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int min) {
                        // The copy keeps the end date, so the check in EndTimeDialog compares full
                        // date and time against the start.
                        pickedTime = new com.elvolor.tiktim.calendar.CalendarDate(currentEvent.getEndTime());
                        pickedTime.setHour(hour);
                        pickedTime.setMinute(min);
                    }
                }, currentEvent.getEndTime().getHour(), currentEvent.getEndTime().getMinute(), true).show();
            }
        });
    }

    private void setupRepetitionClick() {
        // Records the start day at the time the listeners are attached.
        originalStartDay = currentEvent.getStartTime().toJulianDay();
        llRepetitionAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new RepetitionDialog(context, currentEvent.getRepetition()).showRepetitionChoices();
            }
        });
    }

    private void showAddAlarmDialog() {
        // Resetting to -1 makes onAlarmChosen and onAlarmSaved add a new alarm instead of
        // replacing the one last tapped.
        selectedAlarmIndex = -1;
        new AlarmEditDialog(context, currentEvent.getAlarms()).showAlarmChoices();
    }

    /**
     * Rebuilds the adapter over the event's alarm list and shows or hides the list and its divider
     * depending on whether any alarms remain.
     */
    private void refreshAlarmList() {
        alarmAdapter.notifyDataSetChanged();
        alarmAdapter = new AlarmRemovingAdapter(context, currentEvent.getAlarms());
        lvAlarm.setAdapter(alarmAdapter);
        if (currentEvent.getAlarms().size() > 0) {
            lvAlarm.setVisibility(View.VISIBLE);
            viewAlarm.setVisibility(View.VISIBLE);
            SettingsActivity.fitListViewHeight(lvAlarm);
        } else {
            lvAlarm.setVisibility(View.GONE);
            viewAlarm.setVisibility(View.GONE);
        }
    }

    private void setupAlarmClick() {
        lvAlarm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position is kept so the dialog's result replaces that alarm.
                selectedAlarmIndex = position;
                new AlarmEditDialog(context, currentEvent.getAlarms()).showAlarmChoices();
            }
        });
    }

    /**
     * Toggles the soft keyboard through the input method service; bindViews calls it once, for new
     * events.
     */
    private void showKeyboard() {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Applies a picked end date. Days before the start day are rejected with a toast and change
     * nothing.
     */
    private class EndDateDialog extends DatePickerDialog {
        EndDateDialog(Context context, int pickedDate, int stateDateCharType) {
            super(context, pickedDate, stateDateCharType, false, false);
        }

        @Override
        public void onValueChanged(int pickedDate) {
            if (pickedDate >= currentEvent.getStartTime().toJulianDay()) {
                if (eventId != 0) {
                    // For a stored event, the series end moves by the same number of days as this
                    // occurrence's end. Example: base end day 100, end day 107, picked 109 gives
                    // base end 102. A new event sets the base end to the picked day.
                    currentEvent.getBaseEnd().setJulianDay(currentEvent.getBaseEnd().toJulianDay() + (pickedDate - currentEvent.getEndTime().toJulianDay()));
                } else {
                    currentEvent.getBaseEnd().setJulianDay(pickedDate);
                }
                currentEvent.getEndTime().setJulianDay(pickedDate);

                // Only the end labels change; calendar type 0 shows Gregorian, otherwise the
                // picked day is converted from Gregorian to Persian.
                if (settings.getConfig().getCalendarType() == 0) {
                    com.elvolor.tiktim.calendar.LocalizedGregorianDate temp = new com.elvolor.tiktim.calendar.LocalizedGregorianDate(pickedDate);
                    temp.setContext(context);

                    tvEndDay.setText(temp.getLocalizedDayName(settings));
                    tvEndDayOfMonth.setText(dateFormatter.localizeNumber(temp.getDay()));
                    tvEndMonth.setText(temp.getMonthName());
                } else {
                    com.elvolor.tiktim.calendar.LocalizedGregorianDate temp = new com.elvolor.tiktim.calendar.LocalizedGregorianDate(pickedDate);
                    com.elvolor.tiktim.calendar.LocalizedPersianDate temp2 = new com.elvolor.tiktim.calendar.LocalizedPersianDate(temp);
                    temp2.setContext(context);

                    tvEndDay.setText(temp2.getLocalizedDayName(settings));
                    tvEndDayOfMonth.setText(dateFormatter.localizeNumber(temp2.getDay()));
                    tvEndMonth.setText(temp2.getMonthName());
                }
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Applies a picked start date. The base start shifts like the start, and the end and base end
     * keep their distance in days.
     */
    private class StartDateDialog extends DatePickerDialog {
        StartDateDialog(Context context, int pickedDate, int stateDateCharType) {
            super(context, pickedDate, stateDateCharType, false, false);
        }

        @Override
        public void onValueChanged(int pickedDate) {
            // Example for a stored event: base start day 40, start day 50, picked 53 gives base
            // start 43.
            if (eventId != 0) {
                currentEvent.getBaseStart().setJulianDay(currentEvent.getBaseStart().toJulianDay() + (pickedDate - currentEvent.getStartTime().toJulianDay()));
            } else {
                currentEvent.getBaseStart().setJulianDay(pickedDate);
            }
            // the end date moves along with the start date
            int timeSpan = currentEvent.getEndTime().toJulianDay() - currentEvent.getStartTime().toJulianDay();
            currentEvent.getStartTime().setJulianDay(pickedDate);
            // Example: start day 50 and end day 52 give a span of 2; picking 60 moves the end to
            // 62 and sets the base end to base start plus 2.
            currentEvent.getEndTime().setJulianDay(pickedDate + timeSpan);
            currentEvent.getBaseEnd().setJulianDay(timeSpan + currentEvent.getBaseStart().toJulianDay());

            if (settings.getConfig().getCalendarType() == 0) {
                com.elvolor.tiktim.calendar.LocalizedGregorianDate temp = new com.elvolor.tiktim.calendar.LocalizedGregorianDate(pickedDate);
                temp.setContext(context);

                tvStartDay.setText(temp.getLocalizedDayName(settings));
                tvStartDayOfMonth.setText(dateFormatter.localizeNumber(temp.getDay()));
                tvStartMonth.setText(temp.getMonthName());

                temp = currentEvent.getEndTime().toLocalizedGregorian(context);
                tvEndDay.setText(temp.getLocalizedDayName(settings));
                tvEndDayOfMonth.setText(dateFormatter.localizeNumber(temp.getDay()));
                tvEndMonth.setText(temp.getMonthName());
            } else {
                com.elvolor.tiktim.calendar.LocalizedGregorianDate subPickDate = new com.elvolor.tiktim.calendar.LocalizedGregorianDate(pickedDate);
                com.elvolor.tiktim.calendar.LocalizedPersianDate temp2 = new com.elvolor.tiktim.calendar.LocalizedPersianDate(subPickDate);
                temp2.setContext(context);

                tvStartDay.setText(temp2.getLocalizedDayName(settings));
                tvStartDayOfMonth.setText(dateFormatter.localizeNumber(temp2.getDay()));
                tvStartMonth.setText(temp2.getMonthName());

                temp2 = currentEvent.getEndTime().toLocalizedPersian(context);
                tvEndDay.setText(temp2.getLocalizedDayName(settings));
                tvEndDayOfMonth.setText(dateFormatter.localizeNumber(temp2.getDay()));
                tvEndMonth.setText(temp2.getMonthName());
            }
            // The alarm rows are drawn relative to the start, so they are rebuilt after it moves.
            refreshAlarmList();
        }
    }

    /**
     * After the positive button, applies pickedTime as the new start hour and minute and moves the
     * end to keep the event's length.
     */
    private class StartTimeDialog extends TimePickerDialog {
        StartTimeDialog(Context context, OnTimeSetListener listener, int currentHourOfDay, int currentMinute, boolean is24HourView) {
            super(context, listener, currentHourOfDay, currentMinute, is24HourView);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The superclass call runs the OnTimeSetListener, which fills pickedTime, so it has to
            // come before pickedTime is read below.
            super.onClick(dialog, which);

            if (which == DialogInterface.BUTTON_POSITIVE) {
                // the event keeps its length when the start time changes
                long eventDuration = currentEvent.getEndTime().getMillis() - currentEvent.getStartTime().getMillis();
                // The series length is kept too, measured between base end and base start before
                // they change.
                long repetitionDur = currentEvent.getBaseEnd().getMillis() - currentEvent.getBaseStart().getMillis();

                currentEvent.getStartTime().setHour(pickedTime.getHour());
                currentEvent.getStartTime().setMinute(pickedTime.getMinute());
                currentEvent.getBaseStart().setHour(pickedTime.getHour());
                currentEvent.getBaseStart().setMinute(pickedTime.getMinute());

                tvStartHourOfDay.setText(dateFormatter.localizeNumberPadded(currentEvent.getStartTime().getHour()));
                tvStartMinute.setText(dateFormatter.localizeNumberPadded(currentEvent.getStartTime().getMinute()));

                // Example: start 10:00 and end 11:30 keep 90 minutes; a new start of 23:30 puts
                // the end at 01:00 on the next day, which is why the end date labels are refreshed
                // below.
                currentEvent.getEndTime().setMillis(eventDuration + currentEvent.getStartTime().getMillis());
                currentEvent.getBaseEnd().setMillis(repetitionDur + currentEvent.getBaseStart().getMillis());

                tvEndHourOfDay.setText(dateFormatter.localizeNumberPadded(currentEvent.getEndTime().getHour()));
                tvEndMinute.setText(dateFormatter.localizeNumberPadded(currentEvent.getEndTime().getMinute()));

                if (settings.getConfig().getCalendarType() == 0) {
                    com.elvolor.tiktim.calendar.LocalizedGregorianDate temp = currentEvent.getEndTime().toLocalizedGregorian(context);
                    tvEndDay.setText(temp.getLocalizedDayName(settings));
                    tvEndDayOfMonth.setText(dateFormatter.localizeNumber(temp.getDay()));
                    tvEndMonth.setText(temp.getMonthName());
                } else {
                    com.elvolor.tiktim.calendar.LocalizedPersianDate temp = currentEvent.getEndTime().toLocalizedPersian(context);
                    tvEndDay.setText(temp.getLocalizedDayName(settings));
                    tvEndDayOfMonth.setText(dateFormatter.localizeNumber(temp.getDay()));
                    tvEndMonth.setText(temp.getMonthName());
                }

                // The alarm rows depend on the start time, so they are redrawn.
                refreshAlarmList();
            }
        }
    }

    /**
     * After the positive button, sets the end hour and minute from pickedTime when it is not
     * earlier than the start; otherwise a toast is shown and nothing changes.
     */
    private class EndTimeDialog extends TimePickerDialog {
        EndTimeDialog(Context context, OnTimeSetListener listener, int currentHourOfDay, int currentMinute, boolean is24HourView) {
            super(context, listener, currentHourOfDay, currentMinute, is24HourView);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Runs the listener first, so pickedTime holds the chosen time before the comparison.
            super.onClick(dialog, which);

            if (which == DialogInterface.BUTTON_POSITIVE) {
                // pickedTime carries the end date, so an end on a later day can have an earlier
                // clock time than the start. Example: start day 1 at 22:00, end day 2 at 01:00 is
                // accepted.
                if (pickedTime.getMillis() >= currentEvent.getStartTime().getMillis()) {
                    currentEvent.getEndTime().setHour(pickedTime.getHour());
                    currentEvent.getEndTime().setMinute(pickedTime.getMinute());
                    currentEvent.getBaseEnd().setHour(pickedTime.getHour());
                    currentEvent.getBaseEnd().setMinute(pickedTime.getMinute());

                    tvEndHourOfDay.setText(dateFormatter.localizeNumberPadded(currentEvent.getEndTime().getHour()));
                    tvEndMinute.setText(dateFormatter.localizeNumberPadded(currentEvent.getEndTime().getMinute()));
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Receives the repetition dialog's choices and writes them into the event and the repetition
     * label.
     */
    private class RepetitionDialog extends EventRepetitionDialog {
        RepetitionDialog(Context context, int val) {
            super(context, val);
        }

        @Override
        public void onRepetitionChanged(int checkedPosition, int eventStartDate) {
            // Both branches set the repetition and the label text; only when eventStartDate minus
            // the end day is at least checkedPosition does repeatUntil also move to
            // eventStartDate.
            if (eventStartDate - currentEvent.getEndTime().toJulianDay() < checkedPosition) {
                currentEvent.setRepetition(checkedPosition);
                tvRepetition.setText(getRepetitionLabel());
                tvRepetition.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.black));
            } else {
                currentEvent.setRepetition(checkedPosition);
                tvRepetition.setText(getRepetitionLabel());
                tvRepetition.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.black));
                currentEvent.getRepeatUntil().setJulianDay(eventStartDate);
            }
        }

        @Override
        public void onRepetitionCleared() {
            // Clearing sets repetition 0, shows the grey hint and sets repeatUntil back to the
            // start time.
            currentEvent.setRepetition(0);
            tvRepetition.setText(context.getResources().getString(R.string.repetition));
            tvRepetition.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.darker_gray));
            currentEvent.getRepeatUntil().copyFrom(currentEvent.getStartTime());
        }
    }

    /**
     * Alarm add and edit dialog over the event's alarm list. selectedAlarmIndex decides whether a
     * result adds an alarm or replaces one.
     */
    private class AlarmEditDialog extends EventAlarmDialog {
        AlarmEditDialog(Context context, List<com.elvolor.tiktim.model.Session> alarms) {
            super(context, alarms);
            // These statics are overwritten on every alarm dialog. baseStartDay receives the
            // base start date.
            originalStartDay = currentEvent.getStartTime().toJulianDay();
            baseStartDay = currentEvent.getBaseStart().toJulianDay();
        }

        @Override
        public void onAlarmChosen(Session alarm) {
            // Each new alarm is tied to the event's id.
            alarm.setEventId(currentEvent.getId());

            // When editing, the replacement keeps the old alarm's id and state, so it is not
            // stored as a different alarm.
            if (selectedAlarmIndex != -1) {
                alarm.setId(currentEvent.getAlarms().get(selectedAlarmIndex).getId());
                alarm.setState(currentEvent.getAlarms().get(selectedAlarmIndex).getState());
            }

            // An index of -1 adds the alarm; any other index replaces the alarm at that position.
            currentEvent.putAlarm(alarm, selectedAlarmIndex);
            refreshAlarmList();
        }

        @Override
        public void onAlarmSaved(Session alarm) {
            alarm.setEventId(currentEvent.getId());

            if (selectedAlarmIndex != -1) {
                alarm.setId(currentEvent.getAlarms().get(selectedAlarmIndex).getId());
                alarm.setState(currentEvent.getAlarms().get(selectedAlarmIndex).getState());
            }

            // Accepts the alarm only if its occurrence time is at or before the event's start;
            // later times get an error toast and the list stays as it was.
            if (alarm.getOccurrenceTime().getMillis() <= currentEvent.getStartTime().getMillis()) {
                currentEvent.putAlarm(alarm, selectedAlarmIndex);
                refreshAlarmList();
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Adapter whose remove button really deletes the alarm from the event and redraws the list.
     */
    private class AlarmRemovingAdapter extends AlarmListAdapter {
        AlarmRemovingAdapter(Context context, List<Session> alarms) {
            super(context, alarms);
        }

        @Override
        public void removeAlarm(int alarmIndex) {
            // The alarm is looked up by position, then removed by object.
            currentEvent.removeAlarm(currentEvent.getAlarms().get(alarmIndex));
            // Rebuilds the adapter over the same list and hides the list and divider once it is
            // empty.
            alarmAdapter.notifyDataSetChanged();
            alarmAdapter = new AlarmRemovingAdapter(context, currentEvent.getAlarms());
            lvAlarm.setAdapter(alarmAdapter);

            if (currentEvent.getAlarms().size() == 0) {
                lvAlarm.setVisibility(View.GONE);
                viewAlarm.setVisibility(View.GONE);
            } else {
                SettingsActivity.fitListViewHeight(lvAlarm);
            }
        }
    }

    /**
     * Draws one row per alarm in the list it is given. Its removeAlarm does nothing; subclasses
     * supply the removal.
     */
    private class AlarmListAdapter extends BaseAdapter {
        private final String[] alarmLabels;
        private final Context context;
        private final List<Session> alarms;
        private final LayoutInflater inflater;

        AlarmListAdapter(Context context, List<Session> alarms) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            alarmLabels = context.getResources().getStringArray(R.array.arrayEventAlarms);
            this.alarms = alarms;
        }

        /**
         * Called by each row's remove button with the row position.
         */
        public void removeAlarm(int alarmIndex) {
        }

        @Override
        public int getCount() {
            return alarms.size();
        }

        /**
         * Returns the position itself rather than the alarm.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        /**
         * Every row reports id 0.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Builds a fresh row for each call without reusing convertView, then fills it from the
         * alarm at the position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = inflater.inflate(R.layout.adapter_list_view_alarms, null);
            AlarmRowHolder holder = new AlarmRowHolder();
            Session alarm = alarms.get(position);

            holder.beforeLabel = v.findViewById(R.id.tvBefore);
            holder.hourLabel = v.findViewById(R.id.tvHourOfDay);
            holder.minuteLabel = v.findViewById(R.id.tvMinute);
            holder.timeLayout = v.findViewById(R.id.llTime);
            holder.removeButton = v.findViewById(R.id.icRemove);
            holder.dayLabel = v.findViewById(R.id.tvDay);
            holder.commaLabel = v.findViewById(R.id.tvComma);
            holder.divider = v.findViewById(R.id.mjk);
            // The day offset, comma and divider are hidden when the alarm's stored date is the
            // start date.
            if (alarm.getTime().toJulianDay() == currentEvent.getStartTime().toJulianDay()) {
                holder.dayLabel.setVisibility(View.GONE);
                holder.commaLabel.setVisibility(View.GONE);
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.dayLabel.setVisibility(View.VISIBLE);
                holder.commaLabel.setVisibility(View.VISIBLE);
                holder.divider.setVisibility(View.VISIBLE);
            }

            // Lead times of 0, 5, 15, 30 and 60 minutes use fixed labels 0 to 4 and hide the clock
            // time. Any other value shows a day offset and clock time instead.
            switch (alarm.getMinutesBefore()) {
                case 0:
                    holder.beforeLabel.setText(alarmLabels[0]);
                    holder.timeLayout.setVisibility(View.GONE);
                    break;
                case 5:
                    holder.beforeLabel.setText(alarmLabels[1]);
                    holder.timeLayout.setVisibility(View.GONE);
                    break;
                case 15:
                    holder.beforeLabel.setText(alarmLabels[2]);
                    holder.timeLayout.setVisibility(View.GONE);
                    break;
                case 30:
                    holder.beforeLabel.setText(alarmLabels[3]);
                    holder.timeLayout.setVisibility(View.GONE);
                    break;
                case 60:
                    holder.beforeLabel.setText(alarmLabels[4]);
                    holder.timeLayout.setVisibility(View.GONE);
                    break;
                default:
                    holder.beforeLabel.setVisibility(View.GONE);

                    // shifts the alarm by the distance between the series start and this occurrence
                    alarm.getOccurrenceTime().copyFrom(alarm.getTime());
                    // Example: base start day 100 at 10:00 and an alarm on day 100 at 09:00 give a
                    // lead time of one hour; for an occurrence starting day 107 at 10:00, the
                    // occurrence alarm becomes day 107 at 09:00.
                    long leadTime = currentEvent.getBaseStart().getMillis() - alarm.getTime().getMillis();
                    long alarmTime = currentEvent.getStartTime().getMillis() - leadTime;
                    alarm.getOccurrenceTime().setMillis(alarmTime);

                    // Positive when the alarm falls on an earlier day than the start. Example:
                    // start day 107, alarm day 106 gives 1, shown as "1 day before".
                    int dateIntervalSpan = currentEvent.getStartTime().toJulianDay() - alarm.getOccurrenceTime().toJulianDay();
                    int absIntervalSpan = Math.abs(dateIntervalSpan);
                    String output = dateFormatter.localizeNumber(absIntervalSpan) + " ";
                    // Only English switches between singular and plural, using "day" for exactly
                    // 1; other languages always use the "day" string.
                    if (settings.getConfig().getLanguage().equals("en")) {
                        if (absIntervalSpan == 1) {
                            output += context.getResources().getString(R.string.day);
                        } else {
                            output += context.getResources().getString(R.string.days);
                        }
                    } else {
                        output += context.getResources().getString(R.string.day);
                    }
                    output += " ";
                    // Zero and negative spans both take the "after" text.
                    if (dateIntervalSpan > 0) {
                        output += context.getResources().getString(R.string.before);
                    } else {
                        output += context.getResources().getString(R.string.after);
                    }
                    holder.dayLabel.setText(output);

                    // The occurrence time computed above gives the hour and minute shown, padded
                    // by the formatter.
                    holder.hourLabel.setText(dateFormatter.localizeNumberPadded(alarm.getOccurrenceTime().getHour()));
                    holder.minuteLabel.setText(dateFormatter.localizeNumberPadded(alarm.getOccurrenceTime().getMinute()));
                    break;
            }

            // The button passes the row position to removeAlarm, which only AlarmRemovingAdapter
            // implements.
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeAlarm(position);
                }
            });

            return v;
        }

        /**
         * Holds the views of one row while getView fills them; a new one is made for each row and
         * not kept afterwards.
         */
        private class AlarmRowHolder {
            private TextView beforeLabel;
            private TextView dayLabel;
            private TextView commaLabel;
            private TextView hourLabel;
            private TextView minuteLabel;
            private LinearLayout timeLayout;
            private FrameLayout removeButton;
            private View divider;
        }
    }
}
