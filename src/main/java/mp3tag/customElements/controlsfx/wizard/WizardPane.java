package mp3tag.customElements.controlsfx.wizard;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import mp3tag.property.PropertyFileHandler;

/**
 * A page of the wizard in the program's theme, its header in the Pacifico font and its buttons
 * labelled from the wizard's bundle.
 */
public class WizardPane extends org.controlsfx.dialog.WizardPane {

    public WizardPane() {
        getStylesheets().add(WizardPane.class.getClassLoader().getResource("fxml/" + PropertyFileHandler.getInstance().getProperty("Theme", "theme.css")).toExternalForm());
        // the theme gives the header of this style class the Pacifico font
        getStyleClass().add("wizard-page");
    }

    @Override
    public void onEnteringPage(org.controlsfx.dialog.Wizard wizard) {
        super.onEnteringPage(wizard);
        if (wizard instanceof Wizard) {
            Wizard ownWizard = (Wizard) wizard;
            for (ButtonType buttonType : getButtonTypes()) {
                String key = switch (buttonType.getButtonData()) {
                    case BACK_PREVIOUS -> "wizard.button.previous";
                    case NEXT_FORWARD -> "wizard.button.next";
                    case FINISH -> "wizard.button.finish";
                    case CANCEL_CLOSE -> "wizard.button.cancel";
                    default -> null;
                };
                if (key != null && lookupButton(buttonType) instanceof Button) {
                    ((Button) lookupButton(buttonType)).setText(ownWizard.getBundle().getString(key));
                }
            }
        }
        if (getScene() != null && getScene().getWindow() instanceof Stage && ((Stage) getScene().getWindow()).getIcons().isEmpty()) {
            ((Stage) getScene().getWindow()).getIcons().add(new Image(String.valueOf(WizardPane.class.getResource("/images/icon_logo.png"))));
        }
    }
}
