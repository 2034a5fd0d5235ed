// Stands in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging): the service
// that the app subclasses; a started intent com.google.firebase.MESSAGING_EVENT becomes
// onMessageReceived, com.google.firebase.messaging.NEW_TOKEN becomes onNewToken, each on a
// background thread as in FCM.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class FirebaseMessagingService extends Service {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Only these two actions are handled, whereas FCM's service also calls
                // onDeletedMessages, onMessageSent and onSendError.
                if ("com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
                    onMessageReceived(new RemoteMessage(intent.getExtras()));
                } else if ("com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())) {
                    onNewToken(intent.getStringExtra("token"));
                }
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }
}
