/*
 * Drives a MaskerPane overlay that shows a loading message, with an optional second line below the
 * indicator, and hides it again. Callers pair one of the show methods with hideLoadingIndicator,
 * and can call updateTextBelowLoading while the overlay is up.
 */
package mp3tag;

import mp3tag.customElements.controlsfx.MaskerPane;

public class LoadingHandler {
    protected final MaskerPane masker;

    public LoadingHandler(MaskerPane masker) {
        this.masker = masker;
    }

    /**
     * Shows the loading indicator on the masker element.
     *
     * @param loadingText text for loading indicator.
     */
    public void showLoadingIndicator(String loadingText) {
        // This variant clears any leftover text below the indicator, so text from an earlier
        // two-line call does not linger.
        masker.setText(loadingText);
        masker.setVisible(true);
        masker.setTextBelowLoading(null);
    }


    /**
     * Shows the loading indicator on the masker element.
     *
     * @param loadingText                        text for loading indicator.
     * @param loadingTextBelowLoadingIndicator   Text for loading indicator below the loading indicator.
     */
    public void showLoadingIndicator(String loadingText, String loadingTextBelowLoadingIndicator) {
        masker.setText(loadingText);
        masker.setTextBelowLoading(loadingTextBelowLoadingIndicator);
        masker.setVisible(true);
    }

    /**
     * Updates the text below the loading indicator.
     *
     * @param newValue text for loading indicator below the indicator.
     */
    public void updateTextBelowLoading(String newValue) {
        masker.setTextBelowLoading(newValue);
    }

    /**
     * Hides the loading indicator.
     */
    public void hideLoadingIndicator() {
        masker.setVisible(false);
    }
}
