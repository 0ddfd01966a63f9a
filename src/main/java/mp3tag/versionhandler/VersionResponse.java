package mp3tag.versionhandler;

/**
 * The current release that the web service reports.
 */
public class VersionResponse {

    private final String version;

    public VersionResponse(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
