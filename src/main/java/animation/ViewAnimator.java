package animation;

import android.view.View;

/**
 * Short animations for the floating buttons: rotate the main button, slide child buttons in and
 * out, pop a button into view.
 */
public final class ViewAnimator {

    /**
     * Shared by every animation here; rotate, showIn, showOut and show all run for 200
     * milliseconds.
     */
    private static final long DURATION = 200;

    private ViewAnimator() {
    }

    /**
     * Hidden start state of a child button before its first showIn.
     */
    public static void init(View view) {
        view.setVisibility(View.GONE);
        // Starting one full height below matches the offset that showIn and showOut slide from and
        // to.
        view.setTranslationY(view.getHeight());
        view.setAlpha(0f);
    }

    public static void rotate(View view, boolean expanded) {
        // 135 degrees is the expanded angle; collapsing turns the button back to 0.
        view.animate().setDuration(DURATION).rotation(expanded ? 135f : 0f);
    }

    public static void showIn(final View view) {
        // A running showOut is cancelled first so its end action cannot hide the view again.
        view.animate().cancel();
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0f);
        view.setTranslationY(view.getHeight());
        view.animate().setDuration(DURATION).translationY(0f).alpha(1f);
    }

    public static void showOut(final View view) {
        // GONE is set only after the slide-out ends, so the view stays laid out while it moves.
        view.animate().setDuration(DURATION).translationY(view.getHeight()).alpha(0f)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.GONE);
                    }
                });
    }

    public static void show(View view) {
        view.setVisibility(View.VISIBLE);
        // Alpha is not reset here, so a view that init left at 0 fades in while it grows.
        view.setScaleX(0f);
        view.setScaleY(0f);
        view.animate().setDuration(DURATION).scaleX(1f).scaleY(1f).alpha(1f);
    }
}
