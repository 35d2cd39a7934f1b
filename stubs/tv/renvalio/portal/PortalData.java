// Stand-in for the video portal's HTTP API (for tests and the example run): the portal's data,
// read from portal-data.json, kept in memory and changed by votes, follows, watches and feedback
// for the rest of the run. Replies are built here as JSON trees whose property names are those of
// the app's data classes (Series, Video, Tag, SeriesTag, Activity, ...).
package tv.renvalio.portal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The portal's series, videos, tags, series tags and configs, and what the run did to them. */
class PortalData {

    static final ObjectMapper JSON = new ObjectMapper();

    /** Video keys that only the server reads; they are not sent. */
    private static final Set<String> SERVER_KEYS = new LinkedHashSet<String>(
            Arrays.asList("play", "sections", "direct", "app"));

    final Map<String, ObjectNode> sources = new LinkedHashMap<String, ObjectNode>();
    final Map<String, ObjectNode> tags = new LinkedHashMap<String, ObjectNode>();
    final Map<String, ObjectNode> series = new LinkedHashMap<String, ObjectNode>();
    final Map<String, ObjectNode> videos = new LinkedHashMap<String, ObjectNode>();
    final Map<String, String> seriesOfVideo = new LinkedHashMap<String, String>();
    final Set<String> participatedTagIds = new LinkedHashSet<String>();
    /** Followed series id → the video watched last in it. */
    final Map<String, String> follows = new LinkedHashMap<String, String>();
    final List<String> watches = new ArrayList<String>();
    final List<String> feedback = new ArrayList<String>();
    JsonNode configs;
    JsonNode qualities;
    int defaultQuality;
    private int nextId = 1;

    PortalData(InputStream in) throws IOException {
        JsonNode root = JSON.readTree(in);
        for (Iterator<Map.Entry<String, JsonNode>> it = root.get("sources").fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> e = it.next();
            sources.put(e.getKey(), (ObjectNode) e.getValue());
        }
        for (JsonNode tag : root.get("tags")) {
            tags.put(tag.get("id").asText(), (ObjectNode) tag);
        }
        for (JsonNode s : root.get("series")) {
            ObjectNode one = (ObjectNode) s;
            ArrayNode list = one.has("videos") ? (ArrayNode) one.get("videos") : one.putArray("videos");
            for (JsonNode range : one.path("episodes")) {
                expandEpisodes(one.get("id").asText(), range, list);
            }
            one.remove("episodes");
            for (JsonNode video : list) {
                videos.put(video.get("id").asText(), (ObjectNode) video);
                seriesOfVideo.put(video.get("id").asText(), one.get("id").asText());
            }
            series.put(one.get("id").asText(), one);
        }
        for (JsonNode id : root.get("participatedTagIds")) {
            participatedTagIds.add(id.asText());
        }
        configs = root.get("configs");
        qualities = root.get("qualities");
        defaultQuality = root.get("defaultQuality").asInt();
    }

    /** One video a number for an "episodes" range: ids "seriesId-source-number". */
    private static void expandEpisodes(String seriesId, JsonNode range, ArrayNode into) {
        String source = range.get("source").asText();
        for (int n = range.get("from").asInt(); n <= range.get("to").asInt(); n++) {
            ObjectNode video = into.addObject();
            video.put("id", seriesId + "-" + source + "-" + n);
            video.put("name", String.format(range.get("name").asText(), n));
            video.put("t", 0);
            video.put("number", n);
            video.put("source", source);
            video.put("downloadable", range.path("downloadable").asBoolean());
            JsonNode hot = range.get("hot");
            video.put("hot", hot.isArray() ? hot.get(n - range.get("from").asInt()).floatValue()
                    : hot.floatValue() + n);
            if (range.has("publishedFrom")) {
                video.put("publishedTime", range.get("publishedFrom").asLong()
                        + (n - range.get("from").asLong()) * range.get("intervalDays").asLong() * 86400L);
            }
            for (String key : SERVER_KEYS) {
                if (range.has(key)) {
                    video.set(key, range.get(key));
                }
            }
        }
    }

    String newId(String prefix) {
        return prefix + "-" + (nextId++);
    }

    /* ---- the server's own video facts ---- */

    String kind(ObjectNode video) {
        return video.has("play") ? video.get("play").asText() : source(video).get("play").asText();
    }

    int sections(ObjectNode video) {
        return video.has("sections") ? video.get("sections").asInt() : source(video).get("sections").asInt();
    }

    boolean direct(ObjectNode video) {
        return video.has("direct") ? video.get("direct").asBoolean() : source(video).get("direct").asBoolean();
    }

    ObjectNode source(ObjectNode video) {
        return sources.get(video.get("source").asText());
    }

    String pageUrl(ObjectNode video) {
        return "http://" + source(video).get("pageHost").asText() + "/v/" + video.get("id").asText() + ".html";
    }

    static String mediaUrl(String videoId, int section, int quality) {
        return "http://media.video-portal.example/video/" + videoId + "/" + section + ".mp4?quality=" + quality;
    }

    static String imageUrl(String kind, String id) {
        return "http://img.video-portal.example/" + kind + "/" + id + ".png";
    }

    boolean hasQuality(int quality) {
        for (JsonNode q : qualities) {
            if (q.get("value").asInt() == quality) {
                return true;
            }
        }
        return false;
    }

    /* ---- replies ---- */

    ObjectNode videoJson(ObjectNode video) {
        ObjectNode out = video.deepCopy();
        out.remove(SERVER_KEYS);
        if (!out.has("image")) {
            out.putObject("image").put("url", imageUrl("video", video.get("id").asText()));
        }
        out.put("watched", watches.contains(video.get("id").asText()));
        return out;
    }

    ObjectNode tagJson(ObjectNode tag, boolean detail, Collection<String> categories) {
        ObjectNode out = JSON.createObjectNode();
        String id = tag.get("id").asText();
        for (String key : new String[] {"id", "name", "t", "defaultTitle", "intro", "voteCount"}) {
            if (tag.has(key)) {
                out.set(key, tag.get(key));
            }
        }
        out.put("imageUrl", imageUrl("tag", id));
        out.putObject("image").put("url", imageUrl("tag", id));
        int count = 0;
        for (ObjectNode s : series.values()) {
            for (JsonNode st : s.get("seriesTags")) {
                if (st.get("tagId").asText().equals(id) && st.path("status").asInt(0) == 0
                        && (categories == null || categories.isEmpty() || inCategories(s, categories))) {
                    count++;
                }
            }
        }
        out.put("seriesCount", count);
        if (detail) {
            ArrayNode names = out.putArray("seriesNames");
            ArrayNode list = out.putArray("seriesTags");
            for (ObjectNode st : seriesTagsOfTag(id, categories)) {
                names.add(st.get("series").get("name").asText());
                list.add(st);
            }
        }
        return out;
    }

    /** Brief: no videos (the list screens don't read them); full: videos and follow state too. */
    ObjectNode seriesJson(ObjectNode s, boolean full) {
        String id = s.get("id").asText();
        ObjectNode out = JSON.createObjectNode();
        out.put("id", id);
        out.put("name", s.get("name").asText());
        out.put("intro", s.path("intro").asText(""));
        out.set("image", s.has("image") ? s.get("image")
                : JSON.createObjectNode().put("url", imageUrl("series", id)));
        out.set("alias", s.has("alias") ? s.get("alias") : JSON.createArrayNode());
        ArrayNode tagList = out.putArray("tags");
        for (JsonNode st : s.get("seriesTags")) {
            if (st.path("status").asInt(0) == 0 && tags.containsKey(st.get("tagId").asText())) {
                tagList.add(tagJson(tags.get(st.get("tagId").asText()), false, null));
            }
        }
        out.set("videoSourceOrder", s.get("videoSourceOrder"));
        for (String key : new String[] {"releasedTime", "score", "totalEpisodeCount", "seriesAlbum"}) {
            if (s.has(key)) {
                out.set(key, s.get(key));
            }
        }
        out.put("followCount", s.path("followCount").asInt() + (follows.containsKey(id) ? 1 : 0));
        out.put("paymentNeeded", s.path("paymentNeeded").asBoolean(false));
        ObjectNode latest = null;
        for (JsonNode v : s.get("videos")) {
            if (v.get("t").asInt() == 0 && (latest == null
                    || v.get("number").asInt() > latest.get("number").asInt())) {
                latest = (ObjectNode) v;
            }
        }
        if (latest != null) {
            out.set("latestVideo", videoJson(latest));
        }
        if (full) {
            ArrayNode list = out.putArray("videos");
            for (JsonNode v : s.get("videos")) {
                list.add(videoJson((ObjectNode) v));
            }
            if (follows.containsKey(id)) {
                ObjectNode activity = out.putObject("followActivity");
                activity.put("id", "follow-" + id);
                activity.set("watchedLatestVideo", videoJson(videos.get(follows.get(id))));
            }
        }
        return out;
    }

    ObjectNode seriesTagJson(ObjectNode s, JsonNode st) {
        ObjectNode out = JSON.createObjectNode();
        out.put("id", s.get("id").asText() + ":" + st.get("tagId").asText());
        ObjectNode brief = JSON.createObjectNode();
        brief.put("id", s.get("id").asText());
        brief.put("name", s.get("name").asText());
        brief.putObject("image").put("url", imageUrl("series", s.get("id").asText()));
        out.set("series", brief);
        out.set("tag", tagJson(tags.get(st.get("tagId").asText()), false, null));
        out.put("voteCount", st.get("voteCount").asInt());
        out.put("status", st.path("status").asInt(0));
        return out;
    }

    /** Normal series tags of a tag, most votes first, of series in any of the categories given. */
    List<ObjectNode> seriesTagsOfTag(String tagId, Collection<String> categories) {
        List<ObjectNode> out = new ArrayList<ObjectNode>();
        for (ObjectNode s : series.values()) {
            if (categories != null && !categories.isEmpty() && !inCategories(s, categories)) {
                continue;
            }
            for (JsonNode st : s.get("seriesTags")) {
                if (st.get("tagId").asText().equals(tagId) && st.path("status").asInt(0) == 0) {
                    out.add(seriesTagJson(s, st));
                }
            }
        }
        out.sort((a, b) -> b.get("voteCount").asInt() - a.get("voteCount").asInt());
        return out;
    }

    /** Whether the series carries a category tag (t 4) named or numbered in categories. */
    boolean inCategories(ObjectNode s, Collection<String> categories) {
        for (JsonNode st : s.get("seriesTags")) {
            ObjectNode tag = tags.get(st.get("tagId").asText());
            if (tag != null && tag.path("t").asInt(-1) == 4 && (categories.contains(tag.get("id").asText())
                    || categories.contains(tag.get("name").asText()))) {
                return true;
            }
        }
        return false;
    }

    /** Whether the series carries a normal tag of that name. */
    boolean hasTagNamed(ObjectNode s, String name) {
        for (JsonNode st : s.get("seriesTags")) {
            ObjectNode tag = tags.get(st.get("tagId").asText());
            if (tag != null && st.path("status").asInt(0) == 0 && tag.get("name").asText().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** A tag by id, or else by name. */
    ObjectNode tagByIdOrName(String key) {
        if (tags.containsKey(key)) {
            return tags.get(key);
        }
        for (ObjectNode tag : tags.values()) {
            if (tag.get("name").asText().equals(key)) {
                return tag;
            }
        }
        return null;
    }

    /** Every tag below this one, through parentTagIds, nearest first. */
    List<ObjectNode> posterity(String tagId) {
        List<ObjectNode> out = new ArrayList<ObjectNode>();
        Set<String> seen = new LinkedHashSet<String>(Arrays.asList(tagId));
        for (int i = -1; i < out.size(); i++) {
            String parent = i < 0 ? tagId : out.get(i).get("id").asText();
            for (ObjectNode tag : tags.values()) {
                for (JsonNode p : tag.path("parentTagIds")) {
                    if (p.asText().equals(parent) && seen.add(tag.get("id").asText())) {
                        out.add(tag);
                    }
                }
            }
        }
        return out;
    }

    /* ---- changes ---- */

    /** Adds one vote to the series tag, making it (normal) when the series has no such tag yet. */
    ObjectNode vote(ObjectNode s, String tagId, int delta) {
        ObjectNode found = null;
        for (JsonNode st : s.get("seriesTags")) {
            if (st.get("tagId").asText().equals(tagId)) {
                found = (ObjectNode) st;
            }
        }
        if (found == null) {
            if (delta < 0) {
                return null;
            }
            found = ((ArrayNode) s.get("seriesTags")).addObject();
            found.put("tagId", tagId);
            found.put("voteCount", 0);
            found.put("status", 0);
        }
        found.put("voteCount", Math.max(0, found.get("voteCount").asInt() + delta));
        ObjectNode tag = tags.get(tagId);
        tag.put("voteCount", Math.max(0, tag.path("voteCount").asInt() + delta));
        if (delta > 0) {
            participatedTagIds.add(tagId);
        }
        return found;
    }

    ObjectNode newTag(String name, Integer t, List<String> parentTagIds, String intro) {
        ObjectNode tag = JSON.createObjectNode();
        tag.put("id", newId("tag-new"));
        tag.put("name", name);
        if (t == null && !parentTagIds.isEmpty() && tags.containsKey(parentTagIds.get(0))) {
            t = tags.get(parentTagIds.get(0)).get("t").asInt();
        }
        if (t != null) {
            tag.put("t", t);
        }
        if (intro != null) {
            tag.put("intro", intro);
        }
        ArrayNode parents = tag.putArray("parentTagIds");
        for (String p : parentTagIds) {
            parents.add(p);
        }
        tag.put("voteCount", 0);
        tags.put(tag.get("id").asText(), tag);
        return tag;
    }

    ObjectNode activity(String kind) {
        ObjectNode out = JSON.createObjectNode();
        out.put("id", newId("activity"));
        out.put("type", kind);
        return out;
    }
}
