package app.channel;

/**
 * An interface to transform values.
 */
public interface Transformer {
    /**
     * Returns the transformed value. The interface places no constraint on types.
     */
    Object apply(Object value);
}
