/*
 * Reports its buffer as always empty and always full, and leaves every other operation to
 * AbstractChannel.
 */
package app.channel;

public class RendezvousChannel extends AbstractChannel {
    public RendezvousChannel(l5.l_2 onUndeliveredElement) {
        super(onUndeliveredElement);
    }

    @Override
    protected final boolean isBufferEmpty() {
        return true;
    }

    @Override
    protected final boolean isBufferAlwaysFull() {
        return true;
    }
}
