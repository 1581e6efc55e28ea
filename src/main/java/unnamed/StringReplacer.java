/*
 * Builds the result from left to right. At each character equal to the target's first character,
 * it gathers up to targetLength characters from there. On a full match it appends the replacement
 * and skips the matched span; otherwise it appends the character itself. Matches never overlap:
 * replacing "aa" in "aaa" gives the replacement followed by "a".
 */
package unnamed;

/**
 * Replaces every occurrence of a string within a text.
 */
public final class StringReplacer {
    public static String replace(String text, String target, String replacement) {
        String result = new String();
        int targetLength;
        targetLength = target.length();
        int textLength;
        textLength = text.length();
        // target must be non-empty, since charAt(0) throws on an empty string.
        char first = target.charAt(0);
        for (int index = 0; index < textLength; index++) {
            char c = text.charAt(index);
            if (c == first) {
                String candidate = new String();
                for (int j = 0; j < targetLength; j++) {
                    // Near the end of the text the candidate stays shorter than target, so it
                    // cannot match.
                    if (j + index < textLength)
                        candidate = new StringBuffer().append(candidate).append(text.charAt(j + index)).toString();
                }
                if (candidate.equals(target)) {
                    // Advances index by targetLength: matching "ab" at index 0 leaves index at 2.
                    for (int skipped = 1; index < textLength; skipped++) {
                        index++;
                        if (skipped == targetLength)
                            break;
                    }
                    // the loop's own increment moves past the last matched character
                    index--;
                    result = new StringBuffer().append(result).append(replacement).toString();
                }
                else
                    result = new StringBuffer().append(result).append(text.charAt(index)).toString();
            }
            else
                result = new StringBuffer().append(result).append(text.charAt(index)).toString();
        }
        return result;
    }
}
