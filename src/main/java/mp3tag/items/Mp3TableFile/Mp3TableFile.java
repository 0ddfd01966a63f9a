/*
 * Wraps one MP3 file on disk as a table row. The constructor loads the file with mp3agic, builds
 * an ID3Wrapper over its tags, and derives artist and song search fields from the tags or, failing
 * that, from the filename. Tags in ID3v2.4 or the obsolete v2 format are copied into a fresh ID3v1
 * plus ID3v2.3 wrapper, and each wrapper assignment reruns checkID3TagVersion so the tag flags
 * match it. A status set drives the icon column; saving or resetting clears CHANGED. Saving goes
 * through the file handler and reloads the wrapper and path from the written file, and instances
 * are equal when their paths are.
 */
package mp3tag.items.Mp3TableFile;

import com.github.fsmeins.traynotification.notification.NotificationType;
import com.mpatric.mp3agic.ID3Wrapper;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v23Tag;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.DateFormat;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.Button;

import mp3tag.Controller;
import mp3tag.dialogHandler.StaticNotificationHandler;
import mp3tag.filehandler.FileHandler;
import mp3tag.filehandler.IFileHandler;
import mp3tag.lyricManager.LyricSearchHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.selectionHandler.LyricSearchResult;
import mp3tag.utils.exception.FileCreationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Mp3TableFile implements IMp3TableFile {
    private final Logger logger = LogManager.getLogger(Mp3TableFile.class);

    /**
     * Read once in the constructor, so the creation and modified dates describe the file as first
     * opened, not after a save or setFile.
     */
    private final BasicFileAttributes basicFileAttributes;
    private final IFileHandler fileHandler;
    /**
     * A set, so each status is held at most once; getChanged picks the icon from it.
     */
    private final Set<Mp3TableFileStatus> fileStatus = new HashSet<>();
    /**
     * Replaced by saveMp3File and setFile; resetFile reads another path but leaves this field as
     * it is.
     */
    private Path file;
    private Mp3File mp3File;
    private boolean hasId3v1Tag = false;
    /**
     * These three flags are reset and recomputed by checkID3TagVersion on every wrapper
     * assignment.
     */
    private boolean hasId3v2Tag = false;
    private boolean hasCustomTag = false;
    private ID3Wrapper id3Wrapper;
    private boolean hasPlaceholderAlbumCover = false;
    private LyricSearchResult lyricSearchResult;
    private Mp3TableFileSearchFieldValues searchFields;
    private float[] waveForm;

    /**
     * The order matters: mp3File must exist before setID3Wrapper reads its tags, and the wrapper
     * must exist before setSearchFields reads title and artist through it. An unreadable or
     * invalid file makes the constructor throw.
     */
    public Mp3TableFile(Path file) throws InvalidDataException, IOException, UnsupportedTagException {
        this.file = file;
        this.mp3File = new Mp3File(file);
        this.fileHandler = new FileHandler();
        this.basicFileAttributes = Files.readAttributes(file, BasicFileAttributes.class);
        setID3Wrapper();
        setSearchFields();
    }

    /**
     * Filter words come from the FilteredWords property, split on "||", and are removed as
     * literal, case-sensitive substrings. Featuring markers (ft, ft., feat, feat.) are then turned
     * into one space, case-insensitively, and the result is trimmed. Example: "Song ft. Other
     * (Official Video)" loses "(Official Video)", then " ft. " becomes " ", giving "Song Other".
     */
    private static String replaceFeaturingAndFilteredWordsInString(String s) {
        String[] filteredWords = PropertyFileHandler.getInstance().getProperty("FilteredWords",
                "(Official Video)||Lyrics||[Official Video]||(Official Music Video)||(Official Audio)||(Offizielles Video)||[HQ]||(HQ)").split("\\|\\|");

        String word = s;
        for (String filterWord : filteredWords) {
            word = word.replace(filterWord, "");
        }

        return StringUtils.trim(word.replaceAll("(?i)\\sft\\s|\\s+ft\\.\\s+|\\s+feat\\.?\\s+", " "));
    }

    /**
     * The handler returns the written file, which replaces the held one. The wrapper is then
     * rebuilt from its tags, and the path is taken from its filename, so the held path follows
     * whatever name the handler wrote.
     */
    public synchronized boolean saveMp3File(String saveFormat, boolean withVolume) throws FileCreationException, Exception {
        this.mp3File = fileHandler.saveMp3File(mp3File, id3Wrapper, saveFormat, withVolume);
        // CHANGED is cleared once the file is saved, so it stays if the save throws.
        fileStatus.remove(Mp3TableFileStatus.CHANGED);
        setID3Wrapper();
        this.file = Paths.get(mp3File.getFilename());
        return mp3File != null;
    }

    public IFileHandler getFileHandler() {
        return fileHandler;
    }

    public ID3Wrapper getId3Wrapper() {
        return id3Wrapper;
    }

    public String getName() {
        return this.file.getFileName().toString();
    }

    /**
     * Priority: an empty set shows NONE's blank, CHANGED wins whenever present, and otherwise the
     * first element in HashSet order is used. For example, {CHANGED, PLAYING} shows the save icon,
     * and {PLAYING} alone shows the play icon.
     */
    public char getChanged() {
        return this.fileStatus.isEmpty() ? Mp3TableFileStatus.NONE.getIcon() :
                (this.fileStatus.contains(Mp3TableFileStatus.CHANGED) ? Mp3TableFileStatus.CHANGED.getIcon() : this.fileStatus.iterator().next().getIcon());
    }

    /**
     * Adding a status already present has no effect. Only saving or resetting removes CHANGED, and
     * only removePlayState removes PLAYING.
     */
    public void setChanged(Mp3TableFileStatus value) {
        this.fileStatus.add(value);
    }

    /**
     * Uses the loaded mp3File's filename rather than the file field, and returns its parent
     * directory as an absolute path.
     */
    public String getPath() {
        return Paths.get(mp3File.getFilename()).getParent().toAbsolutePath().toString();
    }

    /**
     * Each tag kind adds a leading space, so a file with both tags gives " ID3v1 ID3v2" and a file
     * with none gives "".
     */
    public String getTag() {
        String ret = "";
        if (hasId3v1Tag) {
            ret += " ID3v1";
        }
        if (hasId3v2Tag) {
            ret += " ID3v2";
        }
        if (hasCustomTag) {
            ret += " Custom";
        }
        return ret;
    }

    public String getTitle() {
        return id3Wrapper.getTitle();
    }

    public String getTrackArtist() {
        return id3Wrapper.getArtist();
    }

    public String getAlbum() {
        return id3Wrapper.getAlbum();
    }

    public int getBitrate() {
        return mp3File.getBitrate();
    }

    public String getBitrateString() {
        return mp3File.getBitrate() + " kb/s";
    }

    public long getLength() {
        return mp3File.getLengthInSeconds();
    }

    /**
     * Formatted with the default locale's date-time style from the attributes captured at
     * construction.
     */
    public String getCreationDate() {
        return formatFileTime(basicFileAttributes.creationTime());
    }

    public String getModifiedDate() {
        return formatFileTime(basicFileAttributes.lastModifiedTime());
    }

    /**
     * Reads the loaded file's own ID3v2 tag, not the wrapper, so lyrics edited in the wrapper show
     * only after a save or reload.
     */
    public char getHasLyric() {
        if (mp3File.getId3v2Tag() != null) {
            return StringUtils.isNotEmpty(mp3File.getId3v2Tag().getLyrics()) ? FontAwesomeIcon.CHECK.getChar() : ' ';
        }
        return ' ';
    }

    /**
     * Strips only the last extension: "01 Song.mp3" gives "01 Song", while a name with no dot, or
     * only a leading dot such as ".mp3", gives "".
     */
    public String getFilename() {
        String name = file.getFileName().toString();

        int pos = name.lastIndexOf(".");
        if (pos > 0) {
            return name.substring(0, pos);
        }

        return "";
    }

    public Path getFile() {
        return file;
    }

    /**
     * The path is assigned before loading. If loading fails, the error is only logged, and the
     * field holds the new path while mp3File and the wrapper stay from before. Search fields are
     * not recomputed here.
     */
    public void setFile(Path file) {
        this.file = file;
        try {
            this.mp3File = new Mp3File(file);
            setID3Wrapper();
        } catch (IOException | InvalidDataException | UnsupportedTagException e) {
            logger.error("Cannot set file", e);
        }
    }

    public Mp3File getMp3File() {
        return mp3File;
    }

    /**
     * Seconds are zero-padded and minutes are not wrapped into hours: 125 s gives "2:05", and 3725
     * s gives "62:05".
     */
    public String getLengthInMinutes() {
        int minutes = (int) (getLength() / 60);
        int seconds = (int) (getLength() % 60);
        if (seconds < 10) {
            return minutes + ":0" + seconds;
        } else {
            return minutes + ":" + seconds;
        }
    }

    public void setID3Wrapper(ID3v1 id3v1, ID3v2 id3v2) {
        this.id3Wrapper = new ID3Wrapper(id3v1, id3v2);
        checkID3TagVersion(this.id3Wrapper);
    }

    public void setID3Wrapper(ID3Wrapper id3Wrapper) {
        this.id3Wrapper = id3Wrapper;
        checkID3TagVersion(this.id3Wrapper);
    }

    /**
     * The wrapper, with a new ID3v1 or ID3v2.3 tag where the file has none, so the values set on
     * it are kept; the existing tag keeps its fields.
     */
    public ID3Wrapper getId3WrapperWithTags() {
        // When both tags exist the same wrapper is returned untouched; otherwise a new wrapper
        // replaces the field, so a caller still holding the old wrapper does not see the added
        // tag.
        if (id3Wrapper.getId3v1Tag() == null || id3Wrapper.getId3v2Tag() == null) {
            setID3Wrapper(id3Wrapper.getId3v1Tag() == null ? new ID3v1Tag() : id3Wrapper.getId3v1Tag(),
                    id3Wrapper.getId3v2Tag() == null ? new ID3v23Tag() : id3Wrapper.getId3v2Tag());
        }
        return id3Wrapper;
    }

    public Mp3TableFileSearchFieldValues getSearchFields() {
        return searchFields;
    }

    /**
     * Returns the live set, so callers that change it change this row's status.
     */
    public Set<Mp3TableFileStatus> getFileStatus() {
        return fileStatus;
    }

    public void removePlayState() {
        this.fileStatus.remove(Mp3TableFileStatus.PLAYING);
    }

    public boolean isHasPlaceholderAlbumCover() {
        return hasPlaceholderAlbumCover;
    }

    public void setHasPlaceholderAlbumCover(boolean hasPlaceholderAlbumCover) {
        this.hasPlaceholderAlbumCover = hasPlaceholderAlbumCover;
    }

    public LyricSearchResult getLyricSearchResult() {
        return lyricSearchResult;
    }

    public void setLyricSearchResult(LyricSearchResult lyricSearchResult) {
        this.lyricSearchResult = lyricSearchResult;
    }

    /**
     * A new search runs only when there is no stored result or it was made for a different artist
     * or song. The result is read again afterwards, so anything the search call stored is seen;
     * the button is marked only if that result matches the current fields and has hits.
     */
    public void startLyricSearch(Button searchLyricBtn) {
        LyricSearchHandler lyricSearchHandler = new LyricSearchHandler(searchFields.getArtist(), searchFields.getSong(), this, searchLyricBtn);
        searchLyricBtn.setGraphic(null);
        if (this.getLyricSearchResult() == null || !this.getLyricSearchResult().isArtistAndSongnameEquals(searchFields.getArtist(), searchFields.getSong())) {
            lyricSearchHandler.searchForSongLyric();
        }
        if (this.getLyricSearchResult() != null && this.getLyricSearchResult().hasSearchResults() && this.getLyricSearchResult().isArtistAndSongnameEquals(searchFields.getArtist(), searchFields.getSong())) {
            lyricSearchHandler.addSongtextFoundToButton();
        }
    }

    @Override
    public String toString() {
        return file.toString();
    }

    /**
     * Only the path is compared, so two instances for the same path are equal even if their tags
     * differ. Because saveMp3File and setFile change the path, and with it the hash, an instance
     * should not be re-pathed while held in a hash-based collection.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Mp3TableFile that = (Mp3TableFile) o;
        return Objects.equals(file, that.file);
    }

    @Override
    public int hashCode() {
        return Objects.hash(file);
    }

    public float[] getWaveForm() {
        return waveForm;
    }

    /**
     * The array is stored as given; this class never computes or reads it.
     */
    public void setWaveForm(float[] waveForm) {
        this.waveForm = waveForm;
    }

    /**
     * Reloads from the given path and discards unsaved tag edits. If loading fails, a notification
     * is shown, and the wrapper and search fields are still rebuilt, from the previous mp3File.
     * CHANGED is cleared in both cases.
     */
    public void resetFile(Path file) {
        try{
            this.mp3File = new Mp3File(file);
        }catch (IOException | UnsupportedTagException | InvalidDataException e){
            logger.error("Cannot create mp3 file for reset", e);
            StaticNotificationHandler.createNotification(NotificationType.ERROR, Controller.resourceBundle.getString("error.resetFile.title"),
                    Controller.resourceBundle.getString("error.resetFile.message"));
        }
        setID3Wrapper();
        setSearchFields();
        this.fileStatus.remove(Mp3TableFileStatus.CHANGED);
    }

    /**
     * A new DateFormat is created per call because DateFormat is not thread-safe; the default
     * locale and time zone apply.
     */
    private String formatFileTime(FileTime fileTime) {
        DateFormat df = DateFormat.getDateTimeInstance();
        return df.format(fileTime.toMillis());
    }

    /**
     * Tag values take precedence, and the filename only fills a part that is still empty after
     * filtering. For example, a title tag "Song" with no artist tag and the file "Band -
     * Other.mp3" gives artist "Band" and song "Song". The artist ends as "" at worst, and the song
     * falls back to the filename minus ".mp3".
     */
    private void setSearchFields() {
        String artist = "";
        String song = "";

        // Tried first because a name like "07 Band - Song.mp3" would also match the plain pattern,
        // yielding artist "07 Band". The greedy artist group takes everything up to the last " -
        // ", so "A - B - C.mp3" gives artist "A - B" and title "C". Both patterns need a lowercase
        // ".mp3".
        Pattern trackArtistSongnamePattern = Pattern.compile("(\\d+\\s+)(?<artist>.*) (-) (?<title>.*)\\.mp3");
        Pattern artistSongnamePattern = Pattern.compile("(?<artist>.*) (-) (?<title>.*)\\.mp3");
        String filename = this.file.getFileName().toString();

        if (StringUtils.isNotEmpty(getTrackArtist())) {
            artist = replaceFeaturingAndFilteredWordsInString(getTrackArtist());
        }

        if (StringUtils.isNotEmpty(getTitle())) {
            song = replaceFeaturingAndFilteredWordsInString(getTitle());
        }

        if (StringUtils.isEmpty(artist) || StringUtils.isEmpty(song)) {
            Matcher trackArtistSongnameMatcher = trackArtistSongnamePattern.matcher(filename);
            String regexArtist = null;
            String regexTitle = null;

            if (trackArtistSongnameMatcher.matches()) {
                regexArtist = trackArtistSongnameMatcher.group("artist");
                regexTitle = trackArtistSongnameMatcher.group("title");
            } else {
                Matcher artistSongnameMatcher = artistSongnamePattern.matcher(filename);
                if (artistSongnameMatcher.matches()) {
                    regexArtist = artistSongnameMatcher.group("artist");
                    regexTitle = artistSongnameMatcher.group("title");
                }
            }
            if (StringUtils.isEmpty(artist) && StringUtils.isNotEmpty(regexArtist)) {
                artist = replaceFeaturingAndFilteredWordsInString(regexArtist);
            }

            if (StringUtils.isEmpty(song) && StringUtils.isNotEmpty(regexTitle)) {
                song = replaceFeaturingAndFilteredWordsInString(regexTitle);
            }
        }

        if (StringUtils.isEmpty(artist)) {
            artist = "";
        }

        if (StringUtils.isEmpty(song)) {
            // The replacement is case-sensitive, so a ".MP3" extension stays in the song name.
            song = filename.replace(".mp3", "");
        }

        this.searchFields = new Mp3TableFileSearchFieldValues(artist, song);

        logger.info("Set search fields to " + this.searchFields);
    }

    /**
     * A v2.4 or obsolete-format tag is replaced by a converted copy that always includes a new
     * ID3v1 tag, so after conversion getTag reports ID3v1 even if the file had none, and the
     * wrapper no longer shares tag objects with mp3File.
     */
    private void setID3Wrapper() {
        this.id3Wrapper = new ID3Wrapper(mp3File.getId3v1Tag(), mp3File.getId3v2Tag());
        if (this.id3Wrapper.getId3v2Tag() != null && (this.id3Wrapper.getId3v2Tag().getVersion().equals("4.0") || this.id3Wrapper.getId3v2Tag().getObseleteFormat())) {
            this.id3Wrapper = copyID3v24ToID3v23(this.id3Wrapper);
        }
        checkID3TagVersion(this.id3Wrapper);
    }

    /**
     * The flags are cleared first so a tag missing from the new wrapper is reported as absent. The
     * custom-tag flag is read from mp3File, not from the given wrapper.
     */
    private void checkID3TagVersion(ID3Wrapper id3Wrapper) {
        hasId3v1Tag = false;
        hasId3v2Tag = false;
        hasCustomTag = false;


        if (id3Wrapper.getId3v1Tag() != null) {
            hasId3v1Tag = true;
        }

        if (id3Wrapper.getId3v2Tag() != null) {
            hasId3v2Tag = true;
        }

        if (this.mp3File.hasCustomTag()) {
            hasCustomTag = true;
        }
    }

    /**
     * Copies the fields of the given wrapper into a new wrapper with an ID3v1 and an ID3v2.3 tag,
     * trimming text values and normalizing track number and image mime type.
     *
     * @return the new id3wrapper
     */
    private ID3Wrapper copyID3v24ToID3v23(ID3Wrapper oldId3Wrapper) {
        ID3Wrapper newId3Wrapper = new ID3Wrapper(new ID3v1Tag(), new ID3v23Tag());
        // Track values like "3/12" keep only the number before the slash, giving "3".
        newId3Wrapper.setTrack(this.cleanTrack(oldId3Wrapper.getTrack()));
        newId3Wrapper.setArtist(this.trimField(oldId3Wrapper.getArtist()));
        newId3Wrapper.setTitle(this.trimField(oldId3Wrapper.getTitle()));
        newId3Wrapper.setAlbumArtist(this.trimField(oldId3Wrapper.getAlbumArtist()));
        newId3Wrapper.setAlbum(this.trimField(oldId3Wrapper.getAlbum()));
        // ID3v2.4 keeps the year in the recording time (TDRC, e.g. "2010-05-01"), which getYear does not read
        newId3Wrapper.setYear(this.trimField(StringUtils.defaultIfEmpty(oldId3Wrapper.getYear(),
                oldId3Wrapper.getId3v2Tag() instanceof ID3v24Tag id3v24Tag ? StringUtils.left(id3v24Tag.getRecordingTime(), 4) : null)));
        // Genre, lyrics and album image are copied without trimming.
        newId3Wrapper.setGenre(oldId3Wrapper.getGenre());
        newId3Wrapper.setComment(this.trimField(oldId3Wrapper.getComment()));
        newId3Wrapper.setComposer(this.trimField(oldId3Wrapper.getComposer()));
        newId3Wrapper.setOriginalArtist(this.trimField(oldId3Wrapper.getOriginalArtist()));
        newId3Wrapper.setCopyright(this.trimField(oldId3Wrapper.getCopyright()));
        newId3Wrapper.setUrl(this.trimField(oldId3Wrapper.getUrl()));
        newId3Wrapper.setEncoder(this.trimField(oldId3Wrapper.getEncoder()));
        newId3Wrapper.setLyrics(oldId3Wrapper.getLyrics());
        // A bare image type such as "PNG" becomes "image/png", while "image/jpeg" is kept as is.
        newId3Wrapper.setAlbumImage(oldId3Wrapper.getAlbumImage(), this.cleanImageMimeType(oldId3Wrapper.getAlbumImageMimeType()));
        newId3Wrapper.getId3v2Tag().setPadding(true);
        return newId3Wrapper;
    }

    private String trimField(String value) {
        if (value == null) {
            return null;
        }
        return value.trim();
    }

    /**
     * Cuts at the first slash and trims, so " 05/12" gives "05", and "/12" gives "".
     */
    private String cleanTrack(String track) {
        if (track == null) {
            return null;
        }
        int slashIndex = track.indexOf('/');
        if (slashIndex < 0) {
            return trimField(track);
        }
        return trimField(track.substring(0, slashIndex));
    }

    /**
     * Only a value without a slash is prefixed and lowercased; null stays null.
     */
    private String cleanImageMimeType(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        if (mimeType.indexOf('/') >= 0) {
            return mimeType;
        }
        return "image/" + mimeType.toLowerCase();
    }

}
