// Stand-in for the Kotlin standard library's collection helpers (shrunk name); hands on to kotlin-stdlib.
package lb;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class g_2 {
    public static List b0(Iterable items) { return CollectionsKt.toList(items); }

    public static Object V(Iterable items) { return CollectionsKt.first(items); }

    public static Object Z(List items) { return CollectionsKt.last(items); }

    /** joinToString(separator, prefix, postfix, transform); null prefix/postfix are empty, mask is unused. */
    public static String Y(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix,
            Function1 transform, int mask) {
        return CollectionsKt.joinToString(items, separator, prefix == null ? "" : prefix,
                postfix == null ? "" : postfix, -1, "...", transform);
    }
}
