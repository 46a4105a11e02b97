// Stand-in for Kotlin's Intrinsics.areEqual (readable rename).
package objects;

import kotlin.jvm.internal.Intrinsics;

public final class Equality {
    public static boolean areEqual(Object first, Object second) { return Intrinsics.areEqual(first, second); }
}
