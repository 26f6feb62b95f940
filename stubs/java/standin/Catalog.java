/*
 * Part of the stand-in for servers that cannot be had here (the YouTube Data API v2, the YouTube
 * watch page and its media, i.ytimg.com thumbnails and Google's OAuth endpoints); see
 * StandInServer. This class holds the data read from stubs/standin/videos.txt (its format is
 * described at the top of that file) and computes the lists the server answers with: search,
 * standard feeds, related videos, uploads, playlists, an account's lists and recommendations.
 * Plain JDK only; immutable once loaded.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The server accepts only GET and HEAD on the feeds. Unlike the live API, which also took writes
 * such as new favourites, comments or subscriptions, the loaded data never changes, so every list
 * here depends only on the file and the request.
 */
final class Catalog {

    static final class User {
        String name, id, display;
        boolean account;
        final List<Video> uploads = new ArrayList<>();
        final List<Playlist> playlists = new ArrayList<>();
        final List<User> subscriptions = new ArrayList<>();
        final List<Video> favorites = new ArrayList<>();
        final List<Video> watchLater = new ArrayList<>();
        final List<Watch> history = new ArrayList<>();
        int subscribers;
    }

    static final class Video {
        String id, category, title, description;
        User author;
        Set<String> regions; // empty: everywhere
        long published;      // epoch ms
        int duration;        // seconds
        long views, likes, dislikes, favorites;
        int[] itags;
        final List<Comment> comments = new ArrayList<>();
        List<String> titleWords, descWords;

        /** 1..5 like the v2 gd:rating average; 0 without votes. */
        double average() {
            long n = likes + dislikes;
            return n == 0 ? 0 : 1 + 4.0 * likes / n;
        }

        /** Ranking score for "rating": the like ratio smoothed so a handful of votes ranks low. */
        double ratingScore() {
            return (likes + 1.0) / (likes + dislikes + 2.0);
        }

        boolean inRegion(String region) {
            return region == null || regions.isEmpty() || regions.contains(region.toUpperCase(Locale.ROOT));
        }

        boolean hasItag(int itag) {
            for (int i : itags) if (i == itag) return true;
            return false;
        }
    }

    static final class Playlist {
        String id, title;
        User owner;
        final List<Video> videos = new ArrayList<>();
    }

    static final class Comment {
        String id, text;
        Video video;
        User author;
        long published;
    }

    static final class Watch {
        final Video video;
        final long at;
        Watch(Video video, long at) { this.video = video; this.at = at; }
    }

    /** The standard feed ids this stand-in computes. */
    static final List<String> STANDARD_FEEDS = Arrays.asList(
            "most_viewed", "top_rated", "most_recent", "most_popular", "most_discussed", "top_favorites");

    private static final Pattern VIDEO_ID = Pattern.compile("[A-Za-z0-9_-]{11}");
    private static final Pattern USER_ID = Pattern.compile("[A-Za-z0-9_-]{22}");
    private static final Pattern REGION = Pattern.compile("[A-Za-z]{2}");
    private static final Set<Integer> KNOWN_ITAGS = new HashSet<>(Arrays.asList(18, 22, 37));

    final Map<String, Video> videos = new LinkedHashMap<>();
    final Map<String, Playlist> playlists = new LinkedHashMap<>();
    private final Map<String, User> usersByName = new LinkedHashMap<>(); // key: lower-case name
    private final Map<String, User> usersById = new HashMap<>();
    private final Map<String, Comment> commentsById = new HashMap<>();
    User account;
    /** Reference "now" of the data: a day after its newest video (used by most_popular). */
    long reference;

    // ------------------------------------------------------------------ loading

    static Catalog load(Path file) throws IOException {
        Catalog c = new Catalog();
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        // users first, so the other records can refer to any of them wherever they stand
        for (int pass = 0; pass < 2; pass++) {
            for (int n = 0; n < lines.size(); n++) {
                String line = lines.get(n).trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\\|", -1);
                boolean isUser = f[0].equals("user");
                if ((pass == 0) != isUser) continue;
                try {
                    c.record(f);
                } catch (RuntimeException e) {
                    throw new IOException(file + ":" + (n + 1) + ": " + e.getMessage(), e);
                }
            }
        }
        if (c.account == null) throw new IOException(file + ": no user is marked 'account'");
        long newest = 0;
        for (Video v : c.videos.values()) newest = Math.max(newest, v.published);
        // The live service judges popularity against the present moment. Here "now" is fixed one
        // day after the newest video, so most_popular gives the same order whenever it runs.
        c.reference = newest + 86_400_000L;
        return c;
    }

    private void record(String[] f) {
        switch (f[0]) {
            case "user": {
                need(f, 4, 5);
                User u = new User();
                u.name = f[1];
                u.id = check(USER_ID, f[2], "user id");
                u.display = f[3];
                u.account = f.length == 5 && f[4].equals("account");
                if (f.length == 5 && !u.account) throw new IllegalArgumentException("unknown user flag " + f[4]);
                if (u.name.isEmpty() || u.name.equalsIgnoreCase("default") || !u.name.matches("[A-Za-z0-9_.-]+"))
                    throw new IllegalArgumentException("bad user name " + u.name);
                if (usersByName.put(key(u.name), u) != null || usersById.put(u.id, u) != null)
                    throw new IllegalArgumentException("duplicate user " + u.name);
                if (u.account) {
                    if (account != null) throw new IllegalArgumentException("two users are marked 'account'");
                    account = u;
                }
                break;
            }
            case "video": {
                need(f, 14, 14);
                Video v = new Video();
                v.id = check(VIDEO_ID, f[1], "video id");
                v.author = user(f[2]);
                v.category = f[3];
                v.regions = new HashSet<>();
                if (!f[4].equals("*")) {
                    for (String r : f[4].split(",")) v.regions.add(check(REGION, r.trim(), "region").toUpperCase(Locale.ROOT));
                }
                v.published = time(f[5]);
                v.duration = duration(f[6]);
                v.views = count(f[7]);
                v.likes = count(f[8]);
                v.dislikes = count(f[9]);
                v.favorites = count(f[10]);
                String[] it = f[11].split(",");
                v.itags = new int[it.length];
                for (int i = 0; i < it.length; i++) {
                    v.itags[i] = Integer.parseInt(it[i].trim());
                    if (!KNOWN_ITAGS.contains(v.itags[i])) throw new IllegalArgumentException("unknown itag " + it[i]);
                }
                v.title = f[12];
                v.description = f[13];
                v.titleWords = words(v.title);
                v.descWords = words(v.description);
                if (videos.put(v.id, v) != null) throw new IllegalArgumentException("duplicate video " + v.id);
                v.author.uploads.add(v);
                break;
            }
            case "playlist": {
                need(f, 5, 5);
                Playlist p = new Playlist();
                p.id = check(Pattern.compile("PL[A-Za-z0-9_-]{10,32}"), f[1], "playlist id");
                p.owner = user(f[2]);
                p.title = f[3];
                for (String id : f[4].split(",")) p.videos.add(video(id.trim()));
                if (playlists.put(p.id, p) != null) throw new IllegalArgumentException("duplicate playlist " + p.id);
                p.owner.playlists.add(p);
                break;
            }
            case "subscription": {
                need(f, 3, 3);
                User u = user(f[1]), to = user(f[2]);
                if (u == to || u.subscriptions.contains(to)) throw new IllegalArgumentException("bad subscription");
                u.subscriptions.add(to);
                to.subscribers++;
                break;
            }
            case "favorite":
                need(f, 3, 3);
                user(f[1]).favorites.add(video(f[2]));
                break;
            case "watchlater":
                need(f, 3, 3);
                user(f[1]).watchLater.add(video(f[2]));
                break;
            case "history":
                need(f, 4, 4);
                user(f[1]).history.add(new Watch(video(f[2]), time(f[3])));
                break;
            case "comment": {
                need(f, 5, 5);
                Comment cm = new Comment();
                cm.video = video(f[1]);
                cm.author = user(f[2]);
                cm.published = time(f[3]);
                cm.text = f[4];
                // Comment ids are a hash of the video id and the comment's place among that
                // video's comments, so they are the same on every load; the live service assigns
                // its own ids.
                cm.id = Long.toHexString(hash(cm.video.id + "/" + cm.video.comments.size())).toUpperCase(Locale.ROOT);
                if (commentsById.put(cm.id, cm) != null) throw new IllegalArgumentException("comment id clash");
                cm.video.comments.add(cm);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown record kind " + f[0]);
        }
    }

    private static void need(String[] f, int min, int max) {
        if (f.length < min || f.length > max)
            throw new IllegalArgumentException(f[0] + " needs " + min + (max != min ? "-" + max : "") + " fields, has " + f.length);
    }

    private static String check(Pattern p, String s, String what) {
        if (!p.matcher(s).matches()) throw new IllegalArgumentException("bad " + what + " '" + s + "'");
        return s;
    }

    private User user(String name) {
        User u = usersByName.get(key(name));
        if (u == null) throw new IllegalArgumentException("unknown user " + name);
        return u;
    }

    private Video video(String id) {
        Video v = videos.get(id);
        if (v == null) throw new IllegalArgumentException("unknown video " + id);
        return v;
    }

    private static long time(String s) {
        return Instant.parse(s.trim()).toEpochMilli();
    }

    private static long count(String s) {
        long n = Long.parseLong(s.trim());
        if (n < 0) throw new IllegalArgumentException("negative count " + s);
        return n;
    }

    private static int duration(String s) {
        int total = 0;
        for (String part : s.trim().split(":")) total = total * 60 + Integer.parseInt(part);
        return total;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /** FNV-1a, 64 bit: a stable hash for ids, colours and media bytes. */
    static long hash(String s) {
        long h = 0xcbf29ce484222325L;
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            h ^= (b & 0xff);
            h *= 0x100000001b3L;
        }
        return h;
    }

    /** Lower-case words without accents: "Café au-lait!" gives [cafe, au, lait]. */
    static List<String> words(String text) {
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String w : plain.split("[^\\p{L}\\p{N}]+")) if (!w.isEmpty()) out.add(w);
        return out;
    }

    // ------------------------------------------------------------------ look-ups

    /** By user name (any case) or by user id, with or without the "UC" channel prefix. */
    User findUser(String nameOrId) {
        if (nameOrId == null) return null;
        User u = usersByName.get(key(nameOrId));
        if (u == null) u = usersById.get(nameOrId);
        if (u == null && nameOrId.startsWith("UC")) u = usersById.get(nameOrId.substring(2));
        return u;
    }

    List<Video> all() {
        return new ArrayList<>(videos.values());
    }

    // ------------------------------------------------------------------ orders

    static final Comparator<Video> BY_VIEWS = Comparator.comparingLong((Video v) -> v.views).reversed();
    static final Comparator<Video> BY_DATE = Comparator.comparingLong((Video v) -> v.published).reversed();
    static final Comparator<Video> BY_RATING = Comparator.comparingDouble(Video::ratingScore).reversed()
            .thenComparing(Comparator.comparingLong((Video v) -> v.likes + v.dislikes).reversed());

    private static List<Video> sorted(List<Video> list, Comparator<Video> order) {
        list.sort(order.thenComparing(BY_VIEWS).thenComparing(v -> v.id));
        return list;
    }

    // ------------------------------------------------------------------ queries

    /**
     * /feeds/api/videos: every word of q (title or description; "-word" excludes), the category
     * ("A|B" for either) and the region filter, then the order: relevance, published, viewCount
     * or rating. Relevance is the number of matches, title matches counting three times.
     */
    List<Video> search(String q, String category, String region, String orderby) {
        // The live search covers the whole site; here only the file's videos are searched. A video
        // is kept only when every wanted word matches its title or description.
        List<String> want = new ArrayList<>(), not = new ArrayList<>();
        if (q != null) {
            for (String token : q.trim().split("\\s+")) {
                boolean neg = token.startsWith("-") && token.length() > 1;
                List<String> ws = words(neg ? token.substring(1) : token);
                (neg ? not : want).addAll(ws);
            }
        }
        Set<String> cats = new HashSet<>();
        if (category != null && !category.trim().isEmpty()) {
            for (String c : category.split("[|,]")) cats.add(key(c.trim()));
        }
        Map<Video, Integer> score = new HashMap<>();
        List<Video> out = new ArrayList<>();
        for (Video v : videos.values()) {
            if (!v.inRegion(region)) continue;
            if (!cats.isEmpty() && !cats.contains(key(v.category))) continue;
            int total = 0;
            boolean ok = true;
            for (String w : want) {
                int s = 3 * matches(v.titleWords, w) + matches(v.descWords, w);
                if (s == 0) { ok = false; break; }
                total += s;
            }
            for (String w : not) {
                if (matches(v.titleWords, w) + matches(v.descWords, w) > 0) { ok = false; break; }
            }
            if (!ok) continue;
            score.put(v, total);
            out.add(v);
        }
        Comparator<Video> order;
        switch (orderby == null ? "relevance" : orderby) {
            case "published": order = BY_DATE; break;
            case "viewCount": order = BY_VIEWS; break;
            case "rating": order = BY_RATING; break;
            default: order = Comparator.comparingInt((Video v) -> score.get(v)).reversed(); break;
        }
        return sorted(out, order);
    }

    /** A query word matches a word that equals it or, for words of 4+ letters, starts with it. */
    private static int matches(List<String> words, String w) {
        int n = 0;
        for (String t : words) if (t.equals(w) || (w.length() >= 4 && t.startsWith(w))) n++;
        return n;
    }

    /**
     * A standard feed, "feed" or "feed_Category" (e.g. most_viewed_Music), filtered by region
     * (null: everywhere); null when the feed id is not one of STANDARD_FEEDS.
     */
    List<Video> standardFeed(String feed, String region) {
        String category = null;
        if (!STANDARD_FEEDS.contains(feed)) {
            int cut = feed.lastIndexOf('_');
            if (cut < 0 || !STANDARD_FEEDS.contains(feed.substring(0, cut))) return null;
            category = feed.substring(cut + 1);
            feed = feed.substring(0, cut);
        }
        List<Video> list = new ArrayList<>();
        for (Video v : videos.values()) {
            if (v.inRegion(region) && (category == null || v.category.equalsIgnoreCase(category))) list.add(v);
        }
        switch (feed) {
            case "most_viewed": return sorted(list, BY_VIEWS);
            case "top_rated": return sorted(list, BY_RATING);
            case "most_recent": return sorted(list, BY_DATE);
            case "most_discussed":
                return sorted(list, Comparator.comparingInt((Video v) -> v.comments.size()).reversed());
            case "top_favorites":
                return sorted(list, Comparator.comparingLong((Video v) -> v.favorites).reversed());
            // A video with 1000 views published 9 days before the reference scores 1000 / (1 + 9)
            // = 100. One with the same views published on the reference day scores 1000, so newer
            // videos rank higher for equal views.
            case "most_popular":
                // views a day since publication, as of the data's reference day
                return sorted(list, Comparator.comparingDouble((Video v) ->
                        v.views / (1.0 + (reference - v.published) / 86_400_000.0)).reversed());
            default: return null;
        }
    }

    /** Videos sharing the category or the author: both first, then shared title words, then views. */
    List<Video> related(Video of) {
        Map<Video, Integer> score = new HashMap<>();
        List<Video> out = new ArrayList<>();
        Set<String> words = new HashSet<>(of.titleWords);
        for (Video v : videos.values()) {
            if (v == of) continue;
            boolean cat = v.category.equalsIgnoreCase(of.category), author = v.author == of.author;
            if (!cat && !author) continue;
            int s = (cat ? 10 : 0) + (author ? 10 : 0);
            for (String w : new HashSet<>(v.titleWords)) if (w.length() > 3 && words.contains(w)) s++;
            score.put(v, s);
            out.add(v);
        }
        return sorted(out, Comparator.comparingInt((Video v) -> score.get(v)).reversed());
    }

    List<Video> uploads(User u) {
        return sorted(new ArrayList<>(u.uploads), BY_DATE);
    }

    List<Comment> comments(Video v) {
        List<Comment> list = new ArrayList<>(v.comments);
        list.sort(Comparator.comparingLong((Comment c) -> c.published).reversed());
        return list;
    }

    /** Most recently added first. */
    static <T> List<T> newestFirst(List<T> list) {
        List<T> copy = new ArrayList<>(list);
        Collections.reverse(copy);
        return copy;
    }

    List<Video> history(User u) {
        List<Watch> ws = new ArrayList<>(u.history);
        ws.sort(Comparator.comparingLong((Watch w) -> w.at).reversed());
        List<Video> out = new ArrayList<>();
        for (Watch w : ws) if (!out.contains(w.video)) out.add(w.video);
        return out;
    }

    /** Uploads of the users u subscribes to, newest first. */
    List<Video> newSubscriptionVideos(User u) {
        List<Video> out = new ArrayList<>();
        for (User s : u.subscriptions) out.addAll(s.uploads);
        return sorted(out, BY_DATE);
    }

    /**
     * Videos u has not watched, favourited or uploaded, scored by how often u watched or
     * favourited their category (2 each) and their author (1 each), plus 3 for a subscribed
     * author; only videos scoring above 0, best first, then by views.
     */
    List<Video> recommendations(User u) {
        Map<String, Integer> catWeight = new HashMap<>();
        Map<User, Integer> authorWeight = new HashMap<>();
        Set<Video> seen = new HashSet<>(u.uploads);
        List<Video> liked = new ArrayList<>(u.favorites);
        for (Watch w : u.history) liked.add(w.video);
        for (Video v : liked) {
            seen.add(v);
            catWeight.merge(key(v.category), 2, Integer::sum);
            authorWeight.merge(v.author, 1, Integer::sum);
        }
        for (User s : u.subscriptions) authorWeight.merge(s, 3, Integer::sum);
        Map<Video, Integer> score = new HashMap<>();
        List<Video> out = new ArrayList<>();
        for (Video v : videos.values()) {
            if (seen.contains(v) || v.author == u) continue;
            int s = catWeight.getOrDefault(key(v.category), 0) + authorWeight.getOrDefault(v.author, 0);
            if (s <= 0) continue;
            score.put(v, s);
            out.add(v);
        }
        return sorted(out, Comparator.comparingInt((Video v) -> score.get(v)).reversed());
    }

    long totalUploadViews(User u) {
        long n = 0;
        for (Video v : u.uploads) n += v.views;
        return n;
    }
}
