package mp3tag.lyricManager;

import com.mpatric.mp3agic.ID3v23Tag;

import de.jensd.fx.glyphs.GlyphsDude;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import java.util.List;
import java.util.function.Consumer;

import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextArea;

import mp3tag.Controller;
import mp3tag.dialogHandler.StaticDialogHandler;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TableFile.Mp3TableFileStatus;
import mp3tag.selectionHandler.LyricSearchResult;
import mp3tag.utils.FXUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The lyric jobs of one file: searches the lyrics of its artist and song and marks its lyric button
 * when there are some, lets the user choose one of them or type one, and writes it into the file's
 * tag. The searches and loads run in the background.
 */
public class LyricSearchHandler {

    private final Logger logger = LogManager.getLogger(LyricSearchHandler.class);

    private final String artist;
    private final String song;
    private final Mp3TableFile mp3TableFile;
    private final Button searchLyricBtn;
    private final AbstractLyricManager lyricManager = new DatabaseLyricManager(Controller.resourceBundle);

    public LyricSearchHandler(String artist, String song, Mp3TableFile mp3TableFile, Button searchLyricBtn) {
        this.artist = artist;
        this.song = song;
        this.mp3TableFile = mp3TableFile;
        this.searchLyricBtn = searchLyricBtn;
        // the button is shared by all files; a search that ends late marks it only for its own file
        searchLyricBtn.setUserData(mp3TableFile);
    }

    /**
     * Searches in the background and keeps the result with the file.
     */
    public void searchForSongLyric() {
        search(null);
    }

    public void addSongtextFoundToButton() {
        searchLyricBtn.setGraphic(GlyphsDude.createIcon(FontAwesomeIcon.CHECK));
    }

    /**
     * Shows the found lyrics, searching first unless the file keeps a result for this artist and
     * song, and writes the chosen one into the tag.
     *
     * @param lyricWritten runs on the FX thread after the lyric is written
     */
    public void chooseLyric(Runnable lyricWritten) {
        LyricSearchResult lyricSearchResult = mp3TableFile.getLyricSearchResult();
        if (lyricSearchResult != null && lyricSearchResult.isArtistAndSongnameEquals(artist, song)) {
            choose(lyricSearchResult.getLyricResults(), lyricWritten);
        } else {
            search(lyricResults -> choose(lyricResults, lyricWritten));
        }
    }

    /**
     * Opens a dialog to type or edit the lyric of the file; OK writes it into the tag and posts it to
     * the lyric database.
     *
     * @param lyricWritten runs after the lyric is written
     */
    public void addLyric(Runnable lyricWritten) {
        Dialog<String> dialog = StaticDialogHandler.buildDialog(Controller.resourceBundle.getString("addLyricButton"), artist + " - " + song, true);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        FXUtils.addNormalStyleToButton(dialog, ButtonType.CANCEL);
        TextArea lyricArea = new TextArea(mp3TableFile.getId3Wrapper().getLyrics());
        dialog.getDialogPane().setContent(lyricArea);
        dialog.setResultConverter(buttonType -> buttonType == ButtonType.OK ? lyricArea.getText() : null);
        dialog.showAndWait().ifPresent(lyric -> {
            writeLyric(lyric);
            lyricWritten.run();
            Task<Void> postLyric = new Task<>() {
                @Override
                protected Void call() throws Exception {
                    AbstractLyricManager.addLyricsToDatabase(artist, song, lyric);
                    return null;
                }
            };
            postLyric.setOnFailed(event -> logger.error("Cannot post lyric of " + artist + " - " + song, postLyric.getException()));
            new Thread(postLyric).start();
        });
    }

    /**
     * @param found gets the results on the FX thread, none when the search failed; may be null
     */
    private void search(Consumer<List<LyricResult>> found) {
        Task<List<LyricResult>> search = new Task<>() {
            @Override
            protected List<LyricResult> call() throws Exception {
                return lyricManager.findSongs(artist, song);
            }
        };
        search.setOnSucceeded(event -> {
            mp3TableFile.setLyricSearchResult(new LyricSearchResult(artist, song, search.getValue()));
            if (!search.getValue().isEmpty() && searchLyricBtn.getUserData() == mp3TableFile) {
                addSongtextFoundToButton();
            }
            if (found != null) {
                found.accept(search.getValue());
            }
        });
        search.setOnFailed(event -> {
            logger.error("Cannot search lyrics of " + artist + " - " + song, search.getException());
            if (found != null) {
                found.accept(List.of());
            }
        });
        new Thread(search).start();
    }

    private void choose(List<LyricResult> lyricResults, Runnable lyricWritten) {
        LyricResult chosen = lyricManager.createChooseWindow(lyricResults);
        if (chosen == null) {
            return;
        }
        Task<String> loadLyric = new Task<>() {
            @Override
            protected String call() throws Exception {
                return lyricManager.loadLyric(chosen);
            }
        };
        loadLyric.setOnSucceeded(event -> {
            writeLyric(loadLyric.getValue());
            lyricWritten.run();
        });
        loadLyric.setOnFailed(event -> logger.error("Cannot load lyric " + chosen, loadLyric.getException()));
        new Thread(loadLyric).start();
    }

    /**
     * The lyric lives in the ID3v2 tag, which is added when the file has none.
     */
    private void writeLyric(String lyric) {
        if (mp3TableFile.getId3Wrapper().getId3v2Tag() == null) {
            mp3TableFile.setID3Wrapper(mp3TableFile.getId3Wrapper().getId3v1Tag(), new ID3v23Tag());
        }
        mp3TableFile.getId3Wrapper().setLyrics(lyric);
        mp3TableFile.setChanged(Mp3TableFileStatus.CHANGED);
    }
}
