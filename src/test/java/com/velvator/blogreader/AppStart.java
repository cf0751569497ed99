package com.velvator.blogreader;

import android.app.Application;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        show(LatestStoryWidgetProvider.class);
        show(StoryWidgetMedium.class);
    }

    /** Places a widget, then prints each view's text and visibility and where its tap goes. */
    private static void show(Class<? extends AppWidgetProvider> provider) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        View widget = Host.place(provider);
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
