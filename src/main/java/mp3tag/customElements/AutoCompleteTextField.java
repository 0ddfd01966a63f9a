package mp3tag.customElements;

import java.util.SortedSet;
import java.util.function.Function;

import javafx.scene.control.TextField;

/**
 * A text field that offers its entries that match the typed text in a popup below it.
 */
public class AutoCompleteTextField extends TextField {

    public SortedSet<String> getEntries() {
        throw new UnsupportedOperationException("getEntries");
    }

    public void setOptionChoosenFunction(Function<String, Void> optionChoosenFunction) {
        throw new UnsupportedOperationException("setOptionChoosenFunction");
    }
}
