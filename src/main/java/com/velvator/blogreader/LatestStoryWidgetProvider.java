package com.velvator.blogreader;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

public class LatestStoryWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // fetchLatest blocks on the network, so the fetch and all view building run on a separate
        // thread. onUpdate returns before any widget is updated; goAsync keeps the broadcast, and
        // with it the process, alive until the thread finishes it.
        PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                StoryWidgetData data = StoryWidgetData.fetchLatest(3);
                // An empty post list leaves every widget showing its previous content.
                if (data == null) return;
                for (int id : appWidgetIds) {
                    // Einheitlicher Request-Code-Range pro Widget-Instanz
                    int requestCodeBase = id * 10;

                    // Request codes per instance: the base for the title tap, base+1 to base+3 for
                    // the list rows, base+9 for the random button. For example, id 7 gives 70,
                    // 71–73 and 79.
                    RemoteViews views = new RemoteViews(context.getPackageName(),
                            R.layout.widget_compact);
                    views.setTextViewText(R.id.widget_title, data.title);
                    views.setOnClickPendingIntent(R.id.widget_root,
                            StoryWidgetData.buildOpenIntent(context, data.link, requestCodeBase));

                    StoryWidgetData.applyMoreList(views, context,
                            new int[]{R.id.widget_more_1,
                                      R.id.widget_more_2,
                                      R.id.widget_more_3},
                            data.more, requestCodeBase);

                    views.setOnClickPendingIntent(R.id.widget_random,
                            StoryWidgetData.buildOpenIntent(
                                    context, StoryWidgetData.RANDOM_STORY_URL, requestCodeBase + 9));

                    appWidgetManager.updateAppWidget(id, views);
                }
            } catch (Exception ignored) {
                // stiller Fehler — Widget bleibt mit letzten Daten
            } finally {
                pending.finish();
            }
        }).start();
    }
}
