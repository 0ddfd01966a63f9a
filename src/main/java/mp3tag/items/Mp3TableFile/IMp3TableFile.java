/*
 * Read access to a track's title, filename, artist and folder, plus status marking.
 */
package mp3tag.items.Mp3TableFile;

public interface IMp3TableFile {
    String getTitle();
    String getFilename();
    String getTrackArtist();
    String getPath();
    void setChanged(Mp3TableFileStatus value);
}
