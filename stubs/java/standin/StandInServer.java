/*
 * Stand-in for servers that cannot be had here: the YouTube Data API v2 (gdata.youtube.com), the
 * YouTube watch page and its media (www.youtube.com), thumbnails (i.ytimg.com) and Google's OAuth
 * endpoints (accounts.google.com). It is a small working replacement written from TubeBox's own
 * callers (YouTubeService, XMLDataParser, SettingActivity, YTFeedContentActivity, VideoConnection,
 * VideoThumbView, YouTubePlayerActivity), not a copy of those services: every answer is computed
 * from the data file (stubs/standin/videos.txt, see Catalog) and the request.
 *
 * It listens on 127.0.0.1:80 (http) and 127.0.0.1:443 (https) with the same handlers on both and
 * ignores the Host header; the JVM's host table (stubs/hosts, -Djdk.net.hosts.file) points the
 * real host names here, so the app keeps its URLs.
 *
 *   StandInServer.start()  once per JVM (idempotent); StandInServer.stop() stops both listeners,
 *   start() works again afterwards. main() starts it and waits.
 *
 * System properties: standin.data (default stubs/standin/videos.txt), standin.keystore (default
 * target/standin.jks, key alias "standin"), standin.storepass (default changeit). An access
 * token lives 3600 s.
 *
 * Paths served (query paging: start-index, 1-based, default 1; max-results 0..50, default 25):
 *   /feeds/api/videos?q=&category=&region=&orderby=relevance|published|viewCount|rating
 *   /feeds/api/videos/ID   /feeds/api/videos/ID/related   /feeds/api/videos/ID/comments
 *   /feeds/api/standardfeeds/[REGION/]FEED[_Category]    FEED: see Catalog.STANDARD_FEEDS
 *   /feeds/api/playlists/ID
 *   /feeds/api/users/NAME|default[/uploads|playlists|favorites|subscriptions|watch_later|
 *        watch_history|recommendations|newsubscriptionvideos]   (default and the last four need
 *        "Authorization: Bearer TOKEN"; a present but invalid token is a 401 on any feed)
 *   /watch?v=ID              page whose script holds url_encoded_fmt_stream_map
 *   /videoplayback?id=ID&itag=N    the video's bytes, Range: bytes=N- / N-M / -N answered with 206
 *   /vi/ID/NAME.jpg, /i/USERID/1.jpg    solid-colour PNG thumbnails (application/octet-stream)
 *   /o/oauth2/auth           page titled "Success code=CODE"
 *   /o/oauth2/token          POST grant_type=authorization_code|refresh_token
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import standin.Catalog.Comment;
import standin.Catalog.Playlist;
import standin.Catalog.User;
import standin.Catalog.Video;

public final class StandInServer {

    private static final String ALIAS = "standin";
    private static final String ATOM = "application/atom+xml; charset=UTF-8";
    private static final String HTML = "text/html; charset=utf-8";
    private static final String JSON = "application/json; charset=utf-8";
    private static final String API = "https://gdata.youtube.com/feeds/api";
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final SecureRandom RANDOM = new SecureRandom();

    private static HttpServer http;
    private static HttpsServer https;
    private static ExecutorService executor;
    private static volatile Catalog catalog;

    /** What a code or token stands for: the signed-in user name, until when, and the code's redirect. */
    private static final class Grant {
        final String user, redirect;
        final long expires;
        Grant(String user, long expires, String redirect) { this.user = user; this.expires = expires; this.redirect = redirect; }
        boolean live() { return System.currentTimeMillis() < expires; }
    }

    // Kept across stop()/start(): a server restart does not sign anybody out.
    private static final Map<String, Grant> CODES = new ConcurrentHashMap<>();
    /**
     * ACCESS maps access tokens to grants, and REFRESH maps refresh tokens to user names. Like
     * CODES, they live only in this JVM's memory, so unlike Google's service, every issued code
     * and token is gone once the JVM ends.
     */
    private static final Map<String, Grant> ACCESS = new ConcurrentHashMap<>();
    private static final Map<String, String> REFRESH = new ConcurrentHashMap<>();

    private StandInServer() {
    }

    // ------------------------------------------------------------------ life cycle

    /** Starts both listeners unless they already run in this JVM. Throws IllegalStateException when it cannot. */
    public static synchronized void start() {
        if (http != null) return;
        Path data = Paths.get(System.getProperty("standin.data", "stubs/standin/videos.txt"));
        try {
            catalog = Catalog.load(data);
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("stand-in: cannot read data file " + data.toAbsolutePath() + ": " + e.getMessage(), e);
        }
        SSLContext ssl = sslContext();
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        HttpServer h = null;
        HttpsServer s = null;
        try {
            // Under a replaced host table, the address it gives the app's hosts (127.0.0.1 in
            // stubs/hosts; another loopback address lets two test JVMs run side by side).
            InetAddress loopback = System.getProperty("jdk.net.hosts.file") != null
                    ? InetAddress.getByName("gdata.youtube.com")
                    : InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
            h = HttpServer.create(new InetSocketAddress(loopback, 80), 64);
            s = HttpsServer.create(new InetSocketAddress(loopback, 443), 64);
        } catch (IOException e) {
            if (h != null) h.stop(0);
            pool.shutdownNow();
            throw new IllegalStateException("stand-in: cannot listen on 127.0.0.1 ports 80 and 443: " + e, e);
        }
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer[] both = {h, s};
        // Started from a daemon thread: the JDK's dispatcher threads inherit that, so the stand-in
        // never keeps a JVM alive on its own (main() waits explicitly).
        Thread starter = new Thread(() -> {
            for (HttpServer server : both) {
                server.createContext("/", StandInServer::handle);
                server.setExecutor(pool);
                server.start();
            }
        }, "standin-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        http = h;
        https = s;
        executor = pool;
    }

    /** Stops both listeners (no-op when stopped); issued tokens stay valid for a later start(). */
    public static synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        https.stop(0);
        executor.shutdownNow();
        http = null;
        https = null;
        executor = null;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Runtime.getRuntime().addShutdownHook(new Thread(StandInServer::stop));
        System.out.println("stand-in listening on http://127.0.0.1:80 and https://127.0.0.1:443 ("
                + catalog.videos.size() + " videos; sign-in account " + catalog.account.name + "); Ctrl-C stops it");
        new CountDownLatch(1).await();
    }

    private static SSLContext sslContext() {
        Path file = Paths.get(System.getProperty("standin.keystore", "target/standin.jks"));
        char[] pass = System.getProperty("standin.storepass", "changeit").toCharArray();
        try {
            if (!Files.isRegularFile(file)) throw new IOException("no such file");
            KeyStore src = KeyStore.getInstance(file.toFile(), pass); // JKS or PKCS12
            Key key = src.getKey(ALIAS, pass);
            Certificate[] chain = src.getCertificateChain(ALIAS);
            if (!(key instanceof PrivateKey) || chain == null) throw new IOException("no key entry '" + ALIAS + "'");
            KeyStore one = KeyStore.getInstance("PKCS12"); // only the stand-in's key, whatever else the store holds
            one.load(null, null);
            one.setKeyEntry(ALIAS, key, pass, chain);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(one, pass);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("stand-in: cannot load key store " + file.toAbsolutePath() + " (" + e.getMessage()
                    + "); make it with: keytool -genkeypair -keystore " + file + " -storepass changeit -alias standin"
                    + " -keyalg RSA -dname CN=standin -ext SAN=dns:gdata.youtube.com,dns:www.youtube.com,"
                    + "dns:accounts.google.com,dns:i.ytimg.com,dns:localhost,ip:127.0.0.1", e);
        }
    }

    // ------------------------------------------------------------------ requests

    private static final class HttpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;
        HttpError(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    private static final class Req {
        final HttpExchange ex;
        final String method, path;
        final Map<String, String> q;
        final Catalog data = catalog;

        Req(HttpExchange ex) {
            this.ex = ex;
            this.method = ex.getRequestMethod();
            this.path = ex.getRequestURI().getPath();
            this.q = form(ex.getRequestURI().getRawQuery());
        }

        String q(String key) { return q.get(key); }

        String base() {
            String host = ex.getRequestHeaders().getFirst("Host");
            return (ex instanceof HttpsExchange ? "https" : "http") + "://" + (host == null ? "127.0.0.1" : host);
        }

        /** This request's URL with start-index set to the given value. */
        String withStart(int start) {
            StringBuilder sb = new StringBuilder(base()).append(ex.getRequestURI().getRawPath()).append('?');
            boolean set = false;
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) continue;
                    if (pair.startsWith("start-index=") || pair.equals("start-index")) {
                        if (set) continue;
                        pair = "start-index=" + start;
                        set = true;
                    }
                    sb.append(pair).append('&');
                }
            }
            if (!set) sb.append("start-index=").append(start).append('&');
            sb.setLength(sb.length() - 1);
            return sb.toString();
        }
    }

    private static void handle(HttpExchange ex) {
        try {
            Req r = new Req(ex);
            try {
                if (r.data == null) throw new HttpError(503, "Unavailable", "stand-in stopped");
                route(r);
            } catch (HttpError e) {
                error(r, e);
            }
        } catch (Throwable t) {
            try {
                send(ex, 500, "text/plain; charset=utf-8", ("stand-in error: " + t).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private static void route(Req r) throws HttpError, IOException {
        String p = r.path;
        if (p.startsWith("/feeds/api/")) {
            allow(r, "GET", "HEAD");
            feeds(r, p.substring("/feeds/api/".length()).split("/", -1));
        } else if (p.equals("/watch")) {
            allow(r, "GET", "HEAD");
            watch(r);
        } else if (p.equals("/videoplayback")) {
            allow(r, "GET", "HEAD");
            media(r);
        } else if (p.startsWith("/vi/") || p.startsWith("/i/")) {
            allow(r, "GET", "HEAD");
            thumbnail(r, p.substring(1).split("/", -1));
        } else if (p.equals("/o/oauth2/auth")) {
            allow(r, "GET", "POST");
            authPage(r);
        } else if (p.equals("/o/oauth2/token")) {
            allow(r, "POST");
            token(r);
        } else {
            throw new HttpError(404, "ResourceNotFoundException", "Not found: " + p);
        }
    }

    private static void allow(Req r, String... methods) throws HttpError {
        for (String m : methods) if (m.equals(r.method)) return;
        r.ex.getResponseHeaders().set("Allow", String.join(", ", methods));
        throw new HttpError(405, "MethodNotAllowed", "Method " + r.method + " not allowed");
    }

    private static void error(Req r, HttpError e) throws IOException {
        if (e.status == 401) r.ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"https://www.google.com/accounts/AuthSubRequest\"");
        String body;
        String type;
        if (r.path.startsWith("/feeds/")) {
            type = "application/vnd.google.gdata.error+xml; charset=UTF-8";
            body = "<?xml version='1.0' encoding='UTF-8'?><errors xmlns='http://schemas.google.com/g/2005'><error>"
                    + "<domain>GData</domain><code>" + esc(e.code) + "</code><internalReason>" + esc(e.getMessage())
                    + "</internalReason></error></errors>";
        } else if (r.path.equals("/o/oauth2/token")) {
            // one comma only: the app's positional reader can never mistake an error for tokens
            type = JSON;
            body = "{\n\"error\":\"" + e.code + "\",\n\"error_description\":\"" + json(e.getMessage()).replace(",", ";") + "\"\n}\n";
        } else {
            type = HTML;
            body = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Error " + e.status + " (" + esc(e.code)
                    + ")</title></head><body><p>" + esc(e.getMessage()) + "</p></body></html>";
        }
        send(r.ex, e.status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                m.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException bad) {
                m.putIfAbsent(k, v);
            }
        }
        return m;
    }

    // ------------------------------------------------------------------ the Data API feeds

    private interface EntryWriter<T> {
        void write(StringBuilder sb, T item, int position);
    }

    /** Video feeds other than playlists carry no yt:position. */
    private static final EntryWriter<Video> VIDEOS = (sb, v, position) -> videoEntry(sb, v, 0);

    private static void feeds(Req r, String[] s) throws HttpError, IOException {
        Catalog c = r.data;
        User who = bearer(r);
        switch (s[0]) {
            case "videos": {
                if (s.length == 1) {
                    String orderby = r.q("orderby");
                    if (orderby != null && !orderby.matches("relevance|published|viewCount|rating"))
                        throw new HttpError(400, "InvalidRequestUriException", "Invalid value for parameter: orderby");
                    String region = r.q("region");
                    if (region != null && !region.isEmpty() && !region.matches("[A-Za-z]{2}"))
                        throw new HttpError(400, "InvalidRequestUriException", "Invalid value for parameter: region");
                    String q = r.q("q");
                    List<Video> list = c.search(q, r.q("category"), region == null || region.isEmpty() ? null : region, orderby);
                    String title = q != null && !q.trim().isEmpty() ? "Videos matching: " + q.trim() : "Videos";
                    if (r.q("category") != null) title += " in " + r.q("category");
                    sendFeed(r, "videos", title, list, VIDEOS);
                    return;
                }
                Video v = c.videos.get(s[1]);
                if (v == null) throw new HttpError(404, "ResourceNotFoundException", "Video not found: " + s[1]);
                if (s.length == 2) {
                    send(r.ex, 200, ATOM, root(sb -> videoEntry(sb, v, 0)));
                } else if (s.length == 3 && s[2].equals("related")) {
                    sendFeed(r, "video:" + v.id + ":related", "Videos related to '" + v.title + "'", c.related(v), VIDEOS);
                } else if (s.length == 3 && s[2].equals("comments")) {
                    sendFeed(r, "video:" + v.id + ":comments", "Comments on '" + v.title + "'", c.comments(v), StandInServer::commentEntry);
                } else {
                    throw new HttpError(404, "ResourceNotFoundException", "Not found: " + r.path);
                }
                return;
            }
            case "standardfeeds": {
                String region = null, feed;
                if (s.length == 2) {
                    feed = s[1];
                } else if (s.length == 3 && s[1].matches("[A-Za-z]{2}")) {
                    region = s[1].toUpperCase(Locale.ROOT);
                    feed = s[2];
                } else {
                    throw new HttpError(404, "ResourceNotFoundException", "Not found: " + r.path);
                }
                List<Video> list = c.standardFeed(feed, region);
                if (list == null) throw new HttpError(404, "ResourceNotFoundException", "Unknown standard feed: " + feed);
                sendFeed(r, "standardfeeds:" + (region == null ? "" : region + ":") + feed,
                        feed + (region == null ? "" : " (" + region + ")"), list, VIDEOS);
                return;
            }
            case "playlists": {
                Playlist p = s.length == 2 ? c.playlists.get(s[1]) : null;
                if (p == null) throw new HttpError(404, "ResourceNotFoundException", "Playlist not found: " + r.path);
                EntryWriter<Video> positioned = StandInServer::videoEntry;
                sendFeed(r, "playlist:" + p.id, p.title, p.videos, positioned,
                        "<yt:playlistId>" + esc(p.id) + "</yt:playlistId>" + author(p.owner));
                return;
            }
            case "users": {
                if (s.length < 2 || s.length > 3) throw new HttpError(404, "ResourceNotFoundException", "Not found: " + r.path);
                User u;
                if (s[1].equals("default")) {
                    if (who == null) throw new HttpError(401, "AuthenticationException", "User authentication required.");
                    u = who;
                } else {
                    u = c.findUser(s[1]);
                    if (u == null) throw new HttpError(404, "ResourceNotFoundException", "User not found: " + s[1]);
                }
                if (s.length == 2) {
                    send(r.ex, 200, ATOM, root(sb -> profileEntry(sb, u, c)));
                    return;
                }
                String feed = s[2];
                if (feed.matches("watch_later|watch_history|recommendations|newsubscriptionvideos")) {
                    if (who == null) throw new HttpError(401, "AuthenticationException", "User authentication required.");
                    if (who != u) throw new HttpError(403, "ServiceForbiddenException", "Private feed of " + u.name);
                }
                String id = "user:" + u.id + ":" + feed;
                switch (feed) {
                    case "uploads": sendFeed(r, id, "Uploads by " + u.name, c.uploads(u), VIDEOS); return;
                    case "favorites": sendFeed(r, id, "Favorites of " + u.name, Catalog.newestFirst(u.favorites), VIDEOS); return;
                    case "watch_later": sendFeed(r, id, "Watch Later", Catalog.newestFirst(u.watchLater), VIDEOS); return;
                    case "watch_history": sendFeed(r, id, "Watch History", c.history(u), VIDEOS); return;
                    case "recommendations": sendFeed(r, id, "Recommendations for " + u.name, c.recommendations(u), VIDEOS); return;
                    case "newsubscriptionvideos": sendFeed(r, id, "New subscription videos for " + u.name, c.newSubscriptionVideos(u), VIDEOS); return;
                    case "playlists": sendFeed(r, id, "Playlists of " + u.name, u.playlists, StandInServer::playlistEntry); return;
                    case "subscriptions": {
                        EntryWriter<User> w = (sb, to, pos) -> subscriptionEntry(sb, u, to);
                        sendFeed(r, id, "Subscriptions of " + u.name, u.subscriptions, w);
                        return;
                    }
                    default: throw new HttpError(404, "ResourceNotFoundException", "Not found: " + r.path);
                }
            }
            default:
                throw new HttpError(404, "ResourceNotFoundException", "Not found: " + r.path);
        }
    }

    /** The user of a valid bearer token (header, or access_token in the query); null without one; 401 for a bad one. */
    private static User bearer(Req r) throws HttpError {
        String h = r.ex.getRequestHeaders().getFirst("Authorization");
        String token;
        if (h != null) {
            String[] parts = h.trim().split("\\s+", 2);
            if (parts.length != 2 || !parts[0].equalsIgnoreCase("Bearer"))
                throw new HttpError(401, "AuthenticationException", "Unsupported authorization scheme");
            token = parts[1].trim();
        } else {
            token = r.q("access_token");
            if (token == null) return null;
        }
        Grant g = ACCESS.get(token);
        if (g == null) throw new HttpError(401, "AuthenticationException", "Token invalid");
        if (!g.live()) {
            ACCESS.remove(token);
            throw new HttpError(401, "AuthenticationException", "Token expired");
        }
        User u = r.data.findUser(g.user);
        if (u == null) throw new HttpError(401, "AuthenticationException", "Token invalid: no such user");
        return u;
    }

    private static <T> void sendFeed(Req r, String id, String title, List<T> items, EntryWriter<T> w) throws HttpError, IOException {
        sendFeed(r, id, title, items, w, "");
    }

    private static <T> void sendFeed(Req r, String id, String title, List<T> items, EntryWriter<T> w, String extra)
            throws HttpError, IOException {
        int start = number(r, "start-index", 1), max = number(r, "max-results", 25);
        if (start < 1) throw new HttpError(400, "InvalidRequestUriException", "Invalid value for parameter: start-index");
        if (max < 0 || max > 50) throw new HttpError(400, "InvalidRequestUriException", "Invalid value for parameter: max-results");
        String alt = r.q("alt");
        // Only Atom is produced, and any other alt value gets a 400. The live v2 API also answered
        // other formats such as alt=rss and alt=json.
        if (alt != null && !alt.equals("atom")) throw new HttpError(400, "InvalidRequestUriException", "Unsupported alt: " + alt);
        int from = Math.min(items.size(), start - 1), to = Math.min(items.size(), from + max);
        StringBuilder sb = new StringBuilder(4096);
        sb.append("<?xml version='1.0' encoding='UTF-8'?>\n<feed").append(NAMESPACES).append(">\n");
        sb.append("<id>tag:youtube.com,2008:").append(esc(id)).append("</id>\n");
        sb.append("<updated>").append(DATE.format(Instant.now())).append("</updated>\n");
        sb.append("<title>").append(esc(title)).append("</title>\n");
        sb.append("<link rel='self' type='application/atom+xml' href='").append(esc(r.withStart(start))).append("'/>\n");
        if (from > 0) sb.append("<link rel='previous' type='application/atom+xml' href='")
                .append(esc(r.withStart(Math.max(1, start - Math.max(max, 1))))).append("'/>\n");
        if (to < items.size()) sb.append("<link rel='next' type='application/atom+xml' href='")
                .append(esc(r.withStart(to + 1))).append("'/>\n");
        sb.append("<generator version='2.1' uri='http://gdata.youtube.com'>TubeBox stand-in</generator>\n");
        sb.append("<openSearch:totalResults>").append(items.size()).append("</openSearch:totalResults>\n");
        sb.append("<openSearch:startIndex>").append(start).append("</openSearch:startIndex>\n");
        sb.append("<openSearch:itemsPerPage>").append(max).append("</openSearch:itemsPerPage>\n");
        sb.append(extra);
        for (int i = from; i < to; i++) w.write(sb, items.get(i), i + 1);
        sb.append("</feed>\n");
        send(r.ex, 200, ATOM, sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static int number(Req r, String key, int dflt) throws HttpError {
        String v = r.q(key);
        if (v == null || v.isEmpty()) return dflt;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new HttpError(400, "InvalidRequestUriException", "Invalid value for parameter: " + key);
        }
    }

    private static final String NAMESPACES = " xmlns='http://www.w3.org/2005/Atom' xmlns:media='http://search.yahoo.com/mrss/'"
            + " xmlns:openSearch='http://a9.com/-/spec/opensearch/1.1/' xmlns:gd='http://schemas.google.com/g/2005'"
            + " xmlns:yt='http://gdata.youtube.com/schemas/2007'";

    /** A document whose root is one entry (a single video, a user profile). */
    private static byte[] root(java.util.function.Consumer<StringBuilder> entry) {
        StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n");
        entry.accept(sb);
        int open = sb.indexOf("<entry>");
        sb.replace(open, open + 7, "<entry" + NAMESPACES + ">");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String author(User u) {
        return "<author><name>" + esc(u.name) + "</name><uri>" + API + "/users/" + esc(u.name) + "</uri><yt:userId>"
                + esc(u.id) + "</yt:userId></author>\n";
    }

    /** A video entry; position > 0 adds yt:position (1-based place in its list). */
    private static void videoEntry(StringBuilder sb, Video v, int position) {
        String id = esc(v.id), date = DATE.format(Instant.ofEpochMilli(v.published));
        String cat = esc(v.category), title = esc(v.title), player = "http://www.youtube.com/v/" + id + "?version=3&amp;f=videos&amp;app=youtube_gdata";
        sb.append("<entry>\n<id>tag:youtube.com,2008:video:").append(id).append("</id>\n");
        sb.append("<published>").append(date).append("</published>\n<updated>").append(date).append("</updated>\n");
        sb.append("<category scheme='http://schemas.google.com/g/2005#kind' term='http://gdata.youtube.com/schemas/2007#video'/>\n");
        sb.append("<category scheme='http://gdata.youtube.com/schemas/2007/categories.cat' term='").append(cat)
                .append("' label='").append(cat).append("'/>\n");
        sb.append("<title>").append(title).append("</title>\n");
        sb.append("<content type='application/x-shockwave-flash' src='").append(player).append("'/>\n");
        sb.append("<link rel='alternate' type='text/html' href='http://www.youtube.com/watch?v=").append(id).append("&amp;feature=youtube_gdata'/>\n");
        sb.append("<link rel='http://gdata.youtube.com/schemas/2007#video.related' type='application/atom+xml' href='")
                .append(API).append("/videos/").append(id).append("/related?v=2'/>\n");
        sb.append("<link rel='self' type='application/atom+xml' href='").append(API).append("/videos/").append(id).append("?v=2'/>\n");
        sb.append(author(v.author));
        sb.append("<gd:comments><gd:feedLink rel='http://gdata.youtube.com/schemas/2007#comments' href='").append(API)
                .append("/videos/").append(id).append("/comments?v=2' countHint='").append(v.comments.size()).append("'/></gd:comments>\n");
        if (v.hasItag(22) || v.hasItag(37)) sb.append("<yt:hd/>\n");
        sb.append("<media:group>\n");
        sb.append("<media:category label='").append(cat).append("' scheme='http://gdata.youtube.com/schemas/2007/categories.cat'>")
                .append(cat).append("</media:category>\n");
        sb.append("<media:content url='").append(player).append("' type='application/x-shockwave-flash' medium='video'")
                .append(" isDefault='true' expression='full' duration='").append(v.duration).append("' yt:format='5'/>\n");
        sb.append("<media:credit role='uploader' scheme='urn:youtube' yt:display='").append(esc(v.author.display)).append("'>")
                .append(esc(v.author.name)).append("</media:credit>\n");
        sb.append("<media:description type='plain'>").append(esc(v.description)).append("</media:description>\n");
        sb.append("<media:player url='http://www.youtube.com/watch?v=").append(id).append("&amp;feature=youtube_gdata_player'/>\n");
        if (!v.regions.isEmpty())
            sb.append("<media:restriction type='country' relationship='allow'>").append(esc(String.join(" ", new java.util.TreeSet<>(v.regions))))
                    .append("</media:restriction>\n");
        sb.append("<media:thumbnail url='http://i.ytimg.com/vi/").append(id).append("/default.jpg' height='90' width='120' yt:name='default'/>\n");
        sb.append("<media:thumbnail url='http://i.ytimg.com/vi/").append(id).append("/hqdefault.jpg' height='360' width='480' yt:name='hqdefault'/>\n");
        sb.append("<media:title type='plain'>").append(title).append("</media:title>\n");
        sb.append("<yt:duration seconds='").append(v.duration).append("'/>\n");
        sb.append("<yt:uploaded>").append(date).append("</yt:uploaded>\n");
        sb.append("<yt:uploaderId>UC").append(esc(v.author.id)).append("</yt:uploaderId>\n");
        sb.append("<yt:videoid>").append(id).append("</yt:videoid>\n");
        sb.append("</media:group>\n");
        if (v.likes + v.dislikes > 0)
            sb.append("<gd:rating average='").append(String.format(Locale.ROOT, "%.2f", v.average()))
                    .append("' max='5' min='1' numRaters='").append(v.likes + v.dislikes)
                    .append("' rel='http://schemas.google.com/g/2005#overall'/>\n");
        sb.append("<yt:statistics favoriteCount='").append(v.favorites).append("' viewCount='").append(v.views).append("'/>\n");
        sb.append("<yt:rating numDislikes='").append(v.dislikes).append("' numLikes='").append(v.likes).append("'/>\n");
        if (position > 0) sb.append("<yt:position>").append(position).append("</yt:position>\n");
        sb.append("</entry>\n");
    }

    private static void commentEntry(StringBuilder sb, Comment cm, int position) {
        String date = DATE.format(Instant.ofEpochMilli(cm.published));
        String title = cm.text.length() <= 40 ? cm.text : cm.text.substring(0, 37) + "...";
        sb.append("<entry>\n<id>tag:youtube.com,2008:video:").append(esc(cm.video.id)).append(":comment:").append(esc(cm.id)).append("</id>\n");
        sb.append("<published>").append(date).append("</published>\n<updated>").append(date).append("</updated>\n");
        sb.append("<category scheme='http://schemas.google.com/g/2005#kind' term='http://gdata.youtube.com/schemas/2007#comment'/>\n");
        sb.append("<title>").append(esc(title)).append("</title>\n");
        sb.append("<content>").append(esc(cm.text)).append("</content>\n");
        sb.append(author(cm.author));
        sb.append("<yt:channelId>UC").append(esc(cm.author.id)).append("</yt:channelId>\n");
        sb.append("<yt:videoid>").append(esc(cm.video.id)).append("</yt:videoid>\n</entry>\n");
    }

    private static void playlistEntry(StringBuilder sb, Playlist p, int position) {
        String id = esc(p.id);
        sb.append("<entry>\n<id>tag:youtube.com,2008:user:").append(esc(p.owner.id)).append(":playlist:").append(id).append("</id>\n");
        sb.append("<category scheme='http://schemas.google.com/g/2005#kind' term='http://gdata.youtube.com/schemas/2007#playlistLink'/>\n");
        sb.append("<title>").append(esc(p.title)).append("</title>\n<summary/>\n");
        sb.append("<content type='application/atom+xml;type=feed' src='").append(API).append("/playlists/").append(id).append("?v=2'/>\n");
        sb.append(author(p.owner));
        sb.append("<yt:countHint>").append(p.videos.size()).append("</yt:countHint>\n");
        if (!p.videos.isEmpty()) sb.append("<media:group><media:thumbnail url='http://i.ytimg.com/vi/").append(esc(p.videos.get(0).id))
                .append("/default.jpg' height='90' width='120' yt:name='default'/></media:group>\n");
        sb.append("<yt:playlistId>").append(id).append("</yt:playlistId>\n</entry>\n");
    }

    /** The subscription id is the last ':' part of the entry id; derived from both user ids. */
    private static void subscriptionEntry(StringBuilder sb, User owner, User to) {
        // The id is a hash of the two user ids, so the same pair gets the same subscription id in
        // every run, whereas the live service issues its own.
        String subId = String.format("%016X", Catalog.hash(owner.id + ">" + to.id));
        sb.append("<entry>\n<id>tag:youtube.com,2008:user:").append(esc(owner.id)).append(":subscription:").append(subId).append("</id>\n");
        sb.append("<category scheme='http://schemas.google.com/g/2005#kind' term='http://gdata.youtube.com/schemas/2007#subscription'/>\n");
        sb.append("<category scheme='http://gdata.youtube.com/schemas/2007/subscriptiontypes.cat' term='channel'/>\n");
        sb.append("<title>").append(esc(to.display)).append("</title>\n");
        sb.append("<content type='application/atom+xml;type=feed' src='").append(API).append("/users/").append(esc(to.name)).append("/uploads?v=2'/>\n");
        sb.append(author(owner));
        sb.append("<yt:channelId>UC").append(esc(to.id)).append("</yt:channelId>\n");
        sb.append("<yt:countHint>").append(to.uploads.size()).append("</yt:countHint>\n");
        sb.append("<media:thumbnail url='http://i.ytimg.com/i/").append(esc(to.id)).append("/1.jpg'/>\n");
        sb.append("<yt:username display='").append(esc(to.display)).append("'>").append(esc(to.name)).append("</yt:username>\n</entry>\n");
    }

    private static void profileEntry(StringBuilder sb, User u, Catalog c) {
        sb.append("<entry>\n<id>tag:youtube.com,2008:user:").append(esc(u.id)).append("</id>\n");
        sb.append("<category scheme='http://schemas.google.com/g/2005#kind' term='http://gdata.youtube.com/schemas/2007#userProfile'/>\n");
        sb.append("<title>").append(esc(u.display)).append("</title>\n");
        sb.append("<link rel='http://gdata.youtube.com/schemas/2007#user.uploads' href='").append(API).append("/users/")
                .append(esc(u.name)).append("/uploads?v=2'/>\n");
        sb.append(author(u));
        sb.append("<yt:channelId>UC").append(esc(u.id)).append("</yt:channelId>\n");
        sb.append("<yt:statistics subscriberCount='").append(u.subscribers).append("' totalUploadViews='")
                .append(c.totalUploadViews(u)).append("'/>\n");
        sb.append("<media:thumbnail url='http://i.ytimg.com/i/").append(esc(u.id)).append("/1.jpg'/>\n");
        sb.append("<yt:userId>").append(esc(u.id)).append("</yt:userId>\n");
        sb.append("<yt:username display='").append(esc(u.display)).append("'>").append(esc(u.name)).append("</yt:username>\n</entry>\n");
    }

    // ------------------------------------------------------------------ watch page and media

    private static String quality(int itag) {
        return itag == 37 ? "hd1080" : itag == 22 ? "hd720" : "medium";
    }

    private static String size(int itag) {
        return itag == 37 ? "1920x1080" : itag == 22 ? "1280x720" : "640x360";
    }

    private static void watch(Req r) throws HttpError, IOException {
        String id = r.q("v");
        if (id == null || id.isEmpty()) throw new HttpError(400, "BadRequest", "Missing v");
        Video v = r.data.videos.get(id);
        if (v == null) throw new HttpError(404, "NotFound", "This video is unavailable: " + id);
        // Formats best first; inside the script every '&' of a format stands as \u0026.
        StringBuilder map = new StringBuilder(), fmts = new StringBuilder();
        for (int itag : new int[]{37, 22, 18}) {
            if (!v.hasItag(itag)) continue;
            String url = "http://www.youtube.com/videoplayback?id=" + v.id + "&itag=" + itag + "&mime=video/mp4";
            if (map.length() > 0) { map.append(','); fmts.append(','); }
            map.append("url=").append(enc(url)).append("\\u0026quality=").append(quality(itag))
                    .append("\\u0026type=").append(enc("video/mp4")).append("\\u0026itag=").append(itag);
            fmts.append(itag).append('/').append(size(itag));
        }
        String html = "<!DOCTYPE html>\n<html lang=\"en\"><head><meta charset=\"utf-8\"><title>" + esc(v.title) + " - YouTube</title></head>\n"
                + "<body>\n<div id=\"watch-headline-title\"><h1>" + esc(v.title) + "</h1></div>\n"
                + "<div id=\"player\"></div>\n"
                + "<script>var ytplayer = ytplayer || {};ytplayer.config = {\"args\": {\"video_id\": \"" + v.id
                + "\", \"title\": \"" + json(v.title) + "\", \"author\": \"" + json(v.author.name)
                + "\", \"length_seconds\": \"" + v.duration + "\", \"view_count\": \"" + v.views
                + "\", \"fmt_list\": \"" + json(fmts.toString()) + "\", \"url_encoded_fmt_stream_map\": \"" + map + "\"}};</script>\n"
                + "<p id=\"eow-description\">" + esc(v.description) + "</p>\n</body></html>\n";
        send(r.ex, 200, HTML, html.getBytes(StandardCharsets.UTF_8));
    }

    private static final Map<String, byte[]> MEDIA = new LinkedHashMap<String, byte[]>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, byte[]> e) { return size() > 6; }
    };

    /** The video's bytes for one format: an ftyp box, then a stream seeded by id and itag; about 1, 1.6 or 2.4 KB a second of video (at most 600 s). */
    static byte[] mediaBytes(Video v, int itag) {
        String key = v.id + "/" + itag;
        synchronized (MEDIA) {
            byte[] b = MEDIA.get(key);
            if (b != null) return b;
        }
        int rate = itag == 37 ? 2400 : itag == 22 ? 1600 : 1000;
        // Unlike the live service's real video, the body is an ftyp box followed by pseudo-random
        // bytes: a client can read the header and request byte ranges, but there are no frames to
        // decode. The size is 4096 + min(duration, 600) × rate. For example, a 90 s video at itag
        // 22 gives 4096 + 90 × 1600 = 148096 bytes, and a 20-minute video is cut to 600 s.
        byte[] b = new byte[4096 + Math.min(v.duration, 600) * rate];
        long x = Catalog.hash(key) | 1;
        for (int i = 0; i < b.length; i++) {
            x ^= x << 13;
            x ^= x >>> 7;
            x ^= x << 17;
            b[i] = (byte) (x >>> 24);
        }
        byte[] ftyp = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0, 'm', 'p', '4', '2', 'i', 's', 'o', 'm'};
        System.arraycopy(ftyp, 0, b, 0, ftyp.length);
        synchronized (MEDIA) {
            MEDIA.put(key, b);
        }
        return b;
    }

    private static void media(Req r) throws HttpError, IOException {
        Video v = r.q("id") == null ? null : r.data.videos.get(r.q("id"));
        int itag;
        try {
            itag = Integer.parseInt(r.q("itag") == null ? "" : r.q("itag"));
        } catch (NumberFormatException e) {
            throw new HttpError(400, "BadRequest", "Missing or bad itag");
        }
        if (v == null || !v.hasItag(itag)) throw new HttpError(404, "NotFound", "No such video or format");
        byte[] b = mediaBytes(v, itag);
        int len = b.length, from = 0, to = len - 1;
        boolean partial = false;
        String range = r.ex.getRequestHeaders().getFirst("Range");
        r.ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        // Only one range is honoured. A multi-range or malformed header gets the whole body with
        // 200, which HTTP allows in place of a multipart answer.
        if (range != null && range.trim().matches("bytes=(\\d+-\\d*|-\\d+)")) { // several ranges or bad syntax: the whole body
            String spec = range.trim().substring(6);
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    long n = Long.parseLong(spec.substring(1));
                    from = (int) Math.max(0, len - Math.min(n, len));
                } else {
                    long a = Long.parseLong(spec.substring(0, dash));
                    long z = dash == spec.length() - 1 ? len - 1 : Math.min(Long.parseLong(spec.substring(dash + 1)), len - 1);
                    if (a >= len || z < a) {
                        r.ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                        throw new HttpError(416, "RangeNotSatisfiable", "Range not satisfiable: " + range);
                    }
                    from = (int) a;
                    to = (int) z;
                }
                partial = true;
            } catch (NumberFormatException tooBig) {
                r.ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                throw new HttpError(416, "RangeNotSatisfiable", "Range not satisfiable: " + range);
            }
        }
        if (partial) r.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        byte[] body = from == 0 && to == len - 1 ? b : java.util.Arrays.copyOfRange(b, from, to + 1);
        send(r.ex, partial ? 206 : 200, "video/mp4", body);
    }

    // ------------------------------------------------------------------ thumbnails

    private static void thumbnail(Req r, String[] s) throws HttpError, IOException {
        if (s.length != 3) throw new HttpError(404, "NotFound", "Not found: " + r.path);
        String seed;
        int w, h;
        if (s[0].equals("vi")) {
            if (!r.data.videos.containsKey(s[1])) throw new HttpError(404, "NotFound", "No such video: " + s[1]);
            String name = s[2].replaceFirst("\\.(jpg|png|webp)$", "");
            switch (name) {
                case "default": case "1": case "2": case "3": w = 120; h = 90; break;
                case "mqdefault": w = 320; h = 180; break;
                case "hqdefault": case "0": w = 480; h = 360; break;
                case "sddefault": w = 640; h = 480; break;
                default: throw new HttpError(404, "NotFound", "No such thumbnail: " + s[2]);
            }
            seed = s[1];
        } else {
            User u = r.data.findUser(s[1]);
            if (u == null || !s[2].matches("1\\.(jpg|png)")) throw new HttpError(404, "NotFound", "Not found: " + r.path);
            w = 88; h = 88;
            seed = u.id;
        }
        long x = Catalog.hash(seed);
        // The real thumbnail host serves a JPEG picture from the video. Here every thumbnail is
        // one flat colour taken from the hash of the video or user id, with each channel 0x40 plus
        // at most 0xBF, so from 0x40 to 0xFF. The body is a PNG whatever extension the path names.
        int rgb = (int) (((0x40 + ((x >>> 16) & 0xBF)) << 16) | ((0x40 + ((x >>> 8) & 0xBF)) << 8) | (0x40 + (x & 0xBF)));
        // application/octet-stream: the JDK's URL.getContent() turns image/* into an ImageProducer,
        // and VideoThumbView reads the content as an InputStream
        send(r.ex, 200, "application/octet-stream", png(w, h, rgb));
    }

    /** A w x h PNG of one colour (8-bit RGB, no interlace). */
    static byte[] png(int w, int h, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + 3 * w];
            for (int i = 0; i < w; i++) {
                row[1 + 3 * i] = (byte) (rgb >> 16);
                row[2 + 3 * i] = (byte) (rgb >> 8);
                row[3 + 3 * i] = (byte) rgb;
            }
            for (int y = 0; y < h; y++) z.write(row);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        byte[] ihdr = {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0};
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        int n = data.length;
        out.write(n >>> 24); out.write(n >>> 16); out.write(n >>> 8); out.write(n);
        out.write(t, 0, 4);
        out.write(data, 0, n);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write((int) (c >>> 24)); out.write((int) (c >>> 16)); out.write((int) (c >>> 8)); out.write((int) c);
    }

    // ------------------------------------------------------------------ sign-in (a plain stand-in)

    private static String random(String prefix, int n) {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(prefix);
        for (int i = 0; i < n; i++) sb.append(abc.charAt(RANDOM.nextInt(abc.length())));
        return sb.toString();
    }

    private static Map<String, String> params(Req r) throws IOException {
        Map<String, String> m = new LinkedHashMap<>(r.q);
        if ("POST".equals(r.method)) {
            String body = new String(r.ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (Map.Entry<String, String> e : form(body.trim()).entrySet()) m.putIfAbsent(e.getKey(), e.getValue());
        }
        return m;
    }

    /**
     * No password form: the page signs in the user named by login_hint, else the data file's
     * account, and shows a fresh code (valid 10 minutes, once) in its title, "Success code=CODE",
     * as the out-of-band redirect does. The code holds no space and no '='.
     */
    private static void authPage(Req r) throws HttpError, IOException {
        // Google's page asks the person to sign in and consent. This one issues a code at once for
        // the login_hint user, or for the file's account when there is no hint, and checks
        // client_id, redirect_uri and scope only for being present.
        Map<String, String> p = params(r);
        if (!"code".equals(p.get("response_type")))
            throw new HttpError(400, "unsupported_response_type", "response_type must be code");
        for (String k : new String[]{"client_id", "redirect_uri", "scope"}) {
            if (p.get(k) == null || p.get(k).trim().isEmpty()) throw new HttpError(400, "invalid_request", "Missing " + k);
        }
        User u = p.get("login_hint") != null ? r.data.findUser(p.get("login_hint")) : r.data.account;
        if (u == null) throw new HttpError(400, "invalid_request", "Unknown account " + p.get("login_hint"));
        String code = random("4/", 32);
        CODES.put(code, new Grant(u.name, System.currentTimeMillis() + 600_000L, p.get("redirect_uri")));
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Success code=" + code + "</title></head>\n"
                + "<body><p>Signed in as " + esc(u.display) + ". Please copy this code, switch to your application and paste it there:</p>\n"
                + "<input id=\"code\" type=\"text\" readonly value=\"" + code + "\"></body></html>\n";
        r.ex.getResponseHeaders().set("Cache-Control", "no-store");
        send(r.ex, 200, HTML, html.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * YouTubeService reads the answer by position: split on ',', field 0 the access token, field
     * 2 the lifetime, field 3 the refresh token, each the part after ':' without quotes, and cuts
     * at a line break. So: one field a line, in this order, no spaces, no ',' or ':' inside values,
     * the closing brace on a line of its own.
     */
    private static void token(Req r) throws HttpError, IOException {
        Map<String, String> p = params(r);
        String grant = p.get("grant_type");
        if (grant == null) throw new HttpError(400, "invalid_request", "Missing grant_type");
        long lifetime = 3600L;
        String user, refresh = null;
        switch (grant) {
            case "authorization_code": {
                String code = p.get("code") == null ? "" : p.get("code").trim();
                if (p.get("client_id") == null || p.get("client_id").isEmpty()) throw new HttpError(400, "invalid_request", "Missing client_id");
                Grant g = CODES.remove(code);
                if (g == null || !g.live()) throw new HttpError(400, "invalid_grant", "Invalid or used code");
                String redirect = p.get("redirect_uri");
                if (redirect != null && g.redirect != null && !redirect.equals(g.redirect))
                    throw new HttpError(400, "redirect_uri_mismatch", "redirect_uri differs from the authorization request");
                user = g.user;
                // Refresh tokens issued here never expire and cannot be revoked, unlike Google's,
                // which can be revoked; each one lasts as long as the JVM.
                refresh = random("1/", 43);
                REFRESH.put(refresh, user);
                break;
            }
            case "refresh_token": {
                String token = p.get("refresh_token") == null ? "" : p.get("refresh_token").trim();
                user = REFRESH.get(token);
                if (user == null) throw new HttpError(400, "invalid_grant", "Invalid refresh token");
                break;
            }
            default:
                throw new HttpError(400, "unsupported_grant_type", "Unsupported grant_type " + grant);
        }
        String access = random("ya29.", 40);
        ACCESS.put(access, new Grant(user, System.currentTimeMillis() + lifetime * 1000L, null));
        StringBuilder sb = new StringBuilder("{\n");
        sb.append("\"access_token\":\"").append(access).append("\",\n");
        sb.append("\"token_type\":\"Bearer\",\n");
        sb.append("\"expires_in\":").append(lifetime);
        if (refresh != null) sb.append(",\n\"refresh_token\":\"").append(refresh).append('"');
        sb.append("\n}\n");
        r.ex.getResponseHeaders().set("Cache-Control", "no-store");
        send(r.ex, 200, JSON, sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ escaping

    static String esc(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '\'': sb.append("&apos;"); break;
                case '"': sb.append("&quot;"); break;
                default:
                    if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') sb.append(c);
            }
        }
        return sb.toString();
    }

    /** A JSON string body, ASCII only and safe inside a script element. */
    static String json(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e || c == '<' || c == '>' || c == '&') sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
