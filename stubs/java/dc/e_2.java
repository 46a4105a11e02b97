// Stand-in for Kotlin's sequences (shrunk name): kind 0 generated from a first value and a next function,
// kind 1 mapped by a transform; hands on to kotlin-stdlib.
package dc;

import java.util.Iterator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public final class e_2 implements Sequence {
    public final Sequence sequence;

    public e_2(Object source, Function1 function, int kind) {
        this.sequence = kind == 0
                ? SequencesKt.generateSequence(((Function0) source).invoke(), function)
                : SequencesKt.map((Sequence) source, function);
    }

    @Override
    public Iterator iterator() { return sequence.iterator(); }
}
