/*
 * Base for queued senders that can be resumed by a receiver; its offer result is always
 * OFFER_SUCCESS.
 */
package app.channel;

import kotlinx.coroutines.internal.d0_2;
import kotlinx.coroutines.internal.p_2;

public abstract class SendElement extends p_2 implements SendOperation {

    public abstract void resumeReceive(Closed closed);

    @Override
    public d0_2 getOfferResult() {
        return ChannelState.OFFER_SUCCESS;
    }
}
