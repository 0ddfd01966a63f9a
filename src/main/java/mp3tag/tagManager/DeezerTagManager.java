package mp3tag.tagManager;

import java.io.IOException;
import java.util.List;

import mp3tag.items.Mp3TagObject;
import mp3tag.items.SongInformationObject;

/**
 * Finds albums and tracks from the Deezer source of the web service.
 */
public class DeezerTagManager extends AbstractTagManager {

    public DeezerTagManager(String artist, String song) {
        super(artist, song);
    }

    @Override
    public AlbumListObject createAlbumList(String allArtists, int offset) throws IOException {
        throw new UnsupportedOperationException("createAlbumList");
    }

    @Override
    public List<Mp3TagObject> findAllSongsOfAnAlbum(SongInformationObject songInformationObject) throws IOException {
        throw new UnsupportedOperationException("findAllSongsOfAnAlbum");
    }
}
