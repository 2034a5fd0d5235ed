/*
 * Runs the message flow end to end, under Robolectric, against a gateway started by
 * GatewayStandIn. push hands the gateway a Properties payload, waits for a service start, and runs
 * FCMMessagingService on that intent by hand. count queries the messages content provider
 * directly. waitFor polls a condition while idling the main looper, since work arrives on other
 * threads. Main's unread indicator and MessagesActivity's list are both checked against the same
 * stored rows, so each step waits until the provider and the UI agree.
 */
package de.brileno.smarthome.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import app.fcm.FCMMessagingService;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.slv.smarthome.R;
import de.brileno.smarthome.StartTest;
import de.brileno.smarthome.activities.Main;
import de.brileno.smarthome.activities.RecallScenesTest;
import de.brileno.smarthome.data.SmartHomeContract;
import gatewaystub.GatewayStandIn;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * From the app's start, logged on to the stand-in gateway: the app's push token is registered there;
 * two messages the gateway pushes show in the list newest first and in Main's unread badge, opening
 * one marks it seen, removing one leaves the other.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartTest.NativeApp.class)
public class MessagesTest {

    @Test
    public void pushedMessagesAreListedCountedOpenedAndRemoved() throws Exception {
        GatewayStandIn gateway = new GatewayStandIn(0, "1234", Path.of("stubs/gateway/inventory.xml"));
        gateway.start();
        try {
            RecallScenesTest.logOn(gateway);
            Task<InstanceIdResult> token = FirebaseInstanceId.getInstance().getInstanceId();
            // Registration counts as done only when the token Firebase issued equals the one the
            // gateway holds, which shows the app sent it after logging on.
            waitFor(() -> token.isComplete() && token.getResult().getToken().equals(gateway.getPushToken()));

            // Main is built before any message arrives, and its indicator view is kept so that
            // later waits see its updates live.
            TextView unread = Robolectric.buildActivity(Main.class).setup().get().findViewById(R.id.btn_messages_indicator);
            push(gateway, "7", "Window open", "1700000000");
            push(gateway, "8", "Water alarm", "1700000100");
            waitFor(() -> unread.getVisibility() == View.VISIBLE && "2".contentEquals(unread.getText()));

            ActivityController<MessagesActivity> messages = Robolectric.buildActivity(MessagesActivity.class).setup();
            ListView list = messages.get().findViewById(R.id.listview_messages);
            waitFor(() -> list.getCount() == 2);
            // Column 1 of the list's cursor holds the message uid. Uid 8, which has the later
            // timestamp, comes first.
            assertEquals(8, ((Cursor) list.getItemAtPosition(0)).getLong(1));
            assertEquals(7, ((Cursor) list.getItemAtPosition(1)).getLong(1));

            // Robolectric only records the activity the click starts, so the started intent is
            // taken and MessageDetail is built from it by hand; opening it is what the next wait
            // expects to mark message 8 as seen.
            list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
            Robolectric.buildActivity(MessageDetail.class, shadowOf(messages.get()).getNextStartedActivity()).setup();
            // The selection matches exactly the opened message, and the badge must drop from 2 to
            // 1.
            waitFor(() -> count("seen = 1 AND message_id = 8") == 1 && "1".contentEquals(unread.getText()));

            MessagesListFragment fragment = (MessagesListFragment) messages.get().getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_messages_list);
            // The long-click listener is called directly on row 0, which is still message 8, to
            // enter the selection mode.
            list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
            // actionMode is read as a field of the fragment, so it must stay accessible from this
            // package.
            assertNotNull(fragment.actionMode);
            fragment.actionMode.getMenu().performIdentifierAction(R.id.menu_message_item_remove, 0);
            // count(null) counts every message row; both the provider and the list must reach 1.
            waitFor(() -> count(null) == 1 && list.getCount() == 1);
            assertEquals(7, ((Cursor) list.getItemAtPosition(0)).getLong(1));
        } finally {
            gateway.stop();
        }
    }

    /** The gateway pushes one message; the system hands it to the app's messaging service, as FCM does. */
    private static void push(GatewayStandIn gateway, String uid, String title, String timestamp) throws Exception {
        Properties data = new Properties();
        data.setProperty("uid", uid);
        data.setProperty("title", title);
        data.setProperty("details", title + " in the kitchen");
        data.setProperty("class", "alarm");
        data.setProperty("type", "1");
        data.setProperty("timestamp", timestamp);
        data.setProperty("source", "Kitchen");
        // The started service is polled for rather than read at once, because sendPush may deliver
        // it from another thread.
        gateway.sendPush(data);
        Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        // Robolectric only records the started service, so creating it and calling startCommand
        // (flags 0, start id 1) is what runs the messaging service on the intent.
        Robolectric.buildService(FCMMessagingService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Counts the rows of the messages content URI that match selection; a null selection counts
     * all. Only messages._id is projected because just the row count is used, and
     * try-with-resources closes the cursor.
     */
    private static int count(String selection) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                SmartHomeContract.Message2.CONTENT_URI, new String[]{"messages._id"}, selection, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Polls up to 3000 times, idling the main looper and sleeping 10 ms each round, so a condition
     * gets about 30 seconds plus the time the idles take. The final assertion makes a timeout fail
     * the test instead of passing silently.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(true, condition.getAsBoolean());
    }
}
