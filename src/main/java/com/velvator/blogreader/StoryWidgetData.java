/*
 * Fetches the newest posts from the blog's JSON posts endpoint and shapes them into the data both
 * widget providers render, plus helpers that bind it to RemoteViews. fetchLatest requests one post
 * more than the list needs, keeps the first as the featured story and the rest as Entry rows. The
 * providers pass those rows to applyMoreList, which labels them with buildNumberedLabel and gives
 * each a tap PendingIntent from buildOpenIntent. Request codes come from a base the caller picks,
 * so taps on different rows stay apart.
 */
package com.velvator.blogreader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gemeinsame Datenschicht für die Widget-Provider.
 * Hält den Abruf von der WP-REST-API und das Rendering von "Auch neu" in einer
 * Klasse.
 */
class StoryWidgetData {

    /**
     * The post count is appended as a bare number, so this constant has to end with "per_page=".
     */
    private static final String LATEST_POSTS_URL =
            "https://www.storyblog.example/wp-json/wp/v2/posts?per_page=";
    static final String RANDOM_STORY_URL =
            "https://www.storyblog.example/?wgrandom=1";

    /**
     * One list row: a plain-text title and the URL opened when it is tapped.
     */
    static class Entry {
        final String title;
        final String link;
        Entry(String title, String link) { this.title = title; this.link = link; }
    }

    final String title;
    final String excerpt;
    final String dateText;
    final String link;
    /**
     * Posts after the first, in the order the endpoint returned them; empty when only one post
     * came back.
     */
    final List<Entry> more;

    private StoryWidgetData(String title, String excerpt, String dateText, String link,
                            List<Entry> more) {
        this.title = title;
        this.excerpt = excerpt;
        this.dateText = dateText;
        this.link = link;
        this.more = more;
    }

    /** Synchron — Aufrufer muss im Hintergrund-Thread laufen. */
    static StoryWidgetData fetchLatest(int moreCount) throws Exception {
        // One extra post is requested for the featured story: moreCount 3 asks for 4 posts, index
        // 0 becomes the main story and indices 1 to 3 the list. A missing title, excerpt or link
        // key throws a JSONException to the caller.
        JSONArray posts = new JSONArray(fetchText(LATEST_POSTS_URL + (moreCount + 1)));
        // An empty result returns null rather than throwing; the providers then leave their
        // widgets as they were.
        if (posts.length() == 0) return null;

        JSONObject first = posts.getJSONObject(0);
        String title = stripHtml(first.getJSONObject("title").getString("rendered"));
        String excerpt = stripHtml(first.getJSONObject("excerpt").getString("rendered"));
        String link = first.getString("link");
        // The null default lets a missing date reach formatDate as null and come back as an empty
        // string.
        String dateText = formatDate(first.optString("date", null));

        List<Entry> more = new ArrayList<>();
        for (int i = 1; i < posts.length(); i++) {
            JSONObject p = posts.getJSONObject(i);
            more.add(new Entry(
                    stripHtml(p.getJSONObject("title").getString("rendered")),
                    p.getString("link")));
        }
        return new StoryWidgetData(title, excerpt, dateText, link, more);
    }

    /** Tap-Intent, der die App im Vordergrund startet. Dedupliziert über requestCode. */
    static PendingIntent buildOpenIntent(Context context, String url, int requestCode) {
        // setPackage limits the VIEW intent to activities of this app, so the link opens here
        // instead of in another app.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage(context.getPackageName());
        // FLAG_UPDATE_CURRENT updates an existing matching PendingIntent for this request code
        // instead of making another; FLAG_IMMUTABLE stops other apps from changing its intent.
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Verdrahtet eine Liste von "Auch neu"-TextViews mit ihren Einträgen (oder versteckt sie). */
    static void applyMoreList(RemoteViews views, Context context,
                              int[] viewIds, List<Entry> entries, int requestCodeBase) {
        // Every view id is visited, so surplus slots are hidden: two entries and three ids show
        // rows 1 and 2 and set the third GONE, and a null list hides all three.
        for (int i = 0; i < viewIds.length; i++) {
            int viewId = viewIds[i];
            if (entries != null && i < entries.size()) {
                Entry e = entries.get(i);
                // Nummerierte Liste: "1  Titel"
                views.setTextViewText(viewId, buildNumberedLabel(i + 1, e.title));
                views.setViewVisibility(viewId, View.VISIBLE);
                // Row i gets request code base+i+1, so a base of 70 gives 71, 72 and 73.
                views.setOnClickPendingIntent(viewId,
                        buildOpenIntent(context, e.link, requestCodeBase + (i + 1)));
            } else {
                views.setViewVisibility(viewId, View.GONE);
            }
        }
    }

    private static CharSequence buildNumberedLabel(int number, String title) {
        // Format "N  Titel" — Zahl fett in Akzentfarbe
        String num = number + "  ";
        SpannableString out = new SpannableString(num + title);
        out.setSpan(new ForegroundColorSpan(0xFFFF8A5B), 0, num.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        out.setSpan(new StyleSpan(Typeface.BOLD), 0, num.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return out;
    }

    /**
     * Only the leading date-time text is parsed, so any suffix after the seconds is ignored;
     * output is the day without a leading zero, the full German month name and the year.
     * Unparseable input gives an empty string.
     */
    private static String formatDate(String isoDate) {
        if (isoDate == null) return "";
        try {
            java.text.SimpleDateFormat in =
                    new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.GERMANY);
            java.util.Date d = in.parse(isoDate);
            java.text.SimpleDateFormat out =
                    new java.text.SimpleDateFormat("d. MMMM yyyy", java.util.Locale.GERMANY);
            return out.format(d);
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String fetchText(String urlStr) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        // Ten-second limits on connecting and on each read keep a stalled server from holding the
        // widget's worker thread without end.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) bos.write(buf, 0, n);
            // The body is decoded as UTF-8 whatever charset the response declares.
            return bos.toString("UTF-8");
        } finally {
            // The input stream is closed by try-with-resources before this finally block releases
            // the connection.
            conn.disconnect();
        }
    }

    /**
     * Tags are removed before entities are decoded, so an escaped tag such as &lt;b&gt; stays as
     * text; trim drops whitespace left where tags were.
     */
    private static String stripHtml(String html) {
        // Only these four entities are decoded; others stay literal. &amp; is replaced last, so
        // "&amp;hellip;" ends as "&hellip;" rather than "…".
        return html.replaceAll("<[^>]*>", "")
                .replace("&#8211;", "–")
                .replace("&#8217;", "'")
                .replace("&hellip;", "…")
                .replace("&amp;", "&")
                .trim();
    }
}
