/*
 * Holds lift and tilt percentages, each with a flag telling whether it currently holds a value,
 * plus a link state that starts as Unknown.
 */
package app.device;

public class NetworkInfo2 {

    public enum LinkState {
        Unknown,
        Stopped,
        Up,
        Down;
    }

    public int liftPercent;
    public int tiltPercent;
    /**
     * Kept by the setters only; assigning the public int field directly does not update these
     * flags.
     */
    public boolean liftPercentSet;
    public boolean tiltPercentSet;
    public LinkState linkState = LinkState.Unknown;

    public int getLiftPercent() {
        return liftPercent;
    }

    public void setLiftPercent(int liftPercent) {
        this.liftPercent = liftPercent;
        // -1 marks the value as unset. Before any set call the value reads 0 while hasLiftPercent
        // is false.
        liftPercentSet = liftPercent != -1;
    }

    public int getTiltPercent() {
        return tiltPercent;
    }

    public void setTiltPercent(int tiltPercent) {
        this.tiltPercent = tiltPercent;
        // Same -1 rule as lift: setTiltPercent(-1) stores -1 and clears the flag, and any other
        // value sets it.
        tiltPercentSet = tiltPercent != -1;
    }

    public void setLinkState(LinkState linkState) {
        this.linkState = linkState;
    }

    public LinkState getLinkState() {
        return linkState;
    }

    public boolean hasLiftPercent() {
        return liftPercentSet;
    }

    public boolean hasTiltPercent() {
        return tiltPercentSet;
    }
}
