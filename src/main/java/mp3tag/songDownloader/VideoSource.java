package mp3tag.songDownloader;

/**
 * The site a download link belongs to.
 */
public enum VideoSource {
    YOUTUBE,
    YOUTUBE_PLAYLIST,
    SOUNDCLOUD,
    VIMEO,
    NONE
}
