// Stand-in for Kotlin's Sequence.toList (shrunk name); hands on to kotlin-stdlib.
package dc;

import java.util.List;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public final class g_2 {
    public static List L(Sequence sequence) { return SequencesKt.toList(sequence); }
}
