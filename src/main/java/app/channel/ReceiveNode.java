/*
 * Base for waiting receivers; subclasses supply the result, resume and closed handling, while
 * cancellation does nothing by default.
 */
package app.channel;

import kotlinx.coroutines.internal.d0_2;
import kotlinx.coroutines.internal.p_2;

public abstract class ReceiveNode extends p_2 {
    public abstract Object getReceiveResult();

    public abstract d0_2 tryResume(p_2.c_2 prepareOp);

    public abstract void resumeReceiveClosed();

    public void onCancelled() {
    }
}
