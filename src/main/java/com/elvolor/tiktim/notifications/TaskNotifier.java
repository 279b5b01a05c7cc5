/*
 * Turns a task alarm into a notification for the task whose id is in the triggering intent, then
 * records on the task that it was notified. show loads the task through TaskDao, and for a task
 * with a non-empty title builds a high-importance notification with the task sound, a tap action
 * that opens AH for that task and a Done action sent to TiktimIntentService. The DAO is reopened
 * at the start of show and closed at its end.
 */
package com.elvolor.tiktim.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.elvolor.tiktim.AH;
import com.elvolor.tiktim.R;
import com.elvolor.tiktim.database.TaskDao;
import com.elvolor.tiktim.model.Schedule;
import com.elvolor.tiktim.services.TiktimIntentService;
import com.elvolor.tiktim.settings.PreferenceHub;

public class TaskNotifier {

    public static String channelName = "Task";
    public static String channelId = "T";

    private final Intent intent;
    private final Context context;

    public TaskNotifier(Context context, Intent intent) {
        this.intent = intent;
        this.context = context;
    }

    public void show(){
        PreferenceHub storage = PreferenceHub.getInstance(context);
        TaskDao taskDao = new TaskDao(context);
        taskDao.reopen();
        // A missing id extra reads as 0.
        Schedule task = taskDao.findTaskById(intent.getExtras().getLong("id", 0));
        if (!task.getTitle().equals("")) {
            Intent showTaskIntent = new Intent(context, AH.class);
            Bundle args = new Bundle();

            args.putLong("id", task.getId());
            args.putInt("execType", 1);

            showTaskIntent.putExtras(args);
            // The task's request code with FLAG_UPDATE_CURRENT gives one tap intent per task,
            // whose extras are refreshed on each show.
            PendingIntent showTaskPendingIntent = PendingIntent.getActivity(
                    context,
                    task.getRequestCode(),
                    showTaskIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                builder = new Notification.Builder(context, channelId);
                builder.setBadgeIconType(Notification.BADGE_ICON_SMALL);
                // An empty task-sound setting falls back to the bundled standard sound; from
                // Android O the sound goes on the channel, below it on the builder.
                channel.setSound(storage.getConfig().getTaskSound().equals("")
                                ? Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.standard)
                                : Uri.parse(storage.getConfig().getTaskSound()),
                        new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .build());
                if (notificationManager != null) notificationManager.createNotificationChannel(channel);
            } else {
                builder = new Notification.Builder(context);
                builder.setPriority(Notification.PRIORITY_HIGH);

                if (storage.getConfig().getTaskSound().equals(""))
                    builder.setSound(Uri.parse("android.resource://" + context.getPackageName() +
                            "/" + R.raw.standard));
                else builder.setSound(Uri.parse(storage.getConfig().getTaskSound()));
            }
            builder.setSmallIcon(R.drawable.ic_notify_task);
            builder.setContentTitle(task.getTitle());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                builder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
            if (storage.getConfig().isVibrationEnabled()) builder.setDefaults(Notification.DEFAULT_VIBRATE);

            Intent markDoneIntent = new Intent(context, TiktimIntentService.class);
            markDoneIntent.putExtra("id", task.getId());
            // notificationId carries the id this notification is posted under, and et=3 travels
            // with the action to the service.
            markDoneIntent.putExtra("notificationId", task.getRequestCode());
            markDoneIntent.putExtra("et", 3);
            // The current time cut to int plus a random 0 to 999 gives a fresh request code, so
            // with flags 0 an older Done intent with another task's extras is not reused.
            int requestCode = (int)System.currentTimeMillis()+(int)(Math.random()*1000);
            PendingIntent doneIntent = PendingIntent.getService(context, requestCode, markDoneIntent, 0);
            builder.addAction(R.drawable.ic_check, context.getString(R.string.done), doneIntent);


            builder.setContentIntent(showTaskPendingIntent);

            builder.setAutoCancel(true);
            // Using the task's request code as notification id lets a later notification for the
            // same task replace this one.
            if (notificationManager != null)
                notificationManager.notify(task.getRequestCode(), builder.build());
            // The task is marked notified only after posting, and only on the titled path.
            taskDao.markNotified(task);
        }
        taskDao.close();
    }
}
