package com.velvator.blogreader;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/** The device's and the launcher's part, which Robolectric leaves to the start and the tests. */
final class Host {
    static Activity launch() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();
    }

    /** Runs job and waits for the threads that it starts, such as a widget's fetch. */
    static void awaitThreads(Runnable job) throws InterruptedException {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        job.run();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t)) t.join(10000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Places one widget of the provider's kind and returns its view once the update is done. */
    static View place(Class<? extends AppWidgetProvider> provider, int layout) throws Exception {
        ShadowAppWidgetManager widgets =
                shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int[] id = new int[1];
        awaitThreads(() -> id[0] = widgets.createWidgets(provider, layout, 1)[0]);
        return widgets.getViewFor(id[0]);
    }

    /** Idles the main looper until value is not null, for 10 s at most. */
    static <T> T await(Callable<T> value) throws Exception {
        for (int i = 0; i < 200; i++, Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.call();
            if (v != null) return v;
        }
        throw new AssertionError("timed out");
    }
}
