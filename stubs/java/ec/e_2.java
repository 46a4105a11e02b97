// Stand-in for Kotlin's "match -> next match" function (shrunk name).
package ec;

import kotlin.jvm.functions.Function1;

public final class e_2 {
    public static final Function1 h = match -> ((d_2) match).next();
}
