/*
 * Binds an installations object and a forceRefresh flag so that the static b_2.r call runs with
 * them later as a Runnable; create returns each new instance typed as a plain Runnable.
 */
package app.installations;

public final class InstallationsTokenTask implements Runnable {
    public final com.google.firebase.installations.b_2 installations;
    public final boolean forceRefresh;

    public InstallationsTokenTask(com.google.firebase.installations.b_2 installations, boolean forceRefresh) {
        this.installations = installations;
        this.forceRefresh = forceRefresh;
    }

    public static Runnable create(com.google.firebase.installations.b_2 installations, boolean forceRefresh) {
        return new InstallationsTokenTask(installations, forceRefresh);
    }

    @Override
    public void run() {
        com.google.firebase.installations.b_2.r(this.installations, this.forceRefresh);
    }
}
