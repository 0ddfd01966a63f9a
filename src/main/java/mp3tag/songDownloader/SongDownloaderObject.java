package mp3tag.songDownloader;

/**
 * One download the user asked for: the link and how to download it.
 */
public class SongDownloaderObject {

    private final String downloadLink;
    private final Integer audioQuality;
    private final boolean tagSearch;
    private final PlaylistOptions playlistOptions;
    private final VideoInformation videoInformation;

    /**
     * @param audioQuality    youtube-dl's audio quality, 0 (best) to 9 (worst)
     * @param playlistOptions null for a single video
     */
    public SongDownloaderObject(String downloadLink, Integer audioQuality, boolean tagSearch, PlaylistOptions playlistOptions, VideoInformation videoInformation) {
        this.downloadLink = downloadLink;
        this.audioQuality = audioQuality;
        this.tagSearch = tagSearch;
        this.playlistOptions = playlistOptions;
        this.videoInformation = videoInformation;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public Integer getAudioQuality() {
        return audioQuality;
    }

    public boolean isTagSearch() {
        return tagSearch;
    }

    public PlaylistOptions getPlaylistOptions() {
        return playlistOptions;
    }

    public VideoInformation getVideoInformation() {
        return videoInformation;
    }

    @Override
    public String toString() {
        return "SongDownloaderObject{" + downloadLink + ", quality " + audioQuality + "}";
    }
}
