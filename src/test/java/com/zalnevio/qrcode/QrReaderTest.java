/*
 * Feeds base64 PNG images to the module's readerQR method and records, through a Promise, what it
 * settles with. The images are drawn from ZXing-encoded matrices, so the expected text is known in
 * advance. The tests cover a QR code, a barcode drawn sideways, a blank image that resolves to an
 * empty string, and input that is not base64, which rejects.
 */
package com.zalnevio.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QrReaderTest {
    /** What readerQR settled its promise with. */
    static class Outcome implements Promise {
        /**
         * Set by resolve; if both value and error stay null, the promise was never settled.
         */
        Object value;
        Throwable error;

        public void resolve(Object value) {
            this.value = value;
        }

        public void reject(Throwable throwable) {
            error = throwable;
        }

        public void reject(String code, String message) {
            // The code is dropped and only the message is kept.
            error = new Exception(message);
        }
    }

    static Outcome read(String base64) {
        // Takes the first module the package creates and casts it, so it depends on the QR reader
        // being first in that list.
        RNQrReaderModule module = (RNQrReaderModule) new RNQrReaderPackage()
                .createNativeModules(new ReactApplicationContext(RuntimeEnvironment.getApplication())).get(0);
        Outcome outcome = new Outcome();
        module.readerQR(base64, outcome);
        return outcome;
    }

    /** A PNG of the matrix, black on white; turned a quarter when upright is set. */
    static String png(BitMatrix matrix, boolean upright) {
        // With upright set, width and height swap and pixel (x, y) takes cell (y, x), so a 400x120
        // barcode becomes a 120x400 image with vertical bars.
        int width = upright ? matrix.getHeight() : matrix.getWidth();
        int height = upright ? matrix.getWidth() : matrix.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean black = upright ? matrix.get(y, x) : matrix.get(x, y);
                // Opaque black for set cells and opaque white otherwise.
                bitmap.setPixel(x, y, black ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality argument here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // Base64.DEFAULT wraps lines with newlines, so readerQR is fed wrapped base64.
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    @Test
    public void readsQrCode() throws Exception {
        BitMatrix qr = new MultiFormatWriter().encode("https://l.example/a/promo1", BarcodeFormat.QR_CODE, 240, 240);
        assertEquals("https://l.example/a/promo1", read(png(qr, false)).value);
    }

    @Test
    public void readsUprightBarcodeOnSecondTry() throws Exception {
        BitMatrix bars = new MultiFormatWriter().encode("ORDER-2041", BarcodeFormat.CODE_128, 400, 120);
        // The bars run vertically in this image, so the expected text can only come from a read of
        // the turned image.
        assertEquals("ORDER-2041", read(png(bars, true)).value);
    }

    @Test
    public void imageWithoutCodeResolvesEmpty() {
        // A fresh BitMatrix has no set cells, so the image is plain white.
        assertEquals("", read(png(new BitMatrix(200, 200), false)).value);
    }

    @Test
    public void dataThatIsNotBase64Rejects() {
        Outcome outcome = read("%%not base64%%");
        // The % signs are outside the base64 alphabet; Android's Base64.decode throws
        // IllegalArgumentException on bad input, and the test expects that exception to reach the
        // promise.
        assertTrue(outcome.error instanceof IllegalArgumentException);
    }
}
