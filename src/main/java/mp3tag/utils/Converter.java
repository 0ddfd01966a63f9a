package mp3tag.utils;

import com.mpatric.mp3agic.ID3Wrapper;

import java.util.Map;

import mp3tag.utils.exception.VelocityFilenameException;

/**
 * Turns tags into a filename by a save format (a Velocity template of ID3Wrapper's tag names, e.g.
 * "$artist - $title") and a filename back into tags.
 */
public final class Converter {

    private Converter() {
    }

    public static String id3WrapperToFilenameConverter(ID3Wrapper id3Wrapper, String saveFormat) throws VelocityFilenameException {
        throw new UnsupportedOperationException("id3WrapperToFilenameConverter");
    }

    public static Map<String, String> filenameToID3WrapperConverter(String filename, String format, boolean flag) {
        throw new UnsupportedOperationException("filenameToID3WrapperConverter");
    }
}
