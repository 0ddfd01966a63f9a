package mp3tag.property;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import mp3tag.utils.FileUtils;

/**
 * The settings file mp3TagsForTracks_dl/settings.properties in the working directory. It is read
 * once, starting from the defaults shipped in default.properties, and written on every change.
 */
public class PropertyFileHandler implements IPropertyHandler {

    private static final Path SETTINGS_FILE = Paths.get(FileUtils.MP3_TAGS_FILES_DIRECTORY, "settings.properties");
    private static PropertyFileHandler instance;

    private final Properties properties = new Properties();

    private PropertyFileHandler() {
        try (InputStream defaults = PropertyFileHandler.class.getClassLoader().getResourceAsStream("default.properties")) {
            properties.load(defaults);
        } catch (IOException | NullPointerException e) {
            logger.error("Cannot read the default settings", e);
        }
        if (Files.exists(SETTINGS_FILE)) {
            try (Reader reader = Files.newBufferedReader(SETTINGS_FILE, StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException e) {
                logger.error("Cannot read the settings file " + SETTINGS_FILE.toAbsolutePath(), e);
            }
        }
    }

    public static synchronized PropertyFileHandler getInstance() {
        if (instance == null) {
            instance = new PropertyFileHandler();
        }
        return instance;
    }

    @Override
    public synchronized String getProperty(String key) {
        return properties.getProperty(key);
    }

    @Override
    public synchronized String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    @Override
    public synchronized void setProperty(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
        try {
            Files.createDirectories(SETTINGS_FILE.toAbsolutePath().getParent());
            try (Writer writer = Files.newBufferedWriter(SETTINGS_FILE, StandardCharsets.UTF_8)) {
                properties.store(writer, null);
            }
        } catch (IOException e) {
            logger.error("Cannot write the settings file " + SETTINGS_FILE.toAbsolutePath(), e);
        }
    }

    @Override
    public boolean isDeveloper() {
        return Boolean.parseBoolean(getProperty("developer", "false"));
    }

    @Override
    public void loadSyncedProperties() {
        throw new UnsupportedOperationException("loadSyncedProperties");
    }

    @Override
    public void saveSettingsOnline() {
        throw new UnsupportedOperationException("saveSettingsOnline");
    }

    public static String encryptText(String text) {
        throw new UnsupportedOperationException("encryptText");
    }

    public static String decryptText(String text) {
        throw new UnsupportedOperationException("decryptText");
    }
}
