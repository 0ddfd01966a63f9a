package mp3tag.utils;

import com.mpatric.mp3agic.ID3Wrapper;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import mp3tag.utils.exception.VelocityFilenameException;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Turns tags into a filename by a save format (a Velocity template of ID3Wrapper's tag names, e.g.
 * "$artist - $title") and a filename back into tags.
 */
public final class Converter {

    private Converter() {
    }

    public static String id3WrapperToFilenameConverter(ID3Wrapper id3Wrapper, String saveFormat) throws VelocityFilenameException {
        throw new UnsupportedOperationException("id3WrapperToFilenameConverter");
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
        Set<String> textTags = Arrays.stream(PropertyUtils.getPropertyDescriptors(ID3Wrapper.class))
                .filter(p -> p.getPropertyType() == String.class && p.getWriteMethod() != null)
                .map(PropertyDescriptor::getName).collect(Collectors.toSet());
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
