/*
 * Connects the Deezer source to the shared tag manager logic. Album search and track listing both
 * use one endpoint, and the work is done by readAlbumList and readAlbumTracks of the base class.
 */
package mp3tag.tagManager;

import java.io.IOException;
import java.util.List;

import mp3tag.items.Mp3TagObject;
import mp3tag.items.SongInformationObject;

/**
 * Finds albums and tracks from the Deezer source of the web service.
 */
public class DeezerTagManager extends AbstractTagManager {

    /**
     * The single base address of this source, used for album search as well as the tracks of an
     * album.
     */
    private static final String ALBUMS_URL = "https://api.audiometa.example/api/v1/tags/deezer/albums";

    /**
     * Artist and song are passed to AbstractTagManager, which keeps the search terms.
     */
    public DeezerTagManager(String artist, String song) {
        super(artist, song);
    }

    @Override
    public AlbumListObject createAlbumList(String allArtists, int offset) throws IOException {
        // offset chooses the results page; the request and its parsing are inherited.
        return readAlbumList(ALBUMS_URL, allArtists, offset);
    }

    @Override
    public List<Mp3TagObject> findAllSongsOfAnAlbum(SongInformationObject songInformationObject) throws IOException {
        return readAlbumTracks(ALBUMS_URL, songInformationObject);
    }
}
