package com.telteria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
        controller.pause().stop().destroy();
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.cameraActInfo)).getText().toString();
    }

    /** The camera preview puts a frame into the sampler's texture. */
    private void previewFrame() throws InterruptedException {
        Phone.waitFor(() -> ReflectionHelpers.getField(activity, "frameSampler") != null);
        FrameSampler sampler = ReflectionHelpers.getField(activity, "frameSampler");
        Phone.raiseFrameAvailable(sampler.getSurfaceTexture());
        Phone.idle(Duration.ZERO);
        Thread.sleep(20);
    }

    private void tap() {
        long now = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        activity.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        Phone.idle(Duration.ofMillis(400));
    }

    /** Waits for the court to be recognised, taps, and writes the clip as the recorder would. */
    private File startRecording() throws Exception {
        tap();
        assertFalse(ReflectionHelpers.<Boolean>getField(activity, "recording"));
        assertEquals(activity.getString(R.string.cameraActRcgnInvalid), label());
        while (!label().equals(activity.getString(R.string.cameraActRcgnValid))) {
            previewFrame();
        }
        tap();
        assertEquals(activity.getString(R.string.cameraActRecording, 7), label());
        File clip = new File((String) ReflectionHelpers.getField(activity, "outputPath"));
        assertTrue(clip.createNewFile());
        return clip;
    }

    @Test
    public void recordsAClipFromATapToTheCountdownsEnd() throws Exception {
        File clip = startRecording();
        for (int second = 0; second < 7; second++) {
            previewFrame();
            Phone.idle(Duration.ofSeconds(1));
        }

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        VideoLibrary.VideoRecord record = shadowOf(activity).getResultIntent().getParcelableExtra("TSTRecognition_data");
        assertEquals(clip.getName(), record.getFileName());
        assertEquals(VideoLibrary.RecognitionType.none, record.getRecognitionType());
        assertEquals(clip.getName(), VideoLibrary.getInstance().getRecordings(VideoLibrary.SortOrder.byDate).get(0).getFileName());
    }

    @Test
    public void backWhileRecordingDeletesTheClip() throws Exception {
        File clip = startRecording();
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
}
