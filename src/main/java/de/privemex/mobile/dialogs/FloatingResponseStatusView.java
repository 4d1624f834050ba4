package de.privemex.mobile.dialogs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.privemex.mobile.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import animation.ViewAnimator;

import model.ResponseStatus;

/**
 * A view providing a floating action button to display response status menus
 */
public class FloatingResponseStatusView extends LinearLayout {
    /**
     * Holds the unknown-status look from construction on, then the look of the most recently set
     * status.
     */
    private FloatingActionButton mainButton;
    private ExtendedFloatingActionButton[] childButtons;
    /**
     * True while the child buttons are shown; the main button toggles between expand and collapse
     * on this flag.
     */
    private boolean expanded= false;
    private ResponseStatus status;
    private ResponseStatus[] statuses;
    /**
     * Set while listeners run so that a listener calling setStatus does not trigger a nested round
     * of notifications.
     */
    private boolean notifying= false ;
    /**
     * Keeps listeners in the order they were added and ignores a second add of the same listener.
     */
    private final LinkedHashSet listeners = new LinkedHashSet();

    public FloatingResponseStatusView(Context context) {
        super(context);
        init(null, 0);
    }

    /**
     * Reverses the main button rotation and hides every child button, which leaves the view ready
     * for the next expand.
     */
    private void collapse() {
        ViewAnimator.rotate(this.mainButton, false);

        // hide all child views
        if (childButtons != null) {
            for (ExtendedFloatingActionButton btn : childButtons) {
                ViewAnimator.showOut(btn);
            }
        }
        expanded= false;
    }

    /**
     * Builds one status entry for the expanded menu, scaled down so it sits smaller than the main
     * button.
     */
    private ExtendedFloatingActionButton createChildButton(String text, int src, int color) {
        ExtendedFloatingActionButton button= new ExtendedFloatingActionButton(getContext());
        LayoutParams params= new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Margins are in dp so spacing stays the same across screen densities, for example 10dp is
        // 20px at density 2.
        params.bottomMargin= dpToPx(10);
        params.rightMargin= dpToPx(16);
        params.gravity= Gravity.RIGHT;
        button.setLayoutParams(params);
        button.setText(text);
        button.setIcon(getResources().getDrawable(src));
        button.setScaleX((float).714);
        button.setScaleY((float).714);
        button.setBackgroundColor(color);
        button.extend();
        return button;
    }

    /**
     * Replaces any previous child buttons, so calling this twice never leaves stale entries in the
     * container.
     */
    private void populateChildButtons(ResponseStatus[] statuses) {
        List btnList= new ArrayList();
        ViewGroup fabContainer= (ViewGroup)this.findViewById(R.id.fab_content);
        if (childButtons != null) {
            for (ExtendedFloatingActionButton btn: childButtons) {
                fabContainer.removeView(btn);
            }
            // Cleared before rebuilding so that a null or empty status array leaves no child
            // buttons at all.
            this.childButtons = null;
        }
        if (statuses != null && statuses.length > 0) {
            for (ResponseStatus status : statuses) {
                String buttonText= status.getDescription();
                ExtendedFloatingActionButton button= createChildButton(buttonText, getStatusIconRes(status.getType()), status.getColor());
                // Index 0 puts each new button above the ones already added, so the last status in
                // the array ends up on top.
                fabContainer.addView(button, 0);
                // The status travels on the tag so the shared click handler knows which entry was
                // chosen.
                button.setTag(status);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ResponseStatus status= (ResponseStatus)v.getTag();
                        // Collapses before setting the status so that listeners already see the
                        // menu closed.
                        collapse();
                        setStatus(status);
                    }
                });
                ViewAnimator.init(button);
                btnList.add(button);
            }
            // Only assigned when at least one status exists; otherwise the field stays null and
            // expand and collapse skip the loop.
            this.childButtons= (ExtendedFloatingActionButton[])btnList.toArray(new ExtendedFloatingActionButton[0]);
        }
    }

    /**
     * Convert from status type to resource ID of the icon image
     * @param type The type of the response status
     * @return The resource ID of the icon image
     */
    private int getStatusIconRes(ResponseStatus.StatusType type) {
        // Any type not listed here, including Unknown, falls back to the help icon.
        switch (type) {
            case Available:
                return R.drawable.ic_check_circle_black_36dp;
            case NotAvailable:
                return R.drawable.ic_cancel_black_36dp;
            case Delayed:
                return R.drawable.ic_watch_later_black_36dp;
            default:
                return R.drawable.ic_help_black_36dp;
        }
    }

    /**
     * Convert from status type to resource ID of the image
     * @param type The type of the response status
     * @return The resource ID of the image
     */
    private int getStatusImageRes(ResponseStatus.StatusType type) {
        // Returns the image shown on the main button, which differs from the icon used on the
        // child buttons.
        switch (type) {
            case Available:
                return R.drawable.ic_done_black_36dp;
            case NotAvailable:
                return R.drawable.ic_highlight_off_black_36dp;
            case Delayed:
                return R.drawable.ic_schedule_black_36dp;
            default:
                return R.drawable.ic_help_black_48dp;
        }
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.getResources().getDisplayMetrics());
    }

    /**
     * Listeners get the status that was just stored, so getStatus inside a callback returns the
     * same value.
     */
    private void notifyListeners(ResponseStatus status) {
        // don't call listeners recursively
        if (notifying) return;

        notifying= true;
        Iterator iterator= this.listeners.iterator();
        // A listener added during notification changes the set while iterating and makes the
        // iterator fail.
        while (iterator.hasNext()) {
            ((StatusChangeListener)iterator.next()).onStatusChanged(this, status);
        }
        notifying= false;
    }

    /**
     * Inflates the layout into this view first, because the main button lookup below needs the
     * inflated children.
     */
    private void init(AttributeSet attrs, int defStyle) {
        View.inflate(getContext(), R.layout.floating_response_status_view, this);

        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.FloatingResponseStatusView, defStyle, 0);

        // initialize buttons
        mainButton= (FloatingActionButton)this.findViewById(R.id.floating_action_button);
        resetMainButton();
        mainButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!expanded) {
                    expand();
                } else {
                    collapse();
                }
            }
        });

        a.recycle();
    }

    private void expand() {
        ViewAnimator.rotate(this.mainButton, true);

        // show all child views
        if (childButtons != null) {
            for (ExtendedFloatingActionButton btn : childButtons) {
                ViewAnimator.showIn(btn);
            }
        }
        expanded= true;
    }

    private void applyStatusStyle(FloatingActionButton button, ResponseStatus status) {
        button.setBackgroundTintList(ColorStateList.valueOf(status.getColor()));
        button.setImageResource(getStatusImageRes(status.getType()));
    }

    public void addListener(StatusChangeListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Gets the current response status
     * @return The current response status
     */
    public ResponseStatus getStatus() {
        return this.status;
    }

    /**
     * Gets the list of supported response statuses
     * @return The list of supported response statuses
     */
    public ResponseStatus[] getStatuses() {
        return this.statuses;
    }

    /**
     * Shows the view if it was hidden before
     */
    public void show() {
           // Visibility is set before the animation so the main button can be seen while it
           // animates in.
           this.setVisibility(VISIBLE);
           ViewAnimator.show(this.mainButton);
    }

    /**
     * Hides the view
     */
    public void hide() {
        // The animation starts before the view is set to GONE, so the whole view is hidden right
        // after it starts.
        ViewAnimator.showOut(this.mainButton);
        this.setVisibility(GONE);
    }

    /**
     * Resets the main button to the unknown status
     */
    public void resetMainButton() {
        // Uses the Unknown type, which gets the help image through the default branch, together
        // with a fixed grey tint.
        this.mainButton.setImageResource(getStatusImageRes(ResponseStatus.StatusType.Unknown));
        this.mainButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#9F9999")));
    }

    /**
     * Sets the response status and updates the button appearance
     * @param status The response status to be set
     */
    public void setStatus(ResponseStatus status) {
        // The field is updated before listeners run so they see the new value through getStatus.
        this.status= status;
        applyStatusStyle(this.mainButton, status);
        notifyListeners(status);
    }

    /**
     * Sets the list of supported response statuses with all values
     * @param statuses The list of supported response statuses with all values
     */
    public void setStatuses(ResponseStatus[] statuses) {
        // The stored array is the one that was passed in, and the child buttons are rebuilt from
        // it at once.
        this.statuses = statuses;
        populateChildButtons(statuses);
    }

    @Override
    public boolean isShown() {
        getVisibility();
        return (getVisibility() == View.VISIBLE);
    }

    public FloatingResponseStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public FloatingResponseStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    public interface StatusChangeListener {
        abstract void onStatusChanged(FloatingResponseStatusView sender, ResponseStatus status);
    }

}
