/*
 * Started service that picks its work from the int extra stored under execTypeKey. Type 1 shows a
 * quick task popup, first asking for the draw-over-apps permission where the platform requires it.
 * Type 2 restarts the quick add notifier, recounts goals, recalculates day and category totals and
 * schedules the daily reminder. Type 4 leaves the service running, and every other value,
 * including a missing one, stops it.
 */
package com.elvolor.tiktim.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.WindowManager;

import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.database.CategoryStore;
import com.elvolor.tiktim.database.DayStore;
import com.elvolor.tiktim.database.GoalDao;
import com.elvolor.tiktim.notifications.DailyReminder;
import com.elvolor.tiktim.notifications.QuickAddNotifier;
import com.elvolor.tiktim.prefs.QuickTaskPopup;
import com.elvolor.tiktim.settings.PreferenceHub;

public class TiktimService extends Service {

    private WindowManager.LayoutParams params = null;
    private Context context;
    private Service service;

    private int longDelay = 3000;
    private int shortDelay = 200;
    private int delay = shortDelay;
    private int level = 0;
    private int currentLevel = level;
    private PreferenceHub mPreferenceHub;
    public static boolean running = false;
    /**
     * Callers must put the type under this key; the other services in this package read "et"
     * instead.
     */
    public static String execTypeKey = "execType"; //key to get the execution type


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept so that requestOverlay can hand this service to the popup.
        service = this;
        int execType = 0;
        // A null intent (as on a sticky restart) or missing extras leave execType at 0. That reaches the
        // default branch, which stops the service.
        try {
            execType = intent.getExtras().getInt(execTypeKey, 0);
        } catch (Exception e) {
        }

        mPreferenceHub = PreferenceHub.getInstance(context);

        // level comes from the same stored shown-task position that the counter step in the intent
        // and job services increments.
        level = mPreferenceHub.getConfig().getShownTaskPosition();
        shortDelay = mPreferenceHub.getConfig().getLstY(); //set the shortDelay time
        shortDelay = 400; //always have a short delay
        switch (execType) {
            case 1:
                requestOverlay();
                break;
            case 2:
                //Starts the quick add notifier
                new QuickAddNotifier(context).start();
                //Start GoalDao recount
                GoalDao goalDao = new GoalDao(context);
                // goalDao is initialized before recountTasks and released after it. The day and
                // category stores follow the same open, work, close order, one after another.
                goalDao.initialize();
                goalDao.recountTasks();
                goalDao.release();

                //Start DayStore recalculation
                DayStore dayStore = new DayStore(context);
                dayStore.open();
                dayStore.recalculateDays();
                dayStore.close();

                //Start CategoryStore recalculation
                CategoryStore categoryStore = new CategoryStore(context);
                categoryStore.open();
                categoryStore.recalculateCounts();
                categoryStore.close();

                if (mPreferenceHub.getConfig().isDailyReminderEnabled()) {
                    new DailyReminder(context).scheduleReminder(
                            new CalendarDate(PreferenceHub.getInstance(context).getConfig().getDailyReminderTime(), 1));
                }


                // Type 2 is one-shot work, so the service stops itself once every step is done.
                stopSelf();
                break;
            case 3:
                stopSelf();
                break;
            case 4:
                // There is no stopSelf here, so the service keeps running until it is stopped
                // elsewhere.
                break;
            default:
                stopSelf();
                break;
        }

        return START_STICKY;
    }

    private void requestOverlay() {

        // Overlay permission is checked at runtime only from API 23 (M). On older versions the
        // popup is shown directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (!Settings.canDrawOverlays(context)) {

                // Without the permission the popup is not shown, and the user is sent to the
                // overlay settings screen instead.
                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                // started from a service, so it needs its own task
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                // ACTION_CLOSE_SYSTEM_DIALOGS closes open system dialogs such as the notification
                // shade, so they do not cover the settings screen or popup.
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            } else {
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                new QuickTaskPopup(context, service).show();
            }
        } else {
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            new QuickTaskPopup(context, service).show();
        }
    }
}
