/*
 * Supplies what a device would have and Robolectric lacks: a back camera with recording profiles,
 * a camera shadow with optics and exclusive opens, a start through the launcher, looper helpers,
 * and fake H.264 clips. addClip stores a frame count under a path and registers a decoder. The
 * Clip shadow of MediaExtractor reads that count in setDataSource and serves one sample per frame,
 * with times FRAME_US apart. The decoder copies each sample and raises the frame-available event
 * on the surface it renders to, which is how playback reaches a TextureView in the tests. The set
 * of open cameras and the clip frame counts are static, so they are shared by every instance.
 */
package com.telteria;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Plays the phone's part in the tests and the start: what a real device would have or do. */
public class Phone {

    /** A back camera with 720p and 1080p recording profiles, as a phone has. */
    public static void addBackCamera() {
        // An orientation of 90 is that of a back camera on a portrait phone.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // The two profiles differ only in their quality, frame size and video bit rate.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_720P, 2, 2, 5000000, 30, 1280, 720, 3, 96000, 44100, 2));
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_1080P, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_1080P, 2, 2, 10000000, 30, 1920, 1080, 3, 96000, 44100, 2));
    }

    /**
     * The back camera's optics and modes, which Robolectric's camera leaves out. A camera opens
     * once until it is released: another open fails, as it does while another app holds it.
     */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        /**
         * The set holds every camera id that is open and not yet released.
         */
        private static final Set<Integer> inUse = new HashSet<>();
        private int cameraId;

        @Implementation
        protected static Camera open(int cameraId) {
            // add returns false for an id already held, so a second open of the same camera throws
            // until release.
            if (!inUse.add(cameraId)) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            Camera camera = ShadowCamera.open(cameraId);
            // The id is kept on the shadow so that release frees the right entry.
            Shadow.<PhoneCamera>extract(camera).cameraId = cameraId;
            return camera;
        }

        @Implementation
        @Override
        protected void release() {
            super.release();
            inUse.remove(cameraId);
        }

        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            // These keys are added to the parameters the base shadow gives. Lists are
            // comma-separated strings, and the fps ranges are in thousandths of a frame per
            // second.
            Camera.Parameters parameters = super.getParameters();
            parameters.set("focal-length", "4.0");
            parameters.set("horizontal-view-angle", "60");
            parameters.set("vertical-view-angle", "40");
            parameters.set("picture-size-values", "4000x3000,1280x720");
            parameters.set("preview-fps-range-values", "(15000,30000),(30000,30000)");
            parameters.set("focus-mode-values", "continuous-video,auto");
            return parameters;
        }
    }

    /** Starts the app through its launcher with the permissions granted; returns the main screen's intent. */
    public static Intent startApp() throws Exception {
        // The camera must exist before the launcher screen runs.
        addBackCamera();
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted up front, so the splash screen does not ask for them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is read from the manifest's launch intent rather than named here.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        // Three seconds lets the splash screen's delayed work run and start the next screen.
        idle(Duration.ofSeconds(3));
        // This is the intent the splash screen started, or null if it started none.
        return shadowOf(splash).getNextStartedActivity();
    }

    public static void idle(Duration duration) {
        // Advances the paused main-looper clock by the duration and runs every task due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Runs the main looper until the condition holds, while the app's own threads work; fails
     * after some 20 s of tries (the paused clock would never end a wait bound by time).
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 4000 tries with 5 ms of real sleep each is about 20 s. The sleep lets background threads
        // progress, while idle() runs what they post.
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            if (tries == 4000) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** What the camera or a decoder does when it puts a new image into a SurfaceTexture. */
    public static void raiseFrameAvailable(SurfaceTexture texture) {
        // Calls SurfaceTexture's private static event entry, which delivers the texture's
        // frame-available callback as a real producer would.
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
    }

    /**
     * Puts a clip of the given number of 30 fps frames at path, and a decoder for it that draws
     * each frame into the surface it renders to.
     */
    public static void addClip(String path, int frames) throws Exception {
        new File(path).createNewFile();
        // Frame counts are keyed by the exact path string, so the extractor must be given the same
        // string.
        Clip.frames.put(path, frames);
        // Both buffers are SAMPLE bytes, the size of each sample the Clip serves.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(Clip.SAMPLE, Clip.SAMPLE,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    private SurfaceTexture target;

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
                        // A decoder configured without a surface has no texture, so it raises no
                        // frame events.
                        target = surface == null ? null : shadowOf(surface).getSurfaceTexture();
                    }

                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Output is the input unchanged. Raising the event after each sample makes
                        // every decoded frame reach the consumer of the texture.
                        out.put(in);
                        if (target != null) {
                            raiseFrameAvailable(target);
                        }
                    }
                }));
    }

    /** The clip's container: one video track whose samples carry their real times, with seeking. */
    @Implements(MediaExtractor.class)
    public static class Clip {
        static final int SAMPLE = 16;
        /**
         * Sample times are index × FRAME_US: frame 3 is at 99999 µs, and 30 frames last 999990 µs.
         */
        static final long FRAME_US = 33333;
        static final Map<String, Integer> frames = new HashMap<>();
        /** Samples read from every clip so far. */
        static int samplesRead;

        private int count;
        private int index;

        @Implementation
        protected void setDataSource(String path) {
            // A path with no registered clip gives 0 frames and hence no track.
            count = frames.getOrDefault(path, 0);
        }

        @Implementation
        protected final int getTrackCount() {
            return count > 0 ? 1 : 0;
        }

        @Implementation
        protected MediaFormat getTrackFormat(int track) {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 180);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            format.setLong(MediaFormat.KEY_DURATION, count * FRAME_US);
            return format;
        }

        @Implementation
        protected void selectTrack(int track) {
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            // Reading past the last frame returns -1, as the extractor does at end of stream.
            if (index >= count) {
                return -1;
            }
            // A sample is SAMPLE zero bytes, which advances the buffer's position by SAMPLE.
            buffer.put(new byte[SAMPLE]);
            samplesRead++;
            return SAMPLE;
        }

        @Implementation
        protected boolean advance() {
            // Returns false once the index reaches the frame count.
            return ++index < count;
        }

        @Implementation
        protected long getSampleTime() {
            return index < count ? index * FRAME_US : -1;
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            // The mode is ignored, and the seek lands on frame timeUs / FRAME_US rounded down, so
            // any frame can be a seek target.
            index = (int) (timeUs / FRAME_US);
        }

        @Implementation
        protected void release() {
        }
    }
}
