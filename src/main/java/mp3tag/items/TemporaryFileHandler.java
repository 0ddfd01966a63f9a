/*
 * Works on a copy of an MP3 in a shared temporary folder and later puts it back in place of the
 * original. Callers change the copy or point temporaryFile at another file, then call renameFile,
 * which deletes the original and copies the temporary file to the same path or to a cleaned new
 * name in the same folder. cleanFilenameString prepares tag text as a file name;
 * deleteTempDirectory empties the folder.
 */
package mp3tag.items;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import mp3tag.filehandler.FileHandler;
import mp3tag.property.PropertyFileHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TemporaryFileHandler {

    /**
     * Character codes replaced by cleanFilenameString; the static block sorts them because
     * Arrays.binarySearch needs ascending order.
     */
    private static final int[] ILLEGAL_CHARS_FOR_FILLENAME = {34, 60, 62, 124, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13
            , 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 58, 42, 63, 92, 47};

    /**
     * One folder for all instances, under the JVM's temp directory; deleteTempDirectory removes
     * it.
     */
    private static final Path TEMPORARY_DIRECTORY = Paths.get(System.getProperty("java.io.tmpdir"), "mp3TagsForTracks");
    /**
     * Limit on the cleaned name, applied before ".mp3" is appended, so a full name is at most 234
     * characters.
     */
    private static final int MAXIMUM_FILE_LENGTH = 230;

    private static final Logger logger = LogManager.getLogger(TemporaryFileHandler.class);

    static{
        Arrays.sort( ILLEGAL_CHARS_FOR_FILLENAME );
    }

    private final Path originalFile;
    private Path temporaryFile;


    public TemporaryFileHandler(Path originalFile) throws IOException {
        this.originalFile = originalFile;
        Files.createDirectories(TEMPORARY_DIRECTORY);

        Random rand = new Random();
        // The random number from 1 to 2000 plus nanoTime make name clashes between copies
        // unlikely, e.g. temp57_123456789.mp3; the copy below overwrites a clash and keeps file
        // attributes.
        int randomNumber = rand.nextInt(2000) + 1;

        this.temporaryFile = Paths.get(TEMPORARY_DIRECTORY.toAbsolutePath().toString(), "temp" + randomNumber + "_" + System.nanoTime() + ".mp3");

        Files.copy(originalFile, temporaryFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        logger.info("Create temporary file " + temporaryFile.toAbsolutePath());
    }

    public static void deleteTempDirectory() throws IOException {
        logger.info("Delete temporary directory " + TEMPORARY_DIRECTORY.toAbsolutePath());
        if (Files.exists(TEMPORARY_DIRECTORY)) {
            List<Path> files;
            try (Stream<Path> walk = Files.walk(TEMPORARY_DIRECTORY)) {
                // Paths are collected first and the walk stream is closed before deleting. Only
                // regular files are removed, so the folder delete succeeds only when no subfolder
                // is left; otherwise Files.deleteIfExists throws DirectoryNotEmptyException.
                files = walk.filter(path -> Files.isRegularFile(path)).collect(Collectors.toList());
            }
            for (var file : files) {
                Files.deleteIfExists(file);
            }
            Files.deleteIfExists(TEMPORARY_DIRECTORY);
        }
    }

    public static String cleanFilenameString(String badFileName) {

        StringBuilder cleanName = new StringBuilder();
        for (int i = 0; i < badFileName.length(); i++) {
            int charCode = badFileName.charAt(i);
            // Each listed character is replaced by the filenameReplacementCharacter property,
            // which is read anew for each hit.
            if (Arrays.binarySearch(ILLEGAL_CHARS_FOR_FILLENAME, charCode) < 0 ) {
                cleanName.append((char)charCode);
            }
            else {
                cleanName.append(PropertyFileHandler.getInstance().getProperty("filenameReplacementCharacter"));
            }
        }

        if (cleanName.length() > MAXIMUM_FILE_LENGTH) {
            cleanName.setLength(MAXIMUM_FILE_LENGTH);
        }

        return cleanName.toString();
    }


    public String renameFile() throws IOException {
       return renameFile(null);
    }

    public String renameFile(String newFileName) throws IOException {
        logger.info("Rename file from " + originalFile.toAbsolutePath() + " to " + newFileName);

        String originalFilePath;

        if (newFileName != null) {
            String escapedFileName = cleanFilenameString(newFileName);
            // Keeps the original's folder, the text up to the last separator. Example:
            // /music/old.mp3 with the name Artist - Song gives /music/Artist - Song.mp3.
            originalFilePath = originalFile.toAbsolutePath().toString().substring(0, originalFile.toAbsolutePath().toString().lastIndexOf(FileSystems.getDefault().getSeparator()));
            originalFilePath += FileSystems.getDefault().getSeparator() + escapedFileName + ".mp3";
        }
        else {
            originalFilePath = originalFile.toAbsolutePath().toString();
        }

        // The original is deleted before the copy. If the copy then fails, only the temp file
        // still holds the content. Another file of the new name is kept: the copy takes a
        // numbered name then, as when access is denied.
        if(!Files.deleteIfExists(originalFile)) {
            throw new FileSystemException("Cannot delete File");
        }

        try {
            Files.copy(temporaryFile, Paths.get(originalFilePath));
        }
        catch (AccessDeniedException | FileAlreadyExistsException copyException) {
            Random rand = new Random();
            // Example: /music/Song.mp3 becomes /music/Songmp3TagsForTracks42.mp3, with a random
            // number from 1 to 10000; if this copy fails too, the exception propagates.
            originalFilePath = FileHandler.replaceLast(originalFilePath, ".mp3", "") + "mp3TagsForTracks" + (rand.nextInt(10000) + 1) + ".mp3";
            Files.copy(temporaryFile.toAbsolutePath(), Paths.get(originalFilePath));
        }

        return originalFilePath;
    }

    public void writeContentToTemporaryFile(byte[] content) throws IOException {
        try (FileOutputStream fileOutputStream = new FileOutputStream(temporaryFile.toAbsolutePath().toString())) {
            fileOutputStream.write(content);
        }
    }

    public Path getTemporaryFile() {
        return temporaryFile;
    }

    /**
     * Lets a caller switch to a file made from the temporary copy, as FileHandler does with its
     * _tmp file; the original path stays fixed.
     */
    public void setTemporaryFile(Path temporaryFile) {
        this.temporaryFile = temporaryFile;
    }

    public Path getOriginalFile() {
        return originalFile;
    }
}
