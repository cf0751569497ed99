/*
 * Places each home-screen widget through Host and checks what it shows and where its taps lead.
 * Posts are served by WordPressStub, which each test points at a JSON file it writes. posts fixes
 * the feed, Host.place or Host.update runs the provider, and text and tap read the resulting
 * views. One test calls StoryWidgetData.fetchLatest directly to check how many posts come back and
 * how titles are decoded.
 */
package com.velvator.blogreader;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wordpress.WordPressStub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Both widgets against the blog's stand-in (stubs/), serving the posts that a test writes. */
@RunWith(RobolectricTestRunner.class)
public class StoryWidgetTest {
    /**
     * The host that WordPressStub routes to its loopback server; every post link and the random
     * link are built on it.
     */
    private static final String BLOG = "https://www.storyblog.example/";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    @Before
    public void startBlog() throws Exception {
        WordPressStub.start();
    }

    /**
     * Clears the file path so that later tests in the JVM fall back to the stub's default posts
     * file.
     */
    @After
    public void samplePosts() {
        System.clearProperty("wordpress.posts");
    }

    /** The blog's posts, newest first; post i links to BLOG + i + "/". */
    private void posts(String... titles) throws Exception {
        // Each entry is written with a leading comma, and the first comma is removed afterwards,
        // so calling posts() with no titles yields []. Entry i gets the date 2026-12-0(9-i); three
        // titles, for example, get the 9th, 8th and 7th, which keeps the given order after the
        // stub sorts newest first. Titles go in unescaped, so they must not contain double quotes.
        String json = "";
        for (int i = 0; i < titles.length; i++) {
            json += String.format(",{\"date\":\"2026-12-0%dT10:00:00\",\"link\":\"%s%d/\",\"title\":"
                    + "{\"rendered\":\"%s\"},\"excerpt\":{\"rendered\":\"\"}}", 9 - i, BLOG, i, titles[i]);
        }
        File file = folder.newFile();
        Files.write(file.toPath(), ("[" + json.replaceFirst(",", "") + "]").getBytes("UTF-8"));
        System.setProperty("wordpress.posts", file.getPath());
    }

    private static String text(View widget, int viewId) {
        return ((TextView) widget.findViewById(viewId)).getText().toString();
    }

    /** Taps the view and returns the URL that it opens in MainActivity. */
    private String tap(View widget, int viewId) {
        (viewId == R.id.widget_root ? widget : widget.findViewById(viewId)).performClick();
        // The click is expected to have started MainActivity with the target URL as its data.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return intent.getDataString();
    }

    @Test
    public void compactWidgetShowsNewestStoryAndThreeNumberedRows() throws Exception {
        // Five posts fill the title and all three rows. The title checks tag stripping and the
        // decoding of &#8211;, &amp; and &hellip;, and row 1 checks &#8217;.
        posts("<em>Nachts</em> im Museum &#8211; Teil 2 &amp; Schluss&hellip;", "Anna&#8217;s Brief",
                "Der Leuchtturm", "Winterreise", "Der Anfang");
        View widget = Host.place(LatestStoryWidgetProvider.class);
        assertEquals("Nachts im Museum – Teil 2 & Schluss…", text(widget, R.id.widget_title));
        assertEquals(BLOG + "0/", tap(widget, R.id.widget_root));
        // A row shows its index, two spaces, then the title; row n holds post n, so row 3 links to
        // BLOG + "3/".
        assertEquals("1  Anna's Brief", text(widget, R.id.widget_more_1));
        assertEquals("3  Winterreise", text(widget, R.id.widget_more_3));
        assertEquals(BLOG + "3/", tap(widget, R.id.widget_more_3));
        assertEquals(BLOG + "?wgrandom=1", tap(widget, R.id.widget_random));
    }

    @Test
    public void mediumWidgetHidesRowsWithoutPosts() throws Exception {
        // With two posts only row 1 has a story; rows 2 and 3 must be GONE, not just left empty.
        posts("Zweite", "Erste");
        View widget = Host.place(StoryWidgetMedium.class);
        assertEquals("Zweite", text(widget, R.id.widget_title));
        assertEquals(BLOG + "0/", tap(widget, R.id.widget_root));
        assertEquals("1  Erste", text(widget, R.id.widget_more_1));
        assertEquals(BLOG + "1/", tap(widget, R.id.widget_more_1));
        assertEquals(View.GONE, widget.findViewById(R.id.widget_more_2).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.widget_more_3).getVisibility());
        assertEquals(BLOG + "?wgrandom=1", tap(widget, R.id.widget_random));
    }

    @Test
    public void fetchAsksForFourPostsAndDecodesOnlyFourEntities() throws Exception {
        // The a tag is stripped even though its attribute uses single quotes. &amp;hellip; decodes
        // once, to the literal &hellip;, and &quot; is left as it is.
        posts("<a href='/x'>Ende</a> &amp;hellip; &quot;", "B", "C", "D", "E");
        StoryWidgetData data = StoryWidgetData.fetchLatest(3);
        assertEquals("Ende &hellip; &quot;", data.title);
        // Five posts exist, but asking for 3 extra rows gives the newest post as the title plus
        // exactly three more.
        assertEquals(3, data.more.size());
    }

    @Test
    public void emptyListOrErrorStatusLeavesWidgetAsItWas() throws Exception {
        posts("Erste");
        View widget = Host.place(LatestStoryWidgetProvider.class);
        int[] ids = manager.getAppWidgetIds(new ComponentName(app, LatestStoryWidgetProvider.class));
        // First an empty post list, then a 500 answer below; in both cases the update must leave
        // the widget's last content in place.
        posts();
        Host.update(LatestStoryWidgetProvider.class, ids);
        assertEquals("Erste", text(widget, R.id.widget_title));
        // The server answers 500 when it can't read its posts file.
        System.setProperty("wordpress.posts", "none.json");
        Host.update(LatestStoryWidgetProvider.class, ids);
        assertEquals("Erste", text(widget, R.id.widget_title));
    }
}
