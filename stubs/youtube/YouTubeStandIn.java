// Stand-in for YouTube's servers on this machine: the Data API v3 (/youtube/v3/...), the watch page (/watch) and
// /get_video_info, the stream link service (any POST with the form field "content"), the media streams
// (/videoplayback), the thumbnails (/thumb/...) and the search suggestions (/complete/search).
// Every answer is computed from the catalogue stubs/youtube/catalogue.json. The app's own hosts reach this server
// through the JVM's http.proxyHost/http.proxyPort, so requests are routed by their path only.
package youtube;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class YouTubeStandIn implements HttpHandler {

    private static final String JSON = "application/json; charset=UTF-8";

    private final HttpServer server;
    private final JSONObject catalogue;

    private YouTubeStandIn(HttpServer server, JSONObject catalogue) {
        this.server = server;
        this.catalogue = catalogue;
    }

    public static YouTubeStandIn start() throws IOException {
        JSONObject catalogue;
        try {
            catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/youtube/catalogue.json")), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException(e);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        YouTubeStandIn standIn = new YouTubeStandIn(server, catalogue);
        server.createContext("/", standIn);
        server.start();
        return standIn;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = query(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/youtube/v3/")) {
                JSONObject body;
                int code = 200;
                try {
                    // Neither an API key nor an access token is checked here. The real Data API
                    // rejects requests that carry neither.
                    body = api(path.substring("/youtube/v3/".length()), p);
                } catch (ApiError e) {
                    code = e.code;
                    body = e.toJson();
                }
                send(ex, code, JSON, body.toString().getBytes(StandardCharsets.UTF_8));
            } else if (ex.getRequestMethod().equals("POST")) {
                links(ex, query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("content"));
            } else if (path.equals("/watch")) {
                send(ex, 200, "text/html; charset=utf-8", watchPage(p.get("v")).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/get_video_info")) {
                send(ex, 200, "text/plain; charset=utf-8", videoInfo(p.get("video_id")).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/complete/search")) {
                send(ex, 200, JSON, suggestions(p.getOrDefault("q", "")).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/videoplayback") && find("videos", p.get("id")) != null) {
                send(ex, 200, "video/mp4", media(p.get("id"), p.get("itag")));
            } else if (path.startsWith("/thumb/")) {
                send(ex, 200, "image/png", thumbnail(path));
            } else {
                send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, JSON, ("{\"error\":{\"code\":500,\"message\":\"Backend Error\",\"errors\":[{\"domain\":\"global\","
                    + "\"reason\":\"backendError\",\"message\":\"Backend Error\"}]}}").getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---- Data API v3 ----

    private JSONObject api(String resource, Map<String, String> p) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        switch (resource) {
            case "search": {
                String part = require(p, "part");
                String q = p.getOrDefault("q", "").toLowerCase(Locale.ROOT);
                String type = p.get("type");
                String category = p.get("videoCategoryId");
                String related = p.get("relatedToVideoId");
                JSONObject base = related == null ? null : find("videos", related);
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject v : list("videos")) {
                    if (type != null && !type.contains("video")) continue;
                    if (!matches(v.getString("title"), q)) continue;
                    if (category != null && !category.equals(v.getString("categoryId"))) continue;
                    // Related videos here are the other catalogue videos that share the base
                    // video's category or channel, and type is not required alongside
                    // relatedToVideoId. The real API demands type=video with that parameter.
                    if (related != null && (base == null || v == base
                            || !(v.getString("categoryId").equals(base.getString("categoryId"))
                            || v.getString("channelId").equals(base.getString("channelId"))))) continue;
                    found.add(v);
                }
                String order = p.getOrDefault("order", "relevance");
                // The real search ranks results for relevance itself. Here relevance, and any
                // unknown order value, keeps catalogue order, and only date and viewCount sort the
                // matches.
                if (order.equals("date")) found.sort(Comparator.comparing((JSONObject v) -> v.optString("publishedAt")).reversed());
                if (order.equals("viewCount")) found.sort(Comparator.comparingLong((JSONObject v) -> v.optLong("views")).reversed());
                for (JSONObject v : found) {
                    items.add(new JSONObject().put("kind", "youtube#searchResult")
                            .put("id", new JSONObject().put("kind", "youtube#video").put("videoId", v.getString("id")))
                            .put("snippet", has(part, "snippet") ? snippet(v, v.getString("id")).put("liveBroadcastContent", "none") : null));
                }
                return page("youtube#searchListResponse", items, p, 5);
            }
            case "videos": {
                String part = require(p, "part");
                for (JSONObject v : byIds("videos", require(p, "id"))) {
                    JSONObject video = new JSONObject().put("kind", "youtube#video").put("id", v.getString("id"));
                    if (has(part, "snippet")) video.put("snippet", snippet(v, v.getString("id"))
                            .put("categoryId", v.getString("categoryId")).put("liveBroadcastContent", "none"));
                    // Dimension and definition are fixed at 2d and hd for every video. The real
                    // API reports each video's own values.
                    if (has(part, "contentDetails")) video.put("contentDetails", new JSONObject()
                            .put("duration", v.getString("duration")).put("dimension", "2d").put("definition", "hd"));
                    if (has(part, "statistics")) video.put("statistics", new JSONObject()
                            .put("viewCount", String.valueOf(v.getLong("views"))).put("likeCount", String.valueOf(v.getLong("likes")))
                            .put("dislikeCount", String.valueOf(v.getLong("dislikes"))).put("favoriteCount", "0")
                            .put("commentCount", String.valueOf(comments(v.getString("id")).size())));
                    items.add(video);
                }
                return page("youtube#videoListResponse", items, null, items.size());
            }
            case "channels": {
                String part = require(p, "part");
                for (JSONObject c : byIds("channels", require(p, "id"))) {
                    long views = 0, count = 0;
                    for (JSONObject v : list("videos")) {
                        if (v.getString("channelId").equals(c.getString("id"))) {
                            views += v.getLong("views");
                            count++;
                        }
                    }
                    JSONObject channel = new JSONObject().put("kind", "youtube#channel").put("id", c.getString("id"));
                    if (has(part, "snippet")) channel.put("snippet", new JSONObject().put("title", c.getString("title"))
                            .put("description", c.getString("description")).put("publishedAt", c.getString("publishedAt"))
                            .put("thumbnails", thumbnails(c.getString("id"))));
                    if (has(part, "statistics")) channel.put("statistics", new JSONObject().put("viewCount", String.valueOf(views))
                            .put("subscriberCount", String.valueOf(c.getLong("subscribers"))).put("hiddenSubscriberCount", false)
                            .put("videoCount", String.valueOf(count)));
                    items.add(channel);
                }
                return page("youtube#channelListResponse", items, null, items.size());
            }
            case "channelSections": {
                String part = require(p, "part");
                List<JSONObject> sections = p.containsKey("id") ? byIds("sections", p.get("id")) : null;
                String channelId = sections == null ? require(p, "channelId") : null;
                Map<String, Integer> positions = new HashMap<>();
                for (JSONObject s : list("sections")) {
                    int position = positions.merge(s.getString("channelId"), 1, Integer::sum) - 1;
                    if (sections != null ? !sections.contains(s) : !s.getString("channelId").equals(channelId)) continue;
                    JSONObject section = new JSONObject().put("kind", "youtube#channelSection").put("id", s.getString("id"));
                    if (has(part, "snippet")) section.put("snippet", new JSONObject().put("type", s.getString("type"))
                            .put("style", "horizontalRow").put("channelId", s.getString("channelId"))
                            .put("title", s.opt("title")).put("position", position));
                    if (has(part, "contentDetails")) section.put("contentDetails", new JSONObject()
                            .put("playlists", s.opt("playlists")).put("channels", s.opt("channels")));
                    items.add(section);
                }
                return page("youtube#channelSectionListResponse", items, null, items.size());
            }
            case "videoCategories": {
                require(p, "part");
                // Without an id this lists every catalogue category and needs no regionCode. The
                // real videoCategories call requires either id or regionCode.
                for (JSONObject c : p.containsKey("id") ? byIds("categories", p.get("id")) : list("categories")) {
                    items.add(new JSONObject().put("kind", "youtube#videoCategory").put("id", c.getString("id"))
                            .put("snippet", new JSONObject().put("title", c.getString("title")).put("assignable", true)));
                }
                return page("youtube#videoCategoryListResponse", items, null, items.size());
            }
            case "playlists": {
                String part = require(p, "part");
                List<JSONObject> found = new ArrayList<>();
                if (p.containsKey("id")) {
                    found = byIds("playlists", p.get("id"));
                } else {
                    String channelId = require(p, "channelId");
                    for (JSONObject pl : list("playlists")) {
                        if (pl.getString("channelId").equals(channelId)) found.add(pl);
                    }
                }
                for (JSONObject pl : found) {
                    JSONArray videos = pl.getJSONArray("videos");
                    JSONObject playlist = new JSONObject().put("kind", "youtube#playlist").put("id", pl.getString("id"));
                    if (has(part, "snippet")) playlist.put("snippet", snippet(pl, videos.length() > 0 ? videos.getString(0) : "no_thumbnail"));
                    if (has(part, "contentDetails")) playlist.put("contentDetails", new JSONObject().put("itemCount", videos.length()));
                    items.add(playlist);
                }
                return page("youtube#playlistListResponse", items, p.containsKey("id") ? null : p, p.containsKey("id") ? items.size() : 5);
            }
            case "playlistItems": {
                String part = require(p, "part");
                JSONObject pl = find("playlists", require(p, "playlistId"));
                if (pl == null) throw new ApiError(404, "youtube.playlistItem", "playlistNotFound",
                        "The playlist identified with the request's playlistId parameter cannot be found.", "playlistId");
                JSONArray videos = pl.getJSONArray("videos");
                for (int i = 0; i < videos.length(); i++) {
                    JSONObject v = find("videos", videos.getString(i));
                    // Item ids are built as the playlist id, an underscore and the position, e.g.
                    // PL1_0. They are not the opaque ids the real API returns.
                    JSONObject item = new JSONObject().put("kind", "youtube#playlistItem").put("id", pl.getString("id") + "_" + i);
                    if (has(part, "snippet")) item.put("snippet", snippet(v, v.getString("id")).put("playlistId", pl.getString("id"))
                            .put("position", i).put("resourceId", new JSONObject().put("kind", "youtube#video").put("videoId", v.getString("id"))));
                    if (has(part, "contentDetails")) item.put("contentDetails", new JSONObject().put("videoId", v.getString("id"))
                            .put("videoPublishedAt", v.getString("publishedAt")));
                    items.add(item);
                }
                return page("youtube#playlistItemListResponse", items, p, 5);
            }
            case "commentThreads": {
                require(p, "part");
                String videoId = require(p, "videoId");
                if (find("videos", videoId) == null) throw new ApiError(404, "youtube.commentThread", "videoNotFound",
                        "The video identified by the videoId parameter could not be found.", "videoId");
                List<JSONArray> comments = comments(videoId);
                if (!p.getOrDefault("order", "time").equals("relevance")) {
                    comments.sort(Comparator.comparing((JSONArray c) -> c.optString(2)).reversed());
                }
                for (JSONArray c : comments) {
                    String id = "Ug" + videoId + "c" + Math.abs(c.toString().hashCode());
                    // textDisplay is the same plain text as textOriginal here. The real API may
                    // give textDisplay as rendered HTML.
                    JSONObject comment = new JSONObject().put("videoId", videoId).put("textDisplay", c.getString(1))
                            .put("textOriginal", c.getString(1)).put("authorDisplayName", c.getString(0))
                            .put("authorProfileImageUrl", url() + "/thumb/" + URLEncoder.encode(c.getString(0), "UTF-8") + "/default.png")
                            .put("canRate", true).put("viewerRating", "none").put("likeCount", c.getLong(3))
                            .put("publishedAt", c.getString(2)).put("updatedAt", c.getString(2));
                    items.add(new JSONObject().put("kind", "youtube#commentThread").put("id", id).put("snippet", new JSONObject()
                            .put("videoId", videoId).put("topLevelComment", new JSONObject().put("kind", "youtube#comment")
                            .put("id", id).put("snippet", comment)).put("canReply", true).put("totalReplyCount", 0).put("isPublic", true)));
                }
                return page("youtube#commentThreadListResponse", items, p, 20);
            }
            default:
                throw new ApiError(404, "global", "notFound", "Not Found", null);
        }
    }

    // One page of items; with p == null all items are returned.
    private JSONObject page(String kind, List<JSONObject> items, Map<String, String> p, int max) throws Exception {
        int from = 0;
        if (p != null) {
            try {
                // maxResults is taken without any range check, so values above the real API's cap
                // or below zero pass. pageToken is a plain item offset rather than the real API's
                // opaque token. With 12 items and max 5, a pageToken of 5 serves items 5 to 9,
                // with nextPageToken 10 and prevPageToken 0.
                max = Integer.parseInt(p.getOrDefault("maxResults", String.valueOf(max)));
                from = Integer.parseInt(p.getOrDefault("pageToken", "0"));
            } catch (NumberFormatException e) {
                throw new ApiError(400, "youtube.parameter", "invalidParameter", "Invalid value: " + e.getMessage(), null);
            }
        }
        int to = Math.min(items.size(), from + max);
        JSONObject response = new JSONObject().put("kind", kind);
        if (to < items.size()) response.put("nextPageToken", String.valueOf(to));
        if (from > 0) response.put("prevPageToken", String.valueOf(Math.max(0, from - max)));
        response.put("pageInfo", new JSONObject().put("totalResults", items.size()).put("resultsPerPage", max));
        return response.put("items", new JSONArray(from < to ? items.subList(from, to) : new ArrayList<>()));
    }

    // Snippet of a video or a playlist (both hold publishedAt, channelId, title, description).
    private JSONObject snippet(JSONObject o, String thumbnail) throws Exception {
        JSONObject channel = find("channels", o.getString("channelId"));
        return new JSONObject().put("publishedAt", o.getString("publishedAt")).put("channelId", channel.getString("id"))
                .put("title", o.getString("title")).put("description", o.getString("description"))
                .put("thumbnails", thumbnails(thumbnail)).put("channelTitle", channel.getString("title"));
    }

    private JSONObject thumbnails(String key) throws Exception {
        JSONObject thumbnails = new JSONObject();
        for (String size : new String[]{"default", "medium", "high"}) {
            int[] wh = size(size);
            thumbnails.put(size, new JSONObject().put("url", url() + "/thumb/" + key + "/" + size + ".png").put("width", wh[0]).put("height", wh[1]));
        }
        return thumbnails;
    }

    private static int[] size(String name) {
        return name.equals("high") ? new int[]{480, 360} : name.equals("medium") ? new int[]{320, 180} : new int[]{120, 90};
    }

    private static String require(Map<String, String> p, String name) throws ApiError {
        if (!p.containsKey(name)) throw new ApiError(400, "global", "required", "Required parameter: " + name, name);
        return p.get(name);
    }

    private static boolean has(String part, String name) {
        return Arrays.asList(part.split(",")).contains(name);
    }

    private static boolean matches(String title, String q) {
        for (String term : q.split("\\s+")) {
            if (!title.toLowerCase(Locale.ROOT).contains(term)) return false;
        }
        return true;
    }

    private List<JSONObject> list(String key) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = catalogue.getJSONArray(key);
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    private JSONObject find(String key, String id) throws Exception {
        for (JSONObject o : list(key)) {
            if (o.getString("id").equals(id)) return o;
        }
        return null;
    }

    // The known entries of a comma separated id list (a trailing comma is allowed), in the order asked.
    private List<JSONObject> byIds(String key, String ids) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String id : ids.split(",")) {
            JSONObject o = find(key, id.trim());
            if (o != null) found.add(o);
        }
        return found;
    }

    private List<JSONArray> comments(String videoId) throws Exception {
        List<JSONArray> comments = new ArrayList<>();
        JSONArray array = catalogue.getJSONObject("comments").optJSONArray(videoId);
        for (int i = 0; array != null && i < array.length(); i++) comments.add(array.getJSONArray(i));
        return comments;
    }

    static class ApiError extends Exception {
        final int code;
        final String domain, reason, location;

        ApiError(int code, String domain, String reason, String message, String location) {
            super(message);
            this.code = code;
            this.domain = domain;
            this.reason = reason;
            this.location = location;
        }

        JSONObject toJson() throws Exception {
            JSONObject error = new JSONObject().put("domain", domain).put("reason", reason).put("message", getMessage());
            if (location != null) error.put("locationType", "parameter").put("location", location);
            return new JSONObject().put("error", new JSONObject().put("errors", new JSONArray().put(error))
                    .put("code", code).put("message", getMessage()));
        }
    }

    // ---- watch page, get_video_info, link service, media ----

    // The stream map as the watch page holds it: one entry per format, fields joined by \u0026 as in a JS string.
    private String streams(String id) throws Exception {
        StringBuilder streams = new StringBuilder();
        for (String[] format : new String[][]{{"22", "hd720"}, {"18", "medium"}}) {
            String url = url() + "/videoplayback?id=" + id + "&itag=" + format[0] + "&mime=video%2Fmp4&signature="
                    + Integer.toHexString((id + format[0]).hashCode()).toUpperCase(Locale.ROOT);
            if (streams.length() > 0) streams.append(',');
            streams.append("itag=").append(format[0]).append("\\u0026quality=").append(format[1])
                    .append("\\u0026type=video%2Fmp4\\u0026url=").append(URLEncoder.encode(url, "UTF-8"));
        }
        return streams.toString();
    }

    private String watchPage(String id) throws Exception {
        JSONObject v = find("videos", id);
        // An unknown id still gets status 200 with a short unavailable page rather than the real
        // site's full page.
        if (v == null) return "<!DOCTYPE html><html><head><title>YouTube</title></head><body><div id=\"unavailable\">Video unavailable</div></body></html>";
        String args = v.optBoolean("restricted")
                ? "\"playabilityStatus\": {\"status\": \"LOGIN_REQUIRED\", \"reason\": \"Sign in to confirm your age\"}"
                : "\"url_encoded_fmt_stream_map\": \"" + streams(id) + "\", \"title\": " + JSONObject.quote(v.getString("title"));
        return "<!DOCTYPE html><html><head><title>" + v.getString("title") + " - YouTube</title></head><body><div id=\"player\"></div>"
                + "<script>var ytplayer = {config: {\"args\": {\"video_id\": \"" + id + "\", " + args + "}}};</script></body></html>";
    }

    private String videoInfo(String id) throws Exception {
        JSONObject v = find("videos", id);
        if (v == null) return "status=fail&errorcode=100&reason=Video+unavailable";
        return "{\"status\": \"ok\", \"video_id\": \"" + id + "\", \"url_encoded_fmt_stream_map\": \"" + streams(id)
                + "\", \"title\": " + JSONObject.quote(v.getString("title")) + "}";
    }

    // The link service: reads the posted stream map and answers the hd (itag 22) and sd (itag 18) URLs.
    private void links(HttpExchange ex, String content) throws Exception {
        String hd = "", sd = "";
        // A stream without a url field leaves an empty string for hd or sd. A missing content
        // field answers both empty.
        for (String stream : (content == null ? "" : content.replace("\\u0026", "&")).split(",")) {
            Map<String, String> format = query(stream);
            if ("22".equals(format.get("itag"))) hd = format.getOrDefault("url", "");
            if ("18".equals(format.get("itag"))) sd = format.getOrDefault("url", "");
        }
        send(ex, 200, JSON, new JSONObject().put("hd", hd).put("sd", sd).toString().getBytes(StandardCharsets.UTF_8));
    }

    // A few KB that start like an MP4 file (ftyp box, then one mdat box).
    private static byte[] media(String id, String itag) {
        byte[] bytes = new byte["22".equals(itag) ? 8192 : 4096];
        // Only the first 32 bytes form MP4 box headers. The rest is seeded random data, so the
        // response is not playable video, unlike a real videoplayback stream. The same id and itag
        // always give the same bytes.
        new Random(id.hashCode()).nextBytes(bytes);
        ByteBuffer.wrap(bytes).putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200)
                .put("isommp42".getBytes(StandardCharsets.US_ASCII)).putInt(bytes.length - 24).put("mdat".getBytes(StandardCharsets.US_ASCII));
        return bytes;
    }

    // ---- thumbnails and suggestions ----

    // /thumb/<key>/<size>.png: a plain PNG of the size's width and height in a colour taken from the key
    // (its hash is spread, so that neighbouring keys such as vidPop00001 and vidPop00002 differ).
    private static byte[] thumbnail(String path) throws IOException {
        // Thumbnails are single-colour PNG images at the real default, medium and high sizes. Real
        // YouTube thumbnails are JPEG pictures of the video. An unknown size name falls back to
        // the 120 by 90 default.
        String[] parts = path.split("/");
        int[] wh = size(parts[parts.length - 1].replace(".png", ""));
        // OR-ing in 0x404040 keeps each colour channel at least 64, so no thumbnail comes out
        // fully black.
        int rgb = parts[2].hashCode() * 0x45D9F3B | 0x404040;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int y = 0; y < wh[1]; y++) {
            pixels.write(0);
            for (int x = 0; x < wh[0]; x++) {
                pixels.write(rgb >> 16);
                pixels.write(rgb >> 8);
                pixels.write(rgb);
            }
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(data)) {
            pixels.writeTo(deflater);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(wh[0]).putInt(wh[1]).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(png, "IDAT", data.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(name);
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // Titles in which a word starts with the typed text, as [q, [[suggestion, 0], ...], {...}].
    private JSONArray suggestions(String q) throws Exception {
        String prefix = q.trim().toLowerCase(Locale.ROOT);
        JSONArray found = new JSONArray();
        for (JSONObject v : list("videos")) {
            String title = v.getString("title").toLowerCase(Locale.ROOT);
            // At most ten suggestions are returned, in catalogue order. Each is the lower-cased
            // title with a fixed 0 beside it, and an empty or blank query gives an empty list.
            if (!prefix.isEmpty() && (title.startsWith(prefix) || title.contains(" " + prefix)) && found.length() < 10) {
                found.put(new JSONArray().put(title).put(0));
            }
        }
        return new JSONArray().put(q).put(found).put(new JSONObject().put("k", 1));
    }

    // ---- plumbing ----

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> p = new HashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return p;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // An empty body is sent with length -1, which HttpServer treats as no body at all rather
        // than chunked output.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
