package mp3tag.utils;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The filename-to-tags converter reads a filename by the template syntax of the save formats.
 */
class FilenameToTagsTest {

    @Test
    void readsTheReferencesOfTheFormatAndOnlyTextTags() {
        assertEquals(Map.of("track", "03", "artist", "Foo Bar", "title", "Baz - Qux"),
                Converter.filenameToID3WrapperConverter("03 Foo Bar - Baz - Qux", "$track $artist - $title", false));
        // the other forms of a reference; the literals around them must match
        assertEquals(Map.of("artist", "A", "title", "B"), Converter.filenameToID3WrapperConverter("(A)_B", "(${artist})_$!title", false));
        assertEquals(Map.of(), Converter.filenameToID3WrapperConverter("A_B", "$artist - $title", false));
        // the genre is a number: the caller could not set it, so it is not given
        assertEquals(Map.of("title", "Song"), Converter.filenameToID3WrapperConverter("Rock - Song", "$genre - $title", false));
    }
}
