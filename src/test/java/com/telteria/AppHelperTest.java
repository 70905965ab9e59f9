/*
 * Runs Robolectric tests on AppHelper. CourtGeometry is checked for how it fits a 16:9 picture to
 * a given screen size, where it places that picture and which camcorder profile and quality level
 * it picks. SpeedException is checked for mapping integer codes to reasons and event kinds, and
 * the intrinsics store for how it round-trips a matrix. Back-camera and profile state come from
 * Phone and ShadowCamcorderProfile, so each test sets them up itself before building a geometry.
 */
package com.telteria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Point;
import android.media.CamcorderProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;

@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {

    @Test
    public void theGeometryFitsA16By9PictureAndPicksTheRecordingProfile() {
        // Before any camera is added, the geometry has camera id -1 and a preview width of 0.
        AppHelper.CourtGeometry none = new AppHelper.CourtGeometry(1280, 720);
        assertEquals(-1, none.cameraId);
        assertEquals(0, none.getWidth(Proxy.PlaybackSource.CameraPreview));

        Phone.addBackCamera();
        // A height of 1080 gives a 16:9 width of 1920, and (2160 - 1920) / 2 = 120 centres it,
        // hence the origin (120, 0).
        AppHelper.CourtGeometry wide = new AppHelper.CourtGeometry(2160, 1080);
        assertEquals(1920, wide.fittedWidth);
        assertEquals(1080, wide.fittedHeight);
        assertEquals(new Point(120, 0), wide.getCenteredOrigin());
        assertEquals(CamcorderProfile.QUALITY_1080P, wide.profile);
        assertEquals(5, wide.qualityLevel);

        // A width of 1080 gives 1080 * 9 / 16 = 607.5, and the expected height is 608.
        AppHelper.CourtGeometry tall = new AppHelper.CourtGeometry(1080, 1920);
        assertEquals(608, tall.fittedHeight);
        assertEquals(new Point(0, 1264), tall.getBottomOrigin());
        assertEquals(CamcorderProfile.QUALITY_720P, tall.profile);
        assertEquals(1, tall.qualityLevel);

        AppHelper.CourtGeometry middle = new AppHelper.CourtGeometry(1600, 900);
        assertEquals(3, middle.qualityLevel);
        assertEquals(1280, middle.getWidth(Proxy.PlaybackSource.FileProcessing));
        assertEquals(0, middle.getHeight(Proxy.PlaybackSource.FilePreview));
    }

    @Test
    public void aCameraWithOnlyOneOfTheTwoProfilesRecordsWithThatOne() {
        Phone.addBackCamera();
        // Both profiles are fetched before the reset, so each can be registered again on its own.
        CamcorderProfile p720 = CamcorderProfile.get(0, CamcorderProfile.QUALITY_720P);
        CamcorderProfile p1080 = CamcorderProfile.get(0, CamcorderProfile.QUALITY_1080P);

        ShadowCamcorderProfile.reset();
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, p720);
        // This screen picks 1080P when both profiles exist, but with only 720P registered it
        // records in 720P; the tall screen below is the reverse case.
        assertEquals(CamcorderProfile.QUALITY_720P, new AppHelper.CourtGeometry(2160, 1080).profile);

        ShadowCamcorderProfile.reset();
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_1080P, p1080);
        assertEquals(CamcorderProfile.QUALITY_1080P, new AppHelper.CourtGeometry(1080, 1920).profile);
    }

    @Test
    public void speedErrorCodesMapInOrderAndTheRestCantBeCalculated() {
        AppHelper.SpeedException.SpeedErrorReason[] reasons = AppHelper.SpeedException.SpeedErrorReason.values();
        // Codes 0 to 12 index SpeedErrorReason.values() in declaration order, and each reason's
        // event kind has the same name. The out-of-range codes 13 and -1 fall back to
        // speedCantBeCalculated.
        for (int code = 0; code <= 12; code++) {
            assertEquals(reasons[code], new AppHelper.SpeedException(code).getReason());
            assertEquals(reasons[code].name(), new AppHelper.SpeedException(code).getEventKind().name());
        }
        assertEquals(AppHelper.SpeedException.SpeedErrorReason.speedCantBeCalculated, new AppHelper.SpeedException(13).getReason());
        assertEquals(Analytics.EventKind.speedCantBeCalculated, new AppHelper.SpeedException(-1).getEventKind());
    }

    @Test
    public void onlyNineStoredIntrinsicsLoad() {
        // AppHelper is initialised with a screen size before anything is saved.
        AppHelper.init(RuntimeEnvironment.getApplication(), 1280, 720);
        float[] intrinsics = {1108.5f, 0, 640, 0, 1100.25f, 360, 0, 0, 1};
        AppHelper.saveIntrinsics(intrinsics);
        // A delta of 0 means all nine floats must survive exactly.
        assertArrayEquals(intrinsics, AppHelper.loadIntrinsics(), 0f);
        // Saving three values replaces the earlier nine, and loading then gives null instead of
        // the old matrix.
        AppHelper.saveIntrinsics(new float[]{1, 2, 3});
        assertNull(AppHelper.loadIntrinsics());
    }
}
