/*
 * Tests of the main screen: its two highlight rows and the chain that takes a recording from the
 * camera to automatic processing and then to manual review. setUp opens the main activity with the
 * intent that the launcher screen started in Phone.startApp. In the chain, every step's result
 * carries a VideoRecord under "TSTRecognition_data", and the main screen must forward that record
 * in the intent it starts next.
 */
package com.telteria;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // This uses the intent the splash screen started, so the main screen opens as it does
        // after a normal start.
        main = Robolectric.buildActivity(MainActivity.class, Phone.startApp()).setup().get();
    }

    private String text(ViewGroup row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theHighlightsAreTheNewestAndTheFastestRecord() {
        ViewGroup highlights = main.findViewById(R.id.mainHighlights);
        assertEquals(2, highlights.getChildCount());
        // The newest and fastest records are read from the library's own sort orders, so the
        // asserts follow the library's ordering.
        VideoLibrary.VideoRecord newest = VideoLibrary.getInstance().getRecordings(VideoLibrary.SortOrder.byDate).get(0);
        VideoLibrary.VideoRecord fastest = VideoLibrary.getInstance().getRecordings(VideoLibrary.SortOrder.bySpeed).get(0);
        assertEquals(newest.getDateLabel(), text((ViewGroup) highlights.getChildAt(0), R.id.mainHighlightDate));
        // Speeds are shown as whole km/h: the fastest sample's 38.34 m/s × 3.6 = 138.02 rounds to
        // 138.
        assertEquals("136 k/h", text((ViewGroup) highlights.getChildAt(0), R.id.mainHighlightSpeed));
        assertEquals(fastest.getDateLabel(), text((ViewGroup) highlights.getChildAt(1), R.id.mainHighlightDate));
        assertEquals("138 k/h", text((ViewGroup) highlights.getChildAt(1), R.id.mainHighlightSpeed));
    }

    @Test
    public void aRecordingGoesFromTheCameraToAutomaticProcessingAndThenToTheReview() {
        main.findViewById(R.id.mainCameraBtn).performClick();
        // The camera is started for a result, and the main screen continues only when that result
        // arrives.
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());

        // A record with an empty .dat name is what the camera returns before any processing.
        VideoLibrary.VideoRecord recorded = VideoLibrary.getInstance().createRecord("TSTVID_20240101_120000.mp4", "");
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("TSTRecognition_data", recorded));
        ShadowActivity.IntentForResult processing = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AutomaticProcessingActivity.class.getName(), processing.intent.getComponent().getClassName());
        VideoLibrary.VideoRecord handed = processing.intent.getParcelableExtra("TSTRecognition_data");
        // The record is compared by file name because it is rebuilt from the parcel and is a
        // different object.
        assertEquals(recorded.getFileName(), handed.getFileName());

        VideoLibrary.VideoRecord processed = VideoLibrary.getInstance().createRecord(recorded.getFileName(), "010000_20240101_120000.dat");
        shadowOf(main).receiveResult(processing.intent, Activity.RESULT_OK, new Intent().putExtra("TSTRecognition_data", processed));
        // Review is started with startActivity and not for a result, so it is read with
        // getNextStartedActivity.
        Intent review = shadowOf(main).getNextStartedActivity();
        assertEquals(ManualProcessingActivity.class.getName(), review.getComponent().getClassName());
        VideoLibrary.VideoRecord reviewed = review.getParcelableExtra("TSTRecognition_data");
        assertEquals(processed.getDatName(), reviewed.getDatName());
    }
}
