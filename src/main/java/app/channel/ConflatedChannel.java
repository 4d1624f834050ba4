/*
 * Channel that holds at most one waiting value: an offer with no waiting receiver overwrites the
 * stored value, and the replaced one goes through replaceValue's undelivered-element handling. One
 * ReentrantLock guards the value and wraps offerInternal, addLocked, isBufferEmpty, takeValue and
 * describe, so storing, taking and queuing senders never interleave.
 */
package app.channel;

import java.util.concurrent.locks.ReentrantLock;

import kotlinx.coroutines.internal.d0_2;
import kotlinx.coroutines.internal.l0_2;
import kotlinx.coroutines.internal.x_2;

public class ConflatedChannel extends AbstractChannel {
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Holds ChannelState.EMPTY when nothing is stored, and is read or written only while lock is
     * held.
     */
    private Object value;

    public ConflatedChannel(l5.l_2 onUndeliveredElement) {
        super(onUndeliveredElement);
        this.value = ChannelState.EMPTY;
    }

    @Override
    protected String describe() {
        this.lock.lock();
        try {
            return "(value=" + value + ")";
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Must run with lock held. It stores obj. If a real value was there and onUndeliveredElement
     * is set, the x_2.d result for that old value is returned, and offerInternal throws it when it
     * is non-null.
     */
    private final l0_2 replaceValue(Object obj) {
        l0_2 exception = null;
        d0_2 empty = ChannelState.EMPTY;
        Object previous = this.value;
        if (previous != empty) {
            l5.l_2 onUndeliveredElement = this.onUndeliveredElement;
            if (onUndeliveredElement != null) {
                exception = x_2.d(onUndeliveredElement, previous, null, 2, null);
            }
        }
        this.value = obj;
        return exception;
    }

    @Override
    protected Object offerInternal(Object obj) {
        SendOperation receiver;
        this.lock.lock();
        resumed:
        {
            try {
                Closed closedForSend = getClosedForSend();
                if (closedForSend != null) {
                    return closedForSend;
                }
                noReceiver:
                {
                    // Receivers are served only while nothing is stored. A receiver whose
                    // tryResume returns null is passed over and the next one taken. A null from
                    // takeFirstReceiveOrPeekClosed means none waits, so obj is stored, and a
                    // Closed is returned as is.
                    if (this.value == ChannelState.EMPTY) {
                        do {
                            receiver = takeFirstReceiveOrPeekClosed();
                            if (receiver == null) {
                                break noReceiver;
                            }
                            if (receiver instanceof Closed) {
                                return receiver;
                            }
                        } while (receiver.tryResume(obj, null) == null);
                        a5.s_2 unit = a5.s_2.a;
                        break resumed;
                    }
                }
                // Example: offering A then B with no receiver stores A, then B replaces A and A
                // goes through replaceValue; any resulting exception is thrown only after B is
                // stored.
                l0_2 exception = replaceValue(obj);
                if (exception == null) {
                    return ChannelState.OFFER_SUCCESS;
                }
                throw exception;
            } finally {
                this.lock.unlock();
            }
        }
        // the resumed receiver is completed outside the lock
        receiver.complete(obj);
        // The offer result comes from the resumed receiver rather than being fixed to
        // OFFER_SUCCESS.
        return receiver.getOfferResult();
    }

    @Override
    protected boolean addLocked(SendElement sendElement) {
        this.lock.lock();
        try {
            return super.addLocked(sendElement);
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    protected final boolean isBufferAlwaysFull() {
        return false;
    }

    @Override
    protected final boolean isBufferEmpty() {
        this.lock.lock();
        try {
            return this.value == ChannelState.EMPTY;
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    protected Object takeValue() {
        this.lock.lock();
        try {
            Object obj = this.value;
            d0_2 empty = ChannelState.EMPTY;
            if (obj == empty) {
                Closed closedForSend = getClosedForSend();
                return closedForSend == null ? ChannelState.POLL_FAILED : closedForSend;
            }
            this.value = empty;
            a5.s_2 unit = a5.s_2.a;
            return obj;
        } finally {
            this.lock.unlock();
        }
    }
}
