/*
 * Sends artist, song, lyric and the program version as one JSON body to the add endpoint under the
 * lyric base URL of DatabaseLyricManager.
 */
package mp3tag.lyricManager;

import mp3tag.Main;
import mp3tag.connectionHandler.PostHandler;

import org.json.JSONObject;

/**
 * Posts a lyric to the lyric database of the web service.
 */
public class PostLyric {

    public static void sendLyricData(String artist, String song, String lyric) throws Exception {
        JSONObject params = new JSONObject();
        params.put("artist", artist);
        params.put("song", song);
        params.put("lyric", lyric);
        params.put("version", Main.VERSION_NUMBER);
        new PostHandler(DatabaseLyricManager.LYRIC_URL + "add").sendJSONPost(params);
    }
}
