// Stand-in for Kotlin's String startsWith/equals helpers (shrunk name); hands on to kotlin-stdlib.
package ec;

import kotlin.text.StringsKt;

public final class o {
    public static boolean G(String s, String prefix, boolean ignoreCase) { return StringsKt.startsWith(s, prefix, ignoreCase); }

    /** equals, ignoring case. */
    public static boolean D(String a, String b) { return StringsKt.equals(a, b, true); }
}
