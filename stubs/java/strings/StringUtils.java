// Stand-in for Kotlin's String.trim(vararg chars) (readable rename): strips the chars from both ends.
package strings;

import kotlin.text.StringsKt;

public final class StringUtils {
    public static String strip(String s, char... chars) { return StringsKt.trim(s, chars); }
}
