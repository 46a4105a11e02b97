// Stand-in for Kotlin's EmptyList singleton (readable rename).
package collectionutil;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class EmptyListValue {
    public static final List INSTANCE = CollectionsKt.emptyList();
}
