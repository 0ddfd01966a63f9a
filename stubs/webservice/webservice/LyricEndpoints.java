/*
 * Stand-in for the lyric database of the program's web service (api.audiometa.example): it
 * searches the lyric catalog lyrics.tsv (stubs/webservice) and the lyrics posted to it, which it
 * keeps in lyrics.jsonl in the state folder, one JSON object a line, and serves a found lyric whole.
 */
package webservice;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import webservice.WebServiceStandIn.Reply;

/**
 * Rebuilds one list on every request from lyrics.tsv and then the posted lines, so a lyric's id is
 * its index and posts only add new ids. A search needs a hash equal to the lowercase hex SHA-256
 * of artist followed by song, else 400; matching is a case-insensitive substring test.
 */
final class LyricEndpoints {

    private static final String SERVICE = "api.audiometa.example";

    private LyricEndpoints() {
    }

    static void register(WebServiceStandIn service) {
        Path posted = service.getStateDir().resolve("lyrics.jsonl");
        service.route("GET", SERVICE, "/api/v1/lyric/search", request -> {
            String artist = request.query.getOrDefault("artist", "");
            String song = request.query.getOrDefault("song", "");
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((artist + song).getBytes(StandardCharsets.UTF_8));
            if (!HexFormat.of().formatHex(hash).equals(request.query.get("hash"))) {
                return Reply.json(400, new JSONObject().put("error", "wrong hash"));
            }
            JSONArray found = new JSONArray();
            List<JSONObject> lyrics = lyrics(posted);
            for (int id = 0; id < lyrics.size(); id++) {
                JSONObject lyric = lyrics.get(id);
                if (contains(lyric.getString("artist"), artist) && contains(lyric.getString("song"), song)) {
                    String text = lyric.getString("lyric");
                    found.put(new JSONObject().put("id", String.valueOf(id)).put("artist", lyric.getString("artist"))
                            .put("song", lyric.getString("song")).put("snippet", text.substring(0, Math.min(80, text.length()))));
                }
            }
            return Reply.json(new JSONObject().put("lyrics", found));
        });
        service.route("GET", SERVICE, "/api/v1/lyric/(\\d+)", request -> {
            List<JSONObject> lyrics = lyrics(posted);
            // The pattern allows only digits, so the id is never negative, but more digits than an
            // int holds make parseInt throw.
            int id = Integer.parseInt(request.path.group(1));
            if (id >= lyrics.size()) {
                return Reply.json(404, new JSONObject().put("error", "no lyric " + id));
            }
            return Reply.json(new JSONObject().put("lyric", lyrics.get(id).getString("lyric")));
        });
        service.route("POST", SERVICE, "/api/v1/lyric/add", request -> {
            JSONObject lyric = request.json();
            if (lyric.optString("song").isBlank() || lyric.optString("lyric").isBlank()) {
                return Reply.json(400, new JSONObject().put("error", "song and lyric are needed"));
            }
            JSONObject stored = new JSONObject().put("artist", lyric.optString("artist")).put("song", lyric.getString("song"))
                    .put("lyric", lyric.getString("lyric")).put("version", lyric.optString("version"));
            synchronized (LyricEndpoints.class) {
                Files.writeString(posted, stored + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            return Reply.json(new JSONObject().put("status", "success"));
        });
    }

    /**
     * The catalog, then the posted lyrics in the order they came; a lyric's id is its place here.
     * In the catalog each line is artist, song and lyric, separated by tabs, with \n for a new line.
     */
    private static List<JSONObject> lyrics(Path posted) throws IOException {
        List<JSONObject> lyrics = new ArrayList<>();
        try (InputStream in = LyricEndpoints.class.getResourceAsStream("/lyrics.tsv")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    String[] fields = line.split("\t");
                    lyrics.add(new JSONObject().put("artist", fields[0]).put("song", fields[1]).put("lyric", fields[2].replace("\\n", "\n")));
                }
            }
        }
        if (Files.exists(posted)) {
            for (String line : Files.readAllLines(posted, StandardCharsets.UTF_8)) {
                lyrics.add(new JSONObject(line));
            }
        }
        return lyrics;
    }

    private static boolean contains(String text, String searched) {
        return text.toLowerCase(Locale.ROOT).contains(searched.trim().toLowerCase(Locale.ROOT));
    }
}
