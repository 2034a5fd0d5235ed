package de.brileno.smarthome.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;
import app.fcm.FCMMessagingService;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.slv.smarthome.R;
import de.brileno.smarthome.data.SmartHomeContract;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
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
 * Two push messages sent to the app's token arrive through FCMMessagingService in the messages
 * table; the list shows them newest first, opening one marks it seen, removing one leaves the other.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessagesTest {

    @Test
    public void receivedMessagesAreListedOpenedAndRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Task<InstanceIdResult> task = FirebaseInstanceId.getInstance().getInstanceId();
        waitFor(task::isComplete);
        String token = task.getResult().getToken();
        push(token, "7", "Window open", "1700000000");
        push(token, "8", "Water alarm", "1700000100");
        for (int i = 0; i < 2; i++) {
            waitFor(() -> shadowOf(app).peekNextStartedService() != null);
            Intent intent = shadowOf(app).getNextStartedService();
            Robolectric.buildService(FCMMessagingService.class, intent).create().startCommand(0, i + 1);
        }
        waitFor(() -> count(null) == 2);

        ActivityController<MessagesActivity> messages = Robolectric.buildActivity(MessagesActivity.class).setup();
        ListView list = messages.get().findViewById(R.id.listview_messages);
        waitFor(() -> list.getCount() == 2);
        assertEquals(8, ((Cursor) list.getItemAtPosition(0)).getLong(1));
        assertEquals(7, ((Cursor) list.getItemAtPosition(1)).getLong(1));

        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent open = shadowOf(messages.get()).getNextStartedActivity();
        Robolectric.buildActivity(MessageDetail.class, open).setup();
        waitFor(() -> count("seen = 1") == 1);
        assertEquals(1, count("seen = 1 AND message_id = 8"));

        MessagesListFragment fragment = (MessagesListFragment) messages.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_messages_list);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertNotNull(fragment.actionMode);
        fragment.actionMode.getMenu().performIdentifierAction(R.id.menu_message_item_remove, 0);
        waitFor(() -> count(null) == 1 && list.getCount() == 1);
        assertEquals(7, ((Cursor) list.getItemAtPosition(0)).getLong(1));
    }

    /** What the gateway does with the token it keeps: one message's data, as the push stand-in reads it. */
    private static void push(String token, String uid, String title, String timestamp) throws Exception {
        Properties data = new Properties();
        data.setProperty("uid", uid);
        data.setProperty("title", title);
        data.setProperty("details", title + " in the kitchen");
        data.setProperty("class", "alarm");
        data.setProperty("type", "1");
        data.setProperty("timestamp", timestamp);
        data.setProperty("source", "Kitchen");
        int port = Integer.parseInt(token.substring(0, token.indexOf(':')));
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port); OutputStream out = socket.getOutputStream()) {
            data.store(out, null);
        }
    }

    private static int count(String selection) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                SmartHomeContract.Message2.CONTENT_URI, new String[]{"messages._id"}, selection, null, null)) {
            return cursor.getCount();
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(true, condition.getAsBoolean());
    }
}
