/*
 * Declares what the rest of the program needs from a song downloader: an observable progress
 * value, a dialog that yields download requests, and the download of one request into a result
 * holding the files and the video data.
 */
package mp3tag.songDownloader;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.ReadOnlyDoubleProperty;

import mp3tag.utils.exception.YoutubeDLException;

/**
 * Downloads songs from video links into MP3 files.
 */
public interface SongDownloader {

    /**
     * Read-only, so callers can observe or bind to the progress while only the implementation
     * changes it.
     */
    ReadOnlyDoubleProperty progressProperty();

    Optional<List<SongDownloaderObject>> openDownloadDialog();

    DownloadedSongInformation startDownload(SongDownloaderObject songDownloaderObject) throws IOException, InterruptedException, YoutubeDLException;

    void isNewVersionOfYouTubeDlAvailable() throws IOException, InterruptedException;
}
