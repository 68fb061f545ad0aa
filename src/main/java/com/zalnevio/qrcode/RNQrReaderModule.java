/*
 * Exposes a React Native method named RNQrReader.readerQR that reads a barcode or QR code from a
 * Base64-encoded image. The image is decoded to a Bitmap, shrunk toward about 160000 pixels, and
 * converted to NV21 bytes. ZXing's MultiFormatReader then decodes the luminance plane of those
 * bytes. If nothing is found, it retries once on the image rotated 90 degrees. The promise
 * resolves with the decoded text or an empty string, and it is rejected when an exception escapes
 * the decode block.
 */
package com.zalnevio.qrcode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Hashtable;

public class RNQrReaderModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext reactContext;

    public RNQrReaderModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    /**
     * Writes one Y byte per pixel in row order, then, starting at width*height, a V and U pair for
     * each pixel in an even row and even column. ZXing's planar luminance source reads only the Y
     * part.
     */
    private static void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width , int height ) {
        int yIndex = 0;
        int uvIndex = width * height;

        int R, G, B, Y, U, V;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                // obtain the R, G, B components from the ARGB8888 color
                R = (argb[index] & 0xff0000) >> 16;
                G = (argb[index] & 0xff00) >> 8;
                B = (argb[index] & 0xff);

                // well known RGB to YUV algorithm
                Y = ( (  66 * R + 129 * G +  25 * B + 128) >> 8) +  16;
                U = ( ( -38 * R -  74 * G + 112 * B + 128) >> 8) + 128;
                V = ( ( 112 * R -  94 * G -  18 * B + 128) >> 8) + 128;

                // clamp Y, U, V to the range 0..255
                Y = Math.max(0, Math.min(Y, 255));
                U = Math.max(0, Math.min(U, 255));
                V = Math.max(0, Math.min(V, 255));

                // NV21 has a plane of Y and interleaved planes of VU each sampled by a factor of 2
                //    meaning for every 4 Y pixels there are 1 V and 1 U.  Note the sampling is every other
                //    pixel AND every other scanline.
                yuv420sp[yIndex++] = (byte) Y;
                if ((j % 2 == 0) && (i % 2 == 0)) {
                    yuv420sp[uvIndex++] = (byte) V;
                    yuv420sp[uvIndex++] = (byte) U;
                }
                index ++;
            }
        }
    }

    private BinaryBitmap generateBitmapFromImageData(Bitmap sourceBitmap) {
        Bitmap mBitmap = getSmallerBitmap(sourceBitmap); // 先缩小原图，防止原始图片过大导致内存溢出
        int[] pixels = new int[mBitmap.getWidth() * mBitmap.getHeight()]; // 通过位图的大小创建像素点数组
        mBitmap.getPixels(pixels, 0, mBitmap.getWidth(), 0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();

        // Y bytes plus chroma, with odd sizes rounded up. For 5x3 it is 15 + 6*4/2 = 27, and the
        // encoder writes 15 Y bytes and 6 VU pairs, which is 12 bytes.
        final byte[] data = new byte[width * height + ((width % 2 == 0 )? width: width + 1) * ((height % 2 == 0 )? height: height + 1) / 2 ];
        encodeYUV420SP(data, pixels, width, height);
        // 后续只使用YUV数据，释放缩小后的位图；未缩放时它就是调用方的位图，调用方还要用它，不能回收
        if (mBitmap != sourceBitmap) {
            mBitmap.recycle();
        }

        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);

        return new BinaryBitmap(new HybridBinarizer(source));
    }

    public static Bitmap getSmallerBitmap(Bitmap bitmap) {
        // Integer count of 400x400 blocks in the image; anything under 320000 pixels gives 0 or 1
        // and is kept as is. For 1600x1200, wh is 12, the scale is 1/sqrt(12), about 0.289, and
        // the result is about 462x346.
        int wh = (bitmap.getWidth() * bitmap.getHeight()) / (400 * 400);
        if (wh <= 1) {
            return bitmap;
        } else {
            //缩放图片的尺寸
            Matrix matrix = new Matrix();
            matrix.postScale((float) (1 / Math.sqrt(wh)), (float) (1 / Math.sqrt(wh)));
            return  Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
    }

    private Bitmap rotateImage(Bitmap bmp, float orientationDegree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(orientationDegree);

        // Returns a new bitmap; for 90 degrees its width and height are swapped.
        return  Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }


    @ReactMethod
    public void readerQR(String data, Promise promise) {
        try {
            byte[] decode = Base64.decode(data, Base64.DEFAULT);
            // If the bytes are not an image this is null, and the null then fails inside the inner
            // block, where the Throwable handler only prints it and the promise resolves with an
            // empty string.
            Bitmap bitMap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
            BinaryBitmap image;

            Result decodeResult = null;
            MultiFormatReader decoder = new MultiFormatReader();
            try {
                image = generateBitmapFromImageData(bitMap);
                Hashtable<DecodeHintType, String> hints = new Hashtable<>();
                hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
                decoder.setHints(hints);
                decodeResult = decoder.decode(image);
            } catch (NotFoundException e) {
                // A second attempt on the image turned 90 degrees. If this also finds nothing, the
                // result stays null.
                image = generateBitmapFromImageData(rotateImage(bitMap, 90.0f));
                try {
                    decodeResult = decoder.decode(image);
                } catch (NotFoundException ee) {
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // An empty string means no code was found or decoding failed inside the inner block.
            promise.resolve(decodeResult != null ? decodeResult.getText() : "");
        } catch (Exception e) {
            promise.reject(e );
        }
    }

    @Override
    public String getName() {
        // JavaScript looks the module up under this name.
        return "RNQrReader";
    }
}
