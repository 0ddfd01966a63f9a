package mp3tag;

import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;

/**
 * The main window's controller, with the save formats and the columns of its song table.
 */
public interface IController extends Initializable {

    /**
     * Filename templates; the tag names are those of mp3agic's ID3Wrapper (artist, title, track,
     * album, year, albumArtist, ...). Index 2 is the default.
     */
    String[] SAVE_FORMATES = {
            "$track - $artist - $title",
            "$title - $artist",
            "$artist - $title",
            "$track $title",
            "$artist - $album - $track - $title"
    };

    /**
     * The ids of the song table's columns in their default order; each names a getter of
     * Mp3TableFile.
     */
    String[] TABLE_COLUMNS_ALL = {
            "changed", "hasLyric", "filename", "trackArtist", "title", "album", "tag", "bitrateString",
            "lengthInMinutes", "path", "creationDate", "modifiedDate"
    };

    /**
     * A link to a page of the program's website in the given language.
     *
     * @param type     the page: "video", "support" or "donate"
     * @param language the language code, e.g. "de"
     */
    static Node createHyperlink(String type, String language) {
        String url = "https://tagtool.example/" + language + "/" + type;
        Hyperlink hyperlink = new Hyperlink(url);
        hyperlink.setOnAction(event -> Controller.openExternalWebsite(url));
        return hyperlink;
    }
}
