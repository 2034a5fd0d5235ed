/*
 * Binds an installations object and a forceRefresh flag so that the static b_2.t call can run
 * later as a Runnable, such as on an executor; both fields are fixed at construction.
 */
package app.installations;

public final class InstallationsRefreshTask implements Runnable {
    public final com.google.firebase.installations.b_2 installations;
    public final boolean forceRefresh;

    public InstallationsRefreshTask(com.google.firebase.installations.b_2 installations, boolean forceRefresh) {
        this.installations = installations;
        this.forceRefresh = forceRefresh;
    }

    public static Runnable create(com.google.firebase.installations.b_2 installations, boolean forceRefresh) {
        return new InstallationsRefreshTask(installations, forceRefresh);
    }

    @Override
    public void run() {
        com.google.firebase.installations.b_2.t(this.installations, this.forceRefresh);
    }
}
