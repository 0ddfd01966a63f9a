/*
 * Stand-in for the song downloader's part of the web service and for Google's search suggestions:
 * the downloader's availability and news (from songdownload/available.json and information.json in
 * the state folder when they are there), its download log (songdownload/log.jsonl), and the YouTube
 * search, video information and suggestions, all drawn from the video catalog videos.tsv
 * (stubs/webservice), whose thumbnails it serves as small blank images.
 */
package webservice;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import webservice.WebServiceStandIn.Reply;

/**
 * Registers handlers on the service that answer from a video catalog read once at registration,
 * while available.json and information.json are reread on each request and replaced by fixed
 * replies when absent. Each catalog row is split on tabs and used by position: 0 id, 1 title, 2
 * channel, 3 length in seconds, 4 publishing date, 5 view count, 6 description, so every row needs
 * seven fields. Both search routes use the same matcher, so they return the same videos in catalog
 * order, shaped differently.
 */
final class DownloaderEndpoints {

    private static final String SERVICE = "rest.audiolabel.example";
    private static final String SEARCH = "api.audiometa.example";
    private static final String THUMBNAIL_URL = "https://" + SEARCH + "/api/v1/songdownload/thumbnail/";

    private DownloaderEndpoints() {
    }

    static void register(WebServiceStandIn service) throws IOException {
        List<String[]> videos = readCatalog();
        byte[] thumbnail = blankImage();
        Path dir = service.getStateDir().resolve("songdownload");
        service.route("GET", SERVICE, "/api/v1/songdownload/available", request -> Reply.json(stored(dir.resolve("available.json"),
                new JSONObject().put("available", true).put("ffmpegUrl", "https://ffmpeg.org/download.html").put("youtubedlUrl", "https://youtube-dl.org/"))));
        service.route("GET", SERVICE, "/api/v1/songdownload/information", request -> Reply.json(stored(dir.resolve("information.json"),
                new JSONObject().put("hasInformation", false))));
        service.route("POST", SERVICE, "/api/v1/songdownload/log", request -> {
            Files.createDirectories(dir);
            Files.writeString(dir.resolve("log.jsonl"), request.json().put("time", LocalDateTime.now().toString()) + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return Reply.json(new JSONObject().put("status", "success"));
        });
        service.route("GET", SEARCH, "/api/v1/songdownload/search2/youtube", request -> {
            JSONArray results = new JSONArray();
            for (String[] video : search(videos, request.query.get("q"))) {
                results.put(new JSONObject().put("videoId", video[0]).put("publishedAt", video[4]).put("title", video[1])
                        .put("description", video[6]).put("thumbnail", THUMBNAIL_URL + video[0]).put("owner", video[2])
                        .put("length", minutes(Integer.parseInt(video[3]))).put("viewCount", video[5]));
            }
            return Reply.json(results);
        });
        service.route("GET", SEARCH, "/api/v1/songdownload/search/youtube", request -> {
            JSONArray items = new JSONArray();
            for (String[] video : search(videos, request.query.get("q"))) {
                items.put(new JSONObject().put("id", new JSONObject().put("videoId", video[0])).put("snippet", snippet(video)
                        .put("publishedAt", video[4]).put("thumbnails", new JSONObject().put("high", new JSONObject().put("url", THUMBNAIL_URL + video[0])))));
            }
            return Reply.json(new JSONObject().put("items", items));
        });
        service.route("GET", SEARCH, "/api/v1/songdownload/information/youtube/([\\w-]+)", request -> {
            JSONArray items = new JSONArray();
            videos.stream().filter(video -> video[0].equals(request.path.group(1))).findFirst().ifPresent(video -> items.put(new JSONObject()
                    .put("snippet", snippet(video)).put("contentDetails", new JSONObject().put("duration", duration(Integer.parseInt(video[3]))))));
            return Reply.json(new JSONObject().put("items", items));
        });
        service.route("GET", SEARCH, "/api/v1/songdownload/thumbnail/[\\w-]+", request -> new Reply(200, "image/png", thumbnail));
        // the suggestions are the titles and channels of the catalog with a word that starts with the query
        service.route("GET", "suggestqueries.google.com", "/complete/search", request -> {
            String query = request.query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
            Set<String> suggestions = new LinkedHashSet<>();
            for (String[] video : videos) {
                for (String text : List.of(video[1], video[2].replace(" - Topic", ""))) {
                    String suggestion = text.toLowerCase(Locale.ROOT);
                    if (!query.isEmpty() && (suggestion.startsWith(query) || suggestion.contains(" " + query)) && suggestions.size() < 10) {
                        suggestions.add(suggestion);
                    }
                }
            }
            return new Reply(200, "text/javascript; charset=UTF-8",
                    new JSONArray().put(request.query.getOrDefault("q", "")).put(new JSONArray(suggestions)).toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    private static List<String[]> readCatalog() throws IOException {
        List<String[]> videos = new ArrayList<>();
        try (InputStream in = DownloaderEndpoints.class.getResourceAsStream("/videos.tsv")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    videos.add(line.split("\t"));
                }
            }
        }
        return videos;
    }

    /**
     * The videos whose title and channel hold every word of the query.
     */
    private static List<String[]> search(List<String[]> videos, String query) {
        List<String> words = Arrays.asList(String.valueOf(query).toLowerCase(Locale.ROOT).trim().split("\\s+"));
        List<String[]> found = new ArrayList<>();
        for (String[] video : videos) {
            String text = (video[1] + " " + video[2]).toLowerCase(Locale.ROOT);
            // A null or blank query matches nothing, so both search routes then give an empty
            // list; each word is a plain substring test, so "rock" also matches "rocky".
            if (query != null && !query.isBlank() && words.stream().allMatch(text::contains)) {
                found.add(video);
            }
        }
        return found;
    }

    private static JSONObject snippet(String[] video) {
        return new JSONObject().put("title", video[1]).put("description", video[6]).put("channelTitle", video[2]);
    }

    private static JSONObject stored(Path file, JSONObject fallback) throws IOException {
        return Files.exists(file) ? new JSONObject(Files.readString(file)) : fallback;
    }

    private static String minutes(int seconds) {
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * ISO 8601 as YouTube gives it, e.g. PT1H2M3S, without the parts that are zero.
     */
    private static String duration(int seconds) {
        String text = (seconds >= 3600 ? seconds / 3600 + "H" : "") + (seconds % 3600 >= 60 ? seconds % 3600 / 60 + "M" : "")
                + (seconds % 60 > 0 ? seconds % 60 + "S" : "");
        return "PT" + (text.isEmpty() ? "0S" : text);
    }

    private static byte[] blankImage() throws IOException {
        BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
