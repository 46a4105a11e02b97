// Stand-in for Kotlin's Iterable.toList/toSet (readable renames); hands on to kotlin-stdlib.
package collectionutil;

import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;

public final class IterableCopies {
    public static List toList(Iterable items) { return CollectionsKt.toList(items); }

    public static Set toSet(Iterable items) { return CollectionsKt.toSet(items); }
}
