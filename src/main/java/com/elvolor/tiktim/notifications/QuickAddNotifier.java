/*
 * start counts today's tasks, passes the count to refresh and then schedules the midnight alarms;
 * refresh posts the notification only when quick add is enabled and separately updates the
 * launcher icon badge when the badge counter is enabled. The notification uses a custom layout
 * with today's day number, a date line and a message, and its small icon shows that day number.
 * Two alarms, one repeating daily and one exact, both broadcast to Receiver with et=14 at 00:00:01
 * of the next day, and cancelNotification removes the notification together with both alarms.
 */
package com.elvolor.tiktim.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.elvolor.tiktim.AH;
import com.elvolor.tiktim.R;
import com.elvolor.tiktim.Receiver;
import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.calendar.LocalizedGregorianDate;
import com.elvolor.tiktim.calendar.LocalizedPersianDate;
import com.elvolor.tiktim.constants.NumberIcons;
import com.elvolor.tiktim.database.TaskDao;
import com.elvolor.tiktim.notify.IconBadgeUpdater;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.services.TiktimService;
import com.elvolor.tiktim.settings.PreferenceHub;

/**
 * Shows the ongoing quick add notification with today's date and keeps it refreshed daily.
 */

public class QuickAddNotifier {

    public static String channelName = "Quick add widget";
    public static String channelId = "Q";

    private final Context context;
    private final AlarmManager alarmManager;
    /**
     * Both managers are looked up once in the constructor and may be null.
     */
    private final NotificationManager notificationManager;

    public QuickAddNotifier(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * The message is a count summary when the shown task position is 0; otherwise it is the title
     * of the task at that position, falling back to the same summary when the DAO returns null.
     */
    private void showNotification(int countOfPending) {
        SettingsActivity localizer = new SettingsActivity(context);
        String message;
        PreferenceHub storage = PreferenceHub.getInstance(context);
        localizer.setUseLatinDigits(storage.getConfig().isLatinDigitsEnabled());
        if (storage.getConfig().getShownTaskPosition() == 0) {
            if (countOfPending == 0) {
                message = context.getResources().getString(R.string.nothingToDo);
            } else {
                localizer.setUseLatinDigits(PreferenceHub.getInstance(context).getConfig().isLatinDigitsEnabled());
                // For 1 the singular string is used; for 4 the text is the localized 4, two spaces
                // and the plural string.
                if (countOfPending == 1)
                    message = localizer.localizeNumber(countOfPending) + "  " + context.getResources().getString(R.string.thingToDo);
                else message = localizer.localizeNumber(countOfPending) + "  " + context.getResources().getString(R.string.thingsToDo);
            }
        } else {
            TaskDao dao = new TaskDao(context);
            // The DAO is opened only around the title lookup.
            dao.reopen();
            message = dao.titleOfTaskAt(storage.getConfig().getShownTaskPosition());
            dao.close();
            if (message == null) {
                if (countOfPending == 0) {
                    message = context.getResources().getString(R.string.nothingToDo);
                } else {
                    localizer.setUseLatinDigits(PreferenceHub.getInstance(context).getConfig().isLatinDigitsEnabled());
                    if (countOfPending == 1)
                        message = localizer.localizeNumber(countOfPending) + "  " + context.getResources().getString(R.string.thingToDo);
                    else message = localizer.localizeNumber(countOfPending) + "  " + context.getResources().getString(R.string.thingsToDo);
                }
            }

        }
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_show_calender);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel has default importance and no sound, so the daily redraw stays silent.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            if (notificationManager != null) notificationManager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
            builder.setPriority(Notification.PRIORITY_MAX);
        }
        // The compat builder is only used to build the notification below Android N; from N the
        // platform builder with a custom content view is used.
        NotificationCompat.Builder compatBuilder = new NotificationCompat.Builder(context);
        compatBuilder.setPriority(Notification.PRIORITY_MAX);
        //creating pending intent
        Intent intentQuickAdd = new Intent(context, TiktimService.class);
        intentQuickAdd.putExtra(TiktimService.execTypeKey, 1);
        // Tapping the layout's frameLayout starts TiktimService with execType 1; reusing 128093647
        // for the activity intent below does not clash, because service and activity
        // PendingIntents are kept apart.
        PendingIntent quickAdd = PendingIntent.getService(
                context,
                128093647,
                intentQuickAdd,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intentMain = new Intent(context, AH.class);
        PendingIntent pIntentMain = PendingIntent.getActivity(
                context,
                128093647,
                intentMain,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intentChange = new Intent(context, Receiver.class);
        intentChange.putExtra("et", 6);

        // The change button sends a broadcast to Receiver with et=6 under its own request code.
        PendingIntent pIntentChange = PendingIntent.getBroadcast(
                context,
                1280936471,
                intentChange,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pIntentMain);
        int currentDay;
        // calendar type 1 is the Persian calendar
        if (storage.getConfig().getCalendarType() == 1) {
            // currentDay keeps today's day of month for picking the small icon; the second line
            // joins day name, comma, day and month name.
            LocalizedPersianDate persianDate = new LocalizedPersianDate();
            currentDay = persianDate.getDay();
            persianDate.setContext(context);
            remoteViews.setTextViewText(R.id.tvDayOfMonth, localizer.localizeNumber(persianDate.getDay()));
            remoteViews.setTextViewText(R.id.tv1, persianDate.getDayName()  +
                    context.getResources().getString(R.string.comma) +
                    " " + localizer.localizeNumber(persianDate.getDay()) +
                    " " + persianDate.getMonthName());
        } else {
            // Any calendar type other than 1 uses the Gregorian date.
            LocalizedGregorianDate gregorianDate = new LocalizedGregorianDate();
            currentDay = gregorianDate.getDay();
            gregorianDate.setContext(context);
            remoteViews.setTextViewText(R.id.tvDayOfMonth, localizer.localizeNumber(gregorianDate.getDay()));
            remoteViews.setTextViewText(R.id.tv1, gregorianDate.getDayName() +
                    context.getResources().getString(R.string.comma) +
                    " " + localizer.localizeNumber(gregorianDate.getDay()) +
                    " " + gregorianDate.getMonthName());
        }
        remoteViews.setTextViewText(R.id.tv2, message);
        remoteViews.setOnClickPendingIntent(R.id.frameLayout, quickAdd);
        remoteViews.setOnClickPendingIntent(R.id.change, pIntentChange);

        // The day of month indexes NumberIcons, so it must be from 0 to 31; the language value,
        // with the digit setting, chooses between the English and Persian icon sets.
        compatBuilder.setSmallIcon(NumberIcons.iconFor(storage.getConfig().getLanguage(),
                currentDay, storage.getConfig().isLatinDigitsEnabled()));

        compatBuilder
                .setContent(remoteViews)
                .setAutoCancel(false)
                .setOngoing(true);

        builder.setSmallIcon(NumberIcons.iconFor(storage.getConfig().getLanguage(),
                currentDay, storage.getConfig().isLatinDigitsEnabled()));

        // Ongoing and not auto-cancelled, so a tap or clear-all leaves it in place.
        builder.setOngoing(true)
                .setAutoCancel(false);
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setCustomContentView(remoteViews);
            notification = builder.build();
        } else {
            notification = compatBuilder.build();
        }
        // The fixed id 12457896 makes every refresh replace the previous notification, and
        // cancelNotification uses the same id.
        if (notificationManager != null) notificationManager.notify(12457896, notification);

    }

    /**
     * Both alarms first fire at 00:00:01 of the next day; run at 15:00 on Julian day J, the first
     * trigger is J+1 at 00:00:01, then every day.
     */
    private void scheduleRepeatingAlarm() {
        Intent intent = new Intent(context, Receiver.class);
        intent.putExtra("et", 14);

        PendingIntent pIntent = PendingIntent.getBroadcast(
                context, 1590308190,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        CalendarDate now = new CalendarDate();
        now.setJulianDay(now.toJulianDay() + 1);
        now.setHour(0);
        now.setMinute(0);
        now.setSecond(1);
        if (alarmManager != null) alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                now.getMillis(), AlarmManager.INTERVAL_DAY,
                pIntent);
        // setRepeating is inexact from KitKat on, so an exact one-shot alarm for the same moment
        // is added under a second request code.
        scheduleExactAlarm();
    }

    private void scheduleExactAlarm(){
        Intent intent = new Intent(context, Receiver.class);
        intent.putExtra("et", 14);

        PendingIntent pIntent = PendingIntent.getBroadcast(
                context, 1090308198,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        CalendarDate now = new CalendarDate();
        now.setJulianDay(now.toJulianDay() + 1);
        now.setHour(0);
        now.setMinute(0);
        now.setSecond(1);
        // From M the alarm may fire in idle mode, from KitKat setExact is used, and older versions
        // use set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, now.getMillis(), pIntent);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, now.getMillis(), pIntent);
        else alarmManager.set(AlarmManager.RTC_WAKEUP, now.getMillis(), pIntent);
    }

    /**
     * The intent has no extras, but matching ignores extras, so both request codes cancel the
     * alarms set with et=14.
     */
    private void cancelAlarms(){
        Intent intent = new Intent(context, Receiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(
                context, 1590308190,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (alarmManager != null) alarmManager.cancel(pIntent);
        pIntent = PendingIntent.getBroadcast(
                context, 1090308198,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (alarmManager != null) alarmManager.cancel(pIntent);
    }

    public void cancelNotification() {
        // Alarms are cancelled only when the notification manager exists.
        if (notificationManager != null) {
            notificationManager.cancel(12457896);
            cancelAlarms();
        }
    }

    /**
     * The two settings are independent, so the badge can be updated while the notification is off.
     */
    public void refresh(int countOfPending) {
        if (PreferenceHub.getInstance(context)
                .getConfig()
                .isQuickAddEnabled()) {
            showNotification(countOfPending);
        }
        if (PreferenceHub.getInstance(context)
                .getConfig()
                .isBadgeCounter()){
            try {
                // Any exception from the badge update is swallowed so it cannot stop the caller.
                IconBadgeUpdater.applyCount(context, countOfPending);
            } catch (Exception ignored){

            }
        }
    }

    /**
     * Posts the notification through refresh with today's pending count and schedules the
     * midnight alarms.
     */
    public void start(){
        TaskDao dao = new TaskDao(context);
        // The DAO is opened just for the count and closed before the alarms are scheduled.
        dao.reopen();
        refresh(dao.countTodayTasks());
        dao.close();
        // Scheduling again replaces earlier alarms with the same PendingIntents, so repeated start
        // calls do not stack them; this runs even when quick add is off.
        scheduleRepeatingAlarm();

    }
}
