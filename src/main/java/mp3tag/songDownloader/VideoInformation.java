/*
 * Collects the data known about one video. The title, description, author and link are fixed at
 * construction, while the source, tags and length can be filled in later through setters. Length
 * is kept as a number and only formatted when shown.
 */
package mp3tag.songDownloader;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Hyperlink;

/**
 * What is known of a video: title, author, description, length in milliseconds, tags and link.
 */
public class VideoInformation {

    private VideoSource videoSource;
    private final String title;
    private final String description;
    private final String author;
    private final String url;
    /**
     * Starts as an empty list, so getTags never returns null unless setTags is given null.
     */
    private List<String> tags = new ArrayList<>();
    /**
     * Stays 0 until setLength is called.
     */
    private long length;

    public VideoInformation(VideoSource videoSource) {
        // Uses empty strings instead of null, so the text getters can be used without null checks.
        this(videoSource, "", "", "", "");
    }

    public VideoInformation(VideoSource videoSource, String title, String description, String author, String url) {
        this.videoSource = videoSource;
        this.title = title;
        this.description = description;
        this.author = author;
        this.url = url;
    }

    public VideoSource getVideoSource() {
        return videoSource;
    }

    public void setVideoSource(VideoSource videoSource) {
        this.videoSource = videoSource;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAuthor() {
        return author;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Builds a new Hyperlink on each call, so the same node is never placed in two scenes.
     */
    public Hyperlink getUrlHyperlink() {
        return new Hyperlink(url);
    }

    public List<String> getTags() {
        return tags;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to that list show up here.
     */
    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    /**
     * Delegates formatting to SongDownloaderDialog.formatTime, so the shown format is defined
     * there.
     */
    public String getLengthMinutes() {
        return SongDownloaderDialog.formatTime(length);
    }
}
