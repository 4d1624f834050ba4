package s5;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

/**
 * Static entry points that only forward. asSequence goes through SequenceBuilders, not j_2.
 */
public abstract class Sequences extends j_2 {
    public static Sequence asSequence(Iterator it) {
        return SequenceBuilders.asSequence(it);
    }

    public static Iterable asIterable(Sequence sequence) {
        return j_2.c(sequence);
    }

    public static Sequence drop(Sequence sequence, int i) {
        return j_2.d(sequence, i);
    }

    public static String joinToString(Sequence sequence, CharSequence charSequence, CharSequence charSequence2, CharSequence charSequence3, int i, CharSequence charSequence4, Function1 function1, int i2, Object obj) {
        return j_2.g(sequence, charSequence, charSequence2, charSequence3, i, charSequence4, function1, i2, obj);
    }

    public static Sequence filter(Sequence sequence, Function1 function1) {
        return j_2.h(sequence, function1);
    }

    public static List toList(Sequence sequence) {
        return j_2.j(sequence);
    }
}
