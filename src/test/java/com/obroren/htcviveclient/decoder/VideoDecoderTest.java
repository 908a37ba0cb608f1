package com.obroren.htcviveclient.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class VideoDecoderTest {

    @Test
    public void clientFpsIsTheFrameRateOverThreeWindows() throws Exception {
        VideoDecoder decoder = new VideoDecoder();
        decoder.start();
        decoder.configure(null, 1280, 720, ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67}),
                ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x68}));
        byte[] frame = {0, 0, 0, 1, 0x41, (byte) 0x9a};
        long start = System.currentTimeMillis();
        int fed = 0;
        int fps = 0;
        // Robolectric's MediaCodec hands each frame on; the decoder averages once three windows
        // of a second have closed.
        while (fps == 0 && System.currentTimeMillis() - start < 10000) {
            decoder.decodeSample(frame, 0, frame.length, fed * 33333L, 0, 720);
            fed++;
            Thread.sleep(20);
            fps = decoder.getClientFps();
        }
        double fedPerSecond = fed * 1000.0 / (System.currentTimeMillis() - start);
        assertTrue(fps > 0);
        assertEquals(fedPerSecond, fps, fedPerSecond * 0.25);
        decoder.release();
    }
}
