/*
 * Immutable holder for one changelog entry: a version string, a type, and the same text in English
 * and German, each returned unchanged by its getter.
 */
package mp3tag.versionhandler;

/**
 * One changelog entry of a release, in English and German.
 */
public class ChangelogResponse {

    private final String version;
    private final String type;
    private final String textEn;
    private final String textDe;

    public ChangelogResponse(String version, String type, String textEn, String textDe) {
        this.version = version;
        this.type = type;
        this.textEn = textEn;
        this.textDe = textDe;
    }

    public String getVersion() {
        return version;
    }

    public String getType() {
        return type;
    }

    public String getTextEn() {
        return textEn;
    }

    public String getTextDe() {
        return textDe;
    }
}
