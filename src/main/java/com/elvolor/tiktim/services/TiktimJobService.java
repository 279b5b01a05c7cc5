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
        // Absent keys in the job's PersistableBundle read as 0, which matches no case.
        int t = jobParameters.getExtras().getInt("et", 0);
        long id = jobParameters.getExtras().getLong("id");
        long alarmId = jobParameters.getExtras().getLong("alarmId");
        Intent i = new Intent();
        i.putExtra("id", id);
        i.putExtra("alarmId", alarmId);
        // completeAlarm cancels the notification named by "notificationId".
        i.putExtra("notificationId", jobParameters.getExtras().getInt("notificationId", 0));
        // All work below runs synchronously inside onStartJob, on the app's main thread.
        switch (t) {
            case 5:
                runScheduledTasks();
                break;
            case 1:
                new EventNotifier(context, i).show();
                break;
            case 12:
                new TaskNotifier(context, i).show();
                break;
            case 2:
                new DailyReminder(context).showReminder();
                break;
            case 3:
                completeAlarm(i);
                break;
            case 14:
                refreshContent();
                break;
            case 6:
                incrementCounter();
                break;
        }

        // false tells JobScheduler the job is already finished, because all work above completed
        // before returning.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // false: the job is not rescheduled if the system stops it.
        return false;
    }


    private void runScheduledTasks() {
        //Start the quick add notifier
        if (PreferenceHub.getInstance(context).getConfig().isKeyC())
            new QuickAddNotifier(context).start();
        //Start the daily reminder
        if (PreferenceHub.getInstance(context).getConfig().getZy()) {
            CalendarDate cd = new CalendarDate(PreferenceHub.getInstance(context).getConfig().getKeyAm(), 1);
            new DailyReminder(context).scheduleReminder(cd);
        }


        TaskDao db = new TaskDao(context);
        db.reopen();
        db.rescheduleAllReminders();
        db.rollOverOverdueTasks();
        db.notifyPendingCount();

        AlarmStore adb = new AlarmStore(context);
        adb.open();
        adb.rescheduleAll();
        adb.close();
    }



    /**
     * Increment the counter
     */
    private void incrementCounter(){
        int cid = PreferenceHub.getInstance(context).getConfig().getTtn();
        PreferenceHub.getInstance(context).getConfig().setTtn(cid + 1);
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
        String ns = ctx.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        if (nMgr!=null)
            nMgr.cancel(notifyId);
    }

    private void completeAlarm(Intent i){
        TaskDao adb = new TaskDao(context);

        long h = i.getLongExtra("id", 0);
        int nid = i.getIntExtra("notificationId", 0);
        adb.reopen();
        // Any failure finding or updating the task is swallowed, so the pending count is still
        // sent and the notification still cancelled.
        try {
            Schedule a = adb.findTaskById(h);
            a.setDone(1);
            adb.setTaskDone(a);
        } catch (Exception e) {
        }
        adb.notifyPendingCount();
        cancelNotification(this, nid);
    }
}
