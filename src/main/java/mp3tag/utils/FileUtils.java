package mp3tag.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javafx.util.Pair;

import mp3tag.utils.exception.FileCreationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Utilities for creating Mp3 tags app files.
 */
public class FileUtils {

    public static final String FFMPEG_EXE = "ffmpeg.exe";
    public static final String FFPROBE_EXE = "ffprobe.exe";
    public static final String YOUTUBE_DL_EXE = "youtube-dl.exe";
    public static final String YOUTUBE_DLC_EXE = "youtube-dlc.exe";
    public static final String MP3_TAGS_FILES_DIRECTORY = "mp3TagsForTracks_dl";
    public static final String MP3_GAIN_EXE = "mp3gain.exe";
    private static final Logger LOGGER  = LogManager.getLogger(FileUtils.class);

    /**
     * Creates directory in the current working directory if it does not exist.
     *
     * @return path of created directory
     */
    @NotNull
    public static Path createMp3TagsForTracksFilesDirectory() throws FileCreationException {
        // The empty path resolved to absolute gives the current working directory, so the location
        // depends on where the app was started.
        Path path = Paths.get("").toAbsolutePath();
        Path directory = Paths.get(path.toString(), MP3_TAGS_FILES_DIRECTORY);
        // Checks first so that an existing directory is reused. createDirectory would throw if it
        // already existed, and it fails if a parent is missing.
        if (Files.notExists(directory)) {
            try {
                LOGGER.info(() -> "Create temporary directory to " + path);
                Files.createDirectory(directory);
            } catch (IOException e) {
                throw new FileCreationException("Cannot create directory " + directory, e);
            }
        }
        return directory;
    }

    /**
     * Checks if ffmpeg.exe exist in directory.
     *
     * @return file path and true if exist
     */
    public static Pair<Path, Boolean> ffmpegExist(Path directory) {
        // Returns the expected path even when the file is absent, so callers can copy the file
        // there. A symlink counts as the link itself, not its target.
        Path ffmpegFile = Paths.get(directory.toString(), FFMPEG_EXE);
        return new Pair<>(ffmpegFile, Files.exists(ffmpegFile, LinkOption.NOFOLLOW_LINKS));
    }

    /**
     * Checks if ffprobe.exe exist in directory.
     *
     * @return file path and true if exist
     */
    public static Pair<Path, Boolean> ffprobeExist(Path directory) {
        Path ffprobeFile = Paths.get(directory.toString(), FFPROBE_EXE);
        return new Pair<>(ffprobeFile, Files.exists(ffprobeFile, LinkOption.NOFOLLOW_LINKS));
    }

    /**
     * Checks if mp3gain exists in directory.
     *
     * @return file path and true if mp3gain exists in directory
     */
    public static Pair<Path, Boolean> mp3GainExist(Path directory) {
        Path mp3Gain = Paths.get(directory.toString(), MP3_GAIN_EXE);
        return new Pair<>(mp3Gain, Files.exists(mp3Gain, LinkOption.NOFOLLOW_LINKS));
    }

    /**
     * Check if youtube-dl or youtube-dlc exists in directory.
     *
     * @return file path and true if youtube-dl or youtube-dlc exists in directory
     */
    public static Pair<Path,Boolean> youtubeDlExist(Path directory) {
        Path youtubeDlFile = Paths.get(directory.toString(), YOUTUBE_DL_EXE);
        // Prefers youtube-dl. If it is missing, the youtube-dlc path is returned, with false when
        // neither exists.
        if (Files.notExists(youtubeDlFile, LinkOption.NOFOLLOW_LINKS)) {
            youtubeDlFile = Paths.get(directory.toString(), YOUTUBE_DLC_EXE);
        }
        return new Pair<>(youtubeDlFile, Files.exists(youtubeDlFile, LinkOption.NOFOLLOW_LINKS));
    }

    /**
     * Copy file from ressource to directory.
     *
     * @param directory directory of youtube ffmpeg file
     * @param ressource ressource file
     * @param fileName  Filename
     */
    public static Path copyFileToDirectory(Path directory, String ressource, String fileName) throws IOException {
        // getResource returns null for a missing resource, which makes this throw a
        // NullPointerException.
        InputStream src = FileUtils.class.getClassLoader().getResource(ressource).openStream();
        Path createdFile = Paths.get(directory.toAbsolutePath().toString(), fileName);
        LOGGER.info(() -> "Copy youtube-dl file to temp directory");
        // Overwrites any existing file of the same name.
        try (src) {
            Files.copy(src, createdFile, StandardCopyOption.REPLACE_EXISTING);
        }
        return createdFile;
    }
}
