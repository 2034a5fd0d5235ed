/*
 * An ImageView that keeps a checked flag and exposes it as the checked drawable state, so a
 * state-list drawable can show on and off. A click goes through performClick, which flips the flag
 * first when auto toggle is set and then runs the click listener. setChecked changes the flag and
 * asks for a drawable state rebuild, which onCreateDrawableState answers.
 */
package de.brileno.smarthome.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * An image button with an on/off state (drawable state checked). With auto toggle (the default)
 * a click flips the state; without it only setChecked does.
 */
public class ToggleButton extends ImageView implements Checkable {

    private static final int[] CHECKED_STATE = {android.R.attr.state_checked};

    private boolean checked;
    private boolean autoToggle = true;

    public ToggleButton(Context context) {
        super(context);
        setClickable(true);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setAutoToggle(boolean autoToggle) {
        this.autoToggle = autoToggle;
    }

    @Override
    public boolean performClick() {
        if (autoToggle) {
            toggle();
        }
        // The flag is flipped before super.performClick, so a click listener already reads the new
        // state.
        return super.performClick();
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    public boolean isToggledOn() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so mergeDrawableStates has room for the single entry of
        // CHECKED_STATE.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE);
        }
        return state;
    }
}
