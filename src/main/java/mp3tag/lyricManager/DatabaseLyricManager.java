/*
 * Searches the program's lyric database by artist and song, and loads the full text of one chosen
 * hit. findSongs turns the "lyrics" array of the JSON answer into LyricResult entries. loadLyric
 * later fetches one of them by appending its id to the shared base URL, from which PostLyric also
 * builds its add endpoint.
 */
package mp3tag.lyricManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches and loads lyrics in the lyric database of the program's web service, where
 * {@link PostLyric} adds them.
 */
public class DatabaseLyricManager extends AbstractLyricManager {

    /**
     * Every request appends to this base: findSongs adds the search query, loadLyric adds an id
     * and PostLyric adds "add", so it must end with a slash.
     */
    static final String LYRIC_URL = "https://api.audiometa.example/api/v1/lyric/";

    public DatabaseLyricManager(ResourceBundle bundle) {
        super(bundle);
    }

    /**
     * The request carries the SHA-256 hash of artist and song, which the service checks.
     */
    @Override
    public List<LyricResult> findSongs(String artist, String song) throws IOException, NoSuchAlgorithmException {
        // The hash covers artist and song joined with no separator, so "AB" + "C" and "A" + "BC"
        // give the same hash.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((artist + song).getBytes(StandardCharsets.UTF_8));
        JSONObject response = readJsonFromUrl(LYRIC_URL + "search?artist=" + URLEncoder.encode(artist, StandardCharsets.UTF_8)
                + "&song=" + URLEncoder.encode(song, StandardCharsets.UTF_8) + "&hash=" + HexFormat.of().formatHex(hash));
        List<LyricResult> lyricResults = new ArrayList<>();
        // A missing "lyrics" array yields an empty list. An element that is not an object, or
        // lacks one of the four string keys, throws and ends the search.
        for (Object found : response.optJSONArray("lyrics", new JSONArray())) {
            JSONObject lyric = (JSONObject) found;
            lyricResults.add(new LyricResult(lyric.getString("id"), lyric.getString("artist"), lyric.getString("song"), lyric.getString("snippet")));
        }
        return lyricResults;
    }

    @Override
    public String loadLyric(LyricResult choosedLyric) throws IOException {
        // The id is appended as it stands, without URL encoding.
        return readJsonFromUrl(LYRIC_URL + choosedLyric.getId()).getString("lyric");
    }
}
