// Stand-in for Kotlin's mapOf(vararg Pair) (shrunk name); hands on to kotlin-stdlib.
package lb;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class r_2 {
    public static Map M(Pair... pairs) { return MapsKt.mapOf(pairs); }
}
