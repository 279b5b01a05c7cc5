/*
 * Handles queued work requests, chosen by the integer extra "et": event and task notifications, a
 * daily pending-task summary, task dismissal from a notification action, startup rescheduling and
 * table cleanup, a counter bump and a widget refresh. IntentService runs onHandleIntent on one
 * worker thread, one intent at a time, after onCreate has stored the service as the context that
 * every helper reads. The task notification's Done action sends an intent back into this service
 * with "et" 3, which dismissTask handles. Each DAO is opened, used and closed within the one
 * method that needs it.
 */
package com.elvolor.tiktim.wb;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;

import com.elvolor.tiktim.AH;
import com.elvolor.tiktim.AS;
import com.elvolor.tiktim.ASE;
import com.elvolor.tiktim.AST;
import com.elvolor.tiktim.R;
import com.elvolor.tiktim.Receiver;
import com.elvolor.tiktim.calendar.Contact;
import com.elvolor.tiktim.calendar.DayCode;
import com.elvolor.tiktim.calendar.Holiday;
import com.elvolor.tiktim.data.EventDao;
import com.elvolor.tiktim.data.ReminderDao;
import com.elvolor.tiktim.data.TaskDao;
import com.elvolor.tiktim.util.DateFormatter;
import com.elvolor.tiktim.util.WidgetUpdater;
import com.elvolor.tiktim.model.Alarm;
import com.elvolor.tiktim.model.Event;
import com.elvolor.tiktim.model.Task;
import com.elvolor.tiktim.settings.AppSettings;

public class TiktimIntentService extends IntentService
{
    /**
     * Set to this service in onCreate; every helper reads it, so none may run before onCreate.
     */
    private Context context;

    public TiktimIntentService()
    {
        // The name passed here becomes the name of the IntentService worker thread.
        super(TiktimIntentService.class.getName());
    }

    private void runStartupTasks(){
        // Startup order: re-arm scheduling if it is enabled, arm the daily summary alarm if it is
        // enabled, then clean the task and reminder tables.
        if(AppSettings.getInstance(context).getPrefs().isScheduleEnabled()) {
            AS.Scheduler.schedule(context);
        }
        if(AppSettings.getInstance(context).getPrefs().isShowSummary()){
            // The new DailyAlarm is not stored; it is built from the saved start date and 1.
            new AS.DailyAlarm(
                    context,
                    new DayCode(AppSettings.getInstance(context).getPrefs().getStartDate(), 1)
            );
        }

        TaskDao taskDao = new TaskDao(context);
        taskDao.open();
        // Due flags are reset before old tasks are deleted, and the task DAO is closed before the
        // reminder DAO is opened, so only one DAO is open at a time.
        taskDao.resetDueFlags();
        taskDao.deleteOld();

        taskDao.close();
        ReminderDao reminderDao = new ReminderDao(context);
        reminderDao.open();
        reminderDao.purgeOld();
        reminderDao.close();
    }

    /**
     * Removes the notification with this ID from the status bar; NotificationManager ignores an ID
     * that is not showing.
     */
    private void cancelNotification(Context context, int notifyId)
    {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notifyId);
    }

    private void showTaskNotification(Intent intent)
    {
        AppSettings prefs = AppSettings.getInstance(context);

        TaskDao taskDao = new TaskDao(context);
        taskDao.open();
        // A missing "id" extra becomes 0, and a notification is only built when the found task's
        // title is non-empty.
        Task task = taskDao.findTask(intent.getExtras().getLong("id", 0));
        if(!task.getTitle().equals("")){
            Intent startTaskIntent = new Intent(context, AST.class);
            Bundle extras = new Bundle();
            extras.putLong("id", task.getId());
            extras.putBoolean("fromNotify", true);
            startTaskIntent.putExtras(extras);
            // The task's notification ID is the request code and FLAG_UPDATE_CURRENT refreshes the
            // extras, so each task keeps one content intent with current extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    task.getNotificationId(),
                    startTaskIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(R.drawable.ic_notify_task);
            builder.setContentTitle(task.getTitle());
            builder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));

            if(prefs.getPrefs().isVibrate()){
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
            // An empty ringtone setting falls back to the bundled message sound; any other value
            // is parsed as a URI.
            if(prefs.getPrefs().getRingtone().equals("")) {
                builder.setSound(
                        Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.rington_message)
                );
            } else {
                builder.setSound(
                        Uri.parse(prefs.getPrefs().getRingtone())
                );
            }
            // The Done action restarts this service with "et" 3, which routes it to dismissTask,
            // and carries the task ID and the notification ID to cancel.
            Intent markDoneIntent = new Intent(context, TiktimIntentService.class);
            markDoneIntent.putExtra("id", task.getId());
            markDoneIntent.putExtra("notificationId", task.getNotificationId());
            markDoneIntent.putExtra("et", 3);
            // The truncated clock plus a random 0 to 999 gives a new request code per
            // notification, so with flags 0 Android does not return an earlier PendingIntent that
            // carries another task's extras.
            int requestCode = (int) System.currentTimeMillis() + (int) (Math.random() * (1000));
            PendingIntent doneIntent = PendingIntent.getService(context, requestCode, markDoneIntent, 0);
            builder.addAction(R.drawable.ic_check, context.getString(R.string.done), doneIntent);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under the task's notification ID replaces any earlier notification for the
            // same task, and the task is marked notified only after posting.
            notificationManager.notify(task.getNotificationId(), builder.build());
            taskDao.markNotified(task);
        }
        taskDao.close();
    }

    private void showTodaySummary()
    {
        TaskDao taskDao = new TaskDao(context);
        taskDao.open();
        // Only the count is needed, so the DAO is closed before the notification is built.
        int numTasks = taskDao.countPending();
        taskDao.close();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_tiktim_white_24dp);
        // Example: 0 gives the nothingToDo title; 1 gives the formatted 1, two spaces and the
        // singular thingToDo; 3 gives the formatted 3, two spaces and the plural thingsToDo.
        if(numTasks == 0){
            builder.setContentTitle(context.getResources().getString(R.string.nothingToDo)
            );
        } else {
            DateFormatter formatter = new DateFormatter(context);
            formatter.setPattern(AppSettings.getInstance(context).getPrefs().getDateFormat());
            if(numTasks == 1) {
                builder.setContentTitle(
                        formatter.format(numTasks)
                                + "  "
                                + context.getResources().getString(R.string.thingToDo)
                );
            } else {
                builder.setContentTitle(
                        formatter.format(numTasks)
                                + "  "
                                + context.getResources().getString(R.string.thingsToDo)
                );
            }
        }
        builder.setContentText(context.getResources().getString(R.string.today));
        Intent intent = new Intent(context, AH.class);
        // The same fixed number serves as request code here and as notification ID below, so each
        // summary replaces the previous one and reuses one content intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                159346268,
                intent,
                0
        );
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // Unlike the task and event notifications, this one parses the stored ringtone string
        // directly.
        builder.setSound(Uri.parse(AppSettings.getInstance(context).getPrefs().getRingtone()));
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(159346268, builder.build());
    }

    private void dismissTask(Intent intent)
    {
        TaskDao taskDao = new TaskDao(context);
        // Missing extras default to 0 for both IDs.
        long taskId = intent.getLongExtra("id", 0);
        int notifyId = intent.getIntExtra("notificationId", 0);
        taskDao.open();
        // Any exception while finding or updating the task is swallowed, so the DAO is still
        // closed and the notification is still cancelled.
        try{
            Task task = taskDao.findTask(taskId);
            task.setState(1);
            taskDao.update(task);
        } catch (Exception e){
            // suppress
        }
        taskDao.close();
        cancelNotification(this, notifyId);
    }

    private void bumpCounter()
    {
        // Read, increment, write: 4 becomes 5. Intents here are handled one at a time, so two
        // bumps from this service cannot interleave, and widgets are updated afterwards.
        int counter = AppSettings.getInstance(context).getPrefs().getCounter();
        counter++;
        AppSettings.getInstance(context).getPrefs().setCounter(counter);

        WidgetUpdater.update(context);
    }

    private void showEventNotification(Intent intent)
    {
        EventDao eventDao = new EventDao(context);
        eventDao.open();
        Event event;
        try {
            // The event is looked up for today's day code; any exception leaves a new Event, which
            // then goes through the same title check.
            event = eventDao.findEvent(intent.getExtras().getLong("id"), new DayCode().toInt(), true);
        } catch (Exception e) {
            event = new Event();
        }
        if(!event.getTitle().equals("")){
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(R.drawable.ic_notify_event);
            builder.setContentTitle(event.getTitle());
            builder.setContentText(event.getDescription());
            // Tapping opens ASE for this event and today's day code with the "notification" flag,
            // and the truncated clock as request code keeps each such PendingIntent separate.
            Intent markDoneIntent = new Intent(context, ASE.class);
            Bundle extras = new Bundle();
            extras.putLong("id", event.getId());
            extras.putInt("date", new DayCode().toInt());
            extras.putBoolean("notification", true);
            markDoneIntent.putExtras(extras);
            PendingIntent doneIntent = PendingIntent.getActivity(
                    context,
                    (int) System.currentTimeMillis(),
                    markDoneIntent,
                    0
            );
            builder.setContentIntent(doneIntent);
            int todayInt = new DayCode().toInt();
            int eventDateInt = event.getDate().toInt();
            AppSettings prefs = AppSettings.getInstance(context);
            DateFormatter dateFormatter = new DateFormatter(context);
            dateFormatter.setPattern(prefs.getPrefs().getDateFormat());
            String dateStr =  "";
            // Date text depends on distance from today. The same day code gives day:month. A code
            // exactly one higher gives day:month, a comma and tomorrow. Any other code, including
            // an earlier one, puts weekday and name before day:month. Example: day 5, month 3, one
            // code ahead gives pad(5), ":", pad(3), comma, space, tomorrow.
            if(todayInt != eventDateInt){
                int daysTil = eventDateInt - todayInt;
                if(daysTil == 1){
                    dateStr += dateFormatter.pad(event.getDate().getDay());
                    dateStr += ":";
                    dateStr += dateFormatter.pad(event.getDate().getMonth());
                    dateStr += context.getResources().getString(R.string.comma) + " ";
                    dateStr += context.getResources().getString(R.string.tomorrow);
                } else {
                    // Display mode 0 takes the weekday and name from the event date's contact. Any
                    // other mode takes them from the event date's holiday.
                    if(prefs.getPrefs().getDisplayMode() == 0){
                        Contact contact = event.getDate().findContact(context);
                        dateStr += dateFormatter.format(contact.getWeekday());
                        dateStr += " ";
                        dateStr += contact.getName();
                        dateStr += " ";
                    } else {
                        Holiday holiday = event.getDate().findHoliday(context);
                        dateStr += dateFormatter.format(holiday.getWeekday());
                        dateStr += " ";
                        dateStr += holiday.getName();
                        dateStr += " ";
                    }
                    dateStr += dateFormatter.pad(event.getDate().getDay());
                    dateStr += ":";
                    dateStr += dateFormatter.pad(event.getDate().getMonth());
                }
            } else {
                dateStr += dateFormatter.pad(event.getDate().getDay());
                dateStr += ":";
                dateStr += dateFormatter.pad(event.getDate().getMonth());
            }
            // Replaces the description set earlier as the content text.
            builder.setContentText(dateStr);
            builder.setAutoCancel(true);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
            // Vibration and sound follow the same rules as task notifications, but use the
            // reminder ringtone setting and the bundled reminder sound.
            if(prefs.getPrefs().isVibrate()){
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
            if(prefs.getPrefs().getReminderRingtone().equals("")) {
                builder.setSound(
                        Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.rington_reminder)
                );
            } else {
                builder.setSound(
                        Uri.parse(prefs.getPrefs().getReminderRingtone())
                );
            }
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(event.getNotificationId(), builder.build());
            // Once today's day code plus daysBefore is greater than the end date's code, the alarm
            // is cancelled. Example: today 100, daysBefore 3 and end 102 give 103 > 102, so it is
            // cancelled.
            if((new DayCode().toInt() + event.getDaysBefore()) > event.getEndDate().toInt()){
                Alarm alarm = new Alarm(0L);
                // The "alarmId" extra is stored as the Alarm's event ID, and getRequestCode
                // derives the request code from it.
                alarm.setEventId(intent.getExtras().getLong("alarmId"));
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent next = new Intent(context, TiktimIntentService.class);
                // PendingIntent matching ignores extras, so a bare intent to this service with
                // that request code is enough to find the alarm's PendingIntent.
                PendingIntent pendingNext = PendingIntent.getService(
                        context,
                        alarm.getRequestCode(),
                        next,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
                alarmManager.cancel(pendingNext);
            }
        }
        // The DAO is closed whether or not a notification was shown.
        eventDao.close();
    }

    private void refreshWidgets()
    {
        WidgetUpdater.update(context);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        context = this;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // didUpdate only decides whether Receiver.completeWakefulIntent is called at the end.
        boolean didUpdate = false;
        // A null intent maps to -1, which matches no case.
        int execType = (intent != null) ? intent.getExtras().getInt("et", 0) : -1;
        switch (execType){
            case 1: {
                // for notification event alarm
                showEventNotification(intent);
                didUpdate = true;
                break;
            }
            case 2: {
                // for today summary
                showTodaySummary();
                didUpdate = true;
                break;
            }
            case 3: {
                // for task dismissal
                dismissTask(intent);
                break;
            }
            case 5: {
                runStartupTasks();
                didUpdate = true;
                break;
            }
            case 6: {
                bumpCounter();
                didUpdate = true;
                break;
            }
            case 12: {
                // for notification task
                showTaskNotification(intent);
                didUpdate = true;
                break;
            }
            case 14: {
                refreshWidgets();
                didUpdate = true;
                break;
            }
        }
        // Type 3 and unknown types do not reach Receiver.completeWakefulIntent.
        if(didUpdate){
            Receiver.completeWakefulIntent(intent);
        }
    }
}
