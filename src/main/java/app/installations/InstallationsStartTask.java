/*
 * Binds an installations object so that the static b_2.s call on it can run later as a Runnable;
 * create returns a new instance typed as Runnable.
 */
package app.installations;

public final class InstallationsStartTask implements Runnable {
    public final com.google.firebase.installations.b_2 installations;

    public InstallationsStartTask(com.google.firebase.installations.b_2 installations) {
        this.installations = installations;
    }

    public static Runnable create(com.google.firebase.installations.b_2 installations) {
        return new InstallationsStartTask(installations);
    }

    @Override
    public void run() {
        com.google.firebase.installations.b_2.s(this.installations);
    }
}
