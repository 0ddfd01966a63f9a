package mp3tag.settings;

import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

/**
 * Controller of the settings dialog.
 */
public class SettingsDialogController {

    public void setDialogStage(Stage dialogStage) {
        throw new UnsupportedOperationException("setDialogStage");
    }

    public void setSaveFormatTextField(ComboBox<String> saveFormat) {
        throw new UnsupportedOperationException("setSaveFormatTextField");
    }
}
