/*
 * Stand-in for the blog's WordPress REST server, which can't be had here: it serves
 * GET /wp-json/wp/v2/posts?per_page=N on 127.0.0.1 from a posts JSON file (system property
 * wordpress.posts, else stubs/posts.json, read on each request), newest first by date, at most N.
 * In this process https://www.storyblog.example is sent to it and every other https host refused.
 */
package wordpress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WordPressStub {
    // The handler factory is set once per JVM, while Robolectric loads this class anew in each
    // sandbox, so the port is kept in a system property.
    private static final String PORT = "wordpress.port";

    public static synchronized void start() throws IOException {
        if (System.getProperty(PORT) != null) return;
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/wp-json/wp/v2/posts", WordPressStub::posts);
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null
                : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) throws IOException {
                        if (!"www.storyblog.example".equals(url.getHost())) {
                            throw new ConnectException("refused: " + url.getHost());
                        }
                        return new URL("http", "127.0.0.1", Integer.getInteger(PORT),
                                url.getFile()).openConnection();
                    }
                });
    }

    private static void posts(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Matcher perPage = Pattern.compile("per_page=(\\d+)")
                    .matcher(String.valueOf(exchange.getRequestURI().getQuery()));
            int limit = perPage.find() ? Integer.parseInt(perPage.group(1)) : 10;
            JSONArray all = new JSONArray(new String(Files.readAllBytes(Paths.get(
                    System.getProperty("wordpress.posts", "stubs/posts.json"))),
                    StandardCharsets.UTF_8));
            List<JSONObject> posts = new ArrayList<>();
            for (int i = 0; i < all.length(); i++) posts.add(all.getJSONObject(i));
            posts.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
            body = new JSONArray(posts.subList(0, Math.min(limit, posts.size()))).toString();
        } catch (Exception e) {
            status = 500;
            body = "{\"code\":\"internal_server_error\",\"message\":" + JSONObject.quote(e.toString()) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
