// Stand-in for Kotlin's EmptyMap singleton (readable rename).
package maps;

import java.util.Map;

import kotlin.collections.MapsKt;

public final class EmptyMapHolder {
    public static final Map INSTANCE = MapsKt.emptyMap();
}
