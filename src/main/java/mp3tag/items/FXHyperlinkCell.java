/*
 * Cell factory for table columns of Hyperlink values: each cell shows its own Hyperlink with the
 * item's text, and a click opens that text as a website through Controller.
 */
package mp3tag.items;

import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import mp3tag.Controller;

public class FXHyperlinkCell<T> implements Callback<TableColumn<T, Hyperlink>, TableCell<T, Hyperlink>> {

    @Override
    public TableCell<T, Hyperlink> call(TableColumn<T, Hyperlink> p) {
        return
                new TableCell<T, Hyperlink>() {
                    private final Hyperlink hyperlink = new Hyperlink();
                    {
                        // getItem() is read at click time, so a reused cell opens the link it
                        // shows at that moment.
                        hyperlink.setOnAction((event) -> {
                            Hyperlink url = getItem();
                            Controller.openExternalWebsite(url.getText());
                        });
                    }
                    @Override
                    protected void updateItem(Hyperlink url, boolean empty) {
                        super.updateItem(url, empty);
                        // Empty rows show no graphic, so a recycled cell does not keep a stale
                        // link.
                        if (empty) {
                            setGraphic(null);
                        } else {
                            hyperlink.setText(url.getText());
                            setGraphic(hyperlink);
                        }
                    }
                };
    }
}
