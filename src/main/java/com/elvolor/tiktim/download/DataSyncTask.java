/*
 * Downloads the user's data from the server through a fixed chain of requests, saves each list to
 * its local store, and keeps one notification up to date. DataSyncTask does no background work of
 * its own. Its post-execute step starts the first follow-up, and each follow-up's success handler
 * runs its downloader's parsing, sets a synced flag in the login settings, and starts the next
 * link: categories, priorities, tasks, events, alarms, then goals URLs. A failure sets the shared
 * hasError field and shows the error notification without starting the next link, so the chain
 * stops there.
 */
package com.elvolor.tiktim.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.elvolor.tiktim.AH;
import com.elvolor.tiktim.R;
import com.elvolor.tiktim.constants.ListTypes;
import com.elvolor.tiktim.crypto.PassthroughCrypter;
import com.elvolor.tiktim.database.AlarmStore;
import com.elvolor.tiktim.database.CategoryStore;
import com.elvolor.tiktim.database.EventStore;
import com.elvolor.tiktim.database.GoalDao;
import com.elvolor.tiktim.database.PriorityDao;
import com.elvolor.tiktim.database.TaskDao;
import com.elvolor.tiktim.model.Plan;
import com.elvolor.tiktim.model.Record;
import com.elvolor.tiktim.model.Routine;
import com.elvolor.tiktim.model.Schedule;
import com.elvolor.tiktim.model.Session;
import com.elvolor.tiktim.model.Tally;
import com.elvolor.tiktim.notify.DefaultBase;
import com.elvolor.tiktim.settings.PreferenceHub;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSyncTask extends AsyncTask {

    private final PreferenceHub settings;
    private final Context context;
    private final PassthroughCrypter crypter;
    /**
     * Set only by ItemsFollowUp once the last download has been stored; showNotification reads it
     * to switch from the ongoing progress notification to the completed, dismissible one.
     */
    private boolean finished;
    /**
     * Set by the onFailure of any follow-up. Once true, every later notification from this
     * instance shows the error text.
     */
    private boolean hasError;

    public DataSyncTask(Context context) {
        this.context = context;
        hasError = false;
        finished = false;
        settings = PreferenceHub.getInstance(context);
        crypter = new PassthroughCrypter(context);
    }

    /**
     * Builds and posts the single notification for the whole chain. The text, tap action and
     * dismiss behaviour depend on the finished and hasError fields at the moment of the call, so
     * callers set those fields before calling.
     */
    private void showNotification(String notification) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_downlaod_data);
        builder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        builder.setContentTitle(context.getString(R.string.tiktim));
        // Example: with finished false and the categories string passed in, the text is the
        // "getting" string, a space, then the categories string. With finished true, the argument
        // is shown unchanged.
        if (finished) {
            builder.setContentText(notification);
            // Only the completed notification gets a tap intent, which opens AH.
            Intent notificationIntent = new Intent(context, AH.class);
            // Request code 109006298 with flags 0; tapping the finished notification starts the AH
            // activity.
            builder.setContentIntent(PendingIntent.getActivity(context,
                    109006298, notificationIntent, 0));
        } else {
            builder.setContentText(context.getResources().getString(R.string.getting) + " "
                    + notification);
        }
        // Progress notifications are ongoing and are not cancelled on tap; the finished one can be
        // swiped away and is cancelled when tapped.
        if (finished) {
            builder.setOngoing(false);
            builder.setAutoCancel(true);
        } else {
            builder.setOngoing(true);
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            builder.setAutoCancel(false);
        }
        // Checked last, so it overrides the text and ongoing settings chosen above. Example: a
        // failure before the end leaves finished false, so the notification gets no tap intent but
        // still becomes dismissible and shows only the error string.
        if (hasError) {
            builder.setOngoing(false);
            builder.setAutoCancel(true);
            builder.setContentText(context.getResources().getString(
                    R.string.errorDownloadingData));
        }
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every call uses the same id, 1458929714, so each new state replaces the previous
        // notification instead of adding another.
        notificationManager.notify(1458929714, builder.build());
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        // Each download starts the next one when it has finished.
        new CategoriesFollowUp().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends the stored username and password to the categories download URL and saves each entry
     * of the response's categories array as a Tally built with the crypter.
     */
    private class CategoriesDownloader extends ApiRequestTask {

        CategoriesDownloader() {
            super(context, settings.getUrls().getCategoriesDownloadUrl());
            try {
                // If addParam throws here, the exception is ignored and the username parameter is
                // never added, so the request goes out with neither credential or only the ones
                // added before the throw.
                addParam(settings.getService().getPasswordKey(),
                        settings.getLogin().getPassword());
                addParam(settings.getService().getUsernameKey(),
                        settings.getLogin().getUsername());
            } catch (UnsupportedEncodingException ignored) {
            }
        }

        @Override
        public void onResponse(String response) {
            // Any exception is swallowed, so CategoriesFollowUp still marks categories synced and
            // continues the chain even after a malformed response. An empty array inserts nothing
            // but still reaches close.
            try {
                final CategoryStore categoryStore = new CategoryStore(getContext());
                categoryStore.open();
                JSONObject jObject = new JSONObject(response);
                JSONArray categoriesArray = jObject.getJSONArray(
                        ListTypes.categoriesName());
                for (int i = 0; i < categoriesArray.length(); i++) {
                    categoryStore.insertSyncedCategory(
                            new Tally(crypter, categoriesArray.getJSONObject(i)));
                }
                categoryStore.close();
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Uses the priorities download URL and saves each entry of the priorities array as a Record in
     * PriorityDao.
     */
    private class ClipboardsDownloader extends ApiRequestTask {

        ClipboardsDownloader() {
            super(context, settings.getUrls().getPrioritiesDownloadUrl());
            try {
                addParam(settings.getService().getPasswordKey(),
                        settings.getLogin().getPassword());
                addParam(settings.getService().getUsernameKey(),
                        settings.getLogin().getUsername());
            } catch (UnsupportedEncodingException ignored) {
            }
        }

        @Override
        public void onResponse(String response) {
            Log.d("tester", "onResponse: ");
            try {
                final PriorityDao priorityDao = new PriorityDao(context);
                priorityDao.initialize();
                JSONObject jObject = new JSONObject(response);
                JSONArray prioritiesArray = jObject.getJSONArray(ListTypes.prioritiesName());
                for (int i = 0; i < prioritiesArray.length(); i++) {
                    priorityDao.insertSyncedPriority(
                            new Record(crypter,
                                    prioritiesArray.getJSONObject(i)));
                }
                priorityDao.release();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Uses the goals download URL and saves each entry of the goals array as a Routine in GoalDao.
     * JSON errors are ignored.
     */
    private class TasksDownloader extends ApiRequestTask {

        TasksDownloader() {
            super(context, settings.getUrls().getGoalsDownloadUrl());
            try {
                addParam(settings.getService().getPasswordKey(),
                        settings.getLogin().getPassword());
                addParam(settings.getService().getUsernameKey(),
                        settings.getLogin().getUsername());
            } catch (UnsupportedEncodingException ignored) {
            }
        }

        @Override
        public void onResponse(String response) {
            try {
                final GoalDao goalDao = new GoalDao(getContext());
                goalDao.initialize();
                JSONObject jObject = new JSONObject(response);
                JSONArray goalsArray = jObject.getJSONArray(ListTypes.goalsName());
                for (int i = 0; i < goalsArray.length(); i++) {
                    goalDao.insertSyncedGoal(
                            new Routine(crypter,
                                    goalsArray.getJSONObject(i)));
                }
                goalDao.release();
            } catch (JSONException ignored) {
            }
        }

    }

    /**
     * Uses the events download URL and saves each entry of the events array as a Plan through
     * insertEventRecord.
     */
    private class GoalsDownloader extends ApiRequestTask {

        GoalsDownloader() {
            super(context, settings.getUrls().getEventsDownloadUrl());
            try {
                addParam(settings.getService().getPasswordKey(),
                        settings.getLogin().getPassword());
                addParam(settings.getService().getUsernameKey(),
                        settings.getLogin().getUsername());
            } catch (UnsupportedEncodingException ignored) {
            }
        }

        @Override
        public void onResponse(String response) {
            try {
                final EventStore eventStore = new EventStore(getContext());
                eventStore.open();
                JSONObject jObject = new JSONObject(response);
                JSONArray plansArray = jObject.getJSONArray(ListTypes.eventsName());
                for (int i = 0; i < plansArray.length(); i++) {
                    eventStore.insertEventRecord(
                            new Plan(crypter,
                                    plansArray.getJSONObject(i)));
                }
                eventStore.close();
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Uses the alarms URL. Unlike the other models, Session is built without the crypter.
     */
    private class EventsDownloader extends ApiRequestTask {

        EventsDownloader() {
            super(context, settings.getUrls().getAlarmsDownloadUrl());
            try {
                addParam(settings.getService().getPasswordKey(),
                        settings.getLogin().getPassword());
                addParam(settings.getService().getUsernameKey(),
                        settings.getLogin().getUsername());
            } catch (UnsupportedEncodingException ignored) {
            }
        }

        @Override
        public void onResponse(String response) {
            try {
                final AlarmStore alarmStore = new AlarmStore(getContext());
                alarmStore.open();
                JSONObject jObject = new JSONObject(response);
                JSONArray sessionsArray = jObject.getJSONArray(ListTypes.alarmsName());
                for (int i = 0; i < sessionsArray.length(); i++) {
                    alarmStore.insertAlarmRecord(
                            new Session(sessionsArray.getJSONObject(i)));
                }
                alarmStore.close();
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Uses the tasks download URL and saves each entry of the tasks array as a Schedule in
     * TaskDao.
     */
    private class ItemsDownloader extends ApiRequestTask {

        ItemsDownloader() {
            super(context, settings.getUrls().getTasksDownloadUrl());
            try {
                addParam(settings.getService().getPasswordKey(),
                        settings.getLogin().getPassword());
                addParam(settings.getService().getUsernameKey(),
                        settings.getLogin().getUsername());
            } catch (UnsupportedEncodingException ignored) {
            }
        }

        @Override
        public void onResponse(String response) {
            try {
                final TaskDao taskDao = new TaskDao(context);
                JSONObject jObject = new JSONObject(response);
                // The response is parsed before the DAO is reopened, so a response that is not a
                // JSON object fails before any database work.
                taskDao.reopen();
                JSONArray scheduleArray = jObject.getJSONArray(ListTypes.tasksName());
                int count = scheduleArray.length();
                for (int i = 0; i < count; i++) {
                    taskDao.insertTaskSimple(
                            new Schedule(crypter, scheduleArray.getJSONObject(i)));
                }
                // Called once after all inserts, not once per inserted task.
                taskDao.notifyPendingCount();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * First link. onPreExecute shows the categories progress text. A response is stored,
     * categories are marked synced, and the priorities link starts. A failure ends the chain with
     * the error notification.
     */
    private class CategoriesFollowUp extends CategoriesDownloader {

        @Override
        public void onResponse(String response) {
            super.onResponse(response);
            settings.getLogin().setCategoriesSynced(true);
            new ClipboardsFollowUp().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void onFailure(String response) {
            // Must be set before showNotification, which reads it to choose the error text.
            hasError = true;
            showNotification(
                    context.getResources().getString(
                            R.string.categories));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showNotification(context.getResources().getString(
                    R.string.categories));
        }

    }

    /**
     * Second link. It stores the priorities response, marks clipboards synced, and starts the
     * tasks link.
     */
    private class ClipboardsFollowUp extends ClipboardsDownloader {

        @Override
        public void onResponse(String response) {
            super.onResponse(response);
            settings.getLogin().setClipboardsSynced(true);
            new TasksFollowUp().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void onFailure(String response) {
            hasError = true;
            showNotification(
                    context.getResources().getString(
                            R.string.clipboards));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showNotification(context.getResources().getString(
                    R.string.clipboards));
        }

    }

    /**
     * Third link, built on ItemsDownloader, so it fetches the tasks URL, marks tasks synced, and
     * starts GoalsFollowUp.
     */
    private class TasksFollowUp extends ItemsDownloader {

        @Override
        public void onResponse(String response) {
            super.onResponse(response);
            settings.getLogin().setTasksSynced(true);
            new GoalsFollowUp().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void onFailure(String response) {
            hasError = true;
            showNotification(
                    context.getResources().getString(
                            R.string.clipboards));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showNotification(context.getResources().getString(
                    R.string.tasks));
        }
    }

    /**
     * Fourth link, built on GoalsDownloader, so it fetches the events URL, marks events synced,
     * and starts EventsFollowUp.
     */
    private class GoalsFollowUp extends GoalsDownloader {

        @Override
        public void onResponse(String response) {
            super.onResponse(response);
            settings.getLogin().setEventsSynced(true);
            new EventsFollowUp().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void onFailure(String response) {
            hasError = true;
            showNotification(
                    context.getResources().getString(
                            R.string.clipboards));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showNotification(context.getResources().getString(
                    R.string.events));
        }
    }

    /**
     * Fifth link, built on EventsDownloader, so it fetches the alarms URL, marks alarms synced,
     * and starts ItemsFollowUp.
     */
    private class EventsFollowUp extends EventsDownloader {

        @Override
        public void onResponse(String response) {
            super.onResponse(response);
            settings.getLogin().setAlarmsSynced(true);
            new ItemsFollowUp().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void onFailure(String response) {
            hasError = true;
            showNotification(
                    context.getResources().getString(
                            R.string.clipboards));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showNotification(context.getResources().getString(
                    R.string.events));
        }
    }

    /**
     * Last link, built on TasksDownloader, so it fetches the goals URL and marks goals synced.
     * Instead of starting another download, it completes the chain.
     */
    private class ItemsFollowUp extends TasksDownloader {

        @Override
        public void onResponse(String response) {
            super.onResponse(response);
            settings.getLogin().setGoalsSynced(true);
            // Set before showNotification so the completed notification is built as dismissible
            // and gets its tap intent.
            finished = true;
            showNotification(
                    context.getResources().getString(
                            R.string.downloadCompleted));
            // Login and network are checked again here, because uploads should only start when
            // both still hold after the downloads.
            if (settings.getLogin().isLoggedIn()
                    && DefaultBase.isNetworkAvailable(getContext())) {
                // Starts types 0 through 5, each as its own task on the thread pool.
                for (int type = 0; type < 6; type++) {
                    new TypeSyncTask(getContext(), type)
                            .executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }

        @Override
        public void onFailure(String response) {
            hasError = true;
            showNotification(
                    context.getResources().getString(
                            R.string.clipboards));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showNotification(context.getResources().getString(
                    R.string.goals));
        }
    }
}
