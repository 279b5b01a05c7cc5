/*
 * Posts a once-a-day notification giving the number of tasks due today and keeps the daily alarm
 * behind it. scheduleReminder moves the given time of day onto today, or tomorrow if it has
 * passed, registers a daily repeating wake-up alarm aimed at Receiver and stores the trigger time;
 * cancelReminder removes that alarm through the same request code and receiver. showReminder reads
 * today's task count from TaskDao and posts only when it is above zero.
 */
package com.elvolor.tiktim.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.elvolor.tiktim.AH;
import com.elvolor.tiktim.R;
import com.elvolor.tiktim.Receiver;
import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.database.TaskDao;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.settings.PreferenceHub;

public class DailyReminder {

    public static String channelName = "Daily reminder";
    public static String channelId = "D";
    private final Context context;
    private AlarmManager alarmManager;

    public DailyReminder(Context context) {
        this.context = context;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public void showReminder() {
        TaskDao taskDao = new TaskDao(context);
        // The DAO is reopened for the single count and closed right after, before any notification
        // work.
        taskDao.reopen();
        int todayTaskCount = taskDao.countTodayTasks();
        taskDao.close();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From Android O the sound belongs to the channel, so it is set there; older versions set
        // it on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            // An empty task-sound setting selects the bundled raw resource standard through an
            // android.resource URI; any other value is parsed as the sound URI.
            channel.setSound(PreferenceHub.getInstance(context).getConfig().getTaskSound().equals("")
                            ? Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.standard)
                            : Uri.parse(PreferenceHub.getInstance(context).getConfig().getTaskSound()),
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .build());
            if (notificationManager != null) notificationManager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, channelId);
            builder.setBadgeIconType(Notification.BADGE_ICON_SMALL);
        } else {
            builder = new Notification.Builder(context);
            builder.setPriority(Notification.PRIORITY_HIGH);
            if (PreferenceHub.getInstance(context).getConfig().getTaskSound().equals(""))
                builder.setSound(Uri.parse("android.resource://" + context.getPackageName() +
                        "/" + R.raw.standard));
            else builder.setSound(Uri.parse(PreferenceHub.getInstance(context).getConfig().getTaskSound()));
        }
        builder.setSmallIcon(R.drawable.ic_tiktim_white_24dp);
        // With zero tasks the title is still set, but the notify step at the end is skipped, so
        // nothing appears.
        if (todayTaskCount == 0) {
            builder.setContentTitle(context.getResources().getString(R.string.nothingToDo));
        } else {
            SettingsActivity localizer = new SettingsActivity(context);
            localizer.setUseLatinDigits(PreferenceHub.getInstance(context).getConfig().isLatinDigitsEnabled());
            // One task uses the singular string; for 3 the title is the localized 3, two spaces,
            // then the plural string.
            if (todayTaskCount == 1) builder.setContentTitle(localizer.localizeNumber(todayTaskCount) +
                    "  " + context.getResources().getString(R.string.thingToDo));
            else builder.setContentTitle(localizer.localizeNumber(todayTaskCount) +
                    "  " + context.getResources().getString(R.string.thingsToDo));
        }
        builder.setContentText(context.getResources().getString(R.string.today));
        //Set pending intent
        Intent intent = new Intent(context, AH.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                159346268, intent, 0);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        // Posting under the same fixed id replaces any reminder still shown from an earlier day.
        if (todayTaskCount != 0 && notificationManager != null)
            notificationManager.notify(159346268, builder.build());
    }

    public void scheduleReminder(CalendarDate date) {
        // Only the time of day of the argument is kept: its day is overwritten with today, and the
        // caller's object itself is changed.
        date.setJulianDay(new CalendarDate().toJulianDay());
        Intent intent = new Intent(context, Receiver.class);
        intent.putExtra("et", 2);
        PendingIntent pIntent = PendingIntent.getBroadcast(context,
                1482857833, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // If that time has already passed today the first trigger moves one day on, e.g. an 08:00
        // reminder set at 09:30 first fires tomorrow at 08:00.
        if (date.getMillis() < new CalendarDate().getMillis()) date.setJulianDay(date.toJulianDay() + 1);
        if (alarmManager != null)
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, date.getMillis(),
                AlarmManager.INTERVAL_DAY, pIntent);
        // The stored value is the first trigger time, which may be tomorrow's.
        PreferenceHub.getInstance(context).getConfig().setDailyReminderTime(date.getUnixTime());
    }

    public void cancelReminder() {
        // The intent carries no extras; PendingIntent matching ignores extras, so this still finds
        // the alarm set with et=2 under the same request code.
        Intent intent = new Intent(context, Receiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(context,
                 1482857833, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        assert alarmManager != null;
        alarmManager.cancel(pIntent);
    }
}
