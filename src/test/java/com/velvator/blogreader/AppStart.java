package com.velvator.blogreader;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginHandle;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import wordpress.WordPressStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (see README.md): launches MainActivity, then places one widget
 * of each kind, which update from the blog's stand-in (stubs/), and prints what came up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Bridge bridge = ((MainActivity) Host.launch()).getBridge();
        PluginHandle saveFile = bridge.getPlugin("SaveFile");
        System.out.println("MainActivity up with bridge " + bridge + ", WebView " + bridge.getWebView()
                + " at " + bridge.getWebView().getUrl() + ", plugin " + saveFile.getId() + " registered ("
                + saveFile.getPluginClass().getName() + ")");

        WordPressStub.start();
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int[] layouts = {R.layout.widget_compact, R.layout.widget_medium};
        List<Class<? extends AppWidgetProvider>> providers =
                List.of(LatestStoryWidgetProvider.class, StoryWidgetMedium.class);
        for (int i = 0; i < layouts.length; i++) {
            int[] id = new int[1];
            int layout = layouts[i];
            Class<? extends AppWidgetProvider> provider = providers.get(i);
            Host.awaitThreads(() -> id[0] = widgets.createWidgets(provider, layout, 1)[0]);
            View widget = widgets.getViewFor(id[0]);
            System.out.println(provider.getSimpleName() + ":");
            for (int viewId : new int[]{R.id.widget_title, R.id.widget_more_1, R.id.widget_more_2,
                    R.id.widget_more_3, R.id.widget_random}) {
                TextView view = widget.findViewById(viewId);
                System.out.println("  " + app.getResources().getResourceEntryName(viewId) + ": \""
                        + view.getText() + "\" " + (view.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
                // The title's tap is the whole widget's.
                (viewId == R.id.widget_title ? widget : view).performClick();
                Intent tap = shadowOf(app).getNextStartedActivity();
                if (tap != null) {
                    System.out.println("    tap opens " + app.getPackageManager().resolveActivity(tap, 0)
                            .activityInfo.name + " with " + tap.getDataString());
                }
            }
        }
    }
}
