// Stand-in for the video portal's HTTP API (for tests and the example run). A JDK HttpServer on a
// free loopback port that the JVM uses as its HTTP proxy (http.proxyHost/http.proxyPort), so the
// app's URLs reach it unchanged. It answers /coral_api/... on www.video-portal.example and
// api.videoapp.example from the data in portal-data.json, serves the images, media files and
// video pages that its replies name, and answers 404 to anything else.
package tv.renvalio.portal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in portal. {@link #start()} before the app, {@link #stop()} after; {@link #reset()}
 * reloads the data between tests. State the run changed is read through the accessors.
 */
public final class PortalServer {

    /** The data file, relative to the project root (tests and the example run there). */
    public static final String DATA_FILE = "stubs/tv/renvalio/portal/portal-data.json";

    private static final String PLAYER = "intent://tv.renvalio.android.app.VideoPlayerActivity";
    private static final String YOUKU_PLAYER = "intent://tv.renvalio.android.app.YoukuVideoPlayerActivity";
    private static final String WEB_VIDEO = "intent://tv.renvalio.android.app.WebVideoActivity";

    private static HttpServer server;
    private static PortalData data;
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private PortalServer() {
    }

    /* ---- public API ---- */

    /** Starts the server (once) with fresh data, makes it the JVM's HTTP proxy, returns its port. */
    public static synchronized int start() throws IOException {
        if (server == null) {
            reset();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", PortalServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "portal-server");
                t.setDaemon(true);
                return t;
            }));
            // Started from a daemon thread, so that its dispatcher thread is a daemon too and a
            // run that forgets stop() still ends.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        System.clearProperty("http.nonProxyHosts");
        return port();
    }

    /** Stops the server and clears the proxy settings. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    public static synchronized int port() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    /** Reloads the data file: every vote, follow, watch and feedback of the run is forgotten. */
    public static void reset() throws IOException {
        File file = new File(System.getProperty("portal.data", DATA_FILE));
        InputStream in = file.exists() ? new FileInputStream(file)
                : PortalServer.class.getResourceAsStream("portal-data.json");
        if (in == null) {
            throw new IOException("No portal data at " + file.getAbsolutePath());
        }
        try {
            PortalData fresh = new PortalData(in);
            synchronized (PortalServer.class) {
                data = fresh;
            }
        } finally {
            in.close();
        }
        requests.clear();
    }

    /** Every request so far, as "METHOD url". */
    public static List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    /** Feedback texts received, oldest first. */
    public static synchronized List<String> feedback() {
        return new ArrayList<String>(data.feedback);
    }

    /** Video ids reported watched, oldest first. */
    public static synchronized List<String> watchedVideoIds() {
        return new ArrayList<String>(data.watches);
    }

    /** The series' id is followed (a video of it was watched and it was not unfollowed since). */
    public static synchronized boolean isFollowed(String seriesId) {
        return data.follows.containsKey(seriesId);
    }

    /** Votes of a series tag, or null when the series has no such tag. */
    public static synchronized Integer voteCount(String seriesId, String tagId) {
        for (JsonNode st : data.series.get(seriesId).get("seriesTags")) {
            if (st.get("tagId").asText().equals(tagId)) {
                return st.get("voteCount").asInt();
            }
        }
        return null;
    }

    /** The id of the tag of that name, or null. */
    public static synchronized String tagId(String name) {
        ObjectNode tag = data.tagByIdOrName(name);
        return tag == null || !tag.get("name").asText().equals(name) ? null : tag.get("id").asText();
    }

    /** The series' videos as the server knows them (id → play kind). */
    public static synchronized Map<String, String> playKinds(String seriesId) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        for (JsonNode v : data.series.get(seriesId).get("videos")) {
            out.put(v.get("id").asText(), data.kind((ObjectNode) v));
        }
        return out;
    }

    /** The number of sections of a video's media. */
    public static synchronized int sectionCount(String videoId) {
        return data.sections(data.videos.get(videoId));
    }

    /* ---- HTTP ---- */

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            }
            String path = uri.getRawPath();
            Map<String, String> query = parseQuery(uri.getRawQuery());
            requests.add(exchange.getRequestMethod() + " http://" + host + uri.getRawPath()
                    + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
            if ((host.equals("www.video-portal.example") || host.equals("api.videoapp.example"))
                    && path.startsWith("/coral_api/")) {
                Object reply;
                synchronized (PortalServer.class) {
                    reply = api(exchange.getRequestMethod(), path.substring("/coral_api/".length()), query);
                }
                if (reply instanceof Integer) {
                    send(exchange, (Integer) reply, "application/json", ("{\"status\":" + reply + "}").getBytes());
                } else {
                    send(exchange, 200, "application/json; charset=utf-8", PortalData.JSON.writeValueAsBytes(reply));
                }
            } else if (host.equals("img.video-portal.example") && path.endsWith(".png")) {
                send(exchange, 200, "image/png", PortalMedia.png(path));
            } else if (host.equals("media.video-portal.example")) {
                media(exchange, path, query);
            } else {
                page(exchange, host, path);
            }
        } catch (RuntimeException | Error e) {
            e.printStackTrace();
            if (exchange.getResponseCode() < 0) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                if (!part.isEmpty()) {
                    int eq = part.indexOf('=');
                    out.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return out;
    }

    /** A comma list parameter; empty (also for "null") when absent. */
    private static List<String> list(Map<String, String> query, String name) {
        String value = query.get(name);
        if (value == null || value.isEmpty() || value.equals("null")) {
            return new ArrayList<String>();
        }
        return new ArrayList<String>(Arrays.asList(value.split(",")));
    }

    private static int number(Map<String, String> query, String name, int fallback) {
        try {
            return Integer.parseInt(query.get(name));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** A page (offset, limit) of the list. */
    private static ArrayNode page(List<? extends JsonNode> all, Map<String, String> query) {
        int offset = Math.max(0, number(query, "offset", 0));
        int limit = number(query, "limit", 20);
        ArrayNode out = PortalData.JSON.createArrayNode();
        for (int i = offset; i < all.size() && (limit < 0 || i < offset + limit); i++) {
            out.add(all.get(i));
        }
        return out;
    }

    private static final Pattern SERIES = Pattern.compile("series/([^/]+)(/.*)?");
    private static final Pattern TAG = Pattern.compile("tag/([^/]+)(/.*)?");
    private static final Pattern VIDEO_WATCH = Pattern.compile("video/([^/]+)/watch/?");
    private static final Pattern PARTICIPATED = Pattern.compile("device/([^/]+)/tag/participated/?");
    private static final Pattern CONFIG = Pattern.compile("config/([^/]+)/?");

    /** The reply to an API call: a JSON tree, or an HTTP status for an error. */
    private static Object api(String method, String rawPath, Map<String, String> query) {
        String path = URLDecoder.decode(rawPath, StandardCharsets.UTF_8);
        Matcher m;
        if (method.equals("PUT")) {
            if (path.equals("tag") || path.equals("tag/")) {
                return newTag(query);
            } else if (path.equals("feedback") || path.equals("feedback/")) {
                String text = query.get("text");
                if (text == null || text.trim().isEmpty()) {
                    return 400;
                }
                data.feedback.add(text);
                ObjectNode out = PortalData.JSON.createObjectNode();
                out.put("id", data.newId("feedback"));
                out.put("text", text);
                return out;
            }
            return 404;
        }
        if (path.matches("series/search/?")) {
            return searchSeries(query);
        } else if (path.matches("tag/search/?")) {
            return searchTags(query);
        } else if (path.matches("tag/actors/?")) {
            return page(sortedTags(3, null), query);
        } else if (path.matches("tag/featured/?")) {
            return page(sortedTags(-1, query.containsKey("key") ? query.get("key") : ""), query);
        } else if (path.matches("video/play_selection/?")) {
            return playSelection(list(query, "videoIds"), list(query, "playableUrlPrefixes"));
        } else if (path.matches("video/parse_play_url/?")) {
            return parsePlayUrl(list(query, "videoIds"), number(query, "quality", data.defaultQuality));
        } else if (path.matches("video/javascript_parse_code/?")) {
            return parseJavascript(list(query, "videoIds"));
        } else if (path.matches("video/download_url/?")) {
            return downloadUrls(list(query, "videoIds"));
        } else if ((m = VIDEO_WATCH.matcher(path)).matches()) {
            return watch(m.group(1));
        } else if ((m = PARTICIPATED.matcher(path)).matches()) {
            return participated(query);
        } else if ((m = CONFIG.matcher(path)).matches()) {
            JsonNode config = data.configs.get(m.group(1));
            return config == null ? (Object) 404 : config;
        } else if ((m = SERIES.matcher(path)).matches()) {
            return seriesCall(data.series.get(m.group(1)), m.group(2) == null ? "/" : m.group(2), query);
        } else if ((m = TAG.matcher(path)).matches()) {
            return tagCall(data.tagByIdOrName(m.group(1)), m.group(2) == null ? "/" : m.group(2), query);
        }
        return 404;
    }

    private static Object searchSeries(Map<String, String> query) {
        String q = query.containsKey("q") ? query.get("q").toLowerCase() : "";
        List<String> tagNames = list(query, "tags");
        List<ObjectNode> found = new ArrayList<ObjectNode>();
        for (ObjectNode s : data.series.values()) {
            boolean ok = q.isEmpty() || s.get("name").asText().toLowerCase().contains(q)
                    || s.path("intro").asText().toLowerCase().contains(q)
                    || s.path("alias").toString().toLowerCase().contains(q);
            for (String name : tagNames) {
                ok &= data.hasTagNamed(s, name);
            }
            if (ok) {
                found.add(data.seriesJson(s, false));
            }
        }
        return page(found, query);
    }

    private static Object seriesCall(ObjectNode s, String rest, Map<String, String> query) {
        if (s == null) {
            return 404;
        }
        String id = s.get("id").asText();
        Matcher m;
        if (rest.equals("/")) {
            ObjectNode out = data.seriesJson(s, true);
            List<String> types = list(query, "seriesTags_t");
            if (query.containsKey("seriesTags_t") || query.containsKey("seriesTags_limit")) {
                List<ObjectNode> sts = seriesTagsOfSeries(s, Arrays.asList("0"));
                ArrayNode chosen = out.putArray("seriesTags");
                int limit = number(query, "seriesTags_limit", Integer.MAX_VALUE);
                for (ObjectNode st : sts) {
                    if (chosen.size() < limit && (types.isEmpty() || types.contains(st.get("tag").path("t").asText()))) {
                        chosen.add(st);
                    }
                }
            }
            return out;
        } else if (rest.matches("/series_tag/?")) {
            List<String> statuses = query.containsKey("status") ? list(query, "status") : Arrays.asList("0");
            return page(seriesTagsOfSeries(s, statuses), query);
        } else if (rest.matches("/unfollow/?")) {
            data.follows.remove(id);
            ObjectNode out = data.activity("unfollow");
            out.put("seriesId", id);
            return out;
        } else if (rest.matches("/tag/vote/?")) {
            String name = query.get("name");
            int type = number(query, "type", -1);
            if (name == null || name.isEmpty() || name.equals("null")) {
                return 400;
            }
            ObjectNode tag = null;
            for (ObjectNode t : data.tags.values()) {
                if (t.get("name").asText().equals(name) && t.path("t").asInt(-1) == type) {
                    tag = t;
                }
            }
            if (tag == null) {
                tag = data.newTag(name, type, new ArrayList<String>(), null);
            }
            return voted(s, tag.get("id").asText(), 1);
        } else if ((m = Pattern.compile("/tag/([^/]+)/(vote|unvote)/?").matcher(rest)).matches()) {
            if (!data.tags.containsKey(m.group(1))) {
                return 404;
            }
            return voted(s, m.group(1), m.group(2).equals("vote") ? 1 : -1);
        }
        return 404;
    }

    private static Object voted(ObjectNode s, String tagId, int delta) {
        ObjectNode st = data.vote(s, tagId, delta);
        if (st == null) {
            return 404;
        }
        ObjectNode out = data.activity(delta > 0 ? "vote" : "unvote");
        out.put("seriesId", s.get("id").asText());
        out.put("tagId", tagId);
        out.put("voteCount", st.get("voteCount").asInt());
        return out;
    }

    /** The series' tags of the statuses given, most votes first. */
    private static List<ObjectNode> seriesTagsOfSeries(ObjectNode s, List<String> statuses) {
        List<ObjectNode> out = new ArrayList<ObjectNode>();
        for (JsonNode st : s.get("seriesTags")) {
            if (statuses.isEmpty() || statuses.contains(String.valueOf(st.path("status").asInt(0)))) {
                out.add(data.seriesTagJson(s, st));
            }
        }
        out.sort((a, b) -> b.get("voteCount").asInt() - a.get("voteCount").asInt());
        return out;
    }

    private static Object tagCall(ObjectNode tag, String rest, Map<String, String> query) {
        if (tag == null) {
            return 404;
        }
        List<String> categories = list(query, "seriesCategories");
        if (rest.equals("/")) {
            return data.tagJson(tag, true, categories);
        } else if (rest.matches("/series_tag/?")) {
            return page(data.seriesTagsOfTag(tag.get("id").asText(), categories), query);
        }
        return 404;
    }

    /** Tags of a type (or all, type -1), or the featured ones for a key ("" = any key); most votes first. */
    private static List<ObjectNode> sortedTags(int type, String featuredKey) {
        List<ObjectNode> out = new ArrayList<ObjectNode>();
        for (ObjectNode tag : data.tags.values()) {
            boolean featured = featuredKey == null || (tag.has("featured")
                    && (featuredKey.isEmpty() || tag.get("featured").toString().contains("\"" + featuredKey + "\"")));
            if ((type < 0 || tag.path("t").asInt(-1) == type) && featured) {
                out.add(data.tagJson(tag, false, null));
            }
        }
        out.sort((a, b) -> b.path("voteCount").asInt() - a.path("voteCount").asInt());
        return out;
    }

    private static Object searchTags(Map<String, String> query) {
        String q = query.containsKey("q") ? query.get("q").toLowerCase() : "";
        List<String> types = list(query, "t");
        List<String> parents = list(query, "parentTagIds");
        List<String> ancestors = list(query, "ancestorTagIds");
        int posterityLimit = number(query, "posterityTag_limit", 0);
        List<ObjectNode> found = new ArrayList<ObjectNode>();
        for (ObjectNode tag : data.tags.values()) {
            String id = tag.get("id").asText();
            boolean ok = (q.isEmpty() || tag.get("name").asText().toLowerCase().contains(q)
                    || tag.path("defaultTitle").asText().toLowerCase().contains(q))
                    && (types.isEmpty() || types.contains(tag.path("t").asText()));
            if (!parents.isEmpty()) {
                boolean child = false;
                for (JsonNode p : tag.path("parentTagIds")) {
                    child |= parents.contains(p.asText());
                }
                ok &= child;
            }
            for (String ancestor : ancestors) {
                boolean below = false;
                for (ObjectNode t : data.posterity(ancestor)) {
                    below |= t.get("id").asText().equals(id);
                }
                ok &= below;
            }
            if (ok) {
                ObjectNode out = data.tagJson(tag, false, null);
                if (posterityLimit != 0) {
                    List<ObjectNode> posterity = data.posterity(id);
                    out.put("posterityTagCount", posterity.size());
                    ArrayNode list = out.putArray("posterityTags");
                    for (ObjectNode t : posterity) {
                        if (posterityLimit < 0 || list.size() < posterityLimit) {
                            list.add(data.tagJson(t, false, null));
                        }
                    }
                }
                found.add(out);
            }
        }
        found.sort((a, b) -> b.path("voteCount").asInt() - a.path("voteCount").asInt());
        return page(found, query);
    }

    private static Object participated(Map<String, String> query) {
        List<String> fields = list(query, "fields");
        List<ObjectNode> out = new ArrayList<ObjectNode>();
        for (String id : data.participatedTagIds) {
            ObjectNode tag = data.tagJson(data.tags.get(id), false, null);
            if (!fields.isEmpty()) {
                tag.retain(fields);
                tag.put("id", id);
            }
            out.add(tag);
        }
        return page(out, query);
    }

    private static Object newTag(Map<String, String> query) {
        String name = query.get("name");
        if (name == null || name.isEmpty() || name.equals("null")) {
            return 400;
        }
        List<String> parents = list(query, "parentTagIds");
        for (String p : parents) {
            if (!data.tags.containsKey(p)) {
                return 404;
            }
        }
        ObjectNode tag = null;
        for (ObjectNode t : data.tags.values()) {
            if (t.get("name").asText().equals(name) && parents.isEmpty() == t.path("parentTagIds").isEmpty()
                    && (parents.isEmpty() || t.path("parentTagIds").toString().contains("\"" + parents.get(0) + "\""))) {
                tag = t;
            }
        }
        if (tag == null) {
            tag = data.newTag(name, null, parents, query.get("intro"));
        }
        tag.put("voteCount", tag.path("voteCount").asInt() + 1);
        data.participatedTagIds.add(tag.get("id").asText());
        ObjectNode out = data.activity("tag");
        out.put("tagId", tag.get("id").asText());
        out.set("tag", data.tagJson(tag, false, null));
        return out;
    }

    /** The videos of those ids, or null when one is unknown. */
    private static List<ObjectNode> videos(List<String> ids) {
        List<ObjectNode> out = new ArrayList<ObjectNode>();
        for (String id : ids) {
            if (!data.videos.containsKey(id)) {
                return null;
            }
            out.add(data.videos.get(id));
        }
        return out;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static boolean allowed(String url, List<String> prefixes) {
        for (String prefix : prefixes) {
            if (!prefix.isEmpty() && url.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One item a video, the URL of the kind its data gives: the app's player or the Youku player
     * where the client says it plays them (else its web video screen), the web video screen, the
     * plain page, or another app's intent (the client launches it or offers to install it).
     */
    private static Object playSelection(List<String> ids, List<String> prefixes) {
        List<ObjectNode> videos = videos(ids);
        if (videos == null || videos.isEmpty()) {
            return 404;
        }
        ArrayNode out = PortalData.JSON.createArrayNode();
        for (ObjectNode video : videos) {
            String id = video.get("id").asText();
            String kind = data.kind(video);
            String title = enc(video.get("name").asText());
            String page = data.pageUrl(video);
            String url = WEB_VIDEO + "/?url=" + enc(page);
            if (kind.equals("player") && allowed(PLAYER, prefixes)) {
                url = PLAYER + "/?videoId=" + enc(id) + "&title=" + title;
            } else if (kind.equals("youku") && allowed(YOUKU_PLAYER, prefixes)) {
                url = YOUKU_PLAYER + "/?videoId=" + enc(id) + "&videoPlayUrl="
                        + enc(PortalData.mediaUrl(id, 0, data.defaultQuality))
                        + "&sectionCount=" + data.sections(video) + "&title=" + title;
            } else if (kind.equals("page")) {
                url = page;
            } else if (kind.equals("app")) {
                url = "intent://" + video.get("app").asText() + "/?uri=" + enc(page);
            }
            ObjectNode item = out.addObject();
            item.put("videoId", id);
            item.put("url", url);
            item.put("name", data.source(video).get("name").asText());
            item.put("icon", data.source(video).path("icon").asText(""));
        }
        return out;
    }

    /** The first video's page and one play URL per section, in the quality asked. */
    private static Object parsePlayUrl(List<String> ids, int quality) {
        List<ObjectNode> videos = videos(ids);
        if (videos == null || videos.isEmpty() || !data.hasQuality(quality)) {
            return 404;
        }
        ObjectNode video = videos.get(0);
        String id = video.get("id").asText();
        ObjectNode out = PortalData.JSON.createObjectNode();
        out.put("videoPageUrl", data.pageUrl(video));
        ArrayNode urls = out.putArray("playUrls");
        int count = data.sections(video);
        for (int section = 0; section < count; section++) {
            ObjectNode url = urls.addObject();
            url.put("id", id + ":" + section);
            url.put("url", PortalData.mediaUrl(id, section, quality));
            url.put("title", video.get("name").asText());
            url.put("section", section);
            url.put("sectionCount", count);
            url.put("seconds", 600 + 60 * section);
        }
        return out;
    }

    /** The first video's page and the parse script, and its first section where the data has a direct URL. */
    private static Object parseJavascript(List<String> ids) {
        List<ObjectNode> videos = videos(ids);
        if (videos == null || videos.isEmpty()) {
            return 404;
        }
        ObjectNode video = videos.get(0);
        String id = video.get("id").asText();
        ObjectNode out = PortalData.JSON.createObjectNode();
        out.put("id", "parse-" + id);
        out.put("videoId", id);
        out.put("videoPageUrl", data.pageUrl(video));
        out.put("script", PortalMedia.PARSE_SCRIPT);
        if (data.direct(video)) {
            out.put("videoUrl", PortalData.mediaUrl(id, 0, data.defaultQuality));
            out.put("sectionCount", data.sections(video));
            out.set("qualities", data.qualities);
            out.put("defaultQuality", data.defaultQuality);
        }
        return out;
    }

    private static Object downloadUrls(List<String> ids) {
        List<ObjectNode> videos = videos(ids);
        if (videos == null) {
            return 404;
        }
        ArrayNode out = PortalData.JSON.createArrayNode();
        for (ObjectNode video : videos) {
            if (video.path("downloadable").asBoolean()) {
                ObjectNode item = out.addObject();
                item.put("videoId", video.get("id").asText());
                item.put("url", PortalData.mediaUrl(video.get("id").asText(), 0, data.defaultQuality));
            }
        }
        return out;
    }

    /** Records the watch; the video's series is followed with it as the one watched last. */
    private static Object watch(String videoId) {
        ObjectNode video = data.videos.get(videoId);
        if (video == null) {
            return 404;
        }
        data.watches.add(videoId);
        data.follows.put(data.seriesOfVideo.get(videoId), videoId);
        ObjectNode out = data.activity("watch");
        out.put("seriesId", data.seriesOfVideo.get(videoId));
        out.set("watchedLatestVideo", data.videoJson(video));
        return out;
    }

    /* ---- other hosts ---- */

    private static final Pattern MEDIA = Pattern.compile("/video/([^/]+)/(\\d+)\\.mp4");
    private static final Pattern VIDEO_PAGE = Pattern.compile("/v/([^/]+)\\.html");

    /** A media section file, whole or from the Range's first byte (206). */
    private static void media(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        Matcher m = MEDIA.matcher(URLDecoder.decode(path, StandardCharsets.UTF_8));
        String videoId = m.matches() ? m.group(1) : null;
        synchronized (PortalServer.class) {
            if (videoId == null || !data.videos.containsKey(videoId)
                    || Integer.parseInt(m.group(2)) >= data.sections(data.videos.get(videoId))
                    || !data.hasQuality(number(query, "quality", data.defaultQuality))) {
                send(exchange, 404, "text/plain", "no such media".getBytes());
                return;
            }
        }
        int section = Integer.parseInt(m.group(2));
        long total = PortalMedia.mediaLength(videoId, section);
        long from = 0;
        long to = total - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher r = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
        boolean partial = r != null && r.matches();
        if (partial) {
            from = Long.parseLong(r.group(1));
            if (!r.group(2).isEmpty()) {
                to = Math.min(to, Long.parseLong(r.group(2)));
            }
            if (from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
                send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        send(exchange, partial ? 206 : 200, "video/mp4", PortalMedia.mediaBytes(videoId, section, from, to));
    }

    /** A source's video page, on the page host of that video's source. */
    private static void page(HttpExchange exchange, String host, String path) throws IOException {
        Matcher m = VIDEO_PAGE.matcher(path);
        byte[] body = null;
        synchronized (PortalServer.class) {
            ObjectNode video = m.matches() ? data.videos.get(m.group(1)) : null;
            if (video != null && data.source(video).get("pageHost").asText().equals(host)) {
                body = PortalMedia.videoPage(video.get("name").asText(),
                        PortalData.mediaUrl(video.get("id").asText(), 0, data.defaultQuality), data.sections(video));
            }
        }
        if (body == null) {
            send(exchange, 404, "text/plain", "not found".getBytes());
        } else {
            send(exchange, 200, "text/html; charset=utf-8", body);
        }
    }
}
