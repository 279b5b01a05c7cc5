/*
 * Uploads one type of locally queued changes and applies the server's reply to SyncQueue. The
 * type, 0 to 5, picks an upload URL and a resend URL from the settings. doInBackground checks
 * login and network, reads both value sets from SyncQueue up to a start time, and flags each set
 * that is not all empty arrays. onPostExecute sends the pending set through TypeDownloader, which
 * starts CategoriesUploader afterwards when needed. When only the second set changed,
 * CategoriesUploader runs alone.
 */
package com.elvolor.tiktim.download;

import android.content.Context;
import android.os.AsyncTask;

import com.elvolor.tiktim.constants.ListTypes;
import com.elvolor.tiktim.database.StaticsUpdater;
import com.elvolor.tiktim.database.SyncQueue;
import com.elvolor.tiktim.notify.DefaultBase;
import com.elvolor.tiktim.settings.PreferenceHub;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TypeSyncTask extends AsyncTask {

    private final Context context;
    /**
     * Expected to be 0 to 5. Any other value leaves both URLs null while the rest of
     * doInBackground still runs.
     */
    private final int type;
    private PreferenceHub settings;
    private List<String> primaryValues;
    private List<String> secondaryValues;
    /**
     * Taken just before reading the queue and passed again to clearPending, clearDeleted and
     * releaseBatch, so those calls use the same cutoff as the read.
     */
    private long startTime;

    /**
     * When true, no queue is read, both flags stay false, and onPostExecute starts nothing.
     */
    private boolean offline;
    private boolean primaryChanged;
    private boolean secondaryChanged;
    private String primaryUrl;
    private String secondaryUrl;
    public TypeSyncTask(Context context, int type) {
        this.context = context;

        this.type = type;
        offline = false;
        secondaryChanged = false;
        primaryChanged = false;
    }

    /**
     * Empty hook, run after each request task's post-execute step. It runs once per request that
     * is sent, so twice when both sets changed.
     */
    public void onFinished() {

    }

    @Override
    protected Object doInBackground(Object[] params) {
        settings = PreferenceHub.getInstance(context);
        if (!(DefaultBase.isNetworkAvailable(context) && settings.getLogin().isLoggedIn())) {
            offline = true;
        } else {
            primaryValues = new ArrayList<String>();
            secondaryValues = new ArrayList<String>();
            switch (type) {
                case 0:
                    primaryUrl = settings.getUrls().getPrioritiesUploadUrl();
                    secondaryUrl = settings.getUrls().getPrioritiesResendUrl();
                    break;
                case 1:
                    primaryUrl = settings.getUrls().getTasksUploadUrl();
                    secondaryUrl = settings.getUrls().getTasksResendUrl();
                    break;
                case 2:
                    primaryUrl = settings.getUrls().getEventsUploadUrl();
                    secondaryUrl = settings.getUrls().getEventsResendUrl();
                    break;
                case 3:
                    primaryUrl = settings.getUrls().getAlarmsUploadUrl();
                    secondaryUrl = settings.getUrls().getAlarmsResendUrl();
                    break;
                case 4:
                    primaryUrl = settings.getUrls().getGoalsUploadUrl();
                    secondaryUrl = settings.getUrls().getGoalsResendUrl();
                    break;
                case 5:
                    primaryUrl = settings.getUrls().getCategoriesUploadUrl();
                    secondaryUrl = settings.getUrls().getCategoriesResendUrl();
                    break;
            }
        }
        if (!offline) {
            try {
                SyncQueue syncQueue = new SyncQueue(context);
                syncQueue.open();
                // The list returned by getPendingJson is read at indexes 0 to 2 and the one from
                // getDeletedJson at 0 and 1, so they must hold at least that many strings.
                startTime = System.currentTimeMillis();
                primaryValues = syncQueue.getPendingJson(type,
                        startTime);
                secondaryValues = syncQueue.getDeletedJson(type,
                        startTime);
                syncQueue.close();
            } catch (JSONException ignored) {
                // Nothing could be read, so nothing is sent.
                return null;
            }
            // Set unless all three strings equal the empty-array string. Example: unchanged
            // created and deleted lists with one updated entry still set primaryChanged.
            if (!(primaryValues.get(0).equals(ListTypes.emptyArray())
                    && primaryValues.get(1).equals(ListTypes.emptyArray())
                    && primaryValues.get(2).equals(ListTypes.emptyArray()))) {
                primaryChanged = true;
            }
            if (!(secondaryValues.get(0).equals(ListTypes.emptyArray())
                    && secondaryValues.get(1).equals(ListTypes.emptyArray()))
                    ) {
                secondaryChanged = true;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        // Both requests are never started together here. When both sets changed, TypeDownloader's
        // post-execute starts CategoriesUploader.
        if (primaryChanged)
            new TypeDownloader().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        if ((!primaryChanged && secondaryChanged))
            new CategoriesUploader().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Posts the credentials and the two getDeletedJson values to the resend URL, then stores the
     * server ids the reply assigns.
     */
    private class CategoriesUploader extends ApiRequestTask {

        CategoriesUploader() {
            super(context, secondaryUrl);
            try {
                addParam(settings.getService().getUsernameKey(), settings
                        .getLogin().getUsername());
                addParam(settings.getService().getPasswordKey(), settings
                        .getLogin().getPassword());
                // Only the created and deleted values are sent; the updated key is not.
                addParam(settings.getService().getCreatedKey(),
                        secondaryValues.get(0));
                addParam(settings.getService().getDeletedKey(),
                        secondaryValues.get(1));
            } catch (UnsupportedEncodingException ignored) {
            }
        }

        @Override
        public void onResponse(String response) {
            final SyncQueue syncQueue = new SyncQueue(context);
            syncQueue.open();
            try {
                JSONArray results = new JSONArray(response);
                // Runs with the whole reply before the ids are read, so it happens even when the
                // reply is an empty array.
                syncQueue.clearDeleted(type, startTime, results);
                if (results.length() != 0) {
                    int maxLastId = 0;
                    int i = 0;
                    // Entries come in pairs: a long followed by an int.
                    while (i < results.length()) {
                        // Example: reply [17, 5, 18, 9] calls setServerId(17, 5) and
                        // setServerId(18, 9) and ends with maxLastId 9. An odd length makes
                        // getInt(i+1) throw a JSONException, which stops the loop and skips the
                        // update below.
                        int recordId = results.getInt(i+1);
                        syncQueue.setServerId(results.getLong(i), recordId, type);
                        if (recordId > maxLastId) {
                            maxLastId = recordId;
                        }
                        i = i + 2;
                    }
                    // Receives the largest id from the reply, or 0 when no id is above 0.
                    StaticsUpdater.updateLastServerId(syncQueue.getDatabase(), type, maxLastId);
                }
            } catch (JSONException ignored) {
            }
            syncQueue.close();
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            onFinished();
        }

    }

    private class TypeDownloader extends ApiRequestTask {
        /**
         * Created with the task and opened and closed inside each callback. That way the success
         * and failure paths each hold the database only while they use it.
         */
        private final SyncQueue queue = new SyncQueue(context);
        TypeDownloader() {
            super(context, primaryUrl);
            try {
                addParam(settings.getService().getUsernameKey(), settings
                        .getLogin().getUsername());
                addParam(settings.getService().getPasswordKey(), settings
                        .getLogin().getPassword());
                addParam(settings.getService().getCreatedKey(),
                        primaryValues.get(0));
                addParam(settings.getService().getUpdatedKey(),
                        primaryValues.get(1));
                addParam(settings.getService().getDeletedKey(),
                        primaryValues.get(2));
            } catch (UnsupportedEncodingException ignored) {
            }
        }

        @Override
        public void onResponse(String response) {
            queue.open();
            try {
                int maxModified = 0;
                JSONArray responses = new JSONArray(response);
                // The reply is an array whose element 0 is a flat list of pairs, a long then an
                // int, read below the same way as in CategoriesUploader.
                JSONArray createResults = responses.getJSONArray(0);
                try {
                    // Element 1 is optional. If it is missing or has no int at 0, maxModified
                    // stays 0 and the last-modified update is skipped. Example: [[42, 7], [1500]]
                    // stores id 7 and sets last-modified to 1500.
                    JSONArray modifyResults = responses.getJSONArray(1);
                    maxModified = modifyResults.getInt(0);
                } catch (Exception ignored) {
                }
                // Receives the whole reply, not just the create results.
                queue.clearPending(type, startTime, responses);
                if (createResults.length() != 0) {
                    int maxLastId = 0;
                    int i = 0;
                    // Entries come in pairs: a long followed by an int.
                    while (i < createResults.length()) {
                        int recordId = createResults.getInt(i+1);
                        queue.setServerId(createResults.getLong(i), recordId, type);
                        if (recordId > maxLastId) {
                            maxLastId = recordId;
                        }
                        i = i + 2;
                    }

                    StaticsUpdater.updateLastServerId(queue.getDatabase(), type, maxLastId);
                }

                if (maxModified != 0) {
                    StaticsUpdater.updateLastSyncModified(queue.getDatabase(),
                            type, maxModified);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A reply that cannot be read as expected gets the same release of the batch as a
                // request failure, so those rows can be sent again.
                queue.releaseBatch(type, startTime);
            }
            queue.close();
        }

        @Override
        public void onFailure(String response) {
            queue.open();
            queue.releaseBatch(type, startTime);
            queue.close();
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            onFinished();
            // Starts the second request only after this one's post-execute step, so the two
            // uploads for a type run in order.
            if (secondaryChanged) {
                new CategoriesUploader().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

    }

}
