package mp3tag;

import java.util.List;
import java.util.Optional;

import mp3tag.tagManager.AbstractTagManager;
import mp3tag.tagManager.AlbumListObject;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Gathers the albums that the tag managers find and lets the user choose one.
 */
public class AlbumSearchController {

    public AlbumSearchController(List<AbstractTagManager> tagManagers, LoadingHandler loadingHandler) {
        throw new UnsupportedOperationException("AlbumSearchController");
    }

    public AlbumListObject createAlbumListObject() {
        throw new UnsupportedOperationException("createAlbumListObject");
    }

    public void removeAllColumnsFromTable() {
        throw new UnsupportedOperationException("removeAllColumnsFromTable");
    }

    public void addColumnToTable(AlbumListObject albumListObject) {
        throw new UnsupportedOperationException("addColumnToTable");
    }

    public Optional<Pair<AlbumListObject, String>> createAlbumWindow(String header) {
        throw new UnsupportedOperationException("createAlbumWindow");
    }
}
