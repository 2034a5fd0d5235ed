// Stands in for Firebase's FirebaseApp (firebase-common, whose project settings and servers can't be
// had): only keeps the application context, given by FirebaseInitProvider at start, for the
// instance-ID stand-in.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        // No options are read and any instance is replaced, whereas Firebase returns the default
        // app that exists already.
        instance = new FirebaseApp(context.getApplicationContext());
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        // A test host (Robolectric) creates the manifest's providers only on first use, and a new
        // test brings a new application: then the process's application stands in for
        // FirebaseInitProvider's context.
        Context application = currentApplication();
        // Unlike Firebase, this method creates the app itself whenever the current application
        // differs.
        if (application != null && (instance == null || instance.applicationContext != application)) {
            return initializeApp(application);
        }
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return instance;
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
