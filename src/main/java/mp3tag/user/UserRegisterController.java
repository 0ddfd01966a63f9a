package mp3tag.user;

import javafx.scene.control.MenuItem;

/**
 * Registers a new user and signs them in.
 */
public class UserRegisterController {

    public void startRegistrationWorkflow(MenuItem signin, MenuItem signout) {
        throw new UnsupportedOperationException("startRegistrationWorkflow");
    }
}
