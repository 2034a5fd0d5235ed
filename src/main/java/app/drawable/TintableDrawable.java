/*
 * Gives a slider a single call for passing its current progress to the drawable it uses as its
 * thumb.
 */
package app.drawable;

/**
 * A thumb drawable that shows the value of its slider.
 */
public interface TintableDrawable {

    void setValue(int value);
}
