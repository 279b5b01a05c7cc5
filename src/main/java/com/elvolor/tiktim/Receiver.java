package com.elvolor.tiktim;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.elvolor.tiktim.services.TiktimIntentService;
import com.elvolor.tiktim.services.TiktimJobService;

/**
 * Forward alarm broadcasts to the background service, through the job scheduler on Android O and later.
 */

@SuppressWarnings("ALL")
public class Receiver extends WakefulBroadcastReceiver {

    /**
     * Receive the broadcast sent and handles the event.
     *
     * @param context The context in which the receiver is running.
     * @param intent  The intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing or zero "et" values are ignored. "id", "alarmId" and "notificationId" default to 0
        // when absent.
        int execType = intent.getExtras().getInt("et", 0);
        if (execType != 0) {
            long reminderID = intent.getExtras().getLong("id", 0L);
            long alarmID = intent.getExtras().getLong("alarmId", 0L);
            Intent processServiceIntent = new Intent(context, TiktimIntentService.class);
            processServiceIntent.putExtra("et", execType);
            processServiceIntent.putExtra("id", reminderID);
            processServiceIntent.putExtra("alarmId", alarmID);
            processServiceIntent.putExtra("notificationId", intent.getExtras().getInt("notificationId", 0));
            // On O and later the same four extras go through a job instead of the intent.
            // processServiceIntent is used only on the older path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ComponentName jobService = new ComponentName(context, com.elvolor.tiktim.services.TiktimJobService.class);
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                // Each job takes the first id from jobId up that no pending job holds, so a second
                // broadcast does not replace a job that is still pending.
                int jobId = TiktimJobService.jobId;
                while (jobScheduler != null && jobScheduler.getPendingJob(jobId) != null) jobId++;
                JobInfo.Builder builder = new JobInfo.Builder(jobId, jobService);
                // The 1 ms latency and 0 deadline make the job run as soon as the scheduler
                // allows.
                builder.setMinimumLatency(1);
                builder.setOverrideDeadline(0);
                PersistableBundle bundle = new PersistableBundle();
                bundle.putInt("et", execType);
                bundle.putLong("id", reminderID);
                bundle.putLong("alarmId", alarmID);
                bundle.putInt("notificationId", intent.getExtras().getInt("notificationId", 0));
                builder.setExtras(bundle);
                // When the scheduler service is unavailable, the broadcast is dropped.
                if (jobScheduler != null)
                    jobScheduler.schedule(builder.build());
            } else
                startWakefulService(context, processServiceIntent);
        }
    }
}
