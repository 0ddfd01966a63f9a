package mp3tag.mp3GainVolume;

import java.nio.file.Path;

/**
 * Levels the volume with mp3gain (Windows).
 */
public class Mp3GainVolumeImpl implements Mp3GainVolume {

    @Override
    public void analyze(Path file, int volume) {
        throw new UnsupportedOperationException("analyze");
    }
}
