/*
 * Round-trips three 8×6 frames through GifEncoder3 into a byte array and back through GifDecoder3.
 * It then checks the frame count, size, each delay, the total duration and the exact pixels. Each
 * frame is split into a left and a right half, coloured from one row of COLORS.
 */
package ua.taltetec.viewutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GifCodecTest {
    private static final int W = 8, H = 6;
    /**
     * Every colour is opaque and uses only full or zero channels, so RGB_565 bitmaps store it
     * exactly and the pixel comparison can demand equality.
     */
    private static final int[][] COLORS = {
            {0xFFFF0000, 0xFF0000FF}, {0xFF00FF00, 0xFFFFFFFF}, {0xFF000000, 0xFFFFFF00}};

    private static int[] framePixels(int iFrame) {
        int[] Result = new int[W * H];
        for (int i = 0; i < Result.length; i++) {
            // i % W is the column: columns 0–3 take the first colour and columns 4–7 the second.
            // For example, i = 13 is column 5, so frame 0 gives blue there.
            Result[i] = COLORS[iFrame][(i % W < W / 2) ? 0 : 1];
        }
        return Result;
    }

    @Test
    public void decoderReadsWhatEncoderWrote() {
        ByteArrayOutputStream Out = new ByteArrayOutputStream();
        GifEncoder3 Encoder = new GifEncoder3();
        Encoder.start(Out);
        Encoder.setSize(W, H);
        Encoder.setQuality(10);
        for (int f = 0; f < COLORS.length; f++) {
            Bitmap Frame = Bitmap.createBitmap(W, H, Bitmap.Config.RGB_565);
            Frame.setPixels(framePixels(f), 0, W, 0, 0, W, H);
            Encoder.setDelay(100 * (f + 1));
            Encoder.addFrame(Frame, new Rect(0, 0, W, H));
        }
        Encoder.finish();

        GifDecoder3 Decoder = new GifDecoder3(1000.0 / 24.0, Frame.FrameMode.FM_BITMAP);
        // The test expects read to return 3, one for each row of COLORS.
        assertEquals(3, Decoder.read(new ByteArrayInputStream(Out.toByteArray()), 0));
        assertEquals(W, Decoder.getWidth());
        assertEquals(H, Decoder.getHeight());
        // Delays of 100, 200 and 300 sum to 600, and the duration is expected as that sum divided
        // by 1000.
        assertEquals(0.6, Decoder.getDuration(), 1e-9);
        // Frames are checked from last to first, so getFrameBitmap is exercised outside playback
        // order.
        for (int f = COLORS.length - 1; f >= 0; f--) {
            assertEquals(100.0 * (f + 1), Decoder.getDelay(f), 1e-9);
            int[] Pixels = new int[W * H];
            Decoder.getFrameBitmap(f).getPixels(Pixels, 0, W, 0, 0, W, H);
            assertArrayEquals(framePixels(f), Pixels);
        }
    }
}
