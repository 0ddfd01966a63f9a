package mp3tag;

import java.net.URL;
import java.util.Calendar;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

public class SplashScreenController implements Initializable {
    @SuppressWarnings("unused")
    public static Label label;
    public static ProgressBar statProgressBar;
    @FXML
    public Label copyright;
    @FXML
    private Label progress, version;
    @FXML
    private ProgressBar progressBar;

    public void initialize(URL url, ResourceBundle rb) {
        version.setText("Version " + Main.VERSION_NUMBER);
        copyright.setText("\u00A9 2016-" + Calendar.getInstance().get(Calendar.YEAR) + " Jan & Lukas Berger");
    }
}
