/*
 * Carries one page of album results together with the paging values from the source: the total hit
 * count, this page's offset and the next-page value, plus the tag manager that produced the page.
 */
package mp3tag.tagManager;

import java.util.ArrayList;
import java.util.List;

import mp3tag.items.Album;

/**
 * One page of albums from one tag manager, with the paging data of the source.
 */
public class AlbumListObject {

    private final List<Album> albumList;
    private final int totalResults;
    private final int offset;
    private final String next;
    /**
     * Kept so the caller can ask the same source for further pages or an album's tracks.
     */
    private final AbstractTagManager usedTagManager;

    public AlbumListObject(List<Album> albums, int totalResults, int offset, String next, AbstractTagManager usedTagManager) {
        // Copies the given list, so later changes to the caller's list do not alter this page;
        // getAlbumList returns this copy itself.
        this.albumList = new ArrayList<>(albums);
        this.totalResults = totalResults;
        this.offset = offset;
        this.next = next;
        this.usedTagManager = usedTagManager;
    }

    public int getTotalResults() {
        return totalResults;
    }

    public List<Album> getAlbumList() {
        return albumList;
    }

    public int getOffset() {
        return offset;
    }

    public String getNext() {
        return next;
    }

    public AbstractTagManager getUsedTagManager() {
        return usedTagManager;
    }
}
