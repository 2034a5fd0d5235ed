/*
 * Adapts a CrashlyticsRegistrar to e5.h_2: create wraps the registrar, and a passes the registrar
 * and the given container to the static CrashlyticsRegistrar.a.
 */
package app.analytics;

import com.google.firebase.crashlytics.CrashlyticsRegistrar;

public final class CrashlyticsComponentFactory implements e5.h_2 {
    public final CrashlyticsRegistrar registrar;

    public CrashlyticsComponentFactory(CrashlyticsRegistrar registrar) {
        this.registrar = registrar;
    }

    public static e5.h_2 create(CrashlyticsRegistrar registrar) {
        return new CrashlyticsComponentFactory(registrar);
    }

    @Override
    public Object a(e5.e_2 container) {
        return CrashlyticsRegistrar.a(this.registrar, container);
    }
}
