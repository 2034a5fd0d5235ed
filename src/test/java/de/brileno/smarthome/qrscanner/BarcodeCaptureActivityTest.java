/*
 * Feeds BarcodeCaptureActivity a camera image through the camera.frame system property. showCamera
 * renders text as a 240 by 240 QR code into a PNG and points the property at it. scan then starts
 * the activity with the extras it reads. The tests check either the result the activity sets or
 * the toast it shows. clearFrame removes the property after each test, so no later test sees a
 * stale frame.
 */
package de.brileno.smarthome.qrscanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.slv.smarthome.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The QR code seen by the camera gives GatewaySelector the serial and install code. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BarcodeCaptureActivityTest {
    /**
     * TemporaryFolder deletes frame.png after each test; newFile fails if the name is already
     * taken, so scan can run only once per test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void clearFrame() {
        System.clearProperty("camera.frame");
    }

    /** Writes a QR code holding text to the image file frame and shows it to the camera. */
    public static void showCamera(String text, File frame) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 240; y++)
            for (int x = 0; x < 240; x++)
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
        ImageIO.write(image, "png", frame);
        System.setProperty("camera.frame", frame.getPath());
    }

    /** Shows the camera a QR code holding text and starts the activity as GatewaySelector does. */
    private BarcodeCaptureActivity scan(String text) throws Exception {
        showCamera(text, folder.newFile("frame.png"));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BarcodeCaptureActivity.class);
        intent.putExtra("AutoFocus", true);
        intent.putExtra("UseFlash", false);
        // These are the module types the activity accepts. The scanned code's first field is
        // compared against them, as refusesOtherModuleTypes shows with X7.
        intent.putStringArrayListExtra("ModuleTypes", new ArrayList<>(Arrays.asList("G1", "Valeto Gateway")));
        BarcodeCaptureActivity activity = Robolectric.buildActivity(BarcodeCaptureActivity.class, intent).setup().get();
        // Idling lets the activity handle the frame and finish or show its toast before the result
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void returnsSerialAndInstallCode() throws Exception {
        // The code's fields are separated by semicolons: module type, decimal serial, then the
        // install code in hex.
        BarcodeCaptureActivity activity = scan("G1;8987408045454905;83FED3407A939723A5C639B26916D505C3B5");

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(8987408045454905L, result.getLongExtra("serial", 0));
        // Each pair of hex digits becomes one byte, so 36 digits give 18 bytes. Values above 0x7F
        // need a cast because Java bytes are signed.
        assertArrayEquals(new byte[] {(byte) 0x83, (byte) 0xFE, (byte) 0xD3, 0x40, 0x7A, (byte) 0x93, (byte) 0x97, 0x23,
                        (byte) 0xA5, (byte) 0xC6, 0x39, (byte) 0xB2, 0x69, 0x16, (byte) 0xD5, 0x05, (byte) 0xC3, (byte) 0xB5},
                result.getByteArrayExtra("ic"));
    }

    @Test
    public void refusesOtherModuleTypes() throws Exception {
        BarcodeCaptureActivity activity = scan("X7;8987408045454905;83FED3407A939723A5C639B26916D505C3B5");

        // A refused code does not finish the activity; only the toast reports the refusal.
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.barcode_capture_refused), ShadowToast.getTextOfLatestToast());
    }
}
