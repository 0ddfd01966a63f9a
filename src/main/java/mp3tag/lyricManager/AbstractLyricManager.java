package mp3tag.lyricManager;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.stage.StageStyle;

import mp3tag.JsonRequestHandler;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.utils.FXUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This is the abstract class to search songs, load lyrics and post lyrics to the database
 */
public abstract class AbstractLyricManager extends JsonRequestHandler {
    private final ResourceBundle bundle;
    private final Logger logger = LogManager.getLogger(AbstractLyricManager.class);

    public AbstractLyricManager(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Add new lyric to our Database
     *
     * @param artist    of the lyrics
     * @param song      the song
     * @param lyric     the lyric text
     * @throws Exception if the lyric cannot be sent
     */
    public static void addLyricsToDatabase(String artist, String song, String lyric) throws Exception {
        // Static, so a lyric can be posted without a manager instance; any failure from PostLyric
        // propagates to the caller.
        PostLyric.sendLyricData(artist, song, lyric);
    }

    /**
     * Look for available songs and return them as results
     *
     * @param artist  the artist
     * @param song    the song
     * @return the found songs
     */
    public abstract List<LyricResult> findSongs(String artist, String song) throws IOException, NoSuchAlgorithmException;
    /**
     * Create and show a window where you can choose one lyric from all given lyrics
     *
     * @param lyricResults List of results
     * @return a LyricResult if there is a result or null if not
     */
    public LyricResult createChooseWindow(List<LyricResult> lyricResults) {
        // An empty list shows an error alert instead of the dialog and returns null; the list must
        // not be null.
        if (!lyricResults.isEmpty()) {
            logger.info("Show lyric choose windows");
            Dialog<LyricResult> dialog = new Dialog<>();
            dialog.setTitle(bundle.getString("lyrics.select"));
            dialog.setHeaderText(bundle.getString("lyrics.choose"));
            ImageView imageView = new ImageView(this.getClass().getResource("/images/icon_logo.png").toString());
            dialog.getDialogPane().getStylesheets().add(String.valueOf(AbstractLyricManager.class.getClassLoader().getResource("fxml/" + PropertyFileHandler.getInstance().
                    getProperty("Theme", "theme.css"))));
            imageView.setFitHeight(50);
            imageView.setPreserveRatio(true);
            dialog.setGraphic(imageView);
            dialog.initStyle(StageStyle.UNDECORATED);

            VBox vBox = new VBox();
            ChoiceBox<LyricResult> lyricsChoose = new ChoiceBox<>(FXCollections.observableArrayList(lyricResults));
            lyricsChoose.setPrefWidth(280d);
            // The first result is preselected so that pressing OK without touching the choice box
            // still returns a value; the label and the snippet are built from the same entry so
            // the dialog opens consistent.
            lyricsChoose.setValue(lyricResults.get(0));
            Label lyricsTextField = new Label(lyricResults.get(0).getArtist() + " - " + lyricResults.get(0).getSong());
            lyricsTextField.setStyle("-fx-font-weight: bold;-fx-padding: 0 0 15 0;-fx-font-size: 14px;");
            TextFlow songSnippet = new TextFlow(getText(lyricResults.get(0).getLyric()));
            songSnippet.setTextAlignment(TextAlignment.CENTER);
            songSnippet.setLineSpacing(2d);

            // The listener reads the index, not the value, and looks it up in lyricResults; this
            // works because the choice box items were copied from that list in the same order.
            lyricsChoose.getSelectionModel().selectedIndexProperty().addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
                songSnippet.getChildren().clear();
                songSnippet.getChildren().add(getText(lyricResults.get(newValue.intValue()).getLyric()));
            });

            // With a single result a plain label replaces the choice box, but the result converter
            // still reads lyricsChoose.getValue(), which holds that one result through the
            // preselection.
            vBox.getChildren().addAll(lyricResults.size() > 1 ? lyricsChoose : lyricsTextField, songSnippet);
            dialog.getDialogPane().setContent(vBox);
            final ButtonType ok = new ButtonType(bundle.getString("lyricManager.lyrics.okButton"), ButtonBar.ButtonData.OK_DONE);
            List<ButtonType> buttonTypes = new ArrayList<>();
            buttonTypes.add(ok);
            buttonTypes.add(ButtonType.CLOSE);
            dialog.getDialogPane().getButtonTypes().clear();
            dialog.getDialogPane().getButtonTypes().addAll(buttonTypes);
            FXUtils.addNormalStyleToButton(dialog, ButtonType.CLOSE);
            // Only the OK button yields a result; CLOSE, and dismissing the dialog, map to null,
            // so callers get null both for "cancelled" and for "nothing found".
            dialog.setResultConverter(dialogButton -> {
                if (dialogButton == ok) {
                    return lyricsChoose.getValue();
                }
                return null;
            });
            Optional<LyricResult> result = dialog.showAndWait();
            logger.info("User choose lyric " + result);
            return result.orElse(null);
        } else {
            logger.info("No lyric found. Show custom edit windows");
            StaticAlertHandler.createAlert(Alert.AlertType.ERROR, bundle.getString("lyricManager.noLyricFound.header"),
                    bundle.getString("lyricManager.noLyricFound.content"));
            return null;
        }
    }

    /**
     * Will return the lyric text of the choosed lyric
     *
     * @param choosedLyric LyricResult with informations to the lyric
     * @return the lyric text
     * @throws IOException if the lyric cannot be loaded
     */
    public abstract String loadLyric(LyricResult choosedLyric) throws IOException;

    @NotNull
    private Text getText(String lyric) {
        Text songText = new Text(lyric + "...");
        songText.setFill(Color.GRAY);
        songText.setFont(Font.font("Helvetica"));
        return songText;
    }
}
