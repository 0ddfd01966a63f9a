/*
 * Writes new ID3 tags into an MP3 and renames it from those tags. saveMp3File tags a temporary
 * copy made by TemporaryFileHandler, saves it to a second path, and has the handler replace the
 * original with it; the returned Mp3File is read from the new path. On Windows and with withVolume
 * set, setMp3Volumne then runs a volume analysis on that file and copies the result back over it.
 */
package mp3tag.filehandler;

import com.mpatric.mp3agic.ID3Wrapper;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import mp3tag.items.TemporaryFileHandler;
import mp3tag.mp3GainVolume.Mp3GainVolume;
import mp3tag.mp3GainVolume.Mp3GainVolumeImpl;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.utils.Converter;
import mp3tag.utils.OSValidator;
import mp3tag.utils.exception.FileCreationException;
import mp3tag.utils.exception.VelocityFilenameException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileHandler implements IFileHandler {

    /**
     * Gives the tagged result a second path, apart from the temporary file that the Mp3File reads.
     */
    private static final String TEMPORARY_FILE_ENDING = "_tmp";

    private final IPropertyHandler propertyHandler;

    private final Logger logger = LogManager.getLogger(FileHandler.class);

    public FileHandler() {
        this.propertyHandler = PropertyFileHandler.getInstance();
    }

    // Replaces only the last match of the regex in the text
    public static String replaceLast(final String text, final String regex, final String replacement) {
        // The greedy (.*) captures everything up to the last match, so only that match is
        // replaced; (?s) lets it span line breaks. Example: replaceLast("a.mp3.mp3", ".mp3", "")
        // gives "a.mp3".
        return text.replaceFirst("(?s)(.*)" + regex, "$1" + replacement);
    }

    @Override
    public Mp3File saveMp3File(Mp3File mp3FileToSave, ID3Wrapper id3Wrapper, String saveFormat, boolean withVolume)
            throws FileCreationException, VelocityFilenameException, IOException, InvalidDataException,
            UnsupportedTagException, InterruptedException, NotSupportedException {
        String fileName = Converter.id3WrapperToFilenameConverter(id3Wrapper, saveFormat);

        // A converter result equal to the format, or to just " - ", counts as no name; the old
        // base name is kept then, e.g. /music/Song.mp3 gives Song.
        if (fileName.equals(saveFormat) || fileName.equals(" - ")) {
            logger.info("Filename is not given - use old filename for file");
            Path file = Paths.get(mp3FileToSave.getFilename());
            fileName = replaceLast(file.getFileName().toString(), ".mp3", "");
        }

        logger.info("Create temporary filehandler for " + mp3FileToSave.getFilename());
        TemporaryFileHandler temporaryFileHandler = new TemporaryFileHandler(Paths.get(mp3FileToSave.getFilename()));

        Mp3File mp3File = new Mp3File(temporaryFileHandler.getTemporaryFile());

        logger.info("Set id3-tags to temporary file");
        mp3File.setId3v1Tag(id3Wrapper.getId3v1Tag());
        mp3File.setId3v2Tag(id3Wrapper.getId3v2Tag());

        logger.info("Save mp3-file to " + temporaryFileHandler.getTemporaryFile().toAbsolutePath() + TEMPORARY_FILE_ENDING);
        mp3File.save(temporaryFileHandler.getTemporaryFile().toAbsolutePath() + TEMPORARY_FILE_ENDING);
        // Points the handler at the _tmp file, so renameFile copies the tagged version and not the
        // plain copy.
        temporaryFileHandler.setTemporaryFile(Paths.get(temporaryFileHandler.getTemporaryFile().toAbsolutePath()+TEMPORARY_FILE_ENDING));

        logger.info("Create new mp3-file to " + fileName);
        // renameFile deletes the original, then writes the result as fileName.mp3 in the
        // original's folder, or under a numbered name when another file has that name. The
        // returned Mp3File is read from that new path.
        Mp3File returnMp3File = new Mp3File(temporaryFileHandler.renameFile(fileName));

        // withVolume has an effect only on Windows; elsewhere only the OS is logged.
        if(OSValidator.isWindows()) {
            if (withVolume) {
                setMp3Volumne(returnMp3File);
            }
        }else {
            logger.info("Keine Lautstärkeanpassung da es sich um kein Windowssystem handelt. System: " + OSValidator.getOS());
        }

        return returnMp3File;
    }

    private void setMp3Volumne(Mp3File mp3File) throws IOException, InterruptedException, FileCreationException {
        logger.info("Set new volume to " + mp3File.getFilename());
        TemporaryFileHandler temporaryFileHandler = new TemporaryFileHandler(Paths.get(mp3File.getFilename()));

        Mp3GainVolume mp3gain = new Mp3GainVolumeImpl();

        // SetVolume defaults to true and Volume to 98; renameFile() with no name then copies the
        // analysed temporary copy back to the same path.
        if (Boolean.parseBoolean(propertyHandler.getProperty("SetVolume", "true"))) {
            mp3gain.analyze(temporaryFileHandler.getTemporaryFile().toAbsolutePath(), Integer.parseInt(propertyHandler.getProperty("Volume", "98")));
            temporaryFileHandler.renameFile();
        }
    }
}
