/*
 * Starts a list of animators together in an AnimatorSet and pads the set so it lasts as long as
 * the longest start delay plus duration.
 */
package app.anim;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;

import java.util.List;

public class AnimatorUtils {

    // Adds an empty animator spanning the longest child so the set runs for its full length
    public static void playTogetherPadded(AnimatorSet animatorSet, List<Animator> animators) {
        long longestAnimDuration = 0;
        for (int i = 0, length = animators.size(); i < length; i++) {
            Animator animator = animators.get(i);
            // Start delay counts toward the length: a 100 ms delay with 300 ms duration gives 400
            // ms and outranks a 350 ms animator with no delay.
            longestAnimDuration = Math.max(longestAnimDuration, animator.getStartDelay()
                    + animator.getDuration());
        }
        Animator animZeroDuration = ValueAnimator.ofInt(0, 0);
        animZeroDuration.setDuration(longestAnimDuration);
        // The caller's list is changed in place, because the padding animator is inserted at index
        // 0; the list must therefore be mutable.
        animators.add(0, animZeroDuration);
        animatorSet.playTogether(animators);
    }
}
