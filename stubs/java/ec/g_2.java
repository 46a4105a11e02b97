// Stand-in for Kotlin's CharSequence helpers (shrunk name); hands on to kotlin-stdlib.
package ec;

import java.util.List;

import kotlin.text.StringsKt;

public final class g_2 {
    public static boolean H(CharSequence s, CharSequence other, boolean ignoreCase) { return StringsKt.contains(s, other, ignoreCase); }

    /** indexOf(ch, startIndex); mask is unused. */
    public static int K(char ch, int startIndex, int mask, CharSequence s) { return StringsKt.indexOf(s, ch, startIndex, false); }

    public static boolean N(CharSequence s) { return StringsKt.isBlank(s); }

    public static List P(CharSequence s) { return StringsKt.lines(s); }

    /** substringAfter(delimiter), the whole string when the delimiter is missing. */
    public static String R(String s, char delimiter) { return StringsKt.substringAfter(s, delimiter, s); }
}
