/*
 * Shows highlight tips over one target view with SpotlightView. Each notify method picks heading
 * and message strings from resources plus a usage id, and showNotification builds the tip with
 * shared styling. The clipboard, goal, notes and voice assistant tips use fixed ids, while the
 * account, task and event tips use an id made from the current time, so their id changes from call
 * to call.
 */
package com.elvolor.tiktim.notify;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.elvolor.tiktim.R;
import com.spotlight.view.SpotlightView;

/*
 * Reminder notifier, showing pop up tips
 * */
public class ReminderNotifier {
    private final Activity activity;
    private final View view;
    private final Resources resources;
    private final int whiteColor = Color.parseColor("#ffffff");
    /**
     * ARGB hex: alpha 0xdc is 220 of 255, so the mask is about 86% opaque black.
     */
    private final int translucentBlack = Color.parseColor("#dc000000");
    private final String goalTag = "asdfrt";
    private final String notesTag = "fghyui";
    private final String clipboardTag = "rtyuiok";



    public ReminderNotifier(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
        this.resources = activity.getResources();
    }

    /**
     * tag becomes the builder's usage id, and the target is always the view given to the
     * constructor.
     */
    private void showNotification(String heading, String msg, String tag){
        new SpotlightView.Builder(activity)
                .introAnimationDuration(400L)
                .enableRevealAnimation(true)
                .performClick(true)
                .fadeinTextDuration(250L)
                .headingTvColor(ContextCompat.getColor(activity, R.color.colorPrimary))
                .headingTvSize(24)
                .headingTvText(heading)
                .subHeadingTvColor(whiteColor)
                .subHeadingTvSize(16)
                .subHeadingTvText(msg)
                .maskColor(translucentBlack)
                .target(view)
                .lineAnimDuration(250L)
                .lineAndArcColor(ContextCompat.getColor(activity, R.color.colorPrimary))
                .dismissOnTouch(true)
                .dismissOnBackPress(true)
                .enableDismissAfterShown(true)
                .usageId(tag)
                .show();
    }

    public void notifyCreateAccount(){

        // The current time in milliseconds is cast to int, so calls at different milliseconds get
        // different ids.
        showNotification(resources.getString(R.string.tiktim), resources.getString(R.string.createAccountInTiktim), String.valueOf((int)System.currentTimeMillis()));
    }

    public void notifyTask(){
        showNotification(resources.getString(R.string.task), resources.getString(R.string.manageEveryThingDef), String.valueOf((int)System.currentTimeMillis()));
    }
    public void notifyClipboard(){
        showNotification(resources.getString(R.string.clipboard), resources.getString(R.string.clipboardDef2), clipboardTag);
    }

    public void notifyGoal(){
        showNotification(resources.getString(R.string.goal), resources.getString(R.string.goalDefP2), goalTag);
    }

    public void notifyEvent(){
        showNotification(resources.getString(R.string.event), resources.getString(R.string.eventDef2), String.valueOf((int)System.currentTimeMillis()));
    }

    public void notifyNotes(){
        showNotification(resources.getString(R.string.notes),  resources.getString(R.string.notesDef), notesTag);
    }

    public void notifyVoiceAssistant(){
        showNotification(resources.getString(R.string.tiktimVoiceAssistant), resources.getString(R.string.tiktimVoiceAssistantDef), "-xvujk");
    }
}
