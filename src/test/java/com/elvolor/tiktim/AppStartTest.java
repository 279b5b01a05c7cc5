package com.elvolor.tiktim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.elvolor.tiktim.fragments.HomeFragment;
import com.elvolor.tiktim.fragments.IntroductionFragment;
import com.elvolor.tiktim.server.ReplacementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import com.elvolor.tiktim.database.CategoryStore;
import com.elvolor.tiktim.database.DatabaseHelper;
import com.elvolor.tiktim.database.DayStore;
import com.elvolor.tiktim.database.EventStore;
import com.elvolor.tiktim.database.GoalDao;
import com.elvolor.tiktim.database.PriorityDao;
import com.elvolor.tiktim.database.TaskDao;
import com.elvolor.tiktim.settings.PreferenceHub;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start: AH with the launcher intent, as the launcher starts it, with the replacement server
 * running. Also the README's start command, which leaves what the screen shows in target/screen-home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    public static AH start() {
        // The replacement of the app's backend (stubs/), which the config load is pointed at.
        ReplacementServer.startOnce();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        AH activity = Robolectric.buildActivity(AH.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Lets the background tasks an earlier test started finish, so none writes into the next test's app. */
    public static void waitForBackgroundWork() throws InterruptedException {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 500 && (pool.getActiveCount() != 0 || !pool.getQueue().isEmpty()); i++)
            Thread.sleep(20);
    }

    /** Holds the AsyncTasks started from now on (a screen's first list load, say) until releaseBackgroundWork. */
    public static java.util.List<Runnable> holdBackgroundWork() {
        java.util.List<Runnable> held = new java.util.ArrayList<>();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Hands the held tasks to AsyncTask's pool, which takes the next ones directly again. */
    public static void releaseBackgroundWork(java.util.List<Runnable> held) {
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        for (Runnable task : held)
            android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
    }

    /**
     * The app keeps its stores and prefs in statics, which outlive Robolectric's per-test application: forgets
     * them, as a new process would, once the earlier test's background work is done.
     */
    public static void forgetStaticState() throws InterruptedException {
        waitForBackgroundWork();
        for (Class<?> type : new Class<?>[]{PreferenceHub.class, DatabaseHelper.class, TaskDao.class, EventStore.class,
                PriorityDao.class, CategoryStore.class, GoalDao.class, DayStore.class})
            for (Field field : type.getDeclaredFields())
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && !field.getType().isPrimitive())
                    ReflectionHelpers.setStaticField(field, null);
    }

    public static void screenshot(AH activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void firstStartShowsHomeThenTheIntroductionAndASecondStartHomeAlone() throws Exception {
        forgetStaticState();
        AH activity = start();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(HomeFragment.class.getName()));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IntroductionFragment.class, activity.currentFragment().getClass());

        AH second = start();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HomeFragment.class, second.currentFragment().getClass());
        screenshot(second, "screen-home.png");
    }
}
