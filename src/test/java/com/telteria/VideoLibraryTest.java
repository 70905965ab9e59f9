/*
 * Checks VideoLibrary against the files it keeps. A data-file name carries the recognition type,
 * the speed and the recording date, and is read back into a record. A speed shows in km/h or mph,
 * and records sort by type. A new record for the same video replaces the old one, and removal
 * works after the data folder is emptied. setUp starts the app before taking the library instance,
 * and the later tests count on the records present after that start.
 */
package com.telteria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoLibraryTest {

    /**
     * The undated-name case shows that a record's date is parsed from the video name in this
     * yyyyMMdd_HHmmss form.
     */
    private static final String VIDEO = "TSTVID_20240101_120000.mp4";

    private VideoLibrary library;
    private Date date;

    @Before
    public void setUp() throws Exception {
        Phone.startApp();
        library = VideoLibrary.getInstance();
        date = new SimpleDateFormat("yyyyMMdd_HHmmss").parse("20240101_120000");
    }

    @Test
    public void dataNamesCarryTheResultAndReadBack() {
        // Here the leading 1 is the manual type and 04250 carries 42.5, followed by the date;
        // building the name also creates that data file in the private folder.
        String name = library.buildDatName(VideoLibrary.RecognitionType.manual, date, 42.5f, false);
        assertEquals("104250_20240101_120000.dat", name);
        assertTrue(new File(library.getPrivateDir() + name).isFile());
        VideoLibrary.VideoRecord record = library.createRecord(VIDEO, name);
        assertEquals(VideoLibrary.RecognitionType.manual, record.getRecognitionType());
        assertEquals(42.5f, record.getSpeed(), 0.001f);
        assertEquals(date, record.getDate());

        VideoLibrary.VideoRecord unknown = library.createRecord(VIDEO, library.buildDatName(VideoLibrary.RecognitionType.auto, date, 12f, true));
        assertTrue(unknown.isSpeedUnknown());
        assertEquals(0f, unknown.getSpeed(), 0f);
        assertEquals(12f, unknown.getRawSpeed(), 0.001f);

        // Type 2 keeps no data file; an unknown type or an undated video gives no record.
        assertEquals("", library.createRecord(VIDEO, "204250_20240101_120000.dat").getDatName());
        assertNull(library.createRecord(VIDEO, "904250_20240101_120000.dat"));
        // The date part cannot be parsed, so no record is made, even with an empty data name.
        assertNull(library.createRecord("TSTVID_2024XXXX_120000.mp4", ""));
    }

    @Test
    public void speedsShowInTheChosenUnits() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        VideoLibrary.VideoRecord record = library.createRecord(VIDEO, library.buildDatName(VideoLibrary.RecognitionType.manual, date, 42.5f, false));
        // The stored speed is in metres per second: 42.5 × 3.6 gives 153 k/h, and 42.5 × about
        // 2.237 gives 95.07, shown as 95 mph.
        record.showSpeed(Color.BLUE, view, true);
        assertEquals("153 k/h", view.getText().toString());
        assertEquals(Color.BLUE, view.getCurrentTextColor());
        record.showSpeed(Color.BLUE, view, false);
        assertEquals("95 mph", view.getText().toString());

        VideoLibrary.VideoRecord unknown = library.createRecord(VIDEO, library.buildDatName(VideoLibrary.RecognitionType.auto, date, 42.5f, true));
        unknown.showSpeed(Color.BLUE, view, true);
        assertEquals(view.getContext().getString(R.string.speedNA), view.getText().toString());
        assertFalse(view.getCurrentTextColor() == Color.BLUE);
    }

    @Test
    public void recordsSortByTypeAndAReplacedRecordDropsItsOldData() throws Exception {
        // This video has no data file, and after reload it sorts last, behind the auto record and
        // then the manual one.
        new File(library.getMoviesDir(), VIDEO).createNewFile();
        library.reload();
        List<VideoLibrary.VideoRecord> byType = library.getRecordings(VideoLibrary.SortOrder.byRecognitionType);
        assertEquals(VideoLibrary.RecognitionType.auto, byType.get(0).getRecognitionType());
        assertEquals(VideoLibrary.RecognitionType.manual, byType.get(1).getRecognitionType());
        assertEquals(VIDEO, byType.get(2).getFileName());

        VideoLibrary.VideoRecord old = byType.get(1);
        // Type and date match the old record, so only the speed part of the name can differ from
        // the old data name.
        String name = library.buildDatName(VideoLibrary.RecognitionType.manual, old.getDate(), 40f, false);
        library.addRecord(library.createRecord(old.getFileName(), name));
        assertEquals(3, library.getCount());
        assertFalse(new File(library.getPrivateDir() + old.getDatName()).exists());
        assertEquals(40f, library.getRecordings(VideoLibrary.SortOrder.byRecognitionType).get(1).getSpeed(), 0.001f);
    }

    @Test
    public void removingARecordWithoutDataKeepsTheEmptiedDataFolder() {
        // Once every data file is gone, removeRecord below works on records whose data no longer
        // exists.
        for (File data : new File(library.getPrivateDir()).listFiles()) {
            assertTrue(data.delete());
        }
        library.reload();
        library.removeRecord(library.getRecordings(VideoLibrary.SortOrder.byDate).get(0));
        assertEquals(1, library.getCount());
        // buildDatName writes into the private folder, as the first test checks; here it runs
        // after that folder was emptied and a record was removed.
        assertEquals("104250_20240101_120000.dat", library.buildDatName(VideoLibrary.RecognitionType.manual, date, 42.5f, false));
    }
}
