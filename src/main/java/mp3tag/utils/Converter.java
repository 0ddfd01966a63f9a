package mp3tag.utils;

import com.mpatric.mp3agic.ID3Wrapper;

import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Objects;

import mp3tag.utils.exception.VelocityFilenameException;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.exception.VelocityException;
import org.apache.velocity.runtime.RuntimeConstants;

/**
 * Turns tags into a filename by a save format (a Velocity template of ID3Wrapper's tag names, e.g.
 * "$artist - $title") and a filename back into tags.
 */
public final class Converter {

    /**
     * Strict references: a name that is no tag of the wrapper makes the format invalid.
     */
    private static final VelocityEngine VELOCITY = new VelocityEngine();

    static {
        VELOCITY.setProperty(RuntimeConstants.RUNTIME_REFERENCES_STRICT, true);
        VELOCITY.init();
    }

    private Converter() {
    }

    /**
     * @return the filename without extension; the save format itself when every tag it uses is empty
     * @throws VelocityFilenameException when the format cannot be parsed or names an unknown tag
     */
    public static String id3WrapperToFilenameConverter(ID3Wrapper id3Wrapper, String saveFormat) throws VelocityFilenameException {
        VelocityContext context = new VelocityContext();
        try {
            for (Map.Entry<String, Object> tag : PropertyUtils.describe(id3Wrapper).entrySet()) {
                context.put(tag.getKey(), tag.getValue() == null ? "" : tag.getValue());
            }
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new VelocityFilenameException("Cannot read the tags", e);
        }

        boolean[] tagUsed = {false};
        EventCartridge eventCartridge = new EventCartridge();
        eventCartridge.addReferenceInsertionEventHandler((insertContext, reference, value) -> {
            String text = StringUtils.trimToEmpty(Objects.toString(value, ""));
            tagUsed[0] |= !text.isEmpty();
            return text;
        });
        eventCartridge.attachToContext(context);

        StringWriter filename = new StringWriter();
        try {
            VELOCITY.evaluate(context, filename, "saveFormat", saveFormat);
        } catch (VelocityException e) {
            throw new VelocityFilenameException("Invalid save format " + saveFormat, e);
        }
        return tagUsed[0] ? filename.toString().trim() : saveFormat;
    }

    public static Map<String, String> filenameToID3WrapperConverter(String filename, String format, boolean flag) {
        throw new UnsupportedOperationException("filenameToID3WrapperConverter");
    }
}
