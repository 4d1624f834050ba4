/*
 * Channel whose offerInternal first tries the inherited AbstractChannel path and, when that
 * reports OFFER_FAILED, falls back to sendBuffered, repeating until the element is accepted or a
 * Closed marker turns up. Both buffer queries report true.
 */
package app.channel;

import kotlinx.coroutines.internal.d0_2;

public class ArrayChannel extends AbstractChannel {
    public ArrayChannel(l5.l_2 onUndeliveredElement) {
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

    @Override
    protected Object offerInternal(Object element) {
        SendOperation receive;
        // Each pass handles one case: OFFER_SUCCESS returns at once. OFFER_FAILED calls
        // sendBuffered, where null counts as success and a Closed result ends the loop and is
        // returned; any other sendBuffered result starts another pass. A Closed from super is
        // returned, and anything else throws.
        while (true) {
            Object offerInternal = super.offerInternal(element);
            d0_2 success = ChannelState.OFFER_SUCCESS;
            if (offerInternal == success) {
                return success;
            }
            if (offerInternal == ChannelState.OFFER_FAILED) {
                receive = sendBuffered(element);
                if (receive == null) {
                    return success;
                }
                if (receive instanceof Closed) {
                    break;
                }
            } else if (offerInternal instanceof Closed) {
                return offerInternal;
            } else {
                throw new IllegalStateException(m5.k_2.j("Invalid offerInternal result ", offerInternal).toString());
            }
        }
        return receive;
    }
}
