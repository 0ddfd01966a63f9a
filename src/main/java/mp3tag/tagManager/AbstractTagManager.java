package mp3tag.tagManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.scene.image.Image;

import mp3tag.Controller;
import mp3tag.JsonRequestHandler;
import mp3tag.items.Album;
import mp3tag.items.Genre;
import mp3tag.items.Mp3TagObject;
import mp3tag.items.SongInformationObject;
import mp3tag.utils.StringSimilarity;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract class for the different tag managers
 */
public abstract class AbstractTagManager extends JsonRequestHandler {

    /**
     * Shared default values for subclasses.
     */
    public static final int DEFAULT_ALBUM_LOAD_LIMIT = 3;

    public static final double DEFAULT_SIMILARITY_LEVEL = 0.5;

    private final Logger logger = LogManager.getLogger(this.getClass());

    private final String song, artist;

    private final ResourceBundle bundle;

    /**
     * Constructor for an abstract tag manager
     *
     * @param artist The artist of the song
     * @param song   The song to find information about
     */
    AbstractTagManager(String artist, String song) {
        // Slashes are replaced with spaces in both names; null stays null.
        this.artist = removeSlashFromString(artist);
        this.song = removeSlashFromString(song);
        this.bundle = Controller.resourceBundle;
    }

    /**
     * Searches in all tracks of an album for the correct track by the title
     *
     * @param currentSong       The string of the current song
     * @param allSongsOfTheAlbum The list with all songs of an album
     * @return List with fitting Mp3TagObjects or all tracks if no fitting track was found
     */
    @NotNull
    public static List<Mp3TagObject> findSimilarSong(String currentSong, List<Mp3TagObject> allSongsOfTheAlbum) {
        List<Mp3TagObject> similarSongsOfAnAlbum = new ArrayList<>();

        // A null song skips matching, so the whole album list is returned.
        if (currentSong != null) {
            for (Mp3TagObject mp3TagObject : allSongsOfTheAlbum) {

                if (mp3TagObject != null && mp3TagObject.getSong() != null) {
                    // A track matches on a case-insensitive equal title after trimming or on a
                    // similarity above 0.5.
                    if (mp3TagObject.getSong().trim().equalsIgnoreCase(currentSong.trim()) || StringSimilarity.similarity(mp3TagObject.getSong(), currentSong) > DEFAULT_SIMILARITY_LEVEL) {
                        similarSongsOfAnAlbum.add(mp3TagObject);
                    }
                }
            }
        }

        // When nothing matches, the original list itself is returned, not a copy.
        return similarSongsOfAnAlbum.isEmpty() ? allSongsOfTheAlbum : similarSongsOfAnAlbum;
    }


    /**
     * Searches for all tracks of an album
     *
     * @param songInformationObject The information about the song to search for
     * @return List with songs and related information
     * @throws IOException Error when searching for information about a song
     */
    public abstract List<Mp3TagObject> findAllSongsOfAnAlbum(SongInformationObject songInformationObject) throws IOException;


    /**
     * Searches for all mp3 objects that match the song and the information in the songInformationObject.
     * It will first search for all tracks of the release and than search for the correct song
     *
     * @param songInformationObject The information about the song to search for
     * @return List with matching song objects or all tracks
     * @throws IOException Error when fetching information about a song
     */
    public List<Mp3TagObject> searchMatchingMp3Objects(SongInformationObject songInformationObject) throws IOException {
        // All album tracks are fetched first, then narrowed to the current song by title.
        List<Mp3TagObject> allSongsOfTheAlbum = findAllSongsOfAnAlbum(songInformationObject);
        return findSimilarSong(getSong(), allSongsOfTheAlbum);
    }

    /**
     * Searches for a list with albums that match the current song
     *
     * @return Objects with albums and a name for the source of the albums
     * @throws IOException Error when fetching information about a song
     */
    public AlbumListObject createAlbumList() throws IOException {
        // No artist filter and an offset of zero, i.e. the first page.
        return createAlbumList(null, 0);
    }

    /**
     * Searches for a list with albums that match the current song
     *
     * @param allArtists (optional) artist to return albums from
     * @param offset offset of albums
     * @return Objects with albums and a name for the source of the albums
     * @throws IOException Error when fetching information about a song
     */
    public abstract AlbumListObject createAlbumList(String allArtists, int offset) throws IOException;

    /**
     * Reads a page of albums from a source of the web service, whose album search is at albumsUrl.
     */
    AlbumListObject readAlbumList(String albumsUrl, String allArtists, int offset) throws IOException {
        return getAlbumListFromAPI(readJsonFromUrl(albumsUrl + "?artist=" + encode(getArtist()) + "&song=" + encode(getSong())
                + "&offset=" + offset + "&limit=" + DEFAULT_ALBUM_LOAD_LIMIT
                + (allArtists == null ? "" : "&allArtists=" + encode(allArtists))), offset);
    }

    /**
     * Reads the tracks of an album from a source of the web service, whose album search is at albumsUrl.
     */
    List<Mp3TagObject> readAlbumTracks(String albumsUrl, SongInformationObject songInformationObject) throws IOException {
        return buildSongListFromResponse(readJsonArrayFromUrl(albumsUrl + "/" + encode(songInformationObject.getAlbumId()) + "/tracks"));
    }

    private static String encode(String text) {
        return URLEncoder.encode(Objects.toString(text, ""), StandardCharsets.UTF_8);
    }

    public String getSong() {
        return this.song;
    }

    public ResourceBundle getBundle() {
        return bundle;
    }

    public String getArtist() {
        return this.artist;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "{" +
                "song='" + song + '\'' +
                ", artist='" + artist + '\'' +
                '}';
    }

    /**
     * Builds one page of albums; "artist" and "id" are required, the rest default, and "next"
     * stays null when absent.
     */
    AlbumListObject getAlbumListFromAPI(JSONObject albumJSONResponse, int offset) {
        ArrayList<Album> albs = new ArrayList<>();
        JSONArray albumJSONArray = albumJSONResponse.getJSONArray("albums");
        for (int j = 0; j < albumJSONArray.length(); j++) {
            JSONObject albumObj = albumJSONArray.getJSONObject(j);

            albs.add(new Album(albumObj.getString("artist"), albumObj.optString("album", ""),
                    albumObj.optInt("tracks", 0), albumObj.optString("cover"),
                    String.valueOf(albumObj.get("id"))));
        }
        return new AlbumListObject(albs,
                albumJSONResponse.optInt("total", 0), offset,
                albumJSONResponse.optString("next", null), this);
    }

    @NotNull
    List<Mp3TagObject> buildSongListFromResponse(JSONArray bigAlbumObj) {
        List<Mp3TagObject> allSongsOfTheAlbum = new ArrayList<>();
        String albumCoverUrl = null;
        for (int i = 0; i < bigAlbumObj.length(); i++) {
            JSONObject trackObject = bigAlbumObj.getJSONObject(i);

            // Tracks whose song is JSON null are skipped; every other listed field is required and
            // throws if missing or of another type.
            if (trackObject.get("song").equals(JSONObject.NULL)) {
                continue;
            }
            Mp3TagObject mp3TagObject = new Mp3TagObject(
                    trackObject.getString("song"),
                    buildArtistString(trackObject),
                    trackObject.getString("album"),
                    trackObject.getString("year"),
                    String.valueOf(trackObject.getInt("trackNumber")),
                    trackObject.getString("albumArtist"),
                    trackObject.getString("composer"),
                    String.valueOf(trackObject.getInt("discNumber")),
                    trackObject.getString("publisher"));
            // An unknown genre name is kept as free text, and a null genre leaves both unset.
            Genre genre = Genre.getGenreByName(trackObject.get("genre") == JSONObject.NULL ? "" : trackObject.getString("genre"));
            if (genre == null) {
                if (trackObject.has("genre") && !trackObject.isNull("genre")) {
                    //no known genre, keep the text of the response
                    mp3TagObject.setGenreText(trackObject.getString("genre"));
                }
            } else {
                //if we have a matching genre, use it
                mp3TagObject.setGenre(genre);
            }
            // Only a positive bpm is applied; a missing bpm key throws.
            if (trackObject.getInt("bpm") > 0) {
                mp3TagObject.setBpm(trackObject.getInt("bpm"));
            }
            allSongsOfTheAlbum.add(mp3TagObject);
            // The cover of the last added track is used for all tracks; it stays null only when no
            // track was added.
            albumCoverUrl = trackObject.optString("albumCover", "");
        }

        if (albumCoverUrl != null) {
            addAlbumImageToTracks(allSongsOfTheAlbum, albumCoverUrl);
        }

        return allSongsOfTheAlbum;
    }

    private String removeSlashFromString(String string) {
        if (string == null) {
            return null;
        }
        return string.replaceAll("/", " ");
    }

    private void addAlbumImageToTracks(List<Mp3TagObject> mp3TagObjects, String url) {
        logger.debug("Add album image to track " + url);
        // A literal "null" string is treated as no cover, as optString yields it for a JSON null
        // value.
        if (url.equals("null")) {
            return;
        }
        Image albumImage = downloadImage(url);
        if (albumImage != null) {
            for (Mp3TagObject mp3Object : mp3TagObjects) {
                mp3Object.setAlbumCover(albumImage);
            }
        }
    }

    @NotNull
    private String buildArtistString(JSONObject trackObject) {
        JSONObject artist = trackObject.getJSONObject("artist");
        // A null additionalArtist gives just the main artist name; any other value must be an
        // array.
        if (trackObject.get("additionalArtist").equals(JSONObject.NULL)) {
            return artist.getString("name");
        }
        JSONArray additionalArtists = trackObject.getJSONArray("additionalArtist");
        List<String> featArtist = new ArrayList<>();
        for (int j = 0; j < additionalArtists.length(); j++) {
            JSONObject additionalArtist = additionalArtists.getJSONObject(j);
            // prevent "metallica feat. Metallica" when a track has a main artist and an additional artist which are the same
            if (!additionalArtist.getString("id").equals(artist.getString("id"))) {
                String contributorName = additionalArtist.getString("name");
                if (contributorName.contains(" & ")) {
                    // split combined contributors to consistently display the list
                    String[] splittedContributor = contributorName.split(" & ");
                    for (String s : splittedContributor) {
                        // Names already listed or contained in the main artist name are skipped,
                        // so "A & B" credited to main artist "A" adds only "B".
                        if (!featArtist.contains(s) && !artist.getString("name").contains(s)) {
                            featArtist.add(s);
                        }
                    }
                } else if (!featArtist.contains(contributorName) && !artist.getString("name").contains(contributorName)) {
                    featArtist.add(contributorName);
                }
            }
        }
        // Example: main "A" with extras "B" and "C" gives "A feat. B, C".
        return artist.getString("name") + (featArtist.isEmpty() ? "" : " feat. " + String.join(", ", featArtist));
    }

    private Image downloadImage(String urlStr) {
        // An empty URL means no cover.
        if (urlStr.isEmpty()) {
            return null;
        }

        return new Image(urlStr);
    }
}
