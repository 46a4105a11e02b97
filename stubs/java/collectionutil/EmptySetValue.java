// Stand-in for Kotlin's EmptySet singleton (readable rename).
package collectionutil;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class EmptySetValue {
    public static final Set INSTANCE = SetsKt.emptySet();
}
