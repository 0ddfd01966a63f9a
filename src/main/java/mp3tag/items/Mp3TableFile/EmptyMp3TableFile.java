/*
 * Null-object implementation of the table-file interface: each of the four getters returns null,
 * and setChanged ignores its argument and stores nothing.
 */
package mp3tag.items.Mp3TableFile;

public class EmptyMp3TableFile implements IMp3TableFile{
    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getFilename() {
        return null;
    }

    @Override
    public String getTrackArtist() {
        return null;
    }

    @Override
    public String getPath() {
        return null;
    }

    @Override
    public void setChanged(Mp3TableFileStatus value) {

    }
}
