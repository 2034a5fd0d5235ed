/*
 * Keeps one identifier per app installation in the static appId field: loadOrCreateAppId reads it
 * from the app_id file in the files directory or generates and saves a new one, and getAppId and
 * getIdDigest serve it afterwards. loadOrCreateAppId must run first, because until then appId is
 * null.
 */
package app.device2;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class AppId {

    public static String appId = null;

    public static byte[] getIdDigest() {
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.reset();

            // Hashes the id's bytes in the platform default charset; while appId is still null,
            // getBytes throws NullPointerException.
            return md.digest(getAppId().getBytes());

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getAppId() {
        return appId;
    }

    /**
     * Loads the App Id of this app installation from the files directory. If none has been stored yet, a new one is
     * created from a random UUID and written there.
     */
    public static void loadOrCreateAppId(Context context) {
        final File file = new File(context.getFilesDir(), "app_id");

        try {
            if (file.exists()) {
                final RandomAccessFile raf = new RandomAccessFile(file, "r");

                // The file length is cast to int, and the full file contents, decoded with the
                // default charset, become the id.
                final byte[] buf = new byte[(int) raf.length()];
                raf.readFully(buf);
                raf.close();

                appId = new String(buf);

            } else {

                final FileOutputStream fos = new FileOutputStream(file);
                UUID uuid = UUID.randomUUID();
                // A UUID string is 36 characters, hex groups of 8-4-4-4-12 joined by hyphens; the
                // uppercased form is what gets both stored and kept in memory.
                appId = uuid.toString().toUpperCase();
                fos.write(appId.getBytes());
                fos.close();
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
