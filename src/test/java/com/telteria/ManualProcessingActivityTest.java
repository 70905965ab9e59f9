/*
 * Tests of the manual processing screen: a speed calculated from markers dropped on the video, the
 * store failure that follows a server-marker adjustment, how a drop on a zoomed video is mapped,
 * seeking in a long clip, and a record whose files are gone. open() registers a fake clip through
 * Phone, starts the screen with the record, closes its opening dialog and hands the video view a
 * 1280×720 surface as the window would, then waits until calculating is enabled. The drop and
 * press helpers send events along the same paths the system uses. record() looks up the library's
 * current copy of a record, so results the screen saves are seen.
 */
package com.telteria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.SeekBar;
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
public class ManualProcessingActivityTest {

    /**
     * The splash test shows that the 154624 sample is recognized manually; the other sample is
     * shown here with the server marker instead of the ball marker.
     */
    private static final String AUTO_CLIP = "TSTVID_20150726_154602.mp4";
    private static final String MANUAL_CLIP = "TSTVID_20150726_154624.mp4";

    private ActivityController<ManualProcessingActivity> controller;
    private ManualProcessingActivity activity;
    private VideoLibrary library;

    @Before
    public void setUp() throws Exception {
        Phone.startApp();
        library = VideoLibrary.getInstance();
    }

    @After
    public void tearDown() {
        // Tests that never call open() leave controller null.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private VideoLibrary.VideoRecord record(String fileName) {
        for (VideoLibrary.VideoRecord record : library.getRecordings(VideoLibrary.SortOrder.byDate)) {
            if (record.getFileName().equals(fileName)) {
                return record;
            }
        }
        // The test fails with the missing file name as its message.
        throw new AssertionError(fileName);
    }

    /** Opens the record and plays its clip of the given frames onto the video view's surface, as the window would. */
    private void open(String fileName, int frames) throws Exception {
        Phone.addClip(library.getMoviesDir() + fileName, frames);
        Intent intent = new Intent().putExtra("TSTRecognition_data", record(fileName));
        controller = Robolectric.buildActivity(ManualProcessingActivity.class, intent).setup();
        activity = controller.get();
        // This closes the dialog the screen shows on opening, before the video is used.
        ShadowDialog.getLatestDialog().dismiss();
        TextureView videoView = activity.findViewById(R.id.manualActivityCourtView);
        // The screen only starts playing once its surface exists. The 1280 px width is the one the
        // speed test scales the court by.
        videoView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(1), 1280, 720);
        // The calculate button is enabled only after the screen has loaded the clip, so waiting
        // for it keeps the steps below from running ahead of the decoder thread.
        Phone.waitFor(() -> activity.findViewById(R.id.mpCalculateBtn).isEnabled());
    }

    private String time() {
        return ((TextView) activity.findViewById(R.id.mpCurrentFrameTime)).getText().toString();
    }

    private void next() throws InterruptedException {
        String before = time();
        activity.findViewById(R.id.mpNextBtn).performClick();
        // One press steps one frame, and the frame time label changes only after the decoder
        // thread delivers the frame.
        Phone.waitFor(() -> !time().equals(before));
    }

    /** The system's drop of a marker button's drag shadow at x, y on the video view. */
    private void drop(int buttonId, float x, float y) {
        View videoView = activity.findViewById(R.id.manualActivityCourtView);
        // DRAG_STARTED goes first, and both events carry the button id so the view can tell which
        // marker is dropped.
        videoView.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_STARTED, 0, 0, 0, 0, 0, buttonId, null, null, null, null, false));
        videoView.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DROP, x, y, 0, 0, 0, buttonId, null, null, null, null, false));
    }

    /** A finger's tap on the centre of the button, delivered through the window as the screen does. */
    private void press(int buttonId) {
        View button = activity.findViewById(buttonId);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // This is the button's centre in window coordinates, which is where the decor view expects
        // touch points.
        float x = at[0] + button.getWidth() / 2f;
        float y = at[1] + button.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up follows down by 50 ms at the same point, which makes a tap and not a long press or a
        // move.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // This runs the click the button posts when it is released.
        Phone.idle(Duration.ZERO);
    }

    private int buttonWidth(int buttonId) {
        return activity.findViewById(buttonId).getWidth();
    }

    private VideoLibrary.VideoRecord backResult() {
        // Back must finish the screen with RESULT_OK and the updated record.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getParcelableExtra("TSTRecognition_data");
    }

    @Test
    public void ballAndTouchOnAManualRecordGiveTheSpeed() throws Exception {
        open(MANUAL_CLIP, 30);
        // The button width is added to each drop point. The zoom test expects the unshifted 640,
        // 360, which shows the screen takes the width off again. Here the offset also cancels out
        // of the 400 px distance.
        int offset = buttonWidth(R.id.dndBallBtn);
        drop(R.id.dndBallBtn, 100 + offset, 300 + offset);
        // Three presses of Next put the touch three frames after the ball.
        for (int i = 0; i < 3; i++) {
            next();
        }
        drop(R.id.dndTouchBtn, 500 + offset, 300 + offset);
        press(R.id.mpCalculateBtn);

        // 400 px of a 1280 px wide court of 23.77 m in 3 frames at 30 fps.
        float speed = 400 * 23.77f / 1280 / 0.1f;
        // The library copy already holds the new speed before the screen is left.
        assertEquals(speed, record(MANUAL_CLIP).getRawSpeed(), 0.01f);
        assertEquals(Math.round(speed * 3.6f) + " k/h", ((TextView) activity.findViewById(R.id.mpSpeed)).getText().toString());
        VideoLibrary.VideoRecord result = backResult();
        assertEquals(VideoLibrary.RecognitionType.manual, result.getRecognitionType());
        assertEquals(speed, result.getRawSpeed(), 0.01f);
        // The private directory path is joined to the .dat name without a separator.
        assertTrue(new File(library.getPrivateDir() + result.getDatName()).isFile());
    }

    @Test
    public void theServerAdjustmentEndsInTheUnpaidPurchasesFailure() throws Exception {
        open(AUTO_CLIP, 30);
        // An automatically recognized record offers the server marker, and the ball marker is
        // hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dndServerBtn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.dndBallBtn).getVisibility());
        int offset = buttonWidth(R.id.dndServerBtn);
        drop(R.id.dndServerBtn, 200 + offset, 400 + offset);
        press(R.id.mpCalculateBtn);

        AlertDialog store = (AlertDialog) ShadowDialog.getLatestDialog();
        // Calculating after the adjustment first opens the store, which has no price to show.
        assertEquals(activity.getString(R.string.storeMessage_NoPrice), shadowOf(store).getMessage().toString());
        store.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming starts a purchase, and the looper must run for its failure to arrive.
        Phone.idle(Duration.ZERO);

        AlertDialog failure = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(failure).getMessage().toString().startsWith(activity.getString(R.string.storeMessage_PurchaseFailed)));
        // A failed purchase leaves no purchase recorded.
        assertNull(AppHelper.purchase);
    }

    @Test
    public void aMarkerDroppedOnTheZoomedVideoLandsOnTheUnzoomedPoint() throws Exception {
        open(MANUAL_CLIP, 30);
        View videoView = activity.findViewById(R.id.manualActivityCourtView);
        long now = SystemClock.uptimeMillis();
        // The first finger goes down inside the view. The pinch then adds a second finger as
        // pointer index 1, which is why the index is shifted into the action.
        videoView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 600, 360, 0));
        videoView.dispatchTouchEvent(pinch(now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
        // Spreading the fingers from 100 to 400 px is a fourfold pinch, so the scale checked below
        // must be well over 1.5.
        for (int spread = 150; spread <= 400; spread += 50) {
            videoView.dispatchTouchEvent(pinch(now, MotionEvent.ACTION_MOVE, spread));
        }
        videoView.dispatchTouchEvent(pinch(now, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400));
        videoView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 600, 360, 0));

        float[] zoom = new float[9];
        ((TextureView) videoView).getTransform(null).getValues(zoom);
        assertTrue(zoom[Matrix.MSCALE_X] > 1.5f);
        int offset = buttonWidth(R.id.dndBallBtn);
        drop(R.id.dndBallBtn, 640 + offset, 360 + offset);

        // The screen point 640, 360 shows the video point (640 - tx) / scale.
        int[] points = ReflectionHelpers.getField(activity.findViewById(R.id.manualActivityCourtRecognitionView), "points");
        // The pair read from the recognition view's points must be the dropped marker's unzoomed x
        // and y, within 1 px.
        assertEquals((640 - zoom[Matrix.MTRANS_X]) / zoom[Matrix.MSCALE_X], points[40], 1);
        assertEquals((360 - zoom[Matrix.MTRANS_Y]) / zoom[Matrix.MSCALE_Y], points[41], 1);
    }

    /** Two fingers about 600, 360, spread apart by the given distance. */
    private static MotionEvent pinch(long downTime, int action, int spread) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // The two fingers are placed symmetrically about x 600 at y 360; a spread of 100 puts them
        // at 550 and 650.
        coords[0].x = 600 - spread / 2f;
        coords[1].x = 600 + spread / 2f;
        coords[0].y = coords[1].y = 360;
        // Using downTime + spread as the event time makes each wider step a later event. There are
        // two pointers, with precision 1 and no meta state, edge flags or source.
        return MotionEvent.obtain(downTime, downTime + spread, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aClipOfOverHalfAnHourShowsItsLengthAndSeeksNearItsEnd() throws Exception {
        // 70000 frames of 33333 µs last about 2333 s, which is over half an hour.
        open(MANUAL_CLIP, 70000);
        SeekBar bar = activity.findViewById(R.id.mpSeekBar);
        // The bar counts frames from 0, so its maximum is the last frame index.
        Phone.waitFor(() -> bar.getMax() == 69999);

        // Start and stop tracking wrap the progress change as a user's drag would, so the seek
        // happens on release.
        activity.onStartTrackingTouch(bar);
        bar.setProgress(69990);
        // The counter is reset so that only samples read after the seek are counted.
        Phone.Clip.samplesRead = 0;
        activity.onStopTrackingTouch(bar);
        Phone.idle(Duration.ofMillis(100));
        // Frame 69990 is at 69990 × 33333 µs = 2332.98 s. The total shown is the last frame's
        // time, 69999 × 33333 µs = 2333.28 s.
        Phone.waitFor(() -> time().equals("2332.98s / 2333.28s"));
        // Decoding resumed at the sync frame before the target, not from elsewhere in the clip.
        assertTrue(Phone.Clip.samplesRead < 100);
    }

    @Test
    public void aRecordWhoseFilesAreMissingReturnsNoRecord() throws Exception {
        VideoLibrary.VideoRecord record = record(MANUAL_CLIP);
        // Only the .dat file is deleted; the clip file is left as it is.
        new File(library.getPrivateDir() + record.getDatName()).delete();
        Intent intent = new Intent().putExtra("TSTRecognition_data", record);
        // The activity is only created, because it must finish inside onCreate.
        Activity missing = Robolectric.buildActivity(ManualProcessingActivity.class, intent).create().get();

        assertTrue(missing.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(missing).getResultCode());
        // The result is still RESULT_OK, but it carries no record.
        assertNull(shadowOf(missing).getResultIntent().getParcelableExtra("TSTRecognition_data"));
    }
}
