package mp3tag.extendedTagEditor;

import java.util.List;
import java.util.Optional;

import mp3tag.items.Mp3TableFile.Mp3TableFile;

/**
 * Edits the further ID3 fields of the selected files.
 */
public class ExtendedTagEditor {

    public ExtendedTagEditor(List<Mp3TableFile> selectedMp3Files) {
        throw new UnsupportedOperationException("ExtendedTagEditor");
    }

    public Optional<Boolean> openEditor() {
        throw new UnsupportedOperationException("openEditor");
    }
}
