/*
 * Drives GLVideoViewMulti through its public calls and listeners, then checks what comes out of
 * it: uniforms and 3D LUT data logged by the GL shadows, scope buffers and bitmaps drawn by
 * HistView, RTMP slot status and byte counts, decoder release during a held frame, and recorded
 * file bytes. setUp builds a fresh view sized 1920 x 1080 and runs its surface callbacks on the
 * view's GL thread, so every test starts after onSurfaceCreated and onSurfaceChanged. GL work is
 * posted to the view's queue and awaited, and results that arrive on other threads are awaited by
 * polling with waitFor. sUniforms and sLut are reset for each test, while sNames keeps growing, so
 * a uniform name keeps one location for the whole run.
 */
package com.nordevik.zstream.streamer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.opengl.GLES30;

import com.nordevik.eserials.controller.CameraController;
import com.nordevik.utils.Utils;
import com.otaliastudios.cameraview.glutils.AssistDrawer2D;
import com.otaliastudios.cameraview.preview.HistView;
import com.serenegiant.usb.encoder.biz.RtmpDataPusher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The preview core's jobs through GLVideoViewMulti, as the monitor and control screens drive it.
 * GL calls reach no GPU here: the shadows below log the uniforms and 3D textures the drawers set,
 * and glReadPixels hands the statistics thread the frame this test gives (left half red, right
 * half grey).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {StreamCoreTest.GL20.class, StreamCoreTest.GL30.class})
public class StreamCoreTest {
    // Every uniform upload, as name=value, or as name#count for float arrays; it is synchronized
    // because the GL thread appends while the test thread reads.
    static final List<String> sUniforms = Collections.synchronizedList(new ArrayList<>());
    // Uniform names in the order they were first asked for; a name's index is the location handed
    // back, which lets the upload shadows map a location back to its name.
    static final List<String> sNames = Collections.synchronizedList(new ArrayList<>());
    // The floats of the last 3D texture upload; volatile because the GL thread writes it and the
    // test thread reads it.
    static volatile float[] sLut;

    @Implements(GLES20.class)
    public static class GL20 extends ShadowGLES20 {
        @Implementation
        protected static int glGetUniformLocation(int program, String name) {
            // Each distinct name gets one location whatever the program: the first request takes
            // the next free index and later requests return the same one.
            if (!sNames.contains(name)) {
                sNames.add(name);
            }
            return sNames.indexOf(name);
        }

        @Implementation
        protected static void glUniform1i(int location, int x) {
            sUniforms.add(sNames.get(location) + "=" + x);
        }

        @Implementation
        protected static void glUniform1f(int location, float x) {
            sUniforms.add(sNames.get(location) + "=" + x);
        }

        @Implementation
        protected static void glUniform1iv(int location, int count, int[] v, int offset) {
            // Logs the slice actually passed, so a call with count 4 at offset 0 gives e.g.
            // zebraParam=[1, 50, 55, 100].
            sUniforms.add(sNames.get(location) + "=" + Arrays.toString(Arrays.copyOfRange(v, offset, offset + count)));
        }

        @Implementation
        protected static void glUniform1fv(int location, int count, float[] v, int offset) {
            // Logs only how many floats were sent, so tests can check array sizes without the
            // values.
            sUniforms.add(sNames.get(location) + "#" + count);
        }

        @Implementation
        protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
            // Fills the read-back buffer with RGBA bytes: pixels left of width/2 are 255,0,0,255
            // and the rest 128,128,128,255, so a 1024-wide read gives columns 0 to 511 red and 512
            // to 1023 grey.
            ByteBuffer out = (ByteBuffer) pixels;
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    byte c = (byte) (i < width / 2 ? 255 : 128);
                    out.put(c).put(i < width / 2 ? 0 : c).put(i < width / 2 ? 0 : c).put((byte) 255);
                }
            }
        }
    }

    @Implements(GLES30.class)
    public static class GL30 {
        @Implementation
        protected static void glTexImage3D(int target, int level, int internalformat, int width, int height,
                                           int depth, int border, int format, int type, Buffer pixels) {
            // Reads from the start of a duplicate, so the caller's buffer position is untouched,
            // as native-order floats, three per texel; a 2x2x2 LUT yields 24 floats.
            ByteBuffer data = ((ByteBuffer) pixels).duplicate().order(ByteOrder.nativeOrder());
            data.rewind();
            float[] lut = new float[width * height * depth * 3];
            data.asFloatBuffer().get(lut);
            sLut = lut;
        }
    }

    /** A decoder whose wait for an input buffer the test can hold, as a busy decoder holds it. */
    @Implements(MediaCodec.class)
    public static class HeldCodec extends ShadowMediaCodec {
        /**
         * sInside tells the test the decoder has entered its wait, and sGo lets it go on; setting
         * sInside to null turns the hold off.
         */
        static volatile CountDownLatch sInside, sGo;

        @Implementation
        protected int native_dequeueInputBuffer(long timeoutUs) {
            if (sInside != null) {
                sInside.countDown();
                try {
                    // Waits at most five seconds, so a test that never counts sGo down still ends.
                    sGo.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            return super.native_dequeueInputBuffer(timeoutUs);
        }
    }

    private Context mApp;
    private GLVideoViewMulti mView;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        CameraController.getSharedCameraController();
        // Clears the shadows' logs so each test sees only its own uploads.
        sUniforms.clear();
        sLut = null;
        mView = new GLVideoViewMulti(mApp, null);
        // the size the camera's stream_setting reports, as ControlActivity hands it on
        mView.setStreamVideoSize(1920, 1080);
        // The surface callbacks run on the view's GL thread, as a real surface would call them,
        // before any draw is queued.
        onGlThread(() -> {
            mView.onSurfaceCreated(null, null);
            mView.onSurfaceChanged(null, 1920, 1080);
        });
    }

    private void onGlThread(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        // The latch drops only after r returns, so if r throws, the count stays at one and the
        // five-second assert fails.
        mView.queueEvent(() -> {
            r.run();
            done.countDown();
        });
        try {
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private void drawFrame() {
        onGlThread(() -> mView.onDrawFrame(null));
    }

    // Polls up to 201 times, 25 ms apart, about five seconds in all, and fails if done never turns
    // true; the supplier may drive work itself, as drawFrame does in the scope test.
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean held = done.getAsBoolean();
        for (int i = 0; i < 200 && !held; i++) {
            Thread.sleep(25);
            held = done.getAsBoolean();
        }
        assertTrue(held);
    }

    @Test
    public void lutAndAssistSettingsReachTheDrawer() throws Exception {
        File dir = new File(Utils.getLutFileDir(mApp));
        dir.mkdirs();
        File cube = new File(dir, "warm.cube");
        try (FileWriter w = new FileWriter(cube)) {
            // A 2-point cube has 2*2*2 = 8 entries of three floats, 24 in all.
            w.write("# warm\nTITLE \"warm\"\nLUT_3D_SIZE 2\nDOMAIN_MIN 0 0 0\nDOMAIN_MAX 1 1 1\n");
            for (int i = 0; i < 8; i++) {
                // Entry i has red = bit 0, green = bit 1 times 0.5 and blue = bit 2, so entry 1 is
                // written "1 0.0 0" and entry 6 is "0 0.5 1".
                w.write((i & 1) + " " + ((i >> 1) & 1) * 0.5 + " " + (i >> 2) + "\n");
            }
        }
        // the monitor bar stores the chosen file as a full path and sends 1 - 30 / 100
        mView.setLut(true, cube.getPath(), 0.7f);
        mView.setAssistStatus(2, new int[]{1, 50, 55, 100});
        drawFrame();
        assertEquals(24, sLut.length);
        // Floats 3 to 5 are entry 1 and floats 18 to 20 are entry 6, so these checks show the
        // texels reach the texture in file order.
        assertArrayEquals(new float[]{1, 0, 0}, Arrays.copyOfRange(sLut, 3, 6), 0);
        assertArrayEquals(new float[]{0, 0.5f, 1}, Arrays.copyOfRange(sLut, 18, 21), 0);
        assertTrue(sUniforms.toString(), sUniforms.containsAll(Arrays.asList(
                "needLutConversion=1", "lutPer=0.7", "assistStatus=2", "zebraParam=[1, 50, 55, 100]")));

        // Mode 3 uploads its three parameters as peakParam.
        mView.setAssistStatus(3, new int[]{0, 1, 2});
        drawFrame();
        assertTrue(sUniforms.containsAll(Arrays.asList("assistStatus=3", "peakParam=[0, 1, 2]")));
        // Mode 1 uploads float arrays of 28 and 56 entries, which the shadow logs by count only.
        mView.setAssistStatus(1, new int[4]);
        drawFrame();
        assertTrue(sUniforms.containsAll(Arrays.asList("assistStatus=1", "fullRanges#28", "colors#56")));

        // the control screen's look: a .cube from the LUT folder in full, then no look
        sUniforms.clear();
        mView.setLookStatus(1000, "warm.cube");
        drawFrame();
        // lutPer carries one minus the strength, so the look's 1000 shows as 0.0, just as the
        // monitor's 30 showed as 0.7.
        assertTrue(sUniforms.contains("lutPer=0.0"));
        mView.setLookStatus(0, "");
        // Cleared after the change, so the log holds only the next frame's uploads.
        sUniforms.clear();
        drawFrame();
        assertTrue(sUniforms.contains("needLutConversion=0") && !sUniforms.contains("needLutConversion=1"));
    }

    private static int[] pixel(Bitmap b, int x, int y) {
        // Splits the pixel into alpha, red, green and blue, in that order.
        int c = b.getPixel(x, y);
        return new int[]{Color.alpha(c), Color.red(c), Color.green(c), Color.blue(c)};
    }

    private static Bitmap draw(HistView hist, int status, int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        hist.doDraw(new Canvas(b), status, 0);
        return b;
    }

    @Test
    public void scopesFromAFrame() throws Exception {
        HistView hist = new HistView(mApp);
        mView.setHistView(hist);
        // the results as they are handed to the HistView: the mode of buffer 0's last finished one
        AtomicInteger finished = new AtomicInteger(-1);
        mView.setStatDataReadyListener((mode, buffer, nullData) -> {
            if (buffer == 0) finished.set(mode);
            hist.onStatDataReady(mode, buffer, nullData);
        });
        // as startLiveView does before it opens the (native) stream: the view feeds the scopes
        hist.setStatLayerType(HistView.STAT_FROM_JAVA);
        hist.doStatisticsPaint(HistView.STATISTICS_STATUS_HISTOGRAM, false);
        // The shared static result array, read after each finished run.
        int[] result = HistView.mStatBuffer;
        // statistics run 1024 wide at the stream's aspect: 1024 x 576
        waitFor(() -> {
            drawFrame();
            return finished.get() == HistView.STATISTICS_STATUS_HISTOGRAM;
        });
        // The last entries carry the statistics frame size: the width at length-4 and the height
        // at length-3.
        assertEquals(1024, result[result.length - 4]);
        // Half the 1024 x 576 frame, 294912 pixels, is red and half is grey.
        int half = 1024 * 576 / 2;
        assertEquals(576, result[result.length - 3]);
        // Three 256-bin histograms for red, green and blue start at 0, 256 and 512: red counts
        // half at 255 and half at 128, while green and blue count half at 0 and half at 128.
        assertEquals(Arrays.asList(half, half, half, half, half, half),
                Arrays.asList(result[255], result[128], result[256], result[256 + 128], result[512], result[512 + 128]));
        // the red curve alone tops out at bin 255
        Bitmap histogram = draw(hist, HistView.STATISTICS_STATUS_HISTOGRAM, 257, 100);
        // In a 257-wide bitmap x 255 is bin 255; only the red curve peaks there, since green and
        // blue peak at 0 and 128.
        int[] top = pixel(histogram, 255, 1);
        assertTrue(Arrays.toString(top), top[1] > 200 && top[2] < 80 && top[3] < 80);

        hist.doStatisticsPaint(HistView.STATISTICS_STATUS_WAVEFORM_RGB, false);
        // columns x levels: red 255 down the left half, 128 down the right half
        waitFor(() -> {
            drawFrame();
            return finished.get() == HistView.STATISTICS_STATUS_WAVEFORM_RGB;
        });
        // The waveform holds 3072 ints per level, one per column and channel, so the index is
        // level*3072 + column*3 + channel. Column 0 has red 255 in all 576 rows, and column 700
        // lies in the grey half, so red and green both count 576 at level 128.
        assertEquals(576, result[255 * 3072]);
        assertEquals(576, result[128 * 3072 + 700 * 3]);
        assertEquals(576, result[128 * 3072 + 700 * 3 + 1]);
        // parade: red, green and blue side by side, level 255 at the top
        Bitmap parade = draw(hist, HistView.STATISTICS_STATUS_WAVEFORM_RGB, 3072, 256);
        // The row is 255 minus the level, so level 255 is row 0 and level 128 is row 127; x 1124
        // is column 100 of the green section, whose level 0 lies on the bottom row.
        assertEquals(255, pixel(parade, 100, 0)[1]);
        assertEquals(255, pixel(parade, 700, 127)[1]);
        assertEquals(255, pixel(parade, 1024 + 100, 255)[2]);
        // Rows with no samples stay mostly transparent, so alpha there is under 200.
        assertTrue(pixel(parade, 100, 90)[0] < 200);
        Bitmap composite = draw(hist, HistView.STATISTICS_STATUS_WAVEFORM_COMPOSITE, 1024, 256);
        // The composite puts all channels in one 1024-wide panel: column 100 shows red at the top,
        // and grey column 700 shows blue at level 128.
        assertTrue(pixel(composite, 100, 0)[1] > 200 && pixel(composite, 700, 127)[3] > 200);
        assertTrue(pixel(composite, 700, 90)[0] < 200);
        hist.stopStatisticsPaint();
        mView.releaseResources();
    }

    @Test
    public void rtmpSlots() throws Exception {
        // Slots are numbered from 0, and the status is a bit mask with bit n set while slot n is
        // open; the two URLs differ only by a trailing slash.
        mView.startRtmp(0, "rtmp://127.0.0.1/live", "one", true);
        mView.startRtmp(2, "rtmp://127.0.0.1/live/", "three", true);
        assertEquals(0b101, mView.getRtmpStatus());
        // an encoded packet reaches every open slot through the RTMP pusher thread
        mView.mRtmpManager.getRtmpMuxer().writeData(new RtmpDataPusher.RtmpData(new byte[1000], 1000, 0, 0));
        // Waits on slot 2, then checks that slot 0 got the same 1000 bytes and unused slot 1 got
        // none.
        waitFor(() -> mView.getRtmpSendBytes(2) == 1000);
        assertEquals(Arrays.asList(1000L, 0L), Arrays.asList(mView.getRtmpSendBytes(0), mView.getRtmpSendBytes(1)));
        // An empty URL and key with false closes the slot and clears its bit.
        mView.startRtmp(0, "", "", false);
        assertEquals(0b100, mView.getRtmpStatus());
        mView.startRtmp(2, "", "", false);
        assertEquals(0, mView.getRtmpStatus());
        // Once every slot is closed, the pusher stops running.
        waitFor(() -> !mView.mRtmpManager.getRtmpMuxer().isRunning());
    }

    @Test
    public void aLargeMainFrameIsTaken() {
        // the native stream writes a main-stream H.264 frame into the 3 MiB frame buffer and hands
        // its size to the frame listener, which copies it out whole
        Streamer.OnH264FrameAvailableListener stream = ReflectionHelpers.getField(mView, "mMainH264FrameListenerList");
        ByteBuffer frame = ReflectionHelpers.getStaticField(GLVideoViewMulti.class, "mH264ByteBuffer");
        int size = 2 * 1024 * 1024;
        stream.onH264FrameAvailable(size, 0, 0);
        // A position equal to size after the call shows that all 2 MiB were taken, not just a
        // part.
        assertEquals(size, frame.position());
    }

    @Test
    @Config(shadows = {GL20.class, GL30.class, HeldCodec.class})
    public void pausingWhileAFrameIsDecodedLetsTheFrameFinish() throws Exception {
        // the stream reports H.264 (96), which makes the decoder, then hands it a frame
        Streamer.OnVideoSizeAvailableListener size = ReflectionHelpers.getField(mView, "mMainVideoSizeListener");
        // Reporting the format and size first is what builds the decoder this test then holds.
        size.onVideoSizeAvailable(96, 30, 1920, 1080);
        Streamer.OnH264FrameAvailableListener stream = ReflectionHelpers.getField(mView, "mMainH264FrameListenerList");
        HeldCodec.sInside = new CountDownLatch(1);
        HeldCodec.sGo = new CountDownLatch(1);
        AtomicReference<Throwable> failed = new AtomicReference<>();
        // The frame is fed on its own thread, as the native stream does, so it can block in the
        // held decoder while the test goes on; any throwable is kept for the final check.
        Thread streamThread = new Thread(() -> {
            try {
                stream.onH264FrameAvailable(16, 0, 0);
            } catch (Throwable t) {
                failed.set(t);
            }
        });
        streamThread.start();
        // Returns once the decoder has entered its input wait with the frame under way.
        assertTrue(HeldCodec.sInside.await(5, TimeUnit.SECONDS));
        // the screen pauses meanwhile, and the GL thread releases the decoder
        CountDownLatch released = new CountDownLatch(1);
        mView.queueEvent(() -> {
            mView.releaseResources();
            released.countDown();
        });
        // time for a release that does not wait for the frame to end under it
        released.await(500, TimeUnit.MILLISECONDS);
        // The result of the short wait is ignored: the release may or may not finish within 500
        // ms, and either way the frame is then let through.
        HeldCodec.sGo.countDown();
        streamThread.join(5000);
        // Turns the hold off so that later input waits in this run do not block.
        HeldCodec.sInside = null;
        // The release must finish and the frame call must end without throwing, in whichever order
        // they happen.
        assertTrue(released.await(5, TimeUnit.SECONDS));
        assertNull(failed.get());
    }

    @Test
    public void drawerParamsGoToNoOtherUniform() {
        // the assist shaders hold no parameter array, so setting parameters uploads nothing
        AssistDrawer2D drawer = ReflectionHelpers.getField(mView, "mMainDrawer");
        sUniforms.clear();
        // Run on the GL thread, where any uniform upload would happen.
        onGlThread(() -> drawer.setParams(new float[]{1, 2}));
        assertEquals("[]", sUniforms.toString());
    }

    private static VideoAudioMuxer.MuxerData sample(int track, String mime, byte fill) {
        // Builds one 4-byte sample filled with fill, timestamped fill * 1000 microseconds with no
        // flags, with a 1920x1080 video or 48 kHz stereo audio format; fills 1, 2 and 3 give
        // rising times 1000, 2000 and 3000.
        MediaFormat format = track == VideoAudioMuxer.TRACK_TYPE_VIDEO
                ? MediaFormat.createVideoFormat(mime, 1920, 1080) : MediaFormat.createAudioFormat(mime, 48000, 2);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        byte[] data = new byte[4];
        Arrays.fill(data, fill);
        info.set(0, data.length, fill * 1000L, 0);
        return new VideoAudioMuxer.MuxerData(track, ByteBuffer.wrap(data), info, format);
    }

    @Test
    public void recordingWritesTheSamples() throws Exception {
        File file = new File(mApp.getFilesDir(), "proxy.mp4");
        // stopped before any frame came: nothing is written and the muxer can start again
        mView.startRecording(file.getPath(), true);
        mView.startRecording(null, false);
        // Waits, by thread name, until the first session's muxer thread has ended, so the next
        // start begins with none running.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("VideoAudioMuxer")));

        mView.startRecording(file.getPath(), true);
        // The muxer the view created for this second session.
        VideoAudioMuxer muxer = mView.sVideoAudioMuxer;
        // the first video frame comes before the audio track is known and is dropped
        muxer.writeMuxerData(sample(VideoAudioMuxer.TRACK_TYPE_VIDEO, "video/avc", (byte) 1));
        muxer.writeMuxerData(sample(VideoAudioMuxer.TRACK_TYPE_AUDIO, "audio/mp4a-latm", (byte) 2));
        muxer.writeMuxerData(sample(VideoAudioMuxer.TRACK_TYPE_VIDEO, "video/avc", (byte) 3));
        mView.startRecording(null, false);
        // Only the audio sample and the second video sample arrive: eight bytes, in the order they
        // were written.
        waitFor(() -> file.length() == 8);
        assertArrayEquals(new byte[]{2, 2, 2, 2, 3, 3, 3, 3}, Files.readAllBytes(file.toPath()));
    }
}
