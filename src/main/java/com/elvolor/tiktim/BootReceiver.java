package com.elvolor.tiktim;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.download.PeriodicSyncTrigger;
import com.elvolor.tiktim.notifications.QuickAddNotifier;
import com.elvolor.tiktim.settings.PreferenceHub;

/**
 * Execute work when the device is restarted or connectivity changes.
 */

@SuppressWarnings("WeakerAccess")
public class BootReceiver extends WakefulBroadcastReceiver {

    /**
     * Schedule a broadcast to the receiver 30 seconds from now.
     *
     * @param context The context of the application package implementing this class.
     */
    private void scheduleAlarm(Context context) {
        // A fixed request code with FLAG_UPDATE_CURRENT means that scheduling again replaces the
        // pending alarm instead of adding a second one. 30000 ms gives 30 seconds from now.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService
                (Context.ALARM_SERVICE);
        Intent processServiceIntent = new Intent(context, Receiver.class);
        // Receiver forwards only nonzero "et" values, so 5 reaches the background service.
        processServiceIntent.putExtra("et", 5);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                1590308191, processServiceIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        CalendarDate calendarDate = new CalendarDate();
        calendarDate.setMillis(calendarDate.getMillis() + 30000);
        // When the alarm service is unavailable, nothing is scheduled.
        if (alarmManager != null)
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendarDate.getMillis(),
                    pendingIntent);

    }

    /**
     * Receive the broadcast sent and handles the event.
     *
     * @param context The context in which the receiver is running.
     * @param intent  The intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        PreferenceHub settings = PreferenceHub.getInstance(context);
        if (intent.getAction() != null) {
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                // The quick-add notification is restarted after boot only when enabled. The
                // delayed alarm is scheduled either way.
                if (settings.getConfig().isQuickAddEnabled())
                    new QuickAddNotifier(context).start();
                scheduleAlarm(context);
            }
        }
        // Any connectivity change triggers a sync.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            new PeriodicSyncTrigger(context).executeOnExecutor(AsyncTask
                    .THREAD_POOL_EXECUTOR);
        }
    }
}
