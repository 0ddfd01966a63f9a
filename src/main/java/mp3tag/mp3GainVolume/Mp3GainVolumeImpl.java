package mp3tag.mp3GainVolume;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javafx.util.Pair;

import mp3tag.utils.FileUtils;
import mp3tag.utils.exception.FileCreationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Levels the volume with mp3gain (Windows): mp3gain.exe in the program's folder applies the track
 * gain to the file in place, moved from its reference of 89 dB to the target volume.
 */
public class Mp3GainVolumeImpl implements Mp3GainVolume {

    private static final int MP3GAIN_REFERENCE_VOLUME = 89;

    private final Logger logger = LogManager.getLogger(Mp3GainVolumeImpl.class);

    /**
     * Without mp3gain, or when it fails, the file keeps its volume: the tags are saved already.
     */
    @Override
    public void analyze(Path file, int volume) throws IOException, InterruptedException, FileCreationException {
        Pair<Path, Boolean> mp3Gain = FileUtils.mp3GainExist(FileUtils.createMp3TagsForTracksFilesDirectory());
        if (!mp3Gain.getValue()) {
            logger.warn("No " + mp3Gain.getKey() + ", the volume stays as it is");
            return;
        }
        Process process = new ProcessBuilder(mp3Gain.getKey().toAbsolutePath().toString(), "-r", "-c",
                "-d", String.valueOf(volume - MP3GAIN_REFERENCE_VOLUME), file.toString()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int exitCode = process.waitFor();
        logger.info("mp3gain ended with " + exitCode + " for " + file + ": " + output);
    }
}
