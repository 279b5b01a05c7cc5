/*
 * Starts upload syncing each time an index is set on this context holder. setIndex stores the
 * value through the superclass, then, if the user is logged in and the network is available, opens
 * SyncQueue. When the queue's count is not zero, it starts one TypeSyncTask for each type 0 to 5
 * on the thread pool, then closes the queue.
 */
package com.elvolor.tiktim.download;

import android.content.Context;
import android.os.AsyncTask;

import com.elvolor.tiktim.database.SyncQueue;
import com.elvolor.tiktim.notify.ContextHolder;
import com.elvolor.tiktim.notify.DefaultBase;
import com.elvolor.tiktim.settings.PreferenceHub;

public class PeriodicSyncTrigger extends ContextHolder {

    public PeriodicSyncTrigger(Context context) {
        super(context);
    }

    private void startSyncTasks(Context context) {
        if (PreferenceHub.getInstance(context).getLogin().isLoggedIn()
                && DefaultBase.isNetworkAvailable(context)) {
            SyncQueue syncQueue = new SyncQueue(context);
            syncQueue.open();
            // This count query runs on whatever thread calls setIndex, before any task is started.
            if (syncQueue.getCount() != 0) {
                for (int type = 0; type < 6; type++) {
                    new TypeSyncTask(context, type)
                            .executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            syncQueue.close();
        }
    }

    @Override
    public void setIndex(int index) {
        super.setIndex(index);
        startSyncTasks(getContext());
    }

}
