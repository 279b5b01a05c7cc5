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
        super(TiktimIntentService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Defaults to 0, which matches no case, so a null intent or a missing "et" extra does
        // nothing.
        int t =0;
        if (intent!=null)
            t = intent.getExtras().getInt("et",0);
        // Every handled type except 3 calls Receiver.completeWakefulIntent after its work. Type 3 only
        // cancels the notification named in the intent.
        switch (t){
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
                completeAlarm(intent);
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
        if (PreferenceHub.getInstance(context).getConfig().isKeyC())
            new QuickAddNotifier(context).start();
        //Start the daily reminder
        if (PreferenceHub.getInstance(context).getConfig().getZy()){
            // Runs only while the daily reminder setting is enabled.
            CalendarDate cd = new CalendarDate(PreferenceHub.getInstance(context).getConfig().getKeyAm(),1);
            new DailyReminder(context).scheduleReminder(cd);
        }

        // Reminders are rescheduled and overdue tasks rolled over before the pending count is
        // sent, so the count is published last.
        TaskDao db = new TaskDao(context);
        db.reopen();
        db.rescheduleAllReminders();
        db.rollOverOverdueTasks();
        db.notifyPendingCount();

        // AlarmStore is opened and closed around its own rescheduling, after the task work above.
        AlarmStore adb = new AlarmStore(context);
        adb.open();
        adb.rescheduleAll();
        adb.close();
    }



    /**
     * Increment the counter
     */
    private void incrementCounter(){
        // Read and write are separate calls. IntentService handles intents one at a time on its
        // worker thread, so calls here do not overlap each other.
        int ctr = PreferenceHub.getInstance(context).getConfig().getTtn();
        PreferenceHub.getInstance(context).getConfig().setTtn(ctr + 1);
    	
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
        // If getSystemService returns null, nothing is cancelled.
        if (nMgr!=null)
            nMgr.cancel(notifyId);
    }

    /**
     * Marks the task named by the "id" extra done, then sends the pending count and removes the
     * notification.
     */
    private void completeAlarm(Intent i){
        TaskDao adb = new TaskDao(context);

        // Missing extras default to task id 0 and notification id 0.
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
