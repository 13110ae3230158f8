/*
 * Does a substring test that can ignore case.
 */
package unnamed;

import java.util.Locale;

public final class HelpersKt {
    /** Substring test; ignoreCase folds both sides with Locale.ROOT. */
    public static boolean contains(String text, String part, boolean ignoreCase) {
        if (ignoreCase) {
            // Locale.ROOT keeps folding independent of the device language, so a Turkish locale
            // cannot turn "I" into a dotless i. Example: "Generic_x86" contains "generic" only
            // when ignoreCase is true.
            return text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
        }
        return text.contains(part);
    }
}
