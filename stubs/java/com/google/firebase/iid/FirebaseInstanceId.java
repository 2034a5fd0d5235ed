// Stands in for Firebase Instance ID (firebase-iid) and Firebase Cloud Messaging's delivery, whose
// servers can't be had. The push token names a port on the loopback interface where this process
// listens: whoever holds the token (the gateway stand-in) connects there and writes one message's
// data as java.util.Properties (key=value lines), then closes. Each message is handed, as FCM does,
// to the app's service for com.google.firebase.MESSAGING_EVENT (see FirebaseMessagingService).
// The token is "<port>:<32 hex digits>"; it is kept in the app's preferences and its port is bound
// again at the next start; when that port can't be had, a new token is made and the service gets
// com.google.firebase.messaging.NEW_TOKEN.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FirebaseInstanceId {
    private static final String TAG = "FirebaseInstanceId";
    private static final String PREFS = "com.google.firebase.iid.standin";
    private static FirebaseInstanceId instance;

    private final FirebaseApp app;
    private final Context context;
    private final Executor executor = Executors.newSingleThreadExecutor();
    private String token;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
        this.context = app.getApplicationContext();
        // The token of the last run, if its port can be bound again.
        final String stored = prefs().getString("token", null);
        if (stored != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (listen(Integer.parseInt(stored.substring(0, stored.indexOf(':'))))) {
                        token = stored;
                    } else {
                        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", newToken()));
                    }
                }
            });
        }
    }

    public static synchronized FirebaseInstanceId getInstance() {
        // Firebase keeps one instance per app, whereas here a different app from
        // FirebaseApp.getInstance() replaces the instance.
        if (instance == null || instance.app != FirebaseApp.getInstance()) {
            instance = new FirebaseInstanceId(FirebaseApp.getInstance());
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        // The token is made locally from a bound loopback port and 16 random bytes rather than
        // fetched from a server, and when no port can be bound the task fails with
        // IllegalStateException.
        return Tasks.call(executor, () -> new InstanceIdResult(token != null ? token : newToken()));
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private String newToken() {
        if (!listen(0)) {
            throw new IllegalStateException("no port for push messages");
        }
        return token;
    }

    private boolean listen(int port) {
        final ServerSocket server;
        try {
            server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            Log.w(TAG, "port " + port + ": " + e);
            return false;
        }
        if (port == 0) {
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            StringBuilder sb = new StringBuilder().append(server.getLocalPort()).append(':');
            for (byte b : random) {
                sb.append(String.format("%02x", b));
            }
            token = sb.toString();
            prefs().edit().putString("token", token).apply();
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                        Properties data = new Properties();
                        data.load(in);
                        Bundle extras = new Bundle();
                        for (String key : data.stringPropertyNames()) {
                            extras.putString(key, data.getProperty(key));
                        }
                        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(extras));
                    } catch (IOException e) {
                        Log.w(TAG, "push message: " + e);
                    }
                }
            }
        }, "push-messages");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    private void deliver(Intent intent) {
        context.startService(intent.setPackage(context.getPackageName()));
    }
}
