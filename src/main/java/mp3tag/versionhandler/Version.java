/*
 * Splits the dotted string anew on each call through parts(). compareTo, equals and hashCode all
 * build on it, so versions that differ only by trailing zero parts compare, test and hash as
 * equal.
 */
package mp3tag.versionhandler;

import java.util.Arrays;

/**
 * A dotted version number such as "4.9.0", compared part by part as numbers. Missing parts count
 * as 0, so "4.9" equals "4.9.0"; a part that is not a number counts as 0 too.
 */
public class Version implements Comparable<Version> {

    private final String version;

    public Version(String version) {
        this.version = version;
    }

    public String get() {
        return version;
    }

    @Override
    public int compareTo(Version other) {
        // Numeric comparison part by part: "4.10" against "4.9.1" compares 4 with 4, then 10 with
        // 9, and returns positive, unlike a plain string comparison.
        int[] these = parts();
        int[] others = other.parts();
        for (int i = 0; i < Math.max(these.length, others.length); i++) {
            int thisPart = i < these.length ? these[i] : 0;
            int otherPart = i < others.length ? others[i] : 0;
            if (thisPart != otherPart) {
                return Integer.compare(thisPart, otherPart);
            }
        }
        return 0;
    }

    private int[] parts() {
        // A null version gives no parts and so compares equal to "0"; "4.x" gives [4, 0].
        return Arrays.stream(version == null ? new String[0] : version.trim().split("\\."))
                .mapToInt(part -> part.matches("\\d+") ? Integer.parseInt(part) : 0).toArray();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        // Trailing zeros are trimmed so that "4.9" and "4.9.0" hash alike, as equals requires.
        int[] parts = parts();
        int length = parts.length;
        while (length > 0 && parts[length - 1] == 0) {
            length--;
        }
        return Arrays.hashCode(Arrays.copyOf(parts, length));
    }

    @Override
    public String toString() {
        return version;
    }
}
