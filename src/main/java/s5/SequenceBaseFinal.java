/*
 * Empty subclass of SequenceBuilders that adds no members.
 */
package s5;

class SequenceBaseFinal extends SequenceBuilders {
    public SequenceBaseFinal() {}
}
