/*
 * Runs background requests one at a time on the IntentService worker thread, choosing the work by
 * the int extra "et". Each branch hands off to notifier, reminder or data-access classes. Type 5
 * rebuilds schedules and reminders from stored tasks and alarms. Types 1, 12 and 2 show
 * notifications, 3 marks a task done and clears its notification, and 14 restarts the quick add
 * notifier. Type 6 advances the stored shown-task position and then restarts the quick add
 * notifier. The context field is set in onCreate, which the platform runs before any
 * onHandleIntent, and the helpers read it from there.
 */
package com.elvolor.tiktim.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elvolor.tiktim.Receiver;
import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.database.AlarmStore;
import com.elvolor.tiktim.database.TaskDao;
import com.elvolor.tiktim.model.Schedule;
import com.elvolor.tiktim.notifications.DailyReminder;
import com.elvolor.tiktim.notifications.EventNotifier;
import com.elvolor.tiktim.notifications.QuickAddNotifier;
import com.elvolor.tiktim.notifications.TaskNotifier;
import com.elvolor.tiktim.settings.PreferenceHub;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class TiktimIntentService extends IntentService {
    private Context context;


    public TiktimIntentService() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super(TiktimIntentService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent leaves execType at 0, and so does an extras bundle without "et". Since 0
        // matches no case, nothing runs, and any other unlisted value likewise does nothing.
        int execType =0;
        if (intent!=null)
            execType = intent.getExtras().getInt("et",0);
        // Every handled type except 3 calls Receiver.completeWakefulIntent after its work. Type 3 only
        // cancels the notification named in the intent.
        switch (execType){
            /**
             * Run all scheduled tasks
             */
            case 5:
                runScheduledTasks();
                Receiver.completeWakefulIntent(intent);
                break;
            case 1:
                new EventNotifier(context, intent).show();
                Receiver.completeWakefulIntent(intent);
                break;
            case 12:
                new TaskNotifier(context, intent).show();
                Receiver.completeWakefulIntent(intent);
                break;
            case 2:
                new DailyReminder(context).showReminder();
                Receiver.completeWakefulIntent(intent);
                break;
            case 3:
                dismissTask(intent);
                break;
            case 14:
                refreshContent();
                Receiver.completeWakefulIntent(intent);
                break;
            case 6:
                incrementCounter();
                Receiver.completeWakefulIntent(intent);
                break;
        }
    }

    /**
     * Schedule all the timed tasks here
     */
    private void runScheduledTasks(){
        //Start the quick add notifier
        if (PreferenceHub.getInstance(context).getConfig().isQuickAddEnabled())
            new QuickAddNotifier(context).start();
        //Start the daily reminder
        if (PreferenceHub.getInstance(context).getConfig().isDailyReminderEnabled()){
            new DailyReminder(context).scheduleReminder(
                    new CalendarDate(PreferenceHub.getInstance(context).getConfig().getDailyReminderTime(),1));
        }

        TaskDao taskDao = new TaskDao(context);
        taskDao.reopen();
        taskDao.rescheduleAllReminders();
        taskDao.rollOverOverdueTasks();
        // The pending count is reported after rollOverOverdueTasks, so it reflects that step.
        taskDao.notifyPendingCount();

        AlarmStore alarmStore = new AlarmStore(context);
        alarmStore.open();
        alarmStore.rescheduleAll();
        alarmStore.close();
    }



    /**
     * Increment the counter
     */
    private void incrementCounter(){
        // The stored position is read and then written back one higher: a value of 4 is saved as 5
        // before the quick add notifier starts.
        int counter = PreferenceHub.getInstance(context).getConfig().getShownTaskPosition();
        PreferenceHub.getInstance(context).getConfig().setShownTaskPosition(counter + 1);
    	
    	/*
    	 * Show quick add
    	 */
        new QuickAddNotifier(context).start();
    }
    
    /**
     * Tells the quick add notifier to start again
     */
    private void refreshContent(){
        /*
         * Show quick add
         */
        new QuickAddNotifier(context).start();
    }

    private void cancelNotification(Context ctx, int notifyId) {
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null, in which case the cancel is skipped.
        if (notificationManager!=null)
            notificationManager.cancel(notifyId);
    }

    private void dismissTask(Intent intent){
        TaskDao taskDao = new TaskDao(context);

        // If the extras are absent, both the task id and the notification id default to 0.
        long taskId = intent.getLongExtra("id", 0);
        int notifyId = intent.getIntExtra("notificationId", 0);
        taskDao.reopen();
        // Any exception from the lookup or the update is swallowed, including a null task reaching
        // setDone. The pending count and the notification cancel below still run.
        try {
            Schedule task = taskDao.findTaskById(taskId);
            task.setDone(1);
            taskDao.setTaskDone(task);
        } catch (Exception e) {
        }
        taskDao.notifyPendingCount();
        cancelNotification(this, notifyId);
    }

}
