package app.device;

public class NetworkInfo2 {

    public enum LinkState {
        Unknown,
        Stopped,
        Up,
        Down;
    }

    public int primaryIndex;
    public int secondaryIndex;
    public boolean primaryIndexSet;
    public boolean secondaryIndexSet;
    /**
     * Starts as Unknown until setLinkState is called.
     */
    public LinkState linkState = LinkState.Unknown;

    public int getPrimaryIndex() {
        return primaryIndex;
    }

    public void setPrimaryIndex(int primaryIdx) {
        primaryIndex = primaryIdx;
        // -1 marks the index as unset. Before any set call the index reads 0 while hasPrimaryIndex
        // is false.
        primaryIndexSet = primaryIdx != -1;
    }

    public int getSecondaryIndex() {
        return secondaryIndex;
    }

    public void setSecondaryIndex(int secondaryIdx) {
        secondaryIndex = secondaryIdx;
        secondaryIndexSet = secondaryIdx != -1;
    }

    public void setLinkState(LinkState linkState) {
        this.linkState = linkState;
    }

    public LinkState getLinkState() {
        return linkState;
    }

    public boolean hasPrimaryIndex() {
        return primaryIndexSet;
    }

    public boolean hasSecondaryIndex() {
        return secondaryIndexSet;
    }
}
