package mp3tag.tagManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import mp3tag.items.Mp3TagObject;
import mp3tag.items.SongInformationObject;

/**
 * Finds albums and tracks from the Apple source of the web service.
 */
public class AppleTagManager extends AbstractTagManager {

    private static final String ALBUMS_URL = "https://api.audiometa.example/api/v1/tags/apple/albums";

    public AppleTagManager(String artist, String song) {
        super(artist, song);
    }

    @Override
    public AlbumListObject createAlbumList(String allArtists, int offset) throws IOException {
        return getAlbumListFromAPI(readJsonFromUrl(ALBUMS_URL + "?artist=" + encode(getArtist()) + "&song=" + encode(getSong())
                + "&offset=" + offset + "&limit=" + DEFAULT_ALBUM_LOAD_LIMIT
                + (allArtists == null ? "" : "&allArtists=" + encode(allArtists))), offset);
    }

    @Override
    public List<Mp3TagObject> findAllSongsOfAnAlbum(SongInformationObject songInformationObject) throws IOException {
        return buildSongListFromResponse(readJsonArrayFromUrl(ALBUMS_URL + "/" + encode(songInformationObject.getAlbumId()) + "/tracks"));
    }

    private static String encode(String text) {
        return URLEncoder.encode(Objects.toString(text, ""), StandardCharsets.UTF_8);
    }
}
