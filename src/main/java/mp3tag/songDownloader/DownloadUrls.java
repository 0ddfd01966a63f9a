package mp3tag.songDownloader;

/**
 * Where the user can get ffmpeg and youtube-dl.
 */
public class DownloadUrls {

    private final String ffmpegUrl;
    private final String youtubeDlUrl;

    /**
     * The projects' own download pages.
     */
    public DownloadUrls() {
        this("https://ffmpeg.org/download.html", "https://youtube-dl.org/");
    }

    public DownloadUrls(String ffmpegUrl, String youtubeDlUrl) {
        this.ffmpegUrl = ffmpegUrl;
        this.youtubeDlUrl = youtubeDlUrl;
    }

    public String getFfmpegUrl() {
        return ffmpegUrl;
    }

    public String getYoutubeDlUrl() {
        return youtubeDlUrl;
    }
}
