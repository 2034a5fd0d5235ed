/*
 * A stateless e5.h_2 implementation shared through the single INSTANCE; a passes the container to
 * a static FirebaseInstallationsRegistrar method and returns its result.
 */
package app.installations;

import com.google.firebase.installations.FirebaseInstallationsRegistrar;

public final class InstallationsComponentFactory implements e5.h_2 {
    public static final InstallationsComponentFactory INSTANCE = new InstallationsComponentFactory();

    public static e5.h_2 getInstance() {
        return INSTANCE;
    }

    @Override
    public Object a(e5.e_2 container) {
        return FirebaseInstallationsRegistrar._lambda$getComponents$0(container);
    }
}
