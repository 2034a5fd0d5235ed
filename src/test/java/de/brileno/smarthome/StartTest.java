/*
 * Drives the app's cold start in Robolectric. The application class loads two native libraries
 * from java.library.path, drops the database and repository singletons that an earlier test left,
 * then runs App.onCreate. The test resolves the launcher activity through the package manager and
 * follows the intent it starts to the next screen. There it checks the empty gateway list and the
 * bottom sheet that the FAB expands, then prints the visible texts of that screen and of any
 * dialog that is showing.
 */
package de.brileno.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.slv.smarthome.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;

import app.fcm.GatewayRepository;
import app.fcm.MessageRepository;
import app.fcm.TokenRepository;
import de.brileno.smarthome.data.AppDatabase;

import app.device2.ServiceLocator;

/**
 * The app's start as a launcher starts it: App.onCreate, the manifest's launcher activity
 * (Startup), which opens the gateway list (GatewaySelector) with the stored gateways (none on a
 * fresh install) and its add-gateway bottom sheet. Also the README's start command: it prints what
 * the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartTest.NativeApp.class)
public class StartTest {

    /**
     * The manifest's App, with the native stand-in loaded first: Robolectric makes
     * System.loadLibrary a no-op, and App.onCreate calls into the natives.
     */
    public static class NativeApp extends App {
        static {
            String natives = System.getProperty("java.library.path");
            // System.load takes a full file path, so each library name is joined to the directory
            // from java.library.path. A missing file throws UnsatisfiedLinkError while this class
            // initialises. The C++ runtime is loaded before libshnative.so.
            System.load(new File(natives, "libc++_shared.so").getAbsolutePath());
            System.load(new File(natives, "libshnative.so").getAbsolutePath());
        }

        /**
         * Each test's app is a new process on a device: Robolectric keeps the app's statics within
         * the JVM, so the Room database and its repositories of an earlier test are let go first.
         */
        @Override
        public void onCreate() {
            // Each listed class must declare a static field named instance, and setting it to null
            // lets go of the object an earlier test in the same JVM created.
            for (Class<?> owner : new Class<?>[] {AppDatabase.class, TokenRepository.class,
                    GatewayRepository.class, MessageRepository.class}) {
                try {
                    Field instance = owner.getDeclaredField("instance");
                    instance.setAccessible(true);
                    // The field is static, so the target object passed to set is null.
                    instance.set(null, null);
                } catch (ReflectiveOperationException e) {
                    // A missing or inaccessible field stops the app's creation, so the test fails
                    // instead of running against old state.
                    throw new IllegalStateException(e);
                }
            }
            // The reset runs before super.onCreate, so App.onCreate sets up against the emptied
            // fields.
            super.onCreate();
        }
    }

    @Test
    public void launcherOpensGatewayListWithAddSheet() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // App.onCreate ran to its end: ServiceLocator.init filled the registry.
        assertNotNull(ServiceLocator.getScheduleTextFormatter());

        // Taking the class from the launch intent ties the test to whatever activity the manifest
        // marks as launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity startup = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // Startup hands over by starting another activity and finishing itself; that started
        // intent is the screen built next.
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertTrue(startup.isFinishing());

        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        ListView list = screen.findViewById(android.R.id.list);
        // A fresh install has no stored gateways, so the list adapter has zero rows.
        assertEquals(0, list.getAdapter().getCount());

        screen.findViewById(R.id.fab).performClick();
        // Idling the main looper lets the work the click posted run before the sheet's state is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        View sheet = screen.findViewById(R.id.bottom_sheet_gateway_selector);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(sheet).getState());

        System.out.println("Screen: " + screen.getClass().getName() + ", " + list.getAdapter().getCount()
                + " gateways listed");
        print(screen.getWindow().getDecorView(), "  ");
        // This is null when no dialog was ever shown, so it is checked before use.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
    }

    private static void print(View view, String indent) {
        // A view that is GONE or INVISIBLE is skipped together with all its children. Empty texts
        // print nothing, and the indent is the same at every depth.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i)
                print(group.getChildAt(i), indent);
        }
    }
}
