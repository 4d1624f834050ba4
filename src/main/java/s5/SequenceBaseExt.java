/*
 * Empty link between SequenceBase and SequenceBuilders, with no members of its own.
 */
package s5;

class SequenceBaseExt extends SequenceBase {
    public SequenceBaseExt() {}
}
