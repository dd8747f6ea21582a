package com.garletia.analytics.collector.util;

/**
 * A collection of string helper methods.
 *
 */
public class Strings {
    private Strings() {}

    /**
     * This method normalizes a string in such a way that all characters that are not alphanumerical
     * or special underscore, hyphen, dot, colon or solidus characters are substituted with underscores.
     *
     * @param name The string to normalize.
     * @return normalized string.
     */
    public static String normalize(String name) {
        // Each disallowed character becomes one underscore, non-ASCII letters included: "a b@c"
        // gives "a_b_c". A null name throws NullPointerException.
        return name.replaceAll("[^a-zA-Z0-9_/\\.:-]", "_");
    }

    /**
     * this method converts from underscore separated string to camel case. All words are
     * changed to lower case before being concatenated.
     *
     * @param underscoredString The underscore separated string.
     * @return the camel case string.
     */
    public static String toCamelCase(String underscoredString){
        // For example, "FOO_BAR" gives "fooBar".
        return fromUnderscoredString(underscoredString.toLowerCase());
    }

    /*
     * Transform a case_like_this into a caseLikeThis
     */
    private static String fromUnderscoredString(String underscoredString){
        // action is 0 before any character, 1 right after an underscore, and -1 after any other
        // character.
        int action = 0;
        StringBuilder result = new StringBuilder();

        char c;
        char val;
        for (int i = 0; i < underscoredString.length(); i++) {
            c = underscoredString.charAt(i);
            // Underscores are dropped. Repeated underscores act as one, a trailing one vanishes,
            // and a leading one capitalises the first letter: "_ab" gives "Ab".
            if (c == '_'){
                action = 1;
            } else {
                if (action == -1){
                    val = Character.toLowerCase(c);
                } else if (action == 1){
                    val = Character.toUpperCase(c);
                } else {
                    val = c;
                }
                result.append(val);
                action = -1;
            }
        }
        return result.toString();
    }
}
