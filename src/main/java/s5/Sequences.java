/*
 * Public static entry points over sequences. asSequence forwards to SequenceBuilders; every other
 * method passes its arguments unchanged to a static method of the superclass j_2 and returns its
 * result.
 */
package s5;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

public abstract class Sequences extends j_2 {
    public static Sequence asSequence(Iterator it) {
        return SequenceBuilders.asSequence(it);
    }

    public static Iterable asIterable(Sequence sequence) {
        return j_2.c(sequence);
    }

    public static Sequence drop(Sequence sequence, int count) {
        return j_2.d(sequence, count);
    }

    /**
     * defaultsMask and marker are handed through exactly as given, together with the other
     * arguments.
     */
    public static String joinToString(Sequence sequence, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Function1 transform, int defaultsMask, Object marker) {
        return j_2.g(sequence, separator, prefix, postfix, limit, truncated, transform, defaultsMask, marker);
    }

    public static Sequence filter(Sequence sequence, Function1 predicate) {
        return j_2.h(sequence, predicate);
    }

    public static List toList(Sequence sequence) {
        return j_2.j(sequence);
    }
}
