/*
 * Backs the settings dialog: initialize copies each stored property into its control, using a
 * default when the key is missing, and handleSave writes every control back under the same key
 * before applying the effects of the new values. Both ends use the shared PropertyFileHandler
 * instance, so key names and defaults here must match the code that reads them elsewhere. The
 * owner must call setDialogStage before save or cancel can close the window, and may call
 * setSaveFormatTextField so the main window follows a changed save format.
 */
package mp3tag.settings;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import mp3tag.IController;
import mp3tag.property.PropertyFileHandler;
import mp3tag.settings.proxy.ProxyHandler;

/**
 * Controller of the settings dialog (fxml/settingsDialog.fxml): shows the settings a user chooses
 * and writes them to the settings file on save.
 */
public class SettingsDialogController implements Initializable {

    /**
     * Injected by FXML through matching fx:id values; each control maps to one property key, read
     * in initialize and written in handleSave.
     */
    @FXML
    private TextField defaultFolder;
    @FXML
    private CheckBox includeSubfolders;
    @FXML
    private ComboBox<String> saveFormat;
    @FXML
    private TextField filteredWords;
    @FXML
    private TextField filenameReplacementCharacter;
    @FXML
    private CheckBox setVolume;
    @FXML
    private Spinner<Integer> volume;
    @FXML
    private CheckBox playWithInternalMediaPlayer;
    @FXML
    private TextField httpsProxyUrl;
    @FXML
    private TextField httpsProxyPort;
    @FXML
    private CheckBox sendErrorData;
    @FXML
    private CheckBox synchronizeSettings;
    @FXML
    private CheckBox showAdditionalFilesDialog;

    /**
     * The same singleton that the rest of the program reads, so values saved here take effect
     * wherever those keys are read next.
     */
    private final PropertyFileHandler propertyHandler = PropertyFileHandler.getInstance();
    private ResourceBundle resourceBundle;
    private Stage dialogStage;
    /**
     * Stays null until setSaveFormatTextField is called, which is why handleSave checks it before
     * use.
     */
    private ComboBox<String> mainSaveFormat;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Kept for chooseDefaultFolder, which needs localized text after initialize has returned.
        resourceBundle = resources;
        // each setting shows the value the program uses, with the same default as its reader
        defaultFolder.setText(propertyHandler.getProperty("DefaultFolder", ""));
        // isSet turns the stored text into a boolean, so a missing key falls back to the default
        // given here.
        includeSubfolders.setSelected(isSet("includeSubfolders", "false"));
        // The choices must be added before setValue so the stored format shows up as one of the
        // list entries.
        saveFormat.getItems().addAll(IController.SAVE_FORMATES);
        saveFormat.setValue(propertyHandler.getProperty("SaveFormat", IController.SAVE_FORMATES[2]));
        filteredWords.setText(propertyHandler.getProperty("FilteredWords",
                "(Official Video)||Lyrics||[Official Video]||(Official Music Video)||(Official Audio)||(Offizielles Video)||[HQ]||(HQ)"));
        filenameReplacementCharacter.setText(propertyHandler.getProperty("filenameReplacementCharacter", ""));
        setVolume.setSelected(isSet("SetVolume", "true"));
        // The spinner allows 0 to 150, and the start value is read from the stored text, 98 when
        // the key is missing.
        volume.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 150,
                Integer.parseInt(propertyHandler.getProperty("Volume", "98"))));
        playWithInternalMediaPlayer.setSelected(isSet("playWithInternalMediaPlayer", "true"));
        httpsProxyUrl.setText(propertyHandler.getProperty("httpsProxyUrl", ""));
        httpsProxyPort.setText(propertyHandler.getProperty("httpsProxyPort", ""));
        sendErrorData.setSelected(isSet("sendErrorData", "false"));
        synchronizeSettings.setSelected(isSet("synchronizeSettings", "false"));
        showAdditionalFilesDialog.setSelected(isSet("showAdditionalFilesDialog", "true"));
    }

    /**
     * Must be called before handleSave or handleCancel runs, since both close this stage.
     */
    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    /**
     * The main window's save format, which takes a newly saved format at once.
     */
    public void setSaveFormatTextField(ComboBox<String> saveFormat) {
        this.mainSaveFormat = saveFormat;
    }

    @FXML
    private void chooseDefaultFolder() {
        // The chooser starts in the folder typed in the field only when that path exists as a
        // directory; otherwise it uses its own start folder.
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle(resourceBundle.getString("settings.defaultFolder"));
        File current = new File(defaultFolder.getText());
        if (current.isDirectory()) {
            chooser.setInitialDirectory(current);
        }
        // showDialog returns null when the user cancels, and the field then keeps its old text.
        File folder = chooser.showDialog(dialogStage);
        if (folder != null) {
            defaultFolder.setText(folder.getAbsolutePath());
        }
    }

    @FXML
    private void handleSave() {
        // an empty field leaves no default folder, as before the first choice
        propertyHandler.setProperty("DefaultFolder", defaultFolder.getText().isEmpty() ? null : defaultFolder.getText());
        propertyHandler.setProperty("includeSubfolders", String.valueOf(includeSubfolders.isSelected()));
        propertyHandler.setProperty("SaveFormat", saveFormat.getValue());
        propertyHandler.setProperty("FilteredWords", filteredWords.getText());
        propertyHandler.setProperty("filenameReplacementCharacter", filenameReplacementCharacter.getText());
        propertyHandler.setProperty("SetVolume", String.valueOf(setVolume.isSelected()));
        propertyHandler.setProperty("Volume", String.valueOf(volume.getValue()));
        propertyHandler.setProperty("playWithInternalMediaPlayer", String.valueOf(playWithInternalMediaPlayer.isSelected()));
        propertyHandler.setProperty("httpsProxyUrl", httpsProxyUrl.getText());
        propertyHandler.setProperty("httpsProxyPort", httpsProxyPort.getText());
        propertyHandler.setProperty("sendErrorData", String.valueOf(sendErrorData.isSelected()));
        propertyHandler.setProperty("synchronizeSettings", String.valueOf(synchronizeSettings.isSelected()));
        propertyHandler.setProperty("showAdditionalFilesDialog", String.valueOf(showAdditionalFilesDialog.isSelected()));

        // Runs after the setProperty calls because it reads the proxy address and port back from
        // the property file, so the JVM proxy matches what was just saved.
        ProxyHandler.setProxySetting(ProxyHandler.getProxySettingsFromPropertyFile());
        // Updates the main window's combo box directly, so the new format is used there without
        // reading the file again.
        if (mainSaveFormat != null) {
            mainSaveFormat.setValue(saveFormat.getValue());
        }
        // Uploads only when the box is ticked now, after all new values are stored, so the upload
        // holds the saved state.
        if (synchronizeSettings.isSelected()) {
            propertyHandler.saveSettingsOnline();
        }
        dialogStage.close();
    }

    /**
     * Closes without writing anything, so every stored property keeps its earlier value.
     */
    @FXML
    private void handleCancel() {
        dialogStage.close();
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case, so "TRUE" gives true
     * while "yes" or "1" give false.
     */
    private boolean isSet(String key, String defaultValue) {
        return Boolean.parseBoolean(propertyHandler.getProperty(key, defaultValue));
    }
}
