// Stand-in for the Kotlin standard library's mutable collection helpers (shrunk name); hands on to kotlin-stdlib.
package lb;

import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class m_2 {
    public static boolean S(Collection target, Iterable items) { return CollectionsKt.addAll(target, items); }

    public static boolean T(List list, Function1 predicate) { return CollectionsKt.removeAll(list, predicate); }
}
