package mp3tag.lyricManager;

/**
 * Posts a lyric to the lyric database of the web service.
 */
public class PostLyric {

    public static void sendLyricData(String artist, String song, String lyric) throws Exception {
        throw new UnsupportedOperationException("sendLyricData");
    }
}
