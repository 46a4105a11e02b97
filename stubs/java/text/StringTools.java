// Stand-in for Kotlin's trimEnd(char) and trim() (readable renames); hands on to kotlin-stdlib.
package text;

import kotlin.text.StringsKt;

public final class StringTools {
    public static String trimTrailing(String s, char ch) { return StringsKt.trimEnd(s, new char[] {ch}); }

    public static CharSequence trimWhitespace(CharSequence s) { return StringsKt.trim(s); }
}
