/*
 * Turns an iterator into a sequence that can be iterated only once. Every iterator() call returns
 * that same iterator, so ConstrainedOnceSequence is wrapped around it to enforce single use.
 */
package s5;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.ConstrainedOnceSequence;
import kotlin.sequences.Sequence;

class SequenceBuilders extends SequenceBaseExt {
    public static Sequence asSequence(Iterator it) {
        Intrinsics.checkNotNullParameter(it, "<this>");
        return constrainOnce(new Sequence() {
            @Override
            public Iterator iterator() {
                return it;
            }
        });
    }

    public static final Sequence constrainOnce(Sequence sequence) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        // An already constrained sequence is returned as is, avoiding a second wrapper.
        return sequence instanceof ConstrainedOnceSequence ? sequence : new ConstrainedOnceSequence(sequence);
    }

    public SequenceBuilders() {}
}
