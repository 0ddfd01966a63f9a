package mp3tag.items;

/**
 * One HTTP request header, a key and its value.
 */
public class HeaderParameter {

    private final String key;
    private final String value;

    public HeaderParameter(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
