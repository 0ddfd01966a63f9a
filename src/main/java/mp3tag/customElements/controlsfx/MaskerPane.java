/*
 * A masker that adds an optional second text line below its own text and draws both with its own
 * skin. The skin stacks a glass region under a centred column of progress indicator, main text and
 * second line, binding each to the control's properties. The second line disappears and takes no
 * space while its text is null or empty. The pane starts hidden, so callers must make it visible
 * when loading begins.
 */
package mp3tag.customElements.controlsfx;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Skin;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * ControlsFX's masker with a second line of text below the progress indicator. It starts hidden.
 */
public class MaskerPane extends org.controlsfx.control.MaskerPane {

    /**
     * Backs the second line that the skin binds to.
     */
    private final StringProperty textBelowLoading = new SimpleStringProperty(this, "textBelowLoading");

    public MaskerPane() {
        setVisible(false);
    }

    public StringProperty textBelowLoadingProperty() {
        return textBelowLoading;
    }

    public String getTextBelowLoading() {
        return textBelowLoading.get();
    }

    /**
     * @param text the second line; null or empty hides it
     */
    public void setTextBelowLoading(String text) {
        textBelowLoading.set(text);
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new MaskerSkin(this);
    }

    private static class MaskerSkin extends SkinBase<MaskerPane> {

        MaskerSkin(MaskerPane masker) {
            super(masker);
            Region glass = new Region();
            glass.getStyleClass().add("masker-glass");

            Label text = new Label();
            text.getStyleClass().add("masker-text");
            text.textProperty().bind(masker.textProperty());

            Label textBelow = new Label();
            textBelow.getStyleClass().add("masker-text");
            textBelow.textProperty().bind(masker.textBelowLoadingProperty());
            // isNotEmpty treats null as empty, so both null and "" hide the line.
            textBelow.visibleProperty().bind(masker.textBelowLoadingProperty().isNotEmpty());
            // A hidden label that is also unmanaged leaves no gap below the main text.
            textBelow.managedProperty().bind(textBelow.visibleProperty());

            StackPane progress = new StackPane();
            progress.visibleProperty().bind(masker.progressVisibleProperty());
            progress.managedProperty().bind(progress.visibleProperty());
            // Keeps the shown progress node in step when the masker's progressNode property is
            // replaced.
            masker.progressNodeProperty().addListener((observable, oldNode, newNode) -> progress.getChildren().setAll(newNode));
            progress.getChildren().setAll(masker.getProgressNode());

            VBox center = new VBox(10, progress, text, textBelow);
            center.getStyleClass().add("masker-center");
            center.setAlignment(Pos.CENTER);
            // The centre is limited to its preferred size so it does not stretch across the stack
            // pane; only the glass fills the whole window.
            center.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
            center.setStyle("-fx-max-height: -1;");

            StackPane root = new StackPane(glass, center);
            getChildren().add(root);
        }
    }
}
