/*
 * Status markers for a table row, each carrying the icon character shown for it; NONE shows a
 * blank.
 */
package mp3tag.items.Mp3TableFile;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

public enum Mp3TableFileStatus {
    NONE(' '),
    CHANGED(FontAwesomeIcon.SAVE.getChar()),
    PLAYING(FontAwesomeIcon.PLAY_CIRCLE_ALT.getChar());

    private final char icon;

    Mp3TableFileStatus(char icon) {
        this.icon = icon;
    }

    public char getIcon() {
        return icon;
    }


}
