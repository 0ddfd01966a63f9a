/*
 * Scores how alike two texts are, from 0 to 1, ignoring case. similarity lowercases both, puts the
 * longer one first and asks editDistance for the Levenshtein count, then divides the characters
 * that need no edit by the longer length. For example, "abcd" and "abed" differ by one
 * substitution, giving (4 - 1) / 4 = 0.75.
 */
package mp3tag.utils;

/**
 * Similarity of two texts from their Levenshtein distance: 1 for equal texts (ignoring case), 0 for
 * entirely different ones or a missing text.
 */
public class StringSimilarity {

    public static double similarity(String s1, String s2) {
        if (s1 == null || s2 == null) {
            return 0;
        }
        String longer = s1.toLowerCase();
        String shorter = s2.toLowerCase();
        if (longer.length() < shorter.length()) {
            String tmp = longer;
            longer = shorter;
            shorter = tmp;
        }
        // This is reached only when both texts are empty, since longer is never shorter than
        // shorter; returning here avoids dividing by zero.
        if (longer.isEmpty()) {
            return 1.0;
        }
        return (longer.length() - editDistance(longer, shorter)) / (double) longer.length();
    }

    /**
     * Keeps a single row of the Levenshtein table in costs. On row i, lastValue holds the current
     * row's entry left of j, costs[j - 1] still holds the diagonal and costs[j] the entry above,
     * and each step writes the finished left entry back. "ab" against "b" ends with costs[1] = 1.
     */
    private static int editDistance(String s1, String s2) {
        int[] costs = new int[s2.length() + 1];
        for (int i = 0; i <= s1.length(); i++) {
            int lastValue = i;
            for (int j = 0; j <= s2.length(); j++) {
                if (i == 0) {
                    costs[j] = j;
                } else if (j > 0) {
                    int newValue = costs[j - 1];
                    if (s1.charAt(i - 1) != s2.charAt(j - 1)) {
                        newValue = Math.min(Math.min(newValue, lastValue), costs[j]) + 1;
                    }
                    costs[j - 1] = lastValue;
                    lastValue = newValue;
                }
            }
            if (i > 0) {
                costs[s2.length()] = lastValue;
            }
        }
        return costs[s2.length()];
    }
}
