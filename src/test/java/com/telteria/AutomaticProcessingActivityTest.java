/*
 * Drives AutomaticProcessingActivity over clips of a chosen frame count made by Phone. A helper
 * registers a record in VideoLibrary, launches the activity with it and fires the court view's
 * surface callbacks by hand so decoding begins. Clips with enough frames should finish with
 * RESULT_OK. They should also leave a .dat file, become the newest recording and still have an
 * unknown speed. The frame count decides whether the record is saved as auto or manual. A clip
 * without frames never finishes by itself and is closed with back.
 */
package com.telteria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AutomaticProcessingActivityTest {

    @Before
    public void setUp() throws Exception {
        Phone.startApp();
    }

    /** Opens the new recording of a clip of the given frames, and its decoding starts. */
    private ActivityController<AutomaticProcessingActivity> start(String fileName, int frames) throws Exception {
        // The clip sits in the movies directory under the name the record refers to. The record is
        // in the library before launch, just as the camera screen would leave it.
        VideoLibrary library = VideoLibrary.getInstance();
        Phone.addClip(library.getMoviesDir() + fileName, frames);
        VideoLibrary.VideoRecord recorded = library.createRecord(fileName, "");
        library.addRecord(recorded);

        // The same extra key that MainActivity uses.
        Intent intent = new Intent().putExtra("TSTRecognition_data", recorded);
        ActivityController<AutomaticProcessingActivity> controller = Robolectric.buildActivity(AutomaticProcessingActivity.class, intent).setup();
        // The window creates the court view's surface.
        SurfaceView courtView = controller.get().findViewById(R.id.automaticActivityCourtView);
        // Each callback registered on the fake holder is called directly with the view's own
        // holder.
        for (SurfaceHolder.Callback callback : shadowOf(courtView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(courtView.getHolder());
        }
        return controller;
    }

    private VideoLibrary.VideoRecord process(String fileName, int frames) throws Exception {
        VideoLibrary library = VideoLibrary.getInstance();
        ActivityController<AutomaticProcessingActivity> controller = start(fileName, frames);
        Activity activity = controller.get();
        // The activity finishes by itself when processing ends; the controller then takes it
        // through pause, stop and destroy before the checks.
        Phone.waitFor(activity::isFinishing);
        controller.pause().stop().destroy();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        VideoLibrary.VideoRecord processed = shadowOf(activity).getResultIntent().getParcelableExtra("TSTRecognition_data");
        assertTrue(new File(library.getPrivateDir() + processed.getDatName()).isFile());
        // The processed record must be the newest by date, matched on its .dat name.
        assertEquals(processed.getDatName(), library.getRecordings(VideoLibrary.SortOrder.byDate).get(0).getDatName());
        assertTrue(processed.isSpeedUnknown());
        return processed;
    }

    @Test
    public void aClipOfEnoughFramesIsSavedAsAuto() throws Exception {
        // Thirty frames are enough for automatic recognition.
        assertEquals(VideoLibrary.RecognitionType.auto, process("TSTVID_20240101_120000.mp4", 30).getRecognitionType());
    }

    @Test
    public void aClipOfTooFewFramesIsSavedAsManual() throws Exception {
        // Five frames are too few, so the record is saved for manual recognition.
        assertEquals(VideoLibrary.RecognitionType.manual, process("TSTVID_20240101_120000.mp4", 5).getRecognitionType());
    }

    @Test
    public void aClipWithNoVideoTrackIsLeftWithBack() throws Exception {
        ActivityController<AutomaticProcessingActivity> controller = start("TSTVID_20240101_120000.mp4", 0);
        // The decoding thread is read from the activity's "player" field and joined for up to ten
        // seconds, so decoding is over before back is pressed.
        Thread decoding = ReflectionHelpers.getField(ReflectionHelpers.getField(controller.get(), "player"), "_thread");
        decoding.join(10000);

        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
    }
}
