/*
 * Holds process-wide state and shared helpers for the rest of the app. init stores the application
 * context and builds one CourtGeometry from the screen size. loadThumbnail, saveIntrinsics and
 * loadIntrinsics read that stored context, so init must run before any of them. CourtGeometry fits
 * a 16:9 area into the screen and chooses a back camera, a recording profile and a quality level.
 * SpeedException turns an integer code returned by native speed calculation into a reason, an
 * analytics event kind and a message. QuickTipsDlg shows a tips dialog that the user can switch
 * off through a boolean preference, and the static billing fields are filled in by SplashActivity.
 */
package com.telteria;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.telteria.purchaseUtils.IabHelper;
import com.telteria.purchaseUtils.Purchase;
import com.telteria.purchaseUtils.SkuDetails;

public class AppHelper {

    public static Context appContext = null;
    public static CourtGeometry geometry = null;

    public enum ThumbSize {
        main,
        list
    }

    /**
     * Returns null when the file can't be opened, has no frame, or any retriever call throws,
     * because those exceptions are swallowed. A negative time lets MediaMetadataRetriever return
     * any frame it considers representative. A frame is found only after init has set appContext,
     * since the dimension lookups use it.
     */
    public static Bitmap loadThumbnail(String path, ThumbSize thumbSize) {
        Bitmap result = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            result = retriever.getFrameAtTime(-1);
        } catch (Exception ex) {
        } finally {
            try {
                // Release sits in finally so the retriever is freed even when setDataSource or
                // frame extraction fails; an error during release is also ignored.
                retriever.release();
            } catch (Exception ex) {
            }
        }

        if(result != null) {
            Point neededSize;
            if (thumbSize == ThumbSize.list) {
                neededSize = new Point(appContext.getResources().getDimensionPixelSize(R.dimen.list_thumb_width), appContext.getResources().getDimensionPixelSize(R.dimen.list_thumb_height));
            } else {
                neededSize = new Point(appContext.getResources().getDimensionPixelSize(R.dimen.main_thumb_width), appContext.getResources().getDimensionPixelSize(R.dimen.main_thumb_height));
            }

            int currentWidth = result.getWidth();
            int currentHeight = result.getHeight();

            // Only the width ratio is used, so the result has the target width and keeps the
            // frame's own aspect, and the target height is never applied. For example, a 1920x1080
            // frame with a 320 px target width gives a ratio of 0.1667 and a 320x180 bitmap.
            float widthRatio = (float)neededSize.x/currentWidth;

            result = Bitmap.createScaledBitmap(result, Math.round(currentWidth*widthRatio), Math.round(currentHeight*widthRatio), true);
        }

        return result;
    }

    /**
     * Every size is computed once in the constructor and kept in final fields, so a new instance
     * is needed if the screen size changes.
     */
    public static class CourtGeometry {
        public final int screenWidth;
        public final int screenHeight;

        public final int fittedWidth;
        public final int fittedHeight;

        public final int cameraId;

        private final int previewWidth;
        private final int previewHeight;
        private final int processWidth;
        private final int processHeight;

        public final int profile;
        public final int qualityLevel;

        /**
         * The 1280x720 size serves as the preview and processing resolution and as the first
         * fitted-width threshold; 1920 is the second threshold.
         */
        final int targetWidth = 1280;
        final int targetHeight = 720;

        final int maxWidth = 1920;
        final int maxHeight = 1080;

        private float aspectRatio = (float)16/9;

        /**
         * Scans cameras in index order and returns the first back-facing one, or -1 when the
         * device has none.
         */
        private static int findBackCameraId() {
            for(int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.CameraInfo ci = new Camera.CameraInfo();
                Camera.getCameraInfo(i, ci);
                if(ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Gives the preview width for CameraPreview, the processing width for FileProcessing, and
         * 0 for any other source. getHeight works the same way.
         */
        public int getWidth(Proxy.PlaybackSource source) {
            return source == Proxy.PlaybackSource.CameraPreview ? previewWidth :
                    (source == Proxy.PlaybackSource.FileProcessing ? processWidth : 0);
        }

        /**
         * Top-left corner of the fitted area centred on the screen. On a 2340x1080 screen the
         * fitted area is 1920x1080, so the origin is (210, 0).
         */
        public Point getCenteredOrigin() {
            return new Point((screenWidth - fittedWidth)/2, (screenHeight - fittedHeight)/2);
        }

        public int getHeight(Proxy.PlaybackSource source) {
            return source == Proxy.PlaybackSource.CameraPreview ? previewHeight :
                    (source == Proxy.PlaybackSource.FileProcessing ? processHeight : 0);
        }

        /**
         * Same x as the centred origin, with y at the bottom edge of the fitted area; for
         * 2340x1080 this is (210, 1080).
         */
        public Point getBottomOrigin() {
            return new Point((screenWidth - fittedWidth)/2, (screenHeight - fittedHeight)/2 + fittedHeight);
        }

        public CourtGeometry(int screenWidth, int screenHeight) {
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;

            // Whichever screen side would overflow 16:9 limits the fit. For 2340x1080, 2340/1.778
            // is 1316 > 1080, so the height is kept at 1080 and the width becomes 1920. For
            // 1080x1920, 607.5 is not > 1920, so the width is kept at 1080 and the height rounds
            // to 608.
            if((screenWidth/aspectRatio) > screenHeight) {
                fittedHeight = screenHeight;
                fittedWidth = Math.round(fittedHeight * aspectRatio);
            } else {
                fittedWidth = screenWidth;
                fittedHeight =  Math.round(fittedWidth /aspectRatio);
            }

            // With no back camera, or further down with neither a 720p nor a 1080p profile, every
            // camera-dependent field is 0, and getWidth and getHeight then return 0 for both
            // sources.
            cameraId = findBackCameraId();
            if(cameraId == -1) {
                profile = 0;
                previewWidth = 0;
                previewHeight = 0;
                processWidth = 0;
                processHeight = 0;
                qualityLevel = 0;
            } else {
                // Profile support is checked for the chosen back camera only, not for the device
                // as a whole.
                boolean p720p = CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_720P);
                boolean p1080p = CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_1080P);

                if(!p720p && !p1080p) {
                    profile = 0;
                    previewWidth = 0;
                    previewHeight = 0;
                    processWidth = 0;
                    processHeight = 0;
                    qualityLevel = 0;
                } else {
                    // Preview and processing always use 1280x720. Only the recording profile and
                    // qualityLevel depend on fitted width. Below 1280 gives 720p if available,
                    // otherwise 1080p, at level 1. Below 1920 gives 1080p if available, otherwise
                    // 720p, at level 3. Wider does the same at level 5.
                    if (fittedWidth < targetWidth) {
                        profile = p720p ? CamcorderProfile.QUALITY_720P : CamcorderProfile.QUALITY_1080P;
                        previewWidth = targetWidth;
                        previewHeight = targetHeight;

                        processWidth = targetWidth;
                        processHeight = targetHeight;

                        qualityLevel = 1;
                    } else if (fittedWidth < maxWidth) {
                        profile = p1080p ? CamcorderProfile.QUALITY_1080P : CamcorderProfile.QUALITY_720P;
                        previewWidth = targetWidth;
                        previewHeight = targetHeight;

                        processWidth = targetWidth;
                        processHeight = targetHeight;

                        qualityLevel = 3;
                    } else {
                        profile = p1080p ? CamcorderProfile.QUALITY_1080P : CamcorderProfile.QUALITY_720P;
                        previewWidth = targetWidth;
                        previewHeight = targetHeight;

                        processWidth = targetWidth;
                        processHeight = targetHeight;

                        qualityLevel = 5;
                    }
                }
            }
        }
    }

    /**
     * Unchecked, so native speed calculations can raise it through methods that don't declare it.
     */
    public static class SpeedException extends RuntimeException {

        public SpeedException(int exceptionCode) {
            setReason(exceptionCode);
        }

        public enum SpeedErrorReason {
            touchPointIsOutsideBox,
            touchPointServeToBase,
            touchPointServeToNet,
            touchPointCantBeCalculated,
            matchFrameDoesNotExist,
            matchFrameIsLastFrame,
            notEnoughRecognizedReceiversFrames,
            notEnoughProcessedReceiversFrames,
            notEnoughRecognizedServersFrames,
            notEnoughProcessedServersFrames,
            notEnoughFramesForFinalSpeedCalculation,
            notEnoughFramesForAccelerationCalculation,
            manualRecognitionFramesAreInvalid,
            speedCantBeCalculated
        }

        SpeedErrorReason reason;
        int messageResId;

        /**
         * Codes 0 to 12 map in order to the first thirteen reasons; for example, 7 gives
         * notEnoughProcessedReceiversFrames. Any other code, including negatives, falls back to
         * speedCantBeCalculated. The message resource is the same for every code, so only reason
         * and event kind tell the cases apart.
         */
        private void setReason(int exceptionCode) {
            messageResId = R.string.cte_speedCantBeCalculated;
            switch (exceptionCode) {
                case 0:
                    reason = SpeedErrorReason.touchPointIsOutsideBox;
                    break;
                case 1:
                    reason = SpeedErrorReason.touchPointServeToBase;
                    break;
                case 2:
                    reason = SpeedErrorReason.touchPointServeToNet;
                    break;
                case 3:
                    reason = SpeedErrorReason.touchPointCantBeCalculated;
                    break;
                case 4:
                    reason = SpeedErrorReason.matchFrameDoesNotExist;
                    break;
                case 5:
                    reason = SpeedErrorReason.matchFrameIsLastFrame;
                    break;
                case 6:
                    reason = SpeedErrorReason.notEnoughRecognizedReceiversFrames;
                    break;
                case 7:
                    reason = SpeedErrorReason.notEnoughProcessedReceiversFrames;
                    break;
                case 8:
                    reason = SpeedErrorReason.notEnoughRecognizedServersFrames;
                    break;
                case 9:
                    reason = SpeedErrorReason.notEnoughProcessedServersFrames;
                    break;
                case 10:
                    reason = SpeedErrorReason.notEnoughFramesForFinalSpeedCalculation;
                    break;
                case 11:
                    reason = SpeedErrorReason.notEnoughFramesForAccelerationCalculation;
                    break;
                case 12:
                    reason = SpeedErrorReason.manualRecognitionFramesAreInvalid;
                    break;
                default:
                    reason = SpeedErrorReason.speedCantBeCalculated;
            }
        }

        public SpeedErrorReason getReason() {
            return reason;
        }

        /**
         * Looks up the analytics kind by the reason's constant name. Every SpeedErrorReason name
         * must therefore also exist in Analytics.EventKind, or valueOf throws
         * IllegalArgumentException.
         */
        public Analytics.EventKind getEventKind() {
            return Analytics.EventKind.valueOf(reason.name());
        }

        public String getMessage(Resources resources) {
            return resources.getString(messageResId);
        }
    }

    /**
     * Checked exception; CourtSession's constructor throws it when native loading returns no
     * handle.
     */
    public static class ProcessingException extends Exception {
        public ProcessingException(String message) {

        }
    }

    /**
     * On API 19 and later IMMERSIVE_STICKY is added, so bars revealed by a swipe hide again by
     * themselves. Older versions get the same flags without it. The flags can be lost when a
     * dialog appears or the activity resumes, which is why dismiss listeners and onResume call
     * this again.
     */
    @TargetApi(19)
    public static void enterImmersiveMode(View decorView) {
        int flags;
        if (Build.VERSION.SDK_INT >= 19)
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        else
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(flags);
    }

    /**
     * Replaces any earlier context and geometry; SplashActivity calls it with the real screen
     * size, including areas under system bars.
     */
    public static void init(Context context, int screenWidth, int screenHeight) {
        appContext = context;
        geometry = new CourtGeometry(screenWidth, screenHeight);
    }

    public static class QuickTipsDlg {

        /**
         * The preference named by prefKey becomes true only when the box is ticked and OK is
         * tapped. Dismissing the dialog another way leaves the tips to appear again next time. The
         * inflated layout must contain a CheckBox with id quickTipsDlgCheckBox, or the OK handler
         * fails on a null view.
         */
        public static void show(final Activity parentActivity, final String prefKey, int layoutId, String title, final boolean hideNavigationBar) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(parentActivity);
            boolean dontShow = pref.getBoolean(prefKey, false);

            if(!dontShow) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(parentActivity);
                dialogBuilder.setTitle(title);
                LayoutInflater inflater = (LayoutInflater) dialogBuilder.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialog = inflater.inflate(layoutId, null);
                final CheckBox checkBox = dialog.findViewById(R.id.quickTipsDlgCheckBox);
                dialogBuilder.setView(dialog);
                dialogBuilder.setPositiveButton(R.string.dlgOK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(checkBox.isChecked()) {
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putBoolean(prefKey, true);
                            // commit writes synchronously, so the flag is on disk before the
                            // dialog closes.
                            editor.commit();
                        }
                    }
                });
                dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Restores immersive mode after the dialog, but only for callers that
                        // asked for a hidden navigation bar.
                        if(hideNavigationBar)
                            AppHelper.enterImmersiveMode(parentActivity.getWindow().getDecorView());

                    }
                });
                dialogBuilder.show();
            }
        }

        /**
         * Same behaviour with the default tips title read from resources.
         */
        public static void show(final Activity parentActivity, final String prefKey, int layoutId, final boolean hideNavigationBar) {
            String alertTitle = parentActivity.getResources().getString(R.string.quickTipsDlgTitle);
            show(parentActivity, prefKey, layoutId, alertTitle, hideNavigationBar);
        }
    }

    public static void logEvent(boolean debug, String tag, String event) {
    }

    /**
     * Set during splash start-up: purchase is non-null only when the inventory query found the
     * premium item with state 0. CourtProcessor passes purchase != null to native speed
     * calculation.
     */
    public static IabHelper iabHelper = null;
    public static Purchase purchase = null;
    public static SkuDetails skuDetails = null;

    /**
     * Joins the values with '|' and no trailing separator, so [1.0, 2.5] is stored as "1.0|2.5".
     * An empty array stores an empty string, which loadIntrinsics treats as nothing saved.
     */
    public static void saveIntrinsics(float[] intrinsics) {
        String strValue = "";
        for(int i=0; i<intrinsics.length; i++) {
            strValue += Float.toString(intrinsics[i]);
            if(i < intrinsics.length-1)
                strValue += "|";
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("CamData_intrinsics_prefs", strValue);
        editor.commit();
    }

    /**
     * Returns null when nothing is stored or the stored string does not split into exactly nine
     * parts. A part that is not a valid float makes Float.parseFloat throw NumberFormatException.
     */
    public static float[] loadIntrinsics() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        String strValue = pref.getString("CamData_intrinsics_prefs", "");
        float[] result = null;
        if(!strValue.isEmpty()) {
            // The pipe is escaped because split takes a regular expression, in which a bare |
            // would match the empty string.
            String[] vals = strValue.split("\\|");
            if(vals.length == 9) {
                result = new float[9];
                for (int i = 0; i < vals.length; i++)
                    result[i] = Float.parseFloat(vals[i]);
            }
        }
        return result;
    }
}
