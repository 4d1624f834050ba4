/*
 * A sequence that folds a further drop into itself instead of being wrapped again.
 */
package s5;

import kotlin.sequences.Sequence;

public interface DroppableSequence extends Sequence {
    Sequence drop(int count);
}
