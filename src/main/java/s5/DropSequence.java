/*
 * Lazy sequence yielding the wrapped sequence minus its first count elements. Nothing is read at
 * construction; each iterator skips on its first hasNext or next. A drop on a drop is merged into
 * one wrapper by summing the counts.
 */
package s5;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.sequences.Sequence;

public final class DropSequence implements Sequence, DroppableSequence {
    private final Sequence sequence;

    private final int count;

    public DropSequence(Sequence sequence, int count) {
        Intrinsics.checkNotNullParameter(sequence, "sequence");
        this.sequence = sequence;
        this.count = count;
        // Zero is allowed and passes every element through; only negatives throw.
        if ((count >= 0 ? 1 : 0) == 0) {
            throw new IllegalArgumentException(("count must be non-negative, but was " + count + ".").toString());
        }
    }

    @Override
    public Sequence drop(int count) {
        // Dropping 2 and then 3 yields one DropSequence of 5 over the original sequence.
        int total = this.count + count;
        // on overflow, wrap this sequence instead of summing the counts
        return total < 0 ? new DropSequence(this, count) : new DropSequence(this.sequence, total);
    }

    @Override
    public Iterator iterator() {
        final class DropIterator implements Iterator, KMappedMarker {
            private final Iterator iterator;
            private int left;

            DropIterator(DropSequence dropSequence) {
                // Each iterator() call starts a fresh iterator of the wrapped sequence with its
                // own counter.
                iterator = dropSequence.sequence.iterator();
                left = dropSequence.count;
            }

            // skips the leading elements lazily on first access
            private void skip() {
                // If the source has fewer than count elements, skipping stops at its end and
                // hasNext then returns false.
                while (left > 0 && iterator.hasNext()) {
                    iterator.next();
                    left--;
                }
            }

            @Override
            public boolean hasNext() {
                skip();
                return iterator.hasNext();
            }

            @Override
            public Object next() {
                skip();
                return iterator.next();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
        }
        return new DropIterator(this);
    }
}
