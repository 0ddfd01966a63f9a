/*
 * Gathers a snapshot of the running client into one JSON object and posts it to the analyze
 * endpoint in a single call. The snapshot holds the value from getMacAddress, OS name, screen
 * size, language, app version, logged-in user id, start counter and error-report setting.
 */
package mp3tag.userAnalyzer;

import java.awt.Dimension;
import java.awt.Toolkit;

import mp3tag.Main;
import mp3tag.connectionHandler.PostHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.user.UserController;
import mp3tag.user.UserData;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class PostUserAnalyzer extends AbstractMacAnalyzer {

    private static final Logger logger = LogManager.getLogger(PostUserAnalyzer.class);

    /**
     * Send user's data to server.
     *
     * @throws Exception if collecting or sending the data fails
     */
    public static void sendUserData() throws Exception {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        JSONObject params = new JSONObject();
        params.put("user", getMacAddress());
        params.put("os", System.getProperty("os.name"));
        // getWidth and getHeight return doubles, so a 1920 by 1080 screen is sent as
        // "1920.0x1080.0".
        params.put("res", screenSize.getWidth() + "x" + screenSize.getHeight());
        params.put("language", propertyHandler.getProperty("Language"));
        params.put("version", Main.VERSION_NUMBER);
        // getUserData is empty when no token is held or it has expired, so a run without a login
        // sends the id of UserData.EmptyUser() instead.
        params.put(
                "user_id",
                UserController.getInstance().getUserData().orElse(UserData.EmptyUser()).getId()
        );
        params.put(
                "count",
                PropertyFileHandler.getInstance().getProperty("startCounter", "0")
        );
        params.put(
                "errorReportStatus",
                PropertyFileHandler.getInstance().getProperty("sendErrorData")
        );

        // jdk & os bit
        try {
            // A failure reading these two properties is only logged, so the post below still goes
            // out.
            params.put("jdkBit", System.getProperty("sun.arch.data.model"));
            params.put("osBit", System.getProperty("os.arch"));
        } catch (Exception ex) {
            logger.error("Erorr in user analyze", ex);
        }

        PostHandler postHandler = new PostHandler("https://api.tagsuite.example/api/v1/user/analyze");
        postHandler.sendJSONPost(params);
    }
}
