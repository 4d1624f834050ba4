/*
 * Resumable send side: ConflatedChannel calls tryResume, then complete outside its lock, then
 * getOfferResult.
 */
package app.channel;

import kotlinx.coroutines.internal.d0_2;
import kotlinx.coroutines.internal.p_2;

public interface SendOperation {
    void complete(Object receiver);

    Object getOfferResult();

    d0_2 tryResume(Object receiver, p_2.c_2 options);
}
