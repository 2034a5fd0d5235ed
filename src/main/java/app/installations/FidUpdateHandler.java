package app.installations;

public class FidUpdateHandler implements InstallationEntryListener {
    public final s3.j_2<String> fidPublisher;

    public FidUpdateHandler(s3.j_2<String> fidPublisher) {
        this.fidPublisher = fidPublisher;
    }

    @Override
    public boolean onEntryChanged(h6.d_2 entry) {
        // d() is published only when l(), k() or i() holds. Otherwise nothing is published and
        // false is returned.
        if (entry.l() || entry.k() || entry.i()) {
            this.fidPublisher.e(entry.d());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onException(Exception e) {
        return false;
    }
}
