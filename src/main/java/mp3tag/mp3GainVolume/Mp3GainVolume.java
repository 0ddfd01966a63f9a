package mp3tag.mp3GainVolume;

import java.io.IOException;
import java.nio.file.Path;

import mp3tag.utils.exception.FileCreationException;

/**
 * Levels the volume of an MP3 file in place.
 */
public interface Mp3GainVolume {

    /**
     * @param file   the file to change
     * @param volume the target volume in dB
     */
    void analyze(Path file, int volume) throws IOException, InterruptedException, FileCreationException;
}
