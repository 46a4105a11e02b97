// Stand-in for Kotlin's Unit holder (shrunk name).
package kb;

import kotlin.Unit;

public final class j_2 {
    public static final Unit a = Unit.INSTANCE;
}
