package com.elvolor.tiktim.notify;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Launcher icon badge. Hands the count on to ShortcutBadger.
 */
public class IconBadgeUpdater {

    public static void applyCount(Context context, int count) {
        ShortcutBadger.applyCount(context, count);
    }

    public static void removeCount(Context context) {
        ShortcutBadger.removeCount(context);
    }
}
