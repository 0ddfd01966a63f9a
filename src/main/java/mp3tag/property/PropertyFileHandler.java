/*
 * Keeps every setting in one Properties object behind a lazily created singleton: the bundled
 * defaults are loaded first and the settings file overrides them. Each setProperty rewrites the
 * whole file, and settings loaded from the web service go through setProperty too, so they end up
 * in the file. saveSettingsOnline sends five fixed keys back. The static helpers encrypt and
 * decrypt texts with AES and Base64 independently of the instance.
 */
package mp3tag.property;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import mp3tag.JsonRequestHandler;
import mp3tag.items.HeaderParameter;
import mp3tag.user.UserController;
import mp3tag.utils.FileUtils;

import org.json.JSONObject;

/**
 * The settings file mp3TagsForTracks_dl/settings.properties in the working directory. It is read
 * once, starting from the defaults shipped in default.properties, and written on every change.
 */
public class PropertyFileHandler implements IPropertyHandler {

    private static final Path SETTINGS_FILE = Paths.get(FileUtils.MP3_TAGS_FILES_DIRECTORY, "settings.properties");
    private static PropertyFileHandler instance;

    private final Properties properties = new Properties();

    private PropertyFileHandler() {
        // When the resource is missing, the stream is null and load throws a NullPointerException,
        // which is caught, so the program starts with no defaults.
        try (InputStream defaults = PropertyFileHandler.class.getClassLoader().getResourceAsStream("default.properties")) {
            properties.load(defaults);
        } catch (IOException | NullPointerException e) {
            logger.error("Cannot read the default settings", e);
        }
        // Loaded after the defaults, so a key in the file replaces its default, while keys found
        // only in the defaults keep their default value.
        if (Files.exists(SETTINGS_FILE)) {
            try (Reader reader = Files.newBufferedReader(SETTINGS_FILE, StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException e) {
                logger.error("Cannot read the settings file " + SETTINGS_FILE.toAbsolutePath(), e);
            }
        }
    }

    /**
     * Synchronized so that two threads asking at once cannot create two instances that each write
     * the file.
     */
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
        // The whole map is stored, defaults included, so after the first change the file holds
        // every default too. A failed write is only logged, and the new value still holds in
        // memory.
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
        // Any value other than "true", ignoring case, counts as false.
        return Boolean.parseBoolean(getProperty("developer", "false"));
    }

    /**
     * Stores the settings that the signed-in user keeps on the web service, when signed in.
     */
    @Override
    public void loadSyncedProperties() {
        if (!UserController.getInstance().isUserLoggedIn(false)) {
            return;
        }
        try {
            JSONObject settings = new JsonRequestHandler().readJsonFromUrl("https://api.tagsuite.example/api/v1/user/settings",
                    new HeaderParameter("Authorization", "Bearer " + UserController.getInstance().getJwtToken()));
            // Each key goes through setProperty, so the file is rewritten once per key. A value
            // that is not a string throws, and the remaining keys are skipped.
            settings.keySet().forEach(key -> setProperty(key, settings.getString(key)));
        } catch (Exception e) {
            logger.error("Cannot load the synchronized settings", e);
        }
    }

    /**
     * Sends the settings that are synchronized (those whose change calls this) to the web service,
     * when a user is signed in.
     */
    @Override
    public void saveSettingsOnline() {
        if (!UserController.getInstance().isUserLoggedIn(false)) {
            return;
        }
        JSONObject settings = new JSONObject();
        // An unset key yields null, and org.json's put with null removes the key, so unset
        // settings are left out of the body.
        for (String key : new String[]{"Theme", "Language", "columnOrder", "songDownloaderQuality", "songDownloaderStartTagSearch"}) {
            settings.put(key, getProperty(key));
        }
        try {
            HttpURLConnection connection = JsonRequestHandler.createUrlConnection("https://api.tagsuite.example/api/v1/user/settings");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Authorization", "Bearer " + UserController.getInstance().getJwtToken());
            try (OutputStream out = connection.getOutputStream()) {
                out.write(settings.toString().getBytes(StandardCharsets.UTF_8));
            }
            JsonRequestHandler.readResponse(connection);
        } catch (IOException e) {
            logger.error("Cannot save the settings online", e);
        }
    }

    /**
     * Encrypts a text for the settings file: AES with the program's fixed key, then Base64.
     */
    public static String encryptText(String text) {
        try {
            // PKCS5 padding fills whole 16-byte blocks: a 5-byte text becomes 16 cipher bytes,
            // which Base64 turns into 24 characters.
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encrypt the text", e);
        }
    }

    /**
     * Decrypts a text that encryptText made.
     */
    public static String decryptText(String text) {
        try {
            // A wrong key or broken padding is wrapped in IllegalStateException, but text that is
            // not Base64 throws IllegalArgumentException unwrapped.
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot decrypt the text", e);
        }
    }

    /**
     * A fresh Cipher is created per call, so concurrent callers share no cipher state. The key's
     * 16 UTF-8 bytes make it AES-128.
     */
    private static Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec("mp3TagsForTracks".getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }
}
