/*
 * Compares and saves this device's description XML for each gateway. The bytes come once from
 * DeviceDescriptor at construction. readDescription and writeDescription use devdesc.xml in the
 * gateway's directory, found through ServiceLocator's storage manager. hasChanged compares the
 * saved copy with the current bytes, and ServiceLocator.init must have run before any reading or
 * writing.
 */
package app.device2;

import app.gateway.Gateway;
import app.gateway.GatewayStore;
import util.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class DeviceDescStore {

    public final byte[] descBytes;

    public DeviceDescStore() {
        descBytes = DeviceDescriptor.getDescriptionBytes();
    }

    public byte[] getDescBytes() {
        return descBytes;
    }

    public final byte[] readDescription(Gateway gateway) {
        final GatewayStore storageMgr = ServiceLocator.getStorageManager();
        final File gatewayFile = storageMgr.getGatewayDirectory(gateway);
        final File descFile = new File(gatewayFile, "devdesc.xml");

        InputStream inputStream = null;
        ByteArrayOutputStream bufferStream = null;

        try {
            inputStream = new FileInputStream(descFile);
            bufferStream = new ByteArrayOutputStream();
            final byte[] buf = new byte[1024];
            int len;

            // read returns -1 at end of stream, which ends the loop; the 1024-byte buffer copies
            // the file in chunks.
            while ((len = inputStream.read(buf)) > 0) {
                bufferStream.write(buf, 0, len);
            }

        } catch (IOException e) {
            // Any read failure, including a missing devdesc.xml, yields null instead of partial
            // bytes.
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (bufferStream != null) {
                try {
                    bufferStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        Preconditions.checkNotNull(bufferStream);

        return bufferStream.toByteArray();
    }

    public boolean hasChanged(Gateway gateway) {
        final byte[] savedDesc = readDescription(gateway);
        // A missing or unreadable file counts as changed, so the check reports true before
        // anything has been written.
        return savedDesc == null || !Arrays.equals(savedDesc, descBytes);
    }

    public void writeDescription(Gateway gateway) {
        final GatewayStore storageMgr = ServiceLocator.getStorageManager();
        final File gatewayFile = storageMgr.getGatewayDirectory(gateway);
        final File descFile = new File(gatewayFile, "devdesc.xml");
        OutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(descFile);
            // Write errors are swallowed, and callers get no signal that the file was not saved.
            outputStream.write(descBytes);

        } catch (IOException ignored) {
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
