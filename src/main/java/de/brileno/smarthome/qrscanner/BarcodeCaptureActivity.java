/*
 * Starts the camera source on resume and stops it on pause, trying each delivered frame as a QR
 * code. A frame with no decodable code is skipped silently. Decoded text is split, checked and
 * converted, and any failure there shows a refusal toast while scanning keeps running. The first
 * accepted code sets the result and finishes the activity.
 */
package de.brileno.smarthome.qrscanner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.slv.smarthome.R;

import java.util.ArrayList;

import de.brileno.smarthome.qrscanner.camera.CameraSource;

/**
 * Reads a gateway's QR code from the camera's frames.
 * <p>
 * The code holds three fields separated by ';': the module type code, the serial in decimal and the
 * install code in hex (including its 2-byte CRC), the two as the install code dialog takes them;
 * for example "G1;8987408045454905;83FED3407A939723A5C639B26916D505C3B5". A code whose module type
 * is not one of the extra "ModuleTypes" is refused with a message, and scanning goes on. An
 * accepted code ends the activity with RESULT_OK and the extras "serial" (long) and "ic" (the
 * install code bytes).
 */
public class BarcodeCaptureActivity extends AppCompatActivity implements CameraSource.FrameListener {

    private CameraSource cameraSource;
    private ArrayList<String> moduleTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_capture);

        Intent intent = getIntent();
        moduleTypes = intent.getStringArrayListExtra("ModuleTypes");
        // AutoFocus and UseFlash default to false when the caller leaves them out.
        cameraSource = new CameraSource(
                intent.getBooleanExtra("AutoFocus", false),
                intent.getBooleanExtra("UseFlash", false));
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraSource.start(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraSource.stop();
    }

    @Override
    public void onFrame(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        // Copies the frame as packed ARGB ints, one per pixel, with a row stride equal to the
        // width, which is the layout RGBLuminanceSource reads.
        frame.getPixels(pixels, 0, width, 0, 0, width, height);

        String text;
        try {
            // A new reader is made for each frame; HybridBinarizer turns luminance into black and
            // white before decoding.
            text = new QRCodeReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
        } catch (NotFoundException | ChecksumException | FormatException ex) {
            // no readable code in this frame
            return;
        }

        // split drops trailing empty fields, so G1;123; gives two fields and is refused.
        String[] fields = text.split(";");
        try {
            // Throwing NumberFormatException sends a wrong field count or an unknown module type
            // down the same refusal path as a bad number.
            if (fields.length != 3 || !moduleTypes.contains(fields[0]))
                throw new NumberFormatException();

            long serial = Long.parseLong(fields[1]);
            // Two hex digits make one byte, so a 36-digit field gives 18 bytes; a pair that is not
            // hex throws NumberFormatException.
            byte[] installCode = new byte[fields[2].length() / 2];
            for (int i = 0; i < installCode.length; ++i) {
                // The pair is parsed as a short and then narrowed, so FF (255) becomes the byte
                // -1.
                installCode[i] = (byte) Short.parseShort(fields[2].substring(2 * i, 2 * i + 2), 16);
            }

            Intent data = new Intent();
            data.putExtra("serial", serial);
            data.putExtra("ic", installCode);
            // The result is set before finish, so the caller receives the extras.
            setResult(RESULT_OK, data);
            finish();
        } catch (NumberFormatException ex) {
            Toast.makeText(this, R.string.barcode_capture_refused, Toast.LENGTH_SHORT).show();
        }
    }
}
