package com.velvator.blogreader;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/** The device's and the launcher's part, which Robolectric leaves to the start and the tests. */
final class Host {
    private static int widgetIds;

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

    /** Binds one widget to the provider, as a launcher does, and returns its view once updated. */
    static View place(Class<? extends AppWidgetProvider> provider) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = ++widgetIds;
        widgets.bindAppWidgetId(id, new ComponentName(app, provider));
        update(provider, new int[]{id});
        return widgets.getViewFor(id);
    }

    /**
     * Delivers the system's update broadcast for ids to a new provider, as the system does, and
     * waits until the provider has finished the broadcast: until then the system keeps its process.
     */
    static void update(Class<? extends AppWidgetProvider> provider, int[] ids) throws Exception {
        AppWidgetProvider receiver = provider.getDeclaredConstructor().newInstance();
        BroadcastReceiver.PendingResult broadcast = new BroadcastReceiver.PendingResult(
                Activity.RESULT_OK, null, null, BroadcastReceiver.PendingResult.TYPE_COMPONENT,
                false, false, null, 0, 0);
        receiver.setPendingResult(broadcast);
        // Finishes the broadcast when onReceive returns, unless the receiver went async.
        shadowOf(receiver).onReceive(RuntimeEnvironment.getApplication(),
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids), new AtomicBoolean());
        ((ShadowBroadcastPendingResult) Shadow.extract(broadcast)).getFuture()
                .get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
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
