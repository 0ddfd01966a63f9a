package mp3tag.customElements.controlsfx.wizard;

import java.util.ResourceBundle;

import mp3tag.Main;

/**
 * ControlsFX's wizard over the main window, with its buttons in the language of the given bundle.
 */
public class Wizard extends org.controlsfx.dialog.Wizard {

    private final ResourceBundle bundle;

    public Wizard(ResourceBundle bundle) {
        super(Main.getStage());
        this.bundle = bundle;
    }

    public ResourceBundle getBundle() {
        return bundle;
    }
}
