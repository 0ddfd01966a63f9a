package mp3tag.jsonMessages;

import java.io.IOException;

import mp3tag.JsonRequestHandler;
import mp3tag.Main;
import mp3tag.property.PropertyFileHandler;

import org.json.JSONArray;

/**
 * Asks the web service for the messages it holds for this version of the program in the chosen
 * language.
 */
public class MessageHandler extends JsonRequestHandler {

    /**
     * @return the messages, or null when there is none
     */
    public String[] sendGet() throws IOException {
        JSONArray messages = readJsonFromUrl("https://rest.tagtool.example/api/v1/messages/" + Main.VERSION_NUMBER + "/"
                + PropertyFileHandler.getInstance().getProperty("Language", "en")).optJSONArray("messages");
        if (messages == null || messages.isEmpty()) {
            return null;
        }
        String[] texts = new String[messages.length()];
        for (int i = 0; i < messages.length(); i++) {
            texts[i] = messages.getString(i);
        }
        return texts;
    }
}
