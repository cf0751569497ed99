package com.velvator.blogreader;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

public class StoryWidgetMedium extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The fetch blocks on the network, so it runs on its own thread. onUpdate returns before
        // any widget changes; goAsync keeps the broadcast, and with it the process, alive until
        // the thread finishes it.
        PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                StoryWidgetData data = StoryWidgetData.fetchLatest(3);
                // No posts means every widget keeps its previous content.
                if (data == null) return;
                // One fetch serves every instance; only the id-based request codes differ between
                // them.
                for (int id : appWidgetIds) {
                    // Request-Code-Range ist pro Widget-Instanz eindeutig:
                    // Basis * 10 + Slot. Damit kollidieren verschiedene Tap-Ziele nicht.
                    int requestCodeBase = id * 10;

                    RemoteViews views = new RemoteViews(context.getPackageName(),
                            R.layout.widget_medium);
                    views.setTextViewText(R.id.widget_title, data.title);

                    views.setOnClickPendingIntent(R.id.widget_root,
                            StoryWidgetData.buildOpenIntent(context, data.link, requestCodeBase));

                    StoryWidgetData.applyMoreList(views, context,
                            new int[]{R.id.widget_more_1,
                                      R.id.widget_more_2,
                                      R.id.widget_more_3},
                            data.more, requestCodeBase);

                    // base+9 stays clear of the list codes base+1 to base+3 used by applyMoreList.
                    views.setOnClickPendingIntent(R.id.widget_random,
                            StoryWidgetData.buildOpenIntent(
                                    context, StoryWidgetData.RANDOM_STORY_URL, requestCodeBase + 9));

                    appWidgetManager.updateAppWidget(id, views);
                }
            } catch (Exception ignored) {
                // Stiller Fehler — RemoteViews bleibt mit dem zuletzt gesetzten Layout
            } finally {
                pending.finish();
            }
        }).start();
    }
}
