/*
 * Empty root of the chain SequenceBase, SequenceBaseExt, SequenceBuilders, SequenceBaseFinal.
 */
package s5;

class SequenceBase {
    public SequenceBase() {}
}
