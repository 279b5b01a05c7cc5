/*
 * Does the same background work as the IntentService dispatcher, but driven by JobScheduler:
 * onStartJob reads the "et" value from the job's extras and runs the matching branch. The notifier
 * classes and dismissTask take an Intent, so the job's "id", "alarmId" and "notificationId" extras
 * are first copied into a fresh Intent. All work finishes inside onStartJob, which the platform
 * calls on the main thread, and the method then reports the job complete. The helpers mirror those
 * of the IntentService and read the context set in onCreate.
 */
package com.elvolor.tiktim.services;

import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;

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
 * JobScheduler counterpart of TiktimIntentService. It dispatches on the same "et" values but does
 * not call Receiver.completeWakefulIntent.
 */
public class TiktimJobService extends JobService {

    private Context context;
    public static int jobId = 1235478;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // A missing "et" value gives 0, which matches no case, so the job does nothing and still
        // completes.
        int execType = jobParameters.getExtras().getInt("et", 0);
        Intent intent = new Intent();
        // getLong without a default yields 0 when the key is absent.
        intent.putExtra("id", jobParameters.getExtras().getLong("id"));
        intent.putExtra("alarmId", jobParameters.getExtras().getLong("alarmId"));
        // dismissTask cancels the notification named by "notificationId".
        intent.putExtra("notificationId", jobParameters.getExtras().getInt("notificationId", 0));
        switch (execType) {
            case 5:
                runScheduledTasks();
                break;
            case 1:
                new EventNotifier(context, intent).show();
                break;
            case 12:
                new TaskNotifier(context, intent).show();
                break;
            case 2:
                new DailyReminder(context).showReminder();
                break;
            case 3:
                dismissTask(intent);
                break;
            case 14:
                refreshContent();
                break;
            case 6:
                incrementCounter();
                break;
        }

        // Returning false tells JobScheduler the work is already finished, so it releases the
        // job's wakelock and no jobFinished call is needed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false asks JobScheduler not to reschedule a job stopped early. Because
        // onStartJob already returned false, this is normally not reached.
        return false;
    }


    private void runScheduledTasks() {
        //Start the quick add notifier
        if (PreferenceHub.getInstance(context).getConfig().isQuickAddEnabled())
            new QuickAddNotifier(context).start();
        //Start the daily reminder
        if (PreferenceHub.getInstance(context).getConfig().isDailyReminderEnabled()) {
            new DailyReminder(context).scheduleReminder(
                    new CalendarDate(PreferenceHub.getInstance(context).getConfig().getDailyReminderTime(), 1));
        }


        TaskDao taskDao = new TaskDao(context);
        taskDao.reopen();
        taskDao.rescheduleAllReminders();
        taskDao.rollOverOverdueTasks();
        // The pending count is reported after overdue tasks are rolled over, so it reflects that
        // step.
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
        int counter = PreferenceHub.getInstance(context).getConfig().getShownTaskPosition();
        // The stored position goes up by one, for example from 7 to 8, before the quick add
        // notifier restarts.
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
        if (notificationManager!=null)
            notificationManager.cancel(notifyId);
    }

    private void dismissTask(Intent intent){
        TaskDao taskDao = new TaskDao(context);

        long taskId = intent.getLongExtra("id", 0);
        int notifyId = intent.getIntExtra("notificationId", 0);
        taskDao.reopen();
        // Exceptions here are dropped, such as a null task from findTaskById reaching setDone. The
        // count update and the notification cancel still happen.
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
