/*
 * A text field that filters its sorted entry set by case-insensitive substring on each text change
 * and shows up to ten matches in a context menu below it. Entries can be added from any thread,
 * since each add schedules a refresh on the FX thread. Choosing an item sets the text, remembers
 * the choice so the popup stays closed, and then calls the option function.
 */
package mp3tag.customElements;

import java.util.List;
import java.util.Locale;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Side;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;

/**
 * A text field that offers its entries that match the typed text in a popup below it. The entries
 * may be changed from any thread; choosing one puts it into the field and hands it to the option
 * function.
 */
public class AutoCompleteTextField extends TextField {

    private static final int MAX_ENTRIES = 10;
    /**
     * A sorted set that can be iterated while other threads add to it; add is overridden so that
     * new entries refresh the popup on the FX thread.
     */
    private final SortedSet<String> entries = new ConcurrentSkipListSet<>() {
        @Override
        public boolean add(String entry) {
            boolean added = super.add(entry);
            Platform.runLater(AutoCompleteTextField.this::showEntries);
            return added;
        }
    };
    private final ContextMenu entriesPopup = new ContextMenu();
    private Function<String, Void> optionChoosenFunction;
    /**
     * The lowercased text of the last chosen entry; while the field holds exactly this text, no
     * popup is shown.
     */
    private String choosenEntry;

    public AutoCompleteTextField() {
        textProperty().addListener((observable, oldText, newText) -> showEntries());
        // Any focus change, gained or lost, closes the popup.
        focusedProperty().addListener((observable, oldFocus, newFocus) -> entriesPopup.hide());
    }

    public SortedSet<String> getEntries() {
        return entries;
    }

    public void setOptionChoosenFunction(Function<String, Void> optionChoosenFunction) {
        this.optionChoosenFunction = optionChoosenFunction;
    }

    private void showEntries() {
        // Example: the text "be" matches an entry "Beatles", because both sides are lowercased.
        String text = getText() == null ? "" : getText().toLowerCase(Locale.ROOT);
        List<String> matches = entries.stream().filter(entry -> entry.toLowerCase(Locale.ROOT).contains(text))
                .limit(MAX_ENTRIES).collect(Collectors.toList());
        // The popup stays closed for an empty text, when nothing matches, right after a choice,
        // when the field has no focus or when it has no scene to show in.
        if (text.isEmpty() || matches.isEmpty() || text.equals(choosenEntry) || !isFocused() || getScene() == null) {
            entriesPopup.hide();
            return;
        }
        entriesPopup.getItems().setAll(matches.stream().map(entry -> {
            MenuItem item = new MenuItem(entry);
            item.setMnemonicParsing(false);
            item.setOnAction(event -> {
                // the entry stays in the field without offering the entries again
                choosenEntry = entry.toLowerCase(Locale.ROOT);
                // setText fires showEntries again, which then hides the popup because the text
                // equals choosenEntry.
                setText(entry);
                positionCaret(entry.length());
                entriesPopup.hide();
                if (optionChoosenFunction != null) {
                    optionChoosenFunction.apply(entry);
                }
            });
            return item;
        }).collect(Collectors.toList()));
        // show is only called when the popup is closed; if it is already open, only its items are
        // replaced.
        if (!entriesPopup.isShowing()) {
            entriesPopup.show(this, Side.BOTTOM, 0, 0);
        }
    }
}
