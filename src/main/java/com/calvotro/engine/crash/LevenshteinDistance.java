package com.calvotro.engine.crash;

/**
 * <p>Similarity by edit distance: 1 - (Levenshtein distance / length of the longer string), so
 * equal strings give 1 and strings with nothing in common give 0.</p>
 */
public class LevenshteinDistance implements SimilarityStrategy {

    @Override
    public double similarity(String one, String two) {
        int longer = Math.max(one.length(), two.length());
        if (longer == 0) {
            return 1.0;
        }
        return 1.0 - (double) distance(one, two) / longer;
    }

    /**
     * The least number of single-character insertions, deletions and substitutions that turn one
     * into two.
     */
    public static int distance(String one, String two) {
        int[] previous = new int[two.length() + 1];
        int[] current = new int[two.length() + 1];
        for (int j = 0; j <= two.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= one.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= two.length(); j++) {
                int cost = one.charAt(i - 1) == two.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[two.length()];
    }
}
