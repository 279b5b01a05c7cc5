/*
 * Pushes the same widget layout to every widget instance the system asks to update, without
 * filling in any data.
 */
package com.elvolor.tiktim;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

public class SimpleWidget extends AppWidgetProvider
{
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        final int N = appWidgetIds.length;
        // One RemoteViews is built once and sent to every id; an empty id array makes the loop do
        // nothing.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        for (int i = 0; i < N; i++)
        {
            appWidgetManager.updateAppWidget(appWidgetIds[i], views);
        }
    }
}
