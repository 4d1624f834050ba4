/*
 * Lazy mapping over a sequence: each element goes through transformer only when next is called.
 * Nothing runs at construction, and each new iteration invokes the function again on every element
 * it reads.
 */
package s5;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.sequences.Sequence;

public final class TransformSequence implements Sequence {
    private final Sequence sequence;

    private final Function1 transformer;

    public TransformSequence(Sequence sequence, Function1 transformer) {
        Intrinsics.checkNotNullParameter(sequence, "sequence");
        Intrinsics.checkNotNullParameter(transformer, "transformer");
        this.sequence = sequence;
        this.transformer = transformer;
    }

    @Override
    public Iterator iterator() {
        final class TransformIterator implements Iterator, KMappedMarker {
            /**
             * Each iterator() call opens its own iterator of the source, so separate iterations do
             * not share position.
             */
            private final Iterator iterator = sequence.iterator();

            TransformIterator() {}

            @Override
            public boolean hasNext() {
                // hasNext never calls the transformer; only next does, once per element.
                return iterator.hasNext();
            }

            @Override
            public Object next() {
                return transformer.invoke(iterator.next());
            }

            @Override
            public void remove() {
                // Elements cannot be removed through this iterator, and the source is left
                // untouched.
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
        }
        return new TransformIterator();
    }
}
