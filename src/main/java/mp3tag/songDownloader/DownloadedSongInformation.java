package mp3tag.songDownloader;

import java.util.List;

/**
 * The MP3 files that one download produced, with the video they came from.
 */
public class DownloadedSongInformation {

    private final VideoInformation videoInformation;
    private final List<String> filePath;

    public DownloadedSongInformation(VideoInformation videoInformation, List<String> filePath) {
        this.videoInformation = videoInformation;
        this.filePath = filePath;
    }

    public VideoInformation getVideoInformation() {
        return videoInformation;
    }

    public List<String> getFilePath() {
        return filePath;
    }
}
