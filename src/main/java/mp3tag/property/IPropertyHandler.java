package mp3tag.property;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The settings of the program, kept as text under their keys.
 */
public interface IPropertyHandler {

    Logger logger = LogManager.getLogger(IPropertyHandler.class);

    /**
     * An early date in the form "yyyy-MM-dd HH:mm:ss", for dates that were never stored.
     */
    String DEFAULT_DATE = "2000-01-01 00:00:00";

    /**
     * @return the value, or null when the key is not set
     */
    String getProperty(String key);

    String getProperty(String key, String defaultValue);

    /**
     * Stores the value at once; a null value removes the key.
     */
    void setProperty(String key, String value);

    /**
     * Developer mode keeps the log on the console and sends no usage data.
     */
    boolean isDeveloper();

    /**
     * Loads the settings the signed-in user stored on the web service.
     */
    void loadSyncedProperties();

    /**
     * Stores the settings of the signed-in user on the web service.
     */
    void saveSettingsOnline();
}
