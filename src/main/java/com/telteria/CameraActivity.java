/*
 * Records a short video clip from the camera while a separate sampling thread feeds preview frames
 * into court recognition. onCreate opens and configures the camera in openCamera, which also saves
 * an intrinsic matrix and picks a frame rate. It then starts the "SamplingSurface" thread. That
 * thread creates a FrameSampler, routes its texture into the camera preview through a Runnable
 * posted to the UI thread, and loops calling onSurfaceTextureUpdated, which passes every second or
 * third frame to courtTracker for drawing on courtView. A confirmed tap starts recording only when
 * the latest frame was recognised, and a handler countdown or a second tap finishes it. The
 * recording and recognitionValid flags are volatile because both threads use them, and onPause
 * tears everything down and finishes the activity.
 */
package com.telteria;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CameraActivity extends Activity implements MediaRecorder.OnInfoListener,
        SurfaceHolder.Callback, TextureView.SurfaceTextureListener {

    /**
     * Fed by onTouchEvent through gestureDetector; turns a confirmed single tap into either
     * starting or finishing a recording.
     */
    class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            // Returning true on down lets the detector go on tracking the gesture, so it can
            // report onSingleTapConfirmed.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // The start branch runs only when idle and not finished; any other tap goes to
            // finishRecording, which does nothing once finished is set.
            if (!recording && !finished) {
                // should start recording
                if (recognitionValid) {
                    // startRecording only prepares the recorder, so start() is called here only
                    // when prepare succeeded; on failure the preview is already restarted and
                    // recording stays false.
                    recording = startRecording();
                    if (recording) {
                        recorder.start();
                        // The limit in seconds is stored as a string preference with "7" as
                        // default and parsed here, each time a recording starts.
                        recordingLimit = Integer.parseInt(PreferenceManager
                                .getDefaultSharedPreferences(CameraActivity.this)
                                .getString("PREFKEY_RECORDINGLIMIT", "7"));
                        updateInfo(recordingLimit);
                        countdownTask = new Runnable() {
                            // Each recording gets a new Runnable whose counter starts from the
                            // limit read just above.
                            private int remaining = recordingLimit;

                            @Override
                            public void run() {
                                // If recording was cleared meanwhile (back press, recorder info,
                                // second tap), the task neither updates the label nor reschedules
                                // itself.
                                if (recording) {
                                    --remaining;
                                    updateInfo(remaining);
                                    // Example with limit 7: the ticks show 6, 5, … 1, and the
                                    // seventh tick reaches 0 and calls finishRecording about seven
                                    // seconds after start.
                                    if (remaining > 0) {
                                        handler.postDelayed(countdownTask, 1000);
                                    } else {
                                        finishRecording();
                                    }
                                }
                            }
                        };
                        handler.postDelayed(countdownTask, 1000);
                    }
                }
            } else {
                // should finish recording
                finishRecording();
            }
            return true;
        }
    }

    private final boolean debug = false;
    private Camera camera = null;
    private MediaRecorder recorder = null;
    /**
     * Shared by both threads: frames are processed on the sampling thread, initProcessing runs in
     * surfaceCreated, and stop and release run in releaseResources.
     */
    private CourtProcessor courtTracker = new CourtProcessor(false, 15, 50);
    private SurfaceView courtView = null;
    private GestureDetector gestureDetector = null;
    /**
     * Starts at -1 so the first sampled frame counts as 0, which passes the modulo check in
     * onSurfaceTextureUpdated.
     */
    private int frameCount = -1;
    /**
     * Counts only frames actually handed to courtTracker, also starting at -1 so the first is 0.
     */
    private int recognitionFrame = -1;
    private int recordingLimit;
    /**
     * File of the current recording; onBackPressed clears it after scheduling its own deletion.
     */
    private String outputPath = "";
    /**
     * Whole frames per second chosen in openCamera, never above 30, used by the recorder.
     */
    private int frameRate = 0;
    /**
     * Volatile because the sampling thread reads it to pick the source, the processing interval
     * and the ratio matrix.
     */
    private volatile boolean recording = false;
    /**
     * Set once by finishRecording so the result is stored and finish() called only once.
     */
    private boolean finished;
    private volatile boolean recognitionValid = false;
    /**
     * Sentinel for updateInfo that forces the recognition label to be rewritten whatever the
     * cached tag says.
     */
    private final int resetMarker = -456;
    private int defaultTextColor;
    private boolean needsAutoFocus = false;

    private Thread samplingThread = null;
    /**
     * Written on the sampling thread and read on the UI thread by releaseResources and the posted
     * preview Runnable.
     */
    private volatile FrameSampler frameSampler = null;
    /**
     * Bound to the looper of the thread that constructs the activity; the countdown, label updates
     * and camera setup are posted here.
     */
    private Handler handler = new Handler();
    private Runnable countdownTask = null;
    private TextView infoView = null;

    /**
     * Releases all camera resources (takes care of recording too)
     */
    private void releaseResources() {
        AppHelper.logEvent(debug, "CameraActivity", "releaseResources()");
        // Captured before stopRecording clears the flag, so only a recording cut off by this
        // teardown loses its file.
        boolean deleteFile = recording;
        stopRecording();
        // Covers the case where recorder.stop threw inside stopRecording and its restartPreview
        // was skipped, leaving the camera unlocked.
        restartPreview();
        releaseCamera();
        courtTracker.stop();
        // The thread may not have created the sampler yet, or may have released it; the
        // interrupt ends its sleep or wait all the same.
        FrameSampler sampler = frameSampler;
        if (sampler != null) {
            sampler.stop();
        }
        // The thread is interrupted and joined before courtTracker.release, so no processFrame
        // call can still be running while the tracker is released.
        samplingThread.interrupt();
        try {
            // Waits for the sampling thread's finally block to release the sampler.
            samplingThread.join();            // implicit memory barrier
        } catch (Exception e) { }

        courtTracker.release();
        if (deleteFile) {
            (new File(outputPath)).delete();
        }
    }

    /**
     * While recording, shows the seconds left. Otherwise it rewrites the recognition label only
     * when recognitionValid differs from the Boolean cached in the view's tag, or when given
     * resetMarker, so unchanged frames leave the text alone.
     */
    private void updateInfo(int value) {
        if (recording) {
            infoView.setText(getResources().getString(R.string.cameraActRecording, value));
            infoView.setTextColor(defaultTextColor);
        } else if ((Boolean)infoView.getTag() != recognitionValid || value == resetMarker) {
            infoView.setTag(recognitionValid);
            infoView.setText(recognitionValid ?
                    R.string.cameraActRcgnValid :
                    R.string.cameraActRcgnInvalid);
            infoView.setTextColor(recognitionValid ?
                    defaultTextColor :
                    getResources().getColor(android.R.color.holo_orange_dark));
        }
    }

    private void openCamera() {
        // A cameraId of -1 or a failed open leaves camera null, which the posted preview Runnable
        // checks before using it.
        if (AppHelper.geometry.cameraId == -1) {
            return;
        }

        try {
            camera = Camera.open(AppHelper.geometry.cameraId);
        } catch (Exception e) {
            camera = null;
            e.printStackTrace();
            return;
        }



        // Adjust camera preview orientation

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(AppHelper.geometry.cameraId, cameraInfo);

        // calculate camera rotation
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        // Example: sensor orientation 90 with display rotation 90 gives (90-90+360)%360 = 0, and
        // with rotation 0 it gives 90; the +360 keeps the value non-negative before the modulo.
        int angle = (cameraInfo.orientation - degrees + 360) % 360;
        camera.setDisplayOrientation(angle);


        // set camera parameters

        Camera.Parameters cameraParams = camera.getParameters();
        cameraParams.setRecordingHint(true);

        // Without continuous video focus, a single autoFocus is requested once the preview starts.
        if (cameraParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else {
            needsAutoFocus = true;
        }

        if (cameraParams.isVideoStabilizationSupported()) {
            cameraParams.setVideoStabilization(true);
        }

        // Used only for the intrinsics below, sized by profile as 1920x1080 for 1080p or 1280x720
        // otherwise; the actual preview size comes from geometry.
        Camera.Size previewSize = camera.new Size(0, 0);
        if (AppHelper.geometry.profile == CamcorderProfile.QUALITY_1080P) {
            previewSize.width = 1920;
            previewSize.height = 1080;
        } else {
            previewSize.width = 1280;
            previewSize.height = 720;
        }

        cameraParams.setPreviewSize(
                AppHelper.geometry.getWidth(Proxy.PlaybackSource.CameraPreview),
                AppHelper.geometry.getHeight(Proxy.PlaybackSource.CameraPreview)
        );

        // Save intrinsic camera parameters
        final float[] camIntrinsics = new float[9];
        float focalLength = cameraParams.getFocalLength();
        float hViewAngle = cameraParams.getHorizontalViewAngle();
        float vViewAngle = cameraParams.getVerticalViewAngle();
        List<Camera.Size> pictureSizes = cameraParams.getSupportedPictureSizes();
        int pictureWidth = 0;
        int pictureHeight = 0;
        // Largest width and largest height are taken independently, so they may come from
        // different supported sizes.
        for (int i = 0; i < pictureSizes.size(); ++i) {
            Camera.Size current = pictureSizes.get(i);
            if (current.width > pictureWidth) {
                pictureWidth = current.width;
            }
            if (current.height > pictureHeight) {
                pictureHeight = current.height;
            }
        }
        // Half the sensor extent on each axis, in focal-length units: focal length times the
        // tangent of half the view angle.
        float hSensorSize = (float)(focalLength * Math.tan(Math.toRadians(hViewAngle / 2)));
        float vSensorSize = (float)(focalLength * Math.tan(Math.toRadians(vViewAngle / 2)));
        // Example: a 4000-pixel-wide picture and a 1280 preview give 3.125.
        float smallToBigRatio = (float)pictureWidth / previewSize.width;
        // fx is the focal length in full-picture pixels scaled down to preview pixels. Example: f
        // 4, horizontal angle 60, width 4000 gives hSensorSize 2.309, 4*2000/2.309 = 3464, /3.125
        // ≈ 1108. The principal point is the preview centre, in a row-major 3x3 matrix.
        camIntrinsics[0] = focalLength * (pictureWidth / 2.0f / hSensorSize) / smallToBigRatio;
        camIntrinsics[1] = 0;
        camIntrinsics[2] = previewSize.width / 2.0f;
        camIntrinsics[3] = 0;
        camIntrinsics[4] = focalLength * (pictureHeight / 2.0f / vSensorSize) / smallToBigRatio;
        camIntrinsics[5] = previewSize.height / 2.0f;
        camIntrinsics[6] = 0;
        camIntrinsics[7] = 0;
        camIntrinsics[8] = 1;
        // Read back by surfaceCreated when court processing is initialised.
        AppHelper.saveIntrinsics(camIntrinsics);

        // Find supported FPS range closest to 30
        List<int[]> supportedFpsRanges =
                cameraParams.getSupportedPreviewFpsRange();
        // Ranges are in thousandths of fps, so 30000 means 30 fps.
        int closestLowerDiff = 100000;
        int closestUpperDiff = 100000;
        int closestIndex = 0;
        for (int i = 0; i < supportedFpsRanges.size(); ++i) {
            // An entry replaces the pick only if both its ends are at least as close to 30000 as
            // the pick's, and ties go to the later entry. Example: after [15000,30000], a later
            // [30000,30000] with diffs 0 and 0 wins.
            if (Math.abs(supportedFpsRanges.get(i)[0] - 30000) <= closestLowerDiff &&
                    Math.abs(supportedFpsRanges.get(i)[1] - 30000) <= closestUpperDiff) {
                closestLowerDiff =
                        Math.abs(supportedFpsRanges.get(i)[0] - 30000);
                closestUpperDiff =
                        Math.abs(supportedFpsRanges.get(i)[1] - 30000);
                closestIndex = i;
            }
        }

        cameraParams.setPreviewFpsRange(
                supportedFpsRanges.get(closestIndex)[0],
                supportedFpsRanges.get(closestIndex)[1]
        );

        // The recorder rate is the range's maximum capped at 30000, then made whole fps:
        // [15000,60000] gives 30, and [7000,24000] gives 24.
        frameRate = supportedFpsRanges.get(closestIndex)[1] <= 30000 ?
                    supportedFpsRanges.get(closestIndex)[1] :
                    30000;
        frameRate /= 1000;

        camera.setParameters(cameraParams);


    }

    private void releaseCamera() {
        if (camera != null) {
            // A failing stopPreview is ignored so release() still runs.
            try { camera.stopPreview(); } catch (Exception e) { }
            camera.release();
            camera = null;
        }
    }

    /**
     * Steps follow the MediaRecorder order: the preview is stopped and the camera unlocked before
     * setCamera, the source is set before the format, the format before the encoder, and the
     * output file before prepare.
     */
    private boolean startRecording() {
        recorder = new MediaRecorder();
        recorder.setOnInfoListener(this);
        camera.stopPreview();
        camera.unlock();
        recorder.setCamera(camera);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        CamcorderProfile profile = CamcorderProfile.get(AppHelper.geometry.profile);
        recorder.setOutputFormat(profile.fileFormat);
        recorder.setVideoEncoder(profile.videoCodec);
        recorder.setVideoEncodingBitRate(profile.videoBitRate);
        recorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
        recorder.setVideoFrameRate(frameRate);
        // A new file name is taken for every attempt.
        outputPath = VideoLibrary.getInstance().getMoviesDir() + VideoLibrary.getInstance().newVideoName();
        recorder.setOutputFile(outputPath);
        try {
            recorder.prepare();
        } catch (Exception e) {
            // Releases the half-built recorder, relocks the camera and resumes the preview.
            restartPreview();
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private void restartPreview() {
        // Does nothing without a recorder, so the repeated calls after stopRecording,
        // finishRecording, onBackPressed and releaseResources are harmless.
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
            // The camera must be relocked from the recorder before this activity can start the
            // preview again.
            camera.lock();
            camera.startPreview();

            // trash immediately processed info
            updateInfo(resetMarker);
        }
    }

    private void stopRecording() {
        if (recording) {
            // Cleared first so the countdown and the sampling thread stop treating the session as
            // recording; if recorder.stop throws, restartPreview is skipped here and left to the
            // callers that follow.
            recording = false;
            try {
                recorder.stop();
                restartPreview();
            } catch (Exception e) {
            }
        }

    }

    private void startSampling() {
        // The FrameSampler is created, used and released entirely on this thread.
        samplingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    frameSampler = new FrameSampler(AppHelper.geometry.getWidth(Proxy.PlaybackSource.CameraPreview),
                            AppHelper.geometry.getHeight(Proxy.PlaybackSource.CameraPreview));
                    courtTracker.setPbo(frameSampler.getPbo());
                    // An interrupt during this pause skips straight to the finally block.
                    Thread.sleep(500, 0);
                    // Invoked directly; it only posts camera setup to the UI thread.
                    onSurfaceTextureAvailable(frameSampler.getSurfaceTexture(),
                            AppHelper.geometry.getWidth(Proxy.PlaybackSource.CameraPreview),
                            AppHelper.geometry.getHeight(Proxy.PlaybackSource.CameraPreview)
                    );
                    Matrix matrix = null;

                    SharedPreferences preferences =
                            PreferenceManager.getDefaultSharedPreferences(CameraActivity.this);
                    if (preferences.getBoolean("PREFKEY_FIXCAMERARATIO", false)) {
                        matrix = new Matrix();
                        // Scales y by 0.75 and shifts it by 0.125, so the range 0 to 1 maps to
                        // 0.125 to 0.875, centred with 0.125 on each side.
                        matrix.setScale(1, 0.75f);
                        matrix.postTranslate(0, 0.125f);
                    }

                    // the ratio fix matrix is not applied while recording
                    while (frameSampler.sampleFrame(recording ? null : matrix)) {
                        onSurfaceTextureUpdated(frameSampler.getSurfaceTexture());
                    }
                    AppHelper.logEvent(debug, "CameraActivity", "SamplingSurface: sampling loop finished");
                    onSurfaceTextureDestroyed(frameSampler.getSurfaceTexture());
                } catch (InterruptedException e) {
                    // sampling was interrupted
                } finally {
                    // Runs on a normal end and on an interrupt; clearing the field lets the UI
                    // thread see the sampler is gone.
                    if (frameSampler != null) {
                        frameSampler.release();
                        frameSampler = null;
                    }
                    AppHelper.logEvent(debug, "CameraActivity", "SamplingSurface: released");
                }
            }
        }, "SamplingSurface");
        samplingThread.start();
    }

    private void finishRecording() {
        // Both the countdown and a tap can reach this; the guard makes only the first call act.
        if (!finished) {
            finished = true;
            stopRecording();
            restartPreview();
            File newFile = new File(outputPath);
            VideoLibrary.VideoRecord record = VideoLibrary.getInstance().createRecord(newFile.getName(), "");
            // Without a record, no result is set, but the activity still finishes.
            if (record != null) {
                VideoLibrary.getInstance().addRecord(record);
                Intent data = new Intent();
                data.putExtra("TSTRecognition_data", record);
                setResult(RESULT_OK, data);
            }
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // While recording, back cancels the recording and
        // deletes the recorded file

        if (recording) {
            // recording is now false, while finished stays false, so a later tap can start a new
            // recording.
            stopRecording();
            restartPreview();
            final String path = outputPath;
            outputPath = "";        // do not delete the file again in onPause
            // The deletion runs from the handler after this call has returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    (new File(path)).delete();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        AppHelper.enterImmersiveMode(getWindow().getDecorView());
        Analytics.logScreen(Analytics.AnalyticsScreen.Camera);

        // Opened before sampling starts so the preview Runnable posted later finds the camera.
        openCamera();

        courtView = (SurfaceView) findViewById(R.id.cameraActCourtView);
        FrameLayout.LayoutParams courtParams =
                (FrameLayout.LayoutParams) courtView.getLayoutParams();
        // The court overlay is sized to the fitted geometry and centred.
        courtParams.width = AppHelper.geometry.fittedWidth;
        courtParams.height = AppHelper.geometry.fittedHeight;
        courtParams.gravity = Gravity.CENTER;
        courtView.setLayoutParams(courtParams);
        courtView.getHolder().addCallback(this);
        infoView = (TextView) findViewById(R.id.cameraActInfo);

        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) courtView.getLayoutParams();
        // The info label is placed at the top-left corner of the centred court area.
        params.topMargin =
                AppHelper.geometry.getCenteredOrigin().y;
        params.leftMargin =
                AppHelper.geometry.getCenteredOrigin().x;
        params.gravity = Gravity.TOP | Gravity.START;
        infoView.setLayoutParams(params);

        // Starts as the opposite of recognitionValid, and resetMarker writes the first label, so
        // the label shows even when the first sampled frame is already recognised.
        infoView.setTag(!recognitionValid);
        updateInfo(resetMarker);
        defaultTextColor = infoView.getTextColors().getDefaultColor();

        // start frame sampler and court recognition
        startSampling();

        // Receives touches through onTouchEvent.
        gestureDetector = new GestureDetector(this, new TapListener());

        AppHelper.QuickTipsDlg.show(this, "PREFKEY_QUICKTIPS_CAMERA", R.layout.quicktips_camera, true);

        // disable screen lock while camera is open
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Any recorder info event is treated like a cancel: the recording stops and its file is
        // deleted.
        onBackPressed();    // to stop recording and return to normal state
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The activity does not survive a pause: everything is released and it finishes, so a new
        // visit reopens the camera in onCreate.
        releaseResources();
        finish();
    }

    @Override
    protected void onResume() {
        AppHelper.enterImmersiveMode(getWindow().getDecorView());
        super.onResume();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // associate surface texture with camera
        handler.post(new Runnable() {
            @Override
            public void run() {
                // No camera: it could not be opened, or it was released in onPause.
                if (camera == null) {
                    return;
                }
                try {
                    camera.setPreviewTexture(frameSampler.getSurfaceTexture());
                } catch (IOException e) {
                    return;
                }

                camera.startPreview();
                if (needsAutoFocus) {
                    // The empty callback makes this a single focus pass at preview start.
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {

                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        AppHelper.logEvent(debug, "CameraActivity",
                "TextureView.SurfaceTextureListener::onSurfaceTextureDestroyed()");
        // Returning true tells the caller the texture needs no further release from this listener.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) { }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // Called on the sampling thread; only every 2nd frame
        // (every 3rd while recording) is processed

        int snapTo = !recording ? 2 : 3;

        ++frameCount;
        if (frameCount % snapTo == 0) {
            Proxy.PlaybackSource source = Proxy.PlaybackSource.CameraPreview;

            if (recording) {
                // The source passed to processFrame follows the recording state.
                source = Proxy.PlaybackSource.RecorderView;
            }
            ++recognitionFrame;
            // Runs synchronously on the sampling thread and draws to courtView's surface; its
            // result is what the tap handler checks before recording.
            recognitionValid = courtTracker.processFrame(recognitionFrame, courtView.getHolder().getSurface(),
                    source);
            AppHelper.logEvent(debug, "CameraActivity",
                    "CameraActivity.mCourt.processStream: " +
                            recognitionFrame +", actual: " + frameCount);

            // Views can only be changed on the UI thread, so the label update is posted; while
            // recording the countdown owns the label.
            if (!recording) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateInfo(recordingLimit);
                    }
                });
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector gets the event first, and the default handling runs only if it
        // doesn't consume it.
        return (gestureDetector.onTouchEvent(event) || super.onTouchEvent(event));
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Intrinsics saved by openCamera earlier in onCreate are reloaded, and processing is bound
        // to the overlay surface's size and surface.
        float[] camIntrinsics = AppHelper.loadIntrinsics();

        courtTracker.initProcessing(
                AppHelper.geometry.getWidth(Proxy.PlaybackSource.CameraPreview),
                AppHelper.geometry.getHeight(Proxy.PlaybackSource.CameraPreview),
                holder.getSurface(),
                camIntrinsics
        );
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        AppHelper.logEvent(debug, "CameraActivity",
                "SurfaceHolder.Callback::surfaceDestroyed()");
    }

}
