// Stand-in for Kotlin's String.toLongOrNull (readable rename); hands on to kotlin-stdlib.
package strings;

import kotlin.text.StringsKt;

public final class NumberParser {
    public static Long parseLongOrNull(String s) { return StringsKt.toLongOrNull(s); }
}
