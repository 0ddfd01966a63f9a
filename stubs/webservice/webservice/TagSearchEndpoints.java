/*
 * Stand-in for the tag search of the program's web service (api.audiometa.example), which the tag
 * managers ask for albums and their tracks, one source (deezer, spotify, apple) a path:
 * - GET /api/v1/tags/{source}/albums?artist=&song=&offset=&limit=[&allArtists=]: one page of the
 *   albums of the source whose artist contains the artist sent and that hold a track (or are
 *   named) like the song sent; with allArtists, every album of that artist
 * - GET /api/v1/tags/{source}/albums/{id}/tracks: the tracks of one album
 * - GET /api/v1/tags/covers/{id}.png: the album's cover, a small blank image of one colour
 * The albums come from the catalog tag-catalog.json beside this folder (stubs/webservice), read
 * from the test class path on every request: artists with their publisher and albums (id, album, year, genre, optional bpm,
 * track titles, and the sources that have it, by default all).
 */
package webservice;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import webservice.WebServiceStandIn.Reply;

final class TagSearchEndpoints {

    private static final String HOST = "api.audiometa.example";
    private static final String SOURCES = "(deezer|spotify|apple)";

    private TagSearchEndpoints() {
    }

    static void register(WebServiceStandIn service) {
        service.route("GET", HOST, "/api/v1/tags/" + SOURCES + "/albums", request -> {
            String source = request.path.group(1);
            String artist = request.query.getOrDefault("artist", "");
            String song = request.query.getOrDefault("song", "");
            String allArtists = request.query.get("allArtists");
            int offset = Integer.parseInt(request.query.getOrDefault("offset", "0"));
            int limit = Integer.parseInt(request.query.getOrDefault("limit", "3"));
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject[] entry : albums(source)) {
                String name = entry[0].getString("artist");
                JSONObject album = entry[1];
                boolean songFits = contains(album.getString("album"), song);
                for (Object track : album.getJSONArray("tracks")) {
                    songFits |= contains((String) track, song);
                }
                if (allArtists != null ? name.equalsIgnoreCase(allArtists.trim()) : contains(name, artist) && songFits) {
                    found.add(new JSONObject().put("id", album.getString("id")).put("artist", name).put("album", album.getString("album"))
                            .put("tracks", album.getJSONArray("tracks").length()).put("cover", cover(request.host, album)));
                }
            }
            JSONArray page = new JSONArray();
            found.stream().skip(offset).limit(limit).forEach(page::put);
            String next = null;
            if (offset + limit < found.size()) {
                next = "https://" + request.host + request.exchange.getRequestURI().getPath() + "?artist=" + encode(artist) + "&song=" + encode(song)
                        + "&offset=" + (offset + limit) + "&limit=" + limit + (allArtists == null ? "" : "&allArtists=" + encode(allArtists));
            }
            return Reply.json(new JSONObject().put("albums", page).put("total", found.size()).put("next", next == null ? JSONObject.NULL : next));
        });
        service.route("GET", HOST, "/api/v1/tags/" + SOURCES + "/albums/([^/]+)/tracks", request -> {
            for (JSONObject[] entry : albums(request.path.group(1))) {
                JSONObject artist = entry[0];
                JSONObject album = entry[1];
                if (album.getString("id").equals(request.path.group(2))) {
                    JSONArray tracks = new JSONArray();
                    JSONArray titles = album.getJSONArray("tracks");
                    for (int i = 0; i < titles.length(); i++) {
                        tracks.put(new JSONObject().put("song", titles.getString(i))
                                .put("artist", new JSONObject().put("id", artist.getString("artist").toLowerCase(Locale.ROOT).replace(' ', '-'))
                                        .put("name", artist.getString("artist")))
                                .put("additionalArtist", JSONObject.NULL).put("album", album.getString("album")).put("year", album.getString("year"))
                                .put("trackNumber", i + 1).put("discNumber", 1).put("albumArtist", artist.getString("artist")).put("composer", "")
                                .put("publisher", artist.getString("publisher")).put("genre", album.opt("genre") == null ? JSONObject.NULL : album.get("genre"))
                                .put("bpm", album.optInt("bpm", 0)).put("albumCover", cover(request.host, album)));
                    }
                    return Reply.json(tracks);
                }
            }
            return Reply.json(404, new JSONObject().put("error", "no album " + request.path.group(2)));
        });
        service.route("GET", HOST, "/api/v1/tags/covers/([^/]+)\\.png", request -> {
            for (JSONObject[] entry : albums(null)) {
                if (entry[1].getString("id").equals(request.path.group(1))) {
                    BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                    Graphics2D graphics = image.createGraphics();
                    graphics.setColor(new Color(entry[1].getString("id").hashCode() & 0xffffff));
                    graphics.fillRect(0, 0, 64, 64);
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(image, "png", png);
                    return new Reply(200, "image/png", png.toByteArray());
                }
            }
            return Reply.json(404, new JSONObject().put("error", "no cover " + request.path.group(1)));
        });
    }

    /**
     * The artist and album of every album that the source has, in catalog order (null: all).
     */
    private static List<JSONObject[]> albums(String source) throws IOException {
        List<JSONObject[]> albums = new ArrayList<>();
        JSONArray catalog;
        try (InputStream in = TagSearchEndpoints.class.getResourceAsStream("/tag-catalog.json")) {
            catalog = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        for (Object artist : catalog) {
            for (Object album : ((JSONObject) artist).getJSONArray("albums")) {
                JSONArray sources = ((JSONObject) album).optJSONArray("sources");
                if (source == null || sources == null || sources.toList().contains(source)) {
                    albums.add(new JSONObject[]{(JSONObject) artist, (JSONObject) album});
                }
            }
        }
        return albums;
    }

    private static boolean contains(String text, String query) {
        return text.toLowerCase(Locale.ROOT).contains(query.trim().toLowerCase(Locale.ROOT));
    }

    private static String cover(String host, JSONObject album) {
        return "https://" + host + "/api/v1/tags/covers/" + album.getString("id") + ".png";
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
