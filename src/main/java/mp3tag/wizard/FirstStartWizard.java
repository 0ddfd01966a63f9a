/*
 * Asks for a language first, then builds a seven-page linear wizard from that language's resource
 * bundle and language-suffixed images. It returns the chosen language and whether the wizard
 * should appear again. The language choice must come before any page is built, because its button
 * callbacks replace the bundle and currentLang fields that every page string, image path and
 * hyperlink reads afterwards.
 */
package mp3tag.wizard;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import javax.imageio.ImageIO;

import mp3tag.Controller;
import mp3tag.IController;
import mp3tag.customElements.controlsfx.wizard.Wizard;
import mp3tag.customElements.controlsfx.wizard.WizardPane;
import mp3tag.dialogHandler.StaticAlertHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This is the application first start wizard object.
 */
public class FirstStartWizard {

    /**
     * Despite the name, this also sets image heights: 500 * 0.8 = 400 for page images, and 250 by
     * 200 for the last-page logo.
     */
    public static final int DEFAULT_IMAGE_WIDTH = 500;
    /**
     * Text blocks wrap at 400; the last page allows twice that, 800.
     */
    public static final int DEFAULT_TEXT_BLOCK_WIDTH = 400;
    private final Logger logger = LogManager.getLogger(FirstStartWizard.class);

    /**
     * Starts as the controller's bundle, which labels the language prompt, and is replaced by the
     * bundle for the chosen language.
     */
    private ResourceBundle bundle = Controller.resourceBundle;
    /**
     * Null until a language button's callback sets it to "de" or "en"; it becomes the suffix of
     * every image file name.
     */
    private String currentLang;

    /**
     * Create a new first start wizard and load the font used in the header.
     */
    public FirstStartWizard() {
        // initialize the font used in the header
        Font.loadFont(Wizard.class.getClassLoader().getResource("fxml/Pacifico.ttf").toExternalForm(), 10);
    }

    /**
     * Shows the language selection and then the first start wizard
     */
    public DialogResponse showWizard() {

        // These labels are fixed rather than taken from the bundle, so each language is named in
        // its own tongue.
        final ButtonType german = new ButtonType("Deutsch");
        final ButtonType english = new ButtonType("English");

        StaticAlertHandler.createAlertWithButtons(Alert.AlertType.INFORMATION, bundle.getString("wizard.page1.title"),
                bundle.getString("wizard.page0.selectLanguage"), german, () -> {
                    bundle = ResourceBundle.getBundle("bundles.i18n_de", new Locale("de", "DE"));
                    currentLang = "de";
                }, english, () -> {
                    bundle = ResourceBundle.getBundle("bundles.i18n_en", new Locale("en", "EN"));
                    currentLang = "en";
                }, false);

        // create a new Wizard
        final var wizard = new Wizard(bundle);

        final WizardPane page1 = new WizardPane();
        page1.setHeaderText(bundle.getString("wizard.page1.title"));
        final var page1TextFlow = new TextFlow(new Text(bundle.getString("wizard.page1.description")));
        page1TextFlow.setMaxWidth(DEFAULT_TEXT_BLOCK_WIDTH);
        page1.setContent(page1TextFlow);

        final WizardPane page2 = new WizardPane();
        page2.setHeaderText(bundle.getString("wizard.page2.title"));
        // Only the fit height is set here, and the image sits above its text in a vertical box
        // rather than beside it as on later pages.
        final var page2ImageView = new ImageView(getImageUrl("overview"));
        page2ImageView.setFitHeight(DEFAULT_IMAGE_WIDTH * 0.8);
        page2ImageView.setPreserveRatio(true);
        final var page2TextFlow = new TextFlow(new Text(bundle.getString("wizard.page2.description")));
        page2TextFlow.setMaxWidth(DEFAULT_TEXT_BLOCK_WIDTH);
        final var page2HBox = new VBox(page2ImageView, page2TextFlow);
        page2HBox.setAlignment(Pos.CENTER_LEFT);
        page2.setContent(page2HBox);

        final WizardPane page3 = new WizardPane();
        page3.setHeaderText(bundle.getString("wizard.page3.title"));
        final var page3ImageView = new ImageView(getImageUrl("menu"));
        page3ImageView.setFitWidth(DEFAULT_IMAGE_WIDTH);
        page3ImageView.setFitHeight(DEFAULT_IMAGE_WIDTH * 0.8);
        page3ImageView.setPreserveRatio(true);
        final var page3TextFlow = new TextFlow(new Text(bundle.getString("wizard.page3.description")));
        page3TextFlow.setMaxWidth(DEFAULT_TEXT_BLOCK_WIDTH);
        final var page3HBox = new HBox(page3ImageView, page3TextFlow);
        page3HBox.setAlignment(Pos.CENTER_LEFT);
        page3.setContent(page3HBox);

        final WizardPane page4 = new WizardPane();
        page4.setHeaderText(bundle.getString("wizard.page4.title"));
        final var page4ImageView = new ImageView(getImageUrl("songtable"));
        page4ImageView.setFitWidth(DEFAULT_IMAGE_WIDTH);
        page4ImageView.setFitHeight(DEFAULT_IMAGE_WIDTH * 0.8);
        page4ImageView.setPreserveRatio(true);
        // Page four adds a hyperlink made for the current language and a bold tip after its
        // description.
        final var page4TextFlow = new TextFlow(new Text(bundle.getString("wizard.page4.description")),
              IController.createHyperlink("video", currentLang),
              createBoldText(bundle.getString("wizard.page4.tip")));
        page4TextFlow.setMaxWidth(DEFAULT_TEXT_BLOCK_WIDTH);
        final var page4HBox = new HBox(page4ImageView, page4TextFlow);
        page4HBox.setAlignment(Pos.CENTER_LEFT);
        page4.setContent(page4HBox);

        final WizardPane page5 = new WizardPane();
        page5.setHeaderText(bundle.getString("wizard.page5.title"));
        final var page5ImageView = new ImageView(getImageUrl("leftblock"));
        page5ImageView.setFitWidth(DEFAULT_IMAGE_WIDTH);
        page5ImageView.setFitHeight(DEFAULT_IMAGE_WIDTH * 0.8);
        page5ImageView.setPreserveRatio(true);
        final var page5TextFlow = new TextFlow(new Text(bundle.getString("wizard.page5.description")));
        page5TextFlow.setMaxWidth(DEFAULT_TEXT_BLOCK_WIDTH);
        final var page5HBox = new HBox(page5ImageView, page5TextFlow);
        page5HBox.setAlignment(Pos.CENTER_LEFT);
        page5.setContent(page5HBox);

        final WizardPane page6 = new WizardPane();
        page6.setHeaderText(bundle.getString("wizard.page6.title"));
        final var page6ImageView = new ImageView(getImageUrl("settings"));
        page6ImageView.setFitWidth(DEFAULT_IMAGE_WIDTH);
        page6ImageView.setFitHeight(DEFAULT_IMAGE_WIDTH * 0.8);
        page6ImageView.setPreserveRatio(true);
        final var page6TextFlow = new TextFlow(new Text(bundle.getString("wizard.page6.description")));
        page6TextFlow.setMaxWidth(DEFAULT_TEXT_BLOCK_WIDTH);
        final var page6HBox = new HBox(page6ImageView, page6TextFlow);
        page6HBox.setAlignment(Pos.CENTER_LEFT);
        page6.setContent(page6HBox);

        final WizardPane pageLast = new WizardPane();
        pageLast.setHeaderText(bundle.getString("wizard.lastpage.title"));

        // The logo path has no language suffix, so it is the same for both languages.
        final var pageLastImageView = new ImageView(loadImage("/images/icon_logo.png"));
        pageLastImageView.setFitWidth(DEFAULT_IMAGE_WIDTH * 0.5);
        pageLastImageView.setFitHeight(DEFAULT_IMAGE_WIDTH * 0.4);
        pageLastImageView.setPreserveRatio(true);
        // The last page adds a support link and a donate link between plain texts, with a blank
        // line before the donate part.
        final var pageLastTextFlow = new TextFlow(new Text(bundle.getString("wizard.lastpage.description")),
              new Text(bundle.getString("wizard.lastpage.help")),
              IController.createHyperlink("support",  currentLang), new Text("\n\n"),
              new Text(bundle.getString("wizard.lastpage.donate")),
              IController.createHyperlink("donate", currentLang));
        pageLastTextFlow.setMaxWidth(DEFAULT_TEXT_BLOCK_WIDTH * 2);
        final var pageLastHBox = new HBox(pageLastImageView, pageLastTextFlow);
        pageLastHBox.setAlignment(Pos.CENTER_LEFT);
        pageLast.setContent(pageLastHBox);

        // An extra APPLY-type button on the last page; choosing it is how the user asks to see the
        // wizard next time.
        final var showNextTimeButtonType = new ButtonType(bundle.getString("wizard.button.showNextTime"), ButtonBar.ButtonData.APPLY);
        pageLast.getButtonTypes().add(showNextTimeButtonType);
        final var showNextTimeButton = ((Button) pageLast.lookupButton(showNextTimeButtonType));

        // Pages are shown in exactly this order, one after another.
        wizard.setFlow(new Wizard.LinearFlow(page1, page2, page3, page4, page5, page6, pageLast));

        // A one-element array lets the lambda below set the flag, since a captured local must be
        // effectively final.
        var showNextTime = new boolean[]{false};
        wizard.showAndWait().ifPresent(result -> {
            // FINISH sets false and the extra button sets true; any other button or an empty
            // result leaves the default false.
            if (result == ButtonType.FINISH) {
                showNextTime[0] = false;
            }
            if (result == showNextTimeButtonType) {
                showNextTime[0] = true;
            }
        });

        return new DialogResponse(currentLang, showNextTime[0]);
    }

    private Node createBoldText(final String string) {
        final var t = new Text(string);
        t.setStyle("-fx-font-weight: bold;");
        return t;
    }

    /**
     * Builds a classpath path such as "/images/wizard/menu_en.jpg" for "menu" when the language is
     * "en".
     */
    private Image getImageUrl(String filename) {
        return loadImage("/images/wizard/" + filename + "_" + currentLang + ".jpg");
    }

    @NotNull
    private Image loadImage(final String filename) {
        BufferedImage image = null;

        // A leading slash makes the name resolve from the classpath root; if reading throws an
        // IOException, it is logged and image stays null.
        try (InputStream imageStream = getClass().getResourceAsStream(filename)) {
            image = ImageIO.read(imageStream);
        } catch (IOException e) {
            logger.error("Cannot load image", e);
        }
        return SwingFXUtils.toFXImage(image, null);
    }

    /**
     * Return object with parameter which user was choose.
     */
    public static class DialogResponse {
        private final String language;
        private final boolean showNextTime;

        /**
         * create new Object
         *
         * @param language     language id
         * @param showNextTime the flag about showing next time wizard
         */
        public DialogResponse(final String language, final boolean showNextTime) {
            this.language = language;
            this.showNextTime = showNextTime;
        }

        public String getLanguage() {
            return language;
        }

        public boolean isShowNextTime() {
            return showNextTime;
        }
    }

}
