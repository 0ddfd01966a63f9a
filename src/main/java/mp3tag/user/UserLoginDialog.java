package mp3tag.user;

import java.util.Optional;

/**
 * The sign-in dialog.
 */
public class UserLoginDialog {

    public Optional<Boolean> openLoginDialog() {
        throw new UnsupportedOperationException("openLoginDialog");
    }
}
