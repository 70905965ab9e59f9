/*
 * Robolectric tests of the recordings list screen: the sort order kept across a restart, the
 * thumbnail on a recycled row, and deleting checked rows. setUp starts the app through
 * Phone.startApp, which leaves the two sample recordings in the library, then adds a third
 * recording and opens the screen. Each test drives the screen through menu clicks and dialogs and
 * reads the rows back as VideoRecord file names. tearDown destroys whichever controller open()
 * built last, so a test that reopens the screen must do it through open().
 */
package com.telteria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ActionMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FilesListActivityTest {

    /**
     * Choice 0 of the sort dialog puts NEWEST, FASTER, OLDEST in this order (fastest first).
     * Choice 1 swaps the two samples, so the names describe the speed order and not the date of
     * each sample.
     */
    private static final String NEWEST = "TSTVID_20240101_120000.mp4";
    private static final String FASTER = "TSTVID_20150726_154602.mp4";
    private static final String OLDEST = "TSTVID_20150726_154624.mp4";

    private ActivityController<FilesListActivity> controller;
    private FilesListActivity activity;
    private VideoLibrary library;

    @Before
    public void setUp() throws Exception {
        Phone.startApp();
        library = VideoLibrary.getInstance();
        // A third recording, the newest and the fastest: manual, 50 m/s.
        new File(library.getMoviesDir(), NEWEST).createNewFile();
        // The .dat file carries the same date and time as the clip above, and the existing comment
        // gives its type and speed.
        new File(library.getPrivateDir(), "105000_20240101_120000.dat").createNewFile();
        // Reloading reads in the two files created after the start, so that the screen opens with
        // three rows.
        library.reload();
        open();
    }

    @After
    public void tearDown() {
        // This is the controller of the last open(), which is the reopened screen in the restart
        // test.
        controller.pause().stop().destroy();
    }

    private void open() {
        controller = Robolectric.buildActivity(FilesListActivity.class).setup();
        activity = controller.get();
    }

    private ListView list() {
        return activity.getListView();
    }

    private String row(int position) {
        return ((VideoLibrary.VideoRecord) list().getItemAtPosition(position)).getFileName();
    }

    /** The height of the picture a row shows: its recording's thumbnail or the placeholder. */
    private static int thumbnailHeight(View row) {
        // The casts expect the row's image view to hold a BitmapDrawable; both the thumbnail and
        // the placeholder must keep this so the heights can be compared.
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.fvImage)).getDrawable()).getBitmap().getHeight();
    }

    private void sortBy(int choice) {
        // This opens the sort dialog through the options menu and clicks its item by index, which
        // is the order in which the choices are listed.
        shadowOf(activity).clickMenuItem(R.id.flMenuSortBy);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(choice);
    }

    @Test
    public void theChosenSortOrderIsKeptAfterARestart() {
        // Speed order: 50 m/s for NEWEST, then the two samples.
        sortBy(0);
        assertEquals(NEWEST, row(0));
        assertEquals(FASTER, row(1));
        assertEquals(OLDEST, row(2));
        // By date, the sample dated 154624 comes before the one dated 154602.
        sortBy(1);
        assertEquals(OLDEST, row(1));
        sortBy(0);

        // The screen is destroyed and a fresh instance is built, so the order checked next must
        // come from a stored setting and not from state held in the activity.
        controller.pause().stop().destroy();
        open();
        assertEquals(FASTER, row(1));
        assertEquals(OLDEST, row(2));
    }

    @Test
    public void aRecycledRowBoundBackToItsRecordingShowsThatRecordingsThumbnail() throws Exception {
        // Both frames are 320 wide, and the thumbnails come back at 54 and 72 px high. That is 180
        // × 0.3 and 240 × 0.3, so each height tells which recording a row shows.
        ShadowMediaMetadataRetriever.addFrame(library.getMoviesDir() + row(0), -1, Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
        ShadowMediaMetadataRetriever.addFrame(library.getMoviesDir() + row(1), -1, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        ListAdapter adapter = activity.getListAdapter();
        View other = adapter.getView(1, null, list());
        // Thumbnails are loaded off the main thread, so waitFor runs the looper until the image
        // has been set.
        Phone.waitFor(() -> thumbnailHeight(other) == 72);
        View row = adapter.getView(0, null, list());
        Phone.waitFor(() -> thumbnailHeight(row) == 54);

        // Scrolling puts the row on the second recording, whose thumbnail is cached, and back.
        adapter.getView(1, row, list());
        assertEquals(72, thumbnailHeight(row));
        // Binding the row back must show 54 again and not keep 72 from its previous binding.
        adapter.getView(0, row, list());
        assertEquals(54, thumbnailHeight(row));
    }

    private void deleteChecked(int... positions) {
        shadowOf(activity).clickMenuItem(R.id.flMenuSelect);
        // The select menu item puts the list into choice mode and shows the select-all panel,
        // which is checked before any row is clicked.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fvSelectAllPanel).getVisibility());
        for (int position : positions) {
            // In choice mode each click toggles the row's check and opens the list's action mode.
            list().performItemClick(null, position, list().getItemIdAtPosition(position));
        }
        // The action mode is read from the ListView's private field because the test has no other
        // handle on it.
        ActionMode mode = ReflectionHelpers.getField(list(), "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.flMcMenuDeleteItem, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // This runs the work posted after the confirmation, so the list and the empty view are up
        // to date before the asserts.
        Phone.idle(Duration.ZERO);
    }

    @Test
    public void deletingTheCheckedRowsRemovesTheirFiles() {
        VideoLibrary.VideoRecord newest = (VideoLibrary.VideoRecord) list().getItemAtPosition(0);
        VideoLibrary.VideoRecord second = (VideoLibrary.VideoRecord) list().getItemAtPosition(1);
        deleteChecked(0, 1);

        for (VideoLibrary.VideoRecord gone : new VideoLibrary.VideoRecord[]{newest, second}) {
            assertFalse(new File(library.getMoviesDir(), gone.getFileName()).exists());
            assertFalse(new File(library.getPrivateDir(), gone.getDatName()).exists());
        }
        // Footer views are part of the adapter's count, so they are subtracted to count only the
        // recordings.
        assertEquals(1, list().getAdapter().getCount() - list().getFooterViewsCount());
        assertEquals(FASTER, row(0));
        assertEquals(View.GONE, activity.findViewById(R.id.fvEmptyView).getVisibility());

        // Deleting the last recording empties the library and must bring back the empty view.
        deleteChecked(0);
        assertEquals(0, library.getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fvEmptyView).getVisibility());
    }
}
