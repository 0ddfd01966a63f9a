package mp3tag.utils;

import com.mpatric.mp3agic.ID3Wrapper;

import java.beans.PropertyDescriptor;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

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

    /**
     * The text tags of ID3Wrapper, those read and written as a String, by name: the placeholders of
     * the formats and the fields of the tag-to-tag converter.
     */
    public static List<String> textTagNames() {
        return Arrays.stream(PropertyUtils.getPropertyDescriptors(ID3Wrapper.class))
                .filter(p -> p.getPropertyType() == String.class && p.getWriteMethod() != null)
                .map(PropertyDescriptor::getName).sorted().collect(Collectors.toList());
    }

    /**
     * Reads the tags back from a filename made by the format: each Velocity reference of the format
     * ($name, ${name}, $!name, $!{name}) takes the text at its place, the rest of the format must
     * match literally. "$track $artist - $title" and "03 Foo - Bar" give track=03, artist=Foo,
     * title=Bar. Only the text tags of ID3Wrapper (those with a String setter) are returned; a
     * filename the format does not match gives an empty map.
     *
     * @param filename the filename without its extension
     * @param flag     has no effect (its only caller passes false)
     * @return tag name to value, in the order of the format
     */
    public static Map<String, String> filenameToID3WrapperConverter(String filename, String format, boolean flag) {
        List<String> textTags = textTagNames();
        List<String> names = new ArrayList<>();
        StringBuilder regex = new StringBuilder();
        Matcher reference = Pattern.compile("\\$!?(?:\\{([a-zA-Z][a-zA-Z0-9_]*)}|([a-zA-Z][a-zA-Z0-9_]*))").matcher(format);
        int literalStart = 0;
        while (reference.find()) {
            regex.append(Pattern.quote(format.substring(literalStart, reference.start()))).append("(.+?)");
            names.add(reference.group(1) != null ? reference.group(1) : reference.group(2));
            literalStart = reference.end();
        }
        regex.append(Pattern.quote(format.substring(literalStart)));
        Map<String, String> tags = new LinkedHashMap<>();
        Matcher values = Pattern.compile(regex.toString()).matcher(filename);
        if (values.matches()) {
            for (int i = 0; i < names.size(); i++) {
                if (textTags.contains(names.get(i))) {
                    tags.put(names.get(i), values.group(i + 1).trim());
                }
            }
        }
        return tags;
    }
}
