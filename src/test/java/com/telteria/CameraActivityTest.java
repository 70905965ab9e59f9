/*
 * Drives CameraActivity through Robolectric. Each test builds the activity and fires the court
 * view's surface callbacks by hand. Helpers read the info label to follow the activity's state.
 * Preview frames are pushed through the FrameSampler's SurfaceTexture and taps are sent as raw
 * down and up events. Phone.idle advances the main looper while real sleeps give the sampling
 * thread time to run. The tests cover a full recording, back during recording, back with no
 * frames, back at once, a camera another app holds, and the quick-tips dialog being turned off.
 */
package com.telteria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;

    @Before
    public void setUp() throws Exception {
        Phone.startApp();
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        activity = controller.get();
        SurfaceView courtView = activity.findViewById(R.id.cameraActCourtView);
        for (SurfaceHolder.Callback callback : shadowOf(courtView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(courtView.getHolder());
        }
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.cameraActInfo)).getText().toString();
    }

    /** Waits until the camera's preview runs into the sampler's texture. */
    private void previewStarted() throws InterruptedException {
        Phone.waitFor(() -> shadowOf(ReflectionHelpers.<Camera>getField(activity, "camera")).isPreviewing());
    }

    /** The camera preview puts a frame into the sampler's texture. */
    private void previewFrame() throws InterruptedException {
        // The sampler is created off the main thread, so this waits for the field first. The
        // looper is then run without advancing the clock, and a short real sleep lets the sampling
        // thread draw the frame.
        Phone.waitFor(() -> ReflectionHelpers.getField(activity, "frameSampler") != null);
        FrameSampler sampler = ReflectionHelpers.getField(activity, "frameSampler");
        Phone.raiseFrameAvailable(sampler.getSurfaceTexture());
        Phone.idle(Duration.ZERO);
        Thread.sleep(20);
    }

    private void tap() {
        // A down and an up at (100, 100) 50 ms apart. The 400 ms of looper time passes the
        // double-tap timeout, so the tap is confirmed as a single tap.
        long now = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        activity.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        Phone.idle(Duration.ofMillis(400));
    }

    /** Waits for the court to be recognised, taps, and writes the clip as the recorder would. */
    private File startRecording() throws Exception {
        // A tap before the court is recognised must neither start recording nor change the invalid
        // label. Frames are then fed until the label reads valid.
        tap();
        assertFalse(ReflectionHelpers.<Boolean>getField(activity, "recording"));
        assertEquals(activity.getString(R.string.cameraActRcgnInvalid), label());
        while (!label().equals(activity.getString(R.string.cameraActRcgnValid))) {
            previewFrame();
        }
        tap();
        // The second tap starts recording and the label shows a countdown of 7 seconds.
        assertEquals(activity.getString(R.string.cameraActRecording, 7), label());
        File clip = new File((String) ReflectionHelpers.getField(activity, "outputPath"));
        // The test creates the output file itself so the checks on its name and its deletion have
        // a real file to look at.
        assertTrue(clip.createNewFile());
        return clip;
    }

    @Test
    public void recordsAClipFromATapToTheCountdownsEnd() throws Exception {
        File clip = startRecording();
        // Each of the seven countdown seconds gets one frame and one second of looper time; after
        // the last one the activity must have finished with the clip's record.
        for (int second = 0; second < 7; second++) {
            previewFrame();
            Phone.idle(Duration.ofSeconds(1));
        }

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        VideoLibrary.VideoRecord record = shadowOf(activity).getResultIntent().getParcelableExtra("TSTRecognition_data");
        assertEquals(clip.getName(), record.getFileName());
        // The camera hands back a record whose recognition type is still none.
        assertEquals(VideoLibrary.RecognitionType.none, record.getRecognitionType());
        assertEquals(clip.getName(), VideoLibrary.getInstance().getRecordings(VideoLibrary.SortOrder.byDate).get(0).getFileName());
    }

    @Test
    public void backWhileRecordingDeletesTheClip() throws Exception {
        File clip = startRecording();
        // The first back must only cancel the recording: the clip is deleted and the library count
        // stays the same. The second back closes the screen with no result intent.
        int count = VideoLibrary.getInstance().getCount();
        activity.onBackPressed();
        Phone.idle(Duration.ZERO);

        assertFalse(clip.exists());
        assertEquals(count, VideoLibrary.getInstance().getCount());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void backAfterSecondsWithoutAPreviewFrameCloses() throws Exception {
        // The preview runs with no frames for four seconds of looper time plus 3.5 seconds of real
        // time, and back must still close the screen as cancelled.
        previewStarted();
        Phone.idle(Duration.ofSeconds(4));
        Thread.sleep(3500);
        Phone.idle(Duration.ZERO);

        activity.onBackPressed();
        controller.pause();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        controller.stop().destroy();
        controller = null;
    }

    @Test
    public void backRightAfterOpeningCloses() throws Exception {
        // Back is pressed before any preview frame, and the screen must stay finishing once the
        // sampling thread's delayed step has run.
        activity.onBackPressed();
        controller.pause();
        // Past the half second after which the sampling thread would hand its texture to the camera.
        Thread.sleep(600);
        Phone.idle(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
        controller.stop().destroy();
        controller = null;
    }

    @Test
    public void aCameraAnotherAppHoldsLeavesTheScreenWithoutAPreview() throws Exception {
        previewStarted();
        // Once the first screen has released the camera, the test opens camera 0 itself, so the
        // new screen cannot get it.
        controller.pause().stop().destroy();
        Camera held = Camera.open(0);
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        activity = controller.get();
        Phone.waitFor(() -> ReflectionHelpers.getField(activity, "frameSampler") != null);
        Thread.sleep(600);
        Phone.idle(Duration.ofSeconds(1));

        // With no camera, recognition never becomes valid and back still closes the screen.
        // Releasing the held camera lets later tests open it.
        assertEquals(activity.getString(R.string.cameraActRcgnInvalid), label());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        held.release();
    }

    @Test
    public void quickTipsTickedAndClosedWithOkAreNotShownAgain() throws Exception {
        // The tips dialog shows on the first opening.
        AlertDialog tips = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(tips.isShowing());
        ((CheckBox) tips.findViewById(R.id.quickTipsDlgCheckBox)).setChecked(true);
        tips.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        previewStarted();
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        activity = controller.get();
        previewStarted();
        // The shown-dialog count covers the whole test, so 1 means the second opening showed no
        // new tips dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
