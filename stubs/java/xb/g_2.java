// Stand-in for Kotlin's Intrinsics.areEqual (shrunk name).
package xb;

import kotlin.jvm.internal.Intrinsics;

public final class g_2 {
    public static boolean a(Object first, Object second) { return Intrinsics.areEqual(first, second); }
}
