// Stand-in for Kotlin's empty list singleton (shrunk name).
package lb;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class o {
    public static final List a = CollectionsKt.emptyList();
}
