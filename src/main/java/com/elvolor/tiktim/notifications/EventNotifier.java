/*
 * Turns an event alarm broadcast into a notification for today's occurrence of that event, and
 * stops the event's repeating alarm once its repeat range is used up. show reads the event id from
 * the triggering intent, loads the occurrence through EventStore, builds a high-importance
 * notification whose text is the start time, with "tomorrow" or a day and month added when it is
 * not today, and posts it under the event's request code. The store is opened at the start of show
 * and closed at its end on every path.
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
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.elvolor.tiktim.AH;
import com.elvolor.tiktim.R;
import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.calendar.LocalizedGregorianDate;
import com.elvolor.tiktim.calendar.LocalizedPersianDate;
import com.elvolor.tiktim.database.EventStore;
import com.elvolor.tiktim.model.Plan;
import com.elvolor.tiktim.model.Session;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.Receiver;
import com.elvolor.tiktim.settings.PreferenceHub;

public class EventNotifier {
    public static String channelName = "Event";
    public static String channelId = "E";

    /**
     * The triggering intent; show reads its id and alarmId extras.
     */
    private final Intent intent;
    private final Context context;

    public EventNotifier(Context context, Intent intent) {
        this.intent = intent;
        this.context = context;
    }

    public void show() {
        PreferenceHub storage = PreferenceHub.getInstance(context);

        EventStore eventStore = new EventStore(context);
        eventStore.open();
        Plan event;
        // Any failure while loading, including an intent without extras, leaves an empty Plan, and
        // the title check below decides whether anything is shown.
        try {
            event = eventStore.loadEventOccurrence(intent.getExtras().getLong("id", 0),new CalendarDate().toJulianDay(), true);
        } catch (Exception e){
            event = new Plan();
        }
        // Only an event with a non-empty title is notified; otherwise show just closes the store.
        if (!event.getTitle().equals("")) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                builder = new Notification.Builder(context, channelId);
                builder.setBadgeIconType(Notification.BADGE_ICON_SMALL);
                // An empty event-sound setting falls back to the bundled raw resource event; from
                // Android O the sound is set on the channel, below it on the builder.
                channel.setSound(storage.getConfig().getEventSound().equals("")
                                ? Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.event)
                                : Uri.parse(storage.getConfig().getEventSound()),
                        new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .build());
                if (notificationManager != null) notificationManager.createNotificationChannel(channel);
            } else {
                builder = new Notification.Builder(context);
                builder.setPriority(Notification.PRIORITY_HIGH);

                if (storage.getConfig().getEventSound().equals(""))
                    builder.setSound(Uri.parse("android.resource://" + context.getPackageName() +
                            "/" + R.raw.event));
                else builder.setSound(Uri.parse(storage.getConfig().getEventSound()));
            }
            builder.setSmallIcon(R.drawable.ic_notify_event);

            builder.setContentTitle(event.getTitle());

            Intent showEventIntent = new Intent(context, AH.class);
            Bundle args = new Bundle();
            // The opened activity receives execType 2, the event id and today's Julian day.
            args.putInt("execType", 2);
            args.putLong("id", event.getId());
            args.putInt("date", new CalendarDate().toJulianDay());
            showEventIntent.putExtras(args);

            // The request code comes from the current time cut to int, so a fresh PendingIntent is
            // made instead of reusing one left from an earlier notification with other extras.
            PendingIntent showEventPendingIntent = PendingIntent.getActivity(context,
                    (int) System.currentTimeMillis(), showEventIntent, 0);
            builder.setContentIntent(showEventPendingIntent);
            String dateToShow;
            int todayJulian = new CalendarDate().toJulianDay();
            int eventDay = event.getStartTime().toJulianDay();
            SettingsActivity localizer = new SettingsActivity(context);
            localizer.setUseLatinDigits(storage.getConfig().isLatinDigitsEnabled());
            // The text has three forms: the same day gives only hour:minute, a difference of
            // exactly one day adds a comma and tomorrow, and any other difference, such as today
            // 100 with event day 103 or a past day 99, gives day, month name and time.
            if (todayJulian != eventDay){
                if (eventDay - todayJulian == 1){
                    dateToShow = localizer.localizeNumberPadded(event.getStartTime().getHour());
                    dateToShow += ":";
                    dateToShow += localizer.localizeNumberPadded(event.getStartTime().getMinute());
                dateToShow += context.getResources().getString(R.string.comma) + " ";
                    dateToShow += context.getResources().getString(R.string.tomorrow);
                } else {
                    // calendar type 0 is the Gregorian calendar
                    if (storage.getConfig().getCalendarType() == 0) {
                        LocalizedGregorianDate localized = event.getStartTime().toLocalizedGregorian(context);
                        dateToShow = localizer.localizeNumber(localized.getDay());
                        dateToShow += " ";
                        dateToShow += localized.getMonthName();
                        dateToShow += " ";
                    } else {
                        // Any calendar type other than 0 uses the Persian date.
                        LocalizedPersianDate localized = event.getStartTime().toLocalizedPersian(context);
                        dateToShow = localizer.localizeNumber(localized.getDay());
                        dateToShow += " ";
                        dateToShow += localized.getMonthName();
                        dateToShow += " ";
                    }
                    dateToShow += localizer.localizeNumberPadded(event.getStartTime().getHour());
                    dateToShow += ":";
                    dateToShow += localizer.localizeNumberPadded(event.getStartTime().getMinute());
                }
            } else {
                dateToShow = localizer.localizeNumberPadded(event.getStartTime().getHour());
                dateToShow += ":";
                dateToShow += localizer.localizeNumberPadded(event.getStartTime().getMinute());
            }

            builder.setContentText(dateToShow);
            builder.setAutoCancel(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                builder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
            // setDefaults with only DEFAULT_VIBRATE applies vibration and no other defaults.
            if (storage.getConfig().isVibrationEnabled()) builder.setDefaults(Notification.DEFAULT_VIBRATE);

            // Using the event's request code as notification id makes a later notification for the
            // same event replace this one.
            if (notificationManager != null)
                notificationManager.notify(event.getRequestCode(), builder.build());

            // When today plus the event's repetition passes its repeat-until date, the repeating alarm is
            // cancelled. The request code is derived through Session from the "alarmId" extra, and
            // it must match the code and target receiver used when that alarm was set.
            if (new CalendarDate().toJulianDay() + event.getRepetition() > event.getRepeatUntil().toJulianDay()) {
                // For example today 200, repetition 7 and repeat-until 205 give 207 > 205, so the
                // alarm is cancelled; this Session instance serves only to compute the request
                // code.
                Session session = new Session(0L);
                session.setId(intent.getExtras().getLong("alarmId"));

                AlarmManager alarmManager = (AlarmManager)
                        context.getSystemService(Context.ALARM_SERVICE);
                Intent alarm = new Intent(context, Receiver.class);
                // The intent needs no extras to match, since PendingIntent matching ignores them.
                PendingIntent alarmIntent = PendingIntent.getBroadcast(context, session.getRequestCode(), alarm, PendingIntent.FLAG_UPDATE_CURRENT);
                if (alarmManager != null) alarmManager.cancel(alarmIntent);
            }
        }
        eventStore.close();
    }
}
