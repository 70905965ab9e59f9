/*
 * Tests of the launcher screen. The first start fills the library with the two sample recordings
 * and opens the main screen, and a later start removes files that no record names. Refusing or
 * cancelling the permission request closes the app without starting anything. The permission tests
 * build SplashActivity directly and not through Phone.startApp, so nothing is granted and the
 * screen first explains itself in a dialog.
 */
package com.telteria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void theFirstRunFillsTheLibraryWithTheSamplesAndOpensTheMainScreen() throws Exception {
        assertEquals(MainActivity.class.getName(), Phone.startApp().getComponent().getClassName());

        VideoLibrary library = VideoLibrary.getInstance();
        List<VideoLibrary.VideoRecord> records = library.getRecordings(VideoLibrary.SortOrder.byDate);
        assertEquals(2, records.size());
        // The samples are listed newest first: the manual one dated 154624, then the one dated
        // 154602.
        assertEquals("103768_20150726_154624.dat", records.get(0).getDatName());
        assertEquals(VideoLibrary.RecognitionType.manual, records.get(0).getRecognitionType());
        assertEquals("003834_20150726_154602.dat", records.get(1).getDatName());
        // The automatic sample's raw speed is 38.34 m/s.
        assertEquals(38.34f, records.get(1).getRawSpeed(), 0.001f);

        // A file that no record names is removed on the next start.
        File stray = new File(library.getPrivateDir(), "stray.txt");
        assertTrue(stray.createNewFile());
        // The second start runs the clean-up and must leave both sample records.
        Phone.startApp();
        assertFalse(stray.exists());
        assertEquals(2, library.getCount());
        assertEquals(2, library.getFileCount());
    }

    @Test
    public void refusingThePermissionsClosesTheApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle(Duration.ZERO);
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        // These are the same three permissions that Phone.startApp grants.
        assertEquals(3, asked.length);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());

        int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // All three permissions are refused.
        splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode, asked, refused);
        // Three seconds covers the screen's delayed work, so the assert below would fail if the
        // screen went on.
        Phone.idle(Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void cancellingThePermissionDialogClosesTheApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowDialog.getLatestDialog().cancel();
        Phone.idle(Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());
        // Cancelling the dialog closes the app before any permission is requested.
        assertNull(shadowOf(splash).getLastRequestedPermission());
    }
}
