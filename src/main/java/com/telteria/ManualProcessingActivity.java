/*
 * Plays a recorded video frame by frame so the user can drop server, ball and touch markers on the
 * picture, then compute and save a speed from them. onCreate reads the video record from the
 * launching intent, builds a CourtSession, sizes the views to the fitted geometry and starts a
 * VideoDecoderPlayer. The player's callbacks post their UI work to the handler, which moves the
 * seek bar, time label and court overlay. Drops on the video are mapped back through the current
 * zoom matrix and stored as targets for the frame on screen. Back returns the record under the
 * same extra key.
 */
package com.telteria;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telteria.Analytics.AnalyticsScreen;
import com.telteria.Analytics.EventKind;
import com.telteria.Analytics.EventType;
import com.telteria.purchaseUtils.IabHelper;
import com.telteria.purchaseUtils.IabResult;
import com.telteria.purchaseUtils.Purchase;

public class ManualProcessingActivity extends Activity implements TextureView.SurfaceTextureListener, SeekBar.OnSeekBarChangeListener, TouchHandler.GestureListener {
    private final String TAG = "ManualProcessingActivity";
    private final boolean DEBUG  = false;
    /**
     * Used both to read the incoming record in onCreate and to return the record, or null, as the
     * activity result.
     */
    private final String extraKey = "TSTRecognition_data";
    /**
     * Holds the overlay's answer for the last rendered frame; while false, the three marker
     * buttons stay disabled even when playback is paused.
     */
    private volatile boolean ready = false;
    /**
     * A value of -1 means no seek is pending. onCreate sets it to the pre-roll frame, and
     * onFrameRendered consumes it once. It is volatile because onFrameRendered reads and clears it
     * outside the runnables it posts to the handler.
     */
    private volatile int pendingFrame = -1;

    private VideoDecoderPlayer player;
    private Drawable pauseIcon, playIcon;
    private Surface surface;
    private TouchHandler touchHandler;
    /**
     * Stays null until onVideoInfoChanged posts a copy; updatePlayback and onPrevNextClick
     * dereference it.
     */
    private VideoDecoderPlayer.VideoInfo frameInfo;
    /**
     * Created when the activity object is built. Decoder callbacks post through it, and it also
     * debounces seek-bar seeks.
     */
    private Handler handler = new Handler();

    private TextView timeText;
    private TextView speedText;
    private ImageButton playPauseBtn, previousBtn;
    private SeekBar seekBar;
    private TextureView videoView;
    private CourtView courtOverlay;
    private View mediaControls;

    private ImageButton serverBtn;
    private ImageButton ballBtn;
    private ImageButton touchBtn;
    private ImageButton calculateBtn;

    private DragDropListener dragListener;

    /**
     * WHITE acts as an unset marker: resetPlayback replaces it once with the speed label's default
     * text colour.
     */
    private int textColor = Color.WHITE;
    private boolean metricUnits = true;
    private CourtSession courtSession;

    /**
     * Chooses between an explanation dialog and an upgrade offer. The explanation is shown when
     * the result has an error or failed, when server adjustment did not adjust, or when full
     * adjustment lacks reviewNeeded or outOfBounds. For example, fullAdjustment with reviewNeeded
     * true and outOfBounds false gives !(true && false) = true, so the explanation is shown. Only
     * when none of these hold is the store dialog offered.
     */
    @SuppressLint("InflateParams")
    private void showCalculateDialog(CourtSession.AdjustResult result) {
        CourtSession.AdjustmentType adjustment = courtSession.getAdjustmentType();
        boolean show_purchase = result.hasError || result.failed;
        if(!show_purchase) {
            if(adjustment == CourtSession.AdjustmentType.serverAdjustment && !result.adjusted) {
                show_purchase = true;
            }
            else if(adjustment == CourtSession.AdjustmentType.fullAdjustment && !(result.reviewNeeded && result.outOfBounds)) {
                show_purchase = true;
            }
        }

        // Reached only with no error, no failure, and the adjustment-specific flags all satisfied
        // (or an adjustment type other than server or full).
        if(!show_purchase) {
            Analytics.logEvent(AnalyticsScreen.Player, EventType.StoreStart);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Without loaded SKU details, a message with no price is used instead of formatting
            // one in.
            if(AppHelper.skuDetails != null) {
                builder.setMessage(getString(R.string.storeMessage, AppHelper.skuDetails.getPrice()));
            }
            else {
                builder.setMessage(R.string.storeMessage_NoPrice);
            }
            builder.setPositiveButton(R.string.dlgOK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Set before launching the flow so that onPause keeps the activity and player
                    // alive while the store screen covers it, and onBackPressed skips setting a
                    // result.
                    purchaseStarted = true;
                    Analytics.logEvent(AnalyticsScreen.Player, EventType.StoreUpgrade);
                    // The outcome comes back through onActivityResult, which hands it to
                    // iabHelper.handleActivityResult; that in turn calls purchaseListener.
                    AppHelper.iabHelper.launchInAppPurchaseFlow(ManualProcessingActivity.this, "tst_premium_upgrade_item_1", 10025, purchaseListener);
                }
            });
            builder.setNegativeButton(R.string.dlgCancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Nothing to do here
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Re-enters immersive mode once the dialog closes.
                    AppHelper.enterImmersiveMode(getWindow().getDecorView());
                }
            });
            builder.show();
        }
        else {
            // Logs a manual recognition with value 0, but only when a purchase is already
            // recorded.
            if(AppHelper.purchase != null) {
                Analytics.logEvent(AnalyticsScreen.Player, EventKind.RecognitionManual, 0);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.calcSpeedDlgMsgTitle));
            LayoutInflater inflater = (LayoutInflater)builder.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent because the builder attaches the view itself; the lint
            // warning is suppressed on the method for this reason.
            View errorDlg =  inflater.inflate(R.layout.manual_calculate_error, null);
            // With an exception, only its message shows and every hint row is hidden.
            if(result.hasError) {
                Analytics.logEvent(AnalyticsScreen.Player, result.speedError.getEventKind());
                ((TextView)errorDlg.findViewById(R.id.calcSpeedDlgMsgException)).setText(result.speedError.getMessage(getResources()));
                errorDlg.findViewById(R.id.calcSpeedDlgMsgServer).setVisibility(View.GONE);
                errorDlg.findViewById(R.id.calcSpeedDlgMsgBall).setVisibility(View.GONE);
                errorDlg.findViewById(R.id.calcSpeedDlgMsgTouch).setVisibility(View.GONE);
                errorDlg.findViewById(R.id.calcSpeedDlgMsgSave).setVisibility(View.GONE);
            }
            else {
                // Otherwise the rows left visible name what is missing. The server row shows for
                // server adjustment when not adjusted. The ball row shows when review is not
                // needed, and the touch row when the point is not out of bounds. The save row
                // shows only when saving failed.
                errorDlg.findViewById(R.id.calcSpeedDlgMsgException).setVisibility(View.GONE);
                if(adjustment == CourtSession.AdjustmentType.serverAdjustment) {
                    if(result.adjusted) {
                        errorDlg.findViewById(R.id.calcSpeedDlgMsgServer).setVisibility(View.GONE);
                    }
                    errorDlg.findViewById(R.id.calcSpeedDlgMsgBall).setVisibility(View.GONE);
                    errorDlg.findViewById(R.id.calcSpeedDlgMsgTouch).setVisibility(View.GONE);
                }
                else if(adjustment == CourtSession.AdjustmentType.fullAdjustment) {
                    errorDlg.findViewById(R.id.calcSpeedDlgMsgServer).setVisibility(View.GONE);
                    if(result.reviewNeeded) {
                        errorDlg.findViewById(R.id.calcSpeedDlgMsgBall).setVisibility(View.GONE);
                    }
                    if(result.outOfBounds) {
                        errorDlg.findViewById(R.id.calcSpeedDlgMsgTouch).setVisibility(View.GONE);
                    }
                }
                if(!result.failed) {
                    errorDlg.findViewById(R.id.calcSpeedDlgMsgSave).setVisibility(View.GONE);
                }
            }

            builder.setView(errorDlg);
            // A null listener makes OK simply dismiss the dialog.
            builder.setPositiveButton(R.string.dlgOK, null);

            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    AppHelper.enterImmersiveMode(getWindow().getDecorView());
                }
            });
            builder.show();
        }
    }

    boolean purchaseStarted = false;
    IabHelper.OnIabPurchaseFinishedListener purchaseListener = null;

    /**
     * The parameter means playback is running. The marker buttons need playback paused and ready
     * true, while calculate only needs playback paused.
     */
    private void setButtonsEnabled(boolean playing) {
        serverBtn.setEnabled(!playing && ready);
        ballBtn.setEnabled(!playing && ready);
        touchBtn.setEnabled(!playing && ready);
        calculateBtn.setEnabled(!playing);
    }

    /**
     * Called from onCreate and again after a successful save, re-reading the adjustment type so
     * visibility follows the session's current state. All buttons start disabled until the first
     * paused frame update enables them.
     */
    private void setupButtons() {
        serverBtn = (ImageButton)mediaControls.findViewById(R.id.dndServerBtn);
        ballBtn = (ImageButton)mediaControls.findViewById(R.id.dndBallBtn);
        touchBtn = (ImageButton)mediaControls.findViewById(R.id.dndTouchBtn);
        calculateBtn = (ImageButton)mediaControls.findViewById(R.id.mpCalculateBtn);
        serverBtn.setEnabled(false);
        ballBtn.setEnabled(false);
        touchBtn.setEnabled(false);
        calculateBtn.setEnabled(false);

        // One listener serves all three marker buttons; the drag carries the pressed button's id
        // to tell them apart.
        LongPressDragStarter onLongPress = new LongPressDragStarter();
        serverBtn.setOnLongClickListener(onLongPress);
        ballBtn.setOnLongClickListener(onLongPress);
        touchBtn.setOnLongClickListener(onLongPress);

        CourtSession.AdjustmentType adjustment = courtSession.getAdjustmentType();
        // Without any adjustment, calculate is hidden too, so the screen is playback only.
        if(adjustment == CourtSession.AdjustmentType.none) {
            serverBtn.setVisibility(View.GONE);
            ballBtn.setVisibility(View.GONE);
            touchBtn.setVisibility(View.GONE);
            calculateBtn.setVisibility(View.GONE);
        }
        else if(adjustment == CourtSession.AdjustmentType.serverAdjustment) {
            ballBtn.setVisibility(View.GONE);
            touchBtn.setVisibility(View.GONE);
        }
        else if(adjustment == CourtSession.AdjustmentType.fullAdjustment) {
            serverBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSingleTap() {
        AppHelper.logEvent(DEBUG, TAG, "onSingleTap()");
    }

    /**
     * While playing, odd frames are skipped, which halves the label and seek-bar updates. The
     * button tag remembers the last shown state. On a change, the icon is swapped and the buttons
     * re-evaluated; otherwise, while paused, setButtonsEnabled(false), meaning "not playing",
     * re-checks ready on every frame move.
     */
    void updatePlayback(int frame, boolean playing) {
        if(playing && ((frame % 2) != 0)) {
            return;
        }

        // The tag must already hold a Boolean, which resetPlayback sets in onCreate; a null tag
        // would throw when unboxed.
        if(((boolean)playPauseBtn.getTag(R.id.playPauseBtnTagId)) != playing) {
            playPauseBtn.setImageDrawable(playing ? pauseIcon : playIcon);
            playPauseBtn.setTag(R.id.playPauseBtnTagId, playing);
            setButtonsEnabled(playing);
        }
        else if(!playing) {
            setButtonsEnabled(false);
        }

        // The long cast makes the product 64-bit before dividing, and the division by 1,000,000
        // treats frameDuration as microseconds. For example, frame 30 with a frameDuration of
        // 33333 gives 999990 / 1e6 ≈ 1.00s. The total uses totalFrames - 1 because frames are
        // indexed from 0.
        float currentTime =  (long)frame * frameInfo.frameDuration / 1000000.0f;
        float totalTime =  (long)(frameInfo.totalFrames - 1) * frameInfo.frameDuration / 1000000.0f;
        timeText.setText(String.format("%.2fs / %.2fs", currentTime, totalTime));
        seekBar.setProgress(frame);
    }

    /**
     * Scales so the square's width fills the fitted width, then shifts its top-left corner to the
     * origin. For example, fittedWidth 1280 and a 640-wide square at (100, 50) give scale 2 and a
     * translation of (-200, -100). The same matrix on the overlay keeps markers aligned, and
     * ACTION_DROP undoes it.
     */
    @Override
    public void onZoom(Rect squareRect) {
        AppHelper.logEvent(DEBUG, TAG, String.format("onZoom(): %d, %d, %d-%d", squareRect.left, squareRect.top, squareRect.width(), squareRect.height()));
        Matrix matrix = new Matrix();
        float scale = (float)AppHelper.geometry.fittedWidth / squareRect.width();
        matrix.setScale(scale, scale);
        matrix.postTranslate(-scale * squareRect.left, -scale * squareRect.top);
        videoView.setTransform(matrix);
        videoView.invalidate();
        courtOverlay.setTransform(matrix);
        courtOverlay.invalidate();
    }

    void resetPlayback() {
        playPauseBtn.setImageDrawable(pauseIcon);
        // Gives the tag a value before the first frame callback compares against it.
        playPauseBtn.setTag(R.id.playPauseBtnTagId, false);

        timeText.setText(String.format("%.2fs / %.2fs", 0.0f, 0.0f));
        metricUnits = VideoLibrary.isMetricUnits();
        // Captures the layout's text colour only on the first call, so later calls keep it.
        if(textColor == Color.WHITE) {
            textColor = speedText.getTextColors().getDefaultColor();
        }

        // Records without a recognition type have no speed to show, so the label is removed.
        if(courtSession.getRecord().getRecognitionType() == VideoLibrary.RecognitionType.none) {
            speedText.setVisibility(View.GONE);
        }
        else {
          courtSession.getRecord().showSpeed(textColor, speedText, metricUnits);
        }

        seekBar.setProgress(0);
    }

    /**
     * A successful save refreshes the speed label and button layout and logs value 1. Any other
     * result goes to showCalculateDialog.
     */
    public void buttonCalculateClick(View view) {
        CourtSession.AdjustResult result = courtSession.analyzeAndSave();
        if(result.saved) {
            courtSession.getRecord().showSpeed(textColor, speedText, metricUnits);
            setupButtons();
            Analytics.logEvent(AnalyticsScreen.Player, EventKind.RecognitionManual, 1);
        }
        else {
            showCalculateDialog(result);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result is forwarded to super only when the helper exists and does not claim it as its
        // own.
        if (AppHelper.iabHelper != null && !AppHelper.iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // While a purchase flow is open, back leaves without setting a result.
        if(purchaseStarted) {
            super.onBackPressed();
        }
        else {
            Intent result = new Intent();
            // Returns the record, possibly updated by a save, so the caller can refresh its copy.
            result.putExtra(extraKey, courtSession.getRecord());

            setResult(RESULT_OK, result);
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.enterImmersiveMode(getWindow().getDecorView());

        Intent prevIntent = getIntent();
        VideoLibrary.VideoRecord record = null;
        if(prevIntent.hasExtra(extraKey)) {
            record = prevIntent.getParcelableExtra(extraKey);
        }

        // Without a record there is nothing to play, so the activity closes at once.
        if(record == null) {
            finish();
            return;
        }

        Analytics.logScreen(AnalyticsScreen.Player);
        try {
            // If the session cannot be set up, a null record is returned with RESULT_OK so the
            // caller can tell that processing was refused.
            courtSession = new CourtSession(record, VideoLibrary.getInstance().getMoviesDir(), VideoLibrary.getInstance().getPrivateDir());
            courtSession.initProcessing(AppHelper.geometry.fittedWidth, AppHelper.geometry.fittedHeight, null);
        } catch(AppHelper.ProcessingException e) {
            Analytics.logEvent(AnalyticsScreen.Player, EventKind.RecognitionTampered, 1);

            Intent result = new Intent();
            result.putExtra(extraKey, (VideoLibrary.VideoRecord)null);
            setResult(RESULT_OK, result);
            finish();
            return;
        }
        setContentView(R.layout.activity_manual_processing);

        // The video and overlay get the same fitted size and centring, so overlay coordinates
        // match video pixels, which the drop mapping relies on.
        videoView = (TextureView)findViewById(R.id.manualActivityCourtView);
        FrameLayout.LayoutParams videoParams = (FrameLayout.LayoutParams)videoView.getLayoutParams();
        videoParams.width = AppHelper.geometry.fittedWidth;
        videoParams.height = AppHelper.geometry.fittedHeight;
        videoParams.gravity = Gravity.CENTER;
        videoView.setLayoutParams(videoParams);

        courtOverlay = (CourtView)findViewById(R.id.manualActivityCourtRecognitionView);
        FrameLayout.LayoutParams courtParams = (FrameLayout.LayoutParams)courtOverlay.getLayoutParams();
        courtParams.width = AppHelper.geometry.fittedWidth;
        courtParams.height = AppHelper.geometry.fittedHeight;
        courtParams.gravity = Gravity.CENTER;
        courtOverlay.setLayoutParams(courtParams);

        mediaControls = findViewById(R.id.media_controls);
        FrameLayout.LayoutParams controlsParams = (FrameLayout.LayoutParams)mediaControls.getLayoutParams();
        // Places the controls' bottom edge at the bottom origin's y and aligns them with the
        // fitted video's left edge and width.
        controlsParams.bottomMargin = AppHelper.geometry.screenHeight - AppHelper.geometry.getBottomOrigin().y;
        controlsParams.leftMargin = AppHelper.geometry.getBottomOrigin().x;
        controlsParams.width = AppHelper.geometry.fittedWidth;
        controlsParams.gravity = Gravity.BOTTOM | Gravity.START;
        mediaControls.setLayoutParams(controlsParams);

        View mediaInfo = findViewById(R.id.media_info);
        FrameLayout.LayoutParams infoParams = (FrameLayout.LayoutParams)mediaInfo.getLayoutParams();
        infoParams.topMargin = AppHelper.geometry.getCenteredOrigin().y;
        infoParams.leftMargin = AppHelper.geometry.getCenteredOrigin().x;
        infoParams.gravity = Gravity.TOP | Gravity.START;
        mediaInfo.setLayoutParams(infoParams);

        ((TextView)findViewById(R.id.mpFileName)).setText(record.getFileName());

        // onSurfaceTextureAvailable starts the player created further down; the texture becomes
        // available only after layout, by which point onCreate has finished.
        videoView.setSurfaceTextureListener(this);
        // Gestures are limited to the fitted video rectangle, and zoom results arrive in onZoom.
        touchHandler = new TouchHandler(videoView.getContext(),this,
                new Rect(0,0,AppHelper.geometry.fittedWidth, AppHelper.geometry.fittedHeight));
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Guards against the listener being attached to any other view.
                if(v != videoView) {
                    return false;
                }
                return touchHandler.handleTouch(event);
            }
        });

        dragListener = new DragDropListener();
        videoView.setOnDragListener(dragListener);

        seekBar = (SeekBar)mediaControls.findViewById(R.id.mpSeekBar);
        seekBar.setOnSeekBarChangeListener(this);

        playPauseBtn = (ImageButton)mediaControls.findViewById(R.id.mpPlayPauseBtn);
        previousBtn = (ImageButton)mediaControls.findViewById(R.id.mpPreviousBtn);

        timeText = (TextView)findViewById(R.id.mpCurrentFrameTime);
        playIcon = getResources().getDrawable(android.R.drawable.ic_media_play);
        pauseIcon = getResources().getDrawable(android.R.drawable.ic_media_pause);
        speedText = (TextView)findViewById(R.id.mpSpeed);

        resetPlayback();

        CourtSession.AdjustmentType adjustmentType = courtSession.getAdjustmentType();
        Analytics.EventKind kind = Analytics.EventKind.ManualAdjNone;
        if(adjustmentType != CourtSession.AdjustmentType.none) {
            // A negative pre-roll frame is clamped to 0. The seek happens on the first rendered
            // frame, in onFrameRendered.
            pendingFrame = courtSession.getPreRollFrame();
            pendingFrame = pendingFrame < 0 ? 0 : pendingFrame;
            kind = (adjustmentType == CourtSession.AdjustmentType.fullAdjustment) ? EventKind.ManualAdjManual : EventKind.ManualAdjAuto;
        }
        Analytics.logEvent(AnalyticsScreen.Player, kind, 1);
      
        setupButtons();

        player = new VideoDecoderPlayer(VideoLibrary.getInstance().getMoviesDir() + record.getFileName());
        player.setFrameListener(new VideoDecoderPlayer.FrameListener() {
            @Override
            public void onPlaybackToggled() {
                player.setPlaying(false);
                player.seekToFrame(0);
            }

            @Override
            public void onFrameRendered(final int frame) {
                // The first rendered frame after a pending seek pauses the player and jumps there
                // once; clearing the value to -1 prevents repeat jumps.
                if(pendingFrame >= 0) {
                    player.setPlaying(false);
                    player.seekToFrame(pendingFrame);
                    pendingFrame = -1;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The overlay reports whether this frame can take markers; the result
                        // gates the marker buttons in setButtonsEnabled.
                        ready = courtOverlay.setRecognitionFrame(frame, courtSession);
                        courtOverlay.invalidate();
                    }
                });
            }

            @Override
            public void onFrameChanged(final int frame, final boolean playing) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updatePlayback(frame, playing);
                    }
                });
            }

            @Override
            public void onVideoInfoChanged(VideoDecoderPlayer.VideoInfo info, boolean legacyDropFramesIssue) {
                // The fields are copied into a fresh VideoInfo before posting, so the UI thread
                // works with its own instance.
                final VideoDecoderPlayer.VideoInfo frameInfoInner = new VideoDecoderPlayer.VideoInfo(info.totalFrames, info.frameDuration, info.frameRate);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        frameInfo = frameInfoInner;
                        // A maximum of totalFrames - 1 makes seek-bar progress equal the frame
                        // index.
                        seekBar.setMax(frameInfo.totalFrames - 1);
                    }
                });
            }
        });

        if(adjustmentType != CourtSession.AdjustmentType.none) {
            // The tips shown, their preference key, layout and title all depend on whether the
            // mode is server adjustment or full adjustment.
            AppHelper.QuickTipsDlg.show(this,
                    (adjustmentType == CourtSession.AdjustmentType.serverAdjustment ? "PREFKEY_QUICKTIPS_MANUALPROCESSING_AUTO" : "PREFKEY_QUICKTIPS_MANUALPROCESSING_MANUAL"),
                    (adjustmentType == CourtSession.AdjustmentType.serverAdjustment ? R.layout.quicktips_manualprocessing_auto : R.layout.quicktips_manualprocessing_manual),
                    (adjustmentType == CourtSession.AdjustmentType.serverAdjustment ? getResources().getString(R.string.quickTipsDlgManualMsgAutoTitle) : getResources().getString(R.string.quickTipsDlgManualMsgManualTitle)),
                    true);
         }

         purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                purchaseStarted = false;
                // Clears purchaseStarted first, so pausing and back behave normally again whatever
                // the outcome.
                if(result.isFailure()) {
                    IabHelper.alert(AppHelper.appContext.getString(R.string.storeMessage_PurchaseFailed), result, ManualProcessingActivity.this);
                    Analytics.logEvent(AnalyticsScreen.Player, EventType.StoreUpgrade, EventKind.StoreFail);
                }
                else if(info != null && info.mPurchaseState == 0) {
                    AppHelper.purchase = info;
                    IabHelper.alert(AppHelper.appContext.getString(R.string.storeMessage_PurchaseSuccess), null, ManualProcessingActivity.this);
                    Analytics.logEvent(AnalyticsScreen.Player, EventType.StoreUpgrade, EventKind.StoreSuccess);
                }
            }
        };

        //Keeps the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        // Outside a purchase flow, leaving the screen closes the decoder and ends the activity.
        // During the flow, the activity stays alive so purchaseListener can still run.
        if(!purchaseStarted) {
            if (null != this.player) {
                this.player.close();
            }

            super.onPause();
            finish();
        }
        else {
            super.onPause();
        }
    }

    public void onPausePlayClick(View view) {
        player.togglePlay();
    }

    public void onPrevNextClick(View view) {
        // A press while playing only pauses; the next press steps a frame.
        if(player.isPlaying()) {
            player.setPlaying(false);
            return;
        }

        int newFrame = 0;
        int currentFrame = player.getCurrentFrame();
        if(view == previousBtn) {
            // Steps wrap around. With 100 frames, previous from 0 goes to 99, and next from 99
            // goes back to 0.
            newFrame = currentFrame == 0 ? frameInfo.totalFrames - 1 : currentFrame - 1;
        }
        else {
            newFrame = (currentFrame == frameInfo.totalFrames - 1 ? 0 : currentFrame + 1);
        }
        player.seekToFrame(newFrame);
    }

    Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            // Any exception during the seek is swallowed, so a seek that fails leaves the current
            // frame shown.
            try {
                int frame = seekBar.getProgress();
                player.seekToFrame(frame);
            }
            catch(Exception ex) {
            }
        }
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek. Each change cancels the pending seek and reschedules it 20 ms
        // later, so a fast drag seeks once it pauses briefly.
        if(fromUser) {
            handler.removeCallbacks(seekRunnable);
            handler.postDelayed(seekRunnable,20);
        }
    }

    @Override
    protected void onResume() {
        AppHelper.enterImmersiveMode(getWindow().getDecorView());
        super.onResume();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Playback stops as soon as the user grabs the seek bar.
        player.setPlaying(false);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        handler.removeCallbacks(seekRunnable);
        // After release, the final position is sought 100 ms later, replacing any shorter pending
        // seek.
        handler.postDelayed(seekRunnable, 100);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        AppHelper.logEvent(DEBUG, TAG, "onSurfaceTextureAvailable");
        // Wraps the texture in a Surface for the decoder; onSurfaceTextureDestroyed releases this
        // wrapper.
        this.surface = new Surface(surface);
        player.startPlayback(this.surface);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        AppHelper.logEvent(DEBUG, TAG, "onSurfaceTextureDestroyed");
        // The Surface wrapper is released here; returning true lets TextureView release the
        // SurfaceTexture.
        this.surface.release();
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Moves the shadow's anchor by the view's width on both axes, so the shadow sits up and to the
     * left of the finger and stays visible. ACTION_DROP subtracts the same width from both
     * coordinates to recover the point under the shadow's centre.
     */
    private static class DragShadow extends View.DragShadowBuilder {

        public DragShadow(View view) {
            super(view);
        }

        @Override
        public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
            super.onProvideShadowMetrics(outShadowSize,outShadowTouchPoint);
            outShadowTouchPoint.set(outShadowTouchPoint.x + getView().getWidth(), outShadowTouchPoint.y + getView().getWidth());
        }
    }

    private class LongPressDragStarter implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View view) {
            // The button id travels as local state, so only drags started in this activity carry
            // it. startDrag gets no ClipData.
            int pointId =  view.getId();
            View.DragShadowBuilder builder = new DragShadow(view);
            view.startDrag(null, builder, pointId, 0);
            return true;
        }
    }

    private class DragDropListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View view, DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    try {
                        // A missing or non-Integer local state makes the cast throw. Breaking out
                        // then returns false, and any id other than the three marker buttons also
                        // returns false, so no drop is delivered.
                        int pointId = (Integer) event.getLocalState();
                        return (pointId == serverBtn.getId() || pointId == ballBtn.getId() || pointId == touchBtn.getId());
                    }
                    catch(Exception e) {
                        //Do nothing here
                        break;
                    }

                case DragEvent.ACTION_DRAG_LOCATION:
                    return true;

                case DragEvent.ACTION_DRAG_ENTERED:
                    return true;

                case DragEvent.ACTION_DRAG_EXITED:
                    return true;

                case DragEvent.ACTION_DROP: {
                    int pointId;
                    try {
                        pointId = (Integer) event.getLocalState();
                    }
                    catch(Exception e) {
                        //Do nothing here
                        break;
                    }
                    // Type codes passed to addManualTarget: 0 server, 1 ball, 2 touch.
                    int pointType = -1;

                    if(serverBtn.getId() == pointId) {
                        pointType = 0;
                    }
                    else if(ballBtn.getId() == pointId) {
                        pointType = 1;
                    }
                    else if(touchBtn.getId() == pointId) {
                        pointType = 2;
                    }
                    else {
                        break;
                    }

                    Point point = new Point((int)event.getX(), (int)event.getY());
                    View dndViewBtn = findViewById(pointId);
                    // Undoes the shadow offset that DragShadow applied, using the button's width
                    // on both axes.
                    point.x -= dndViewBtn.getWidth();
                    point.y -= dndViewBtn.getWidth();
                    AppHelper.logEvent(DEBUG, TAG, String.format("pre-transform: x = %d, y = %d", point.x, point.y));
                    // Inverts the onZoom matrix: values[2] and values[5] are the translations and
                    // values[0] the uniform scale. With scale 2 and translation (-200, -100), a
                    // point (700, 300) becomes (900, 400) / 2 = (450, 200). The compound
                    // assignments truncate each float result back to int.
                    Matrix matrix = videoView.getTransform(null);
                    float[] values = new float[9];
                    matrix.getValues(values);
                    point.x -= values[2];
                    point.y -= values[5];
                    point.x /= values[0];
                    point.y /= values[0];
                    AppHelper.logEvent(DEBUG, TAG, String.format("post-transform: x = %d, y = %d", point.x, point.y));

                    // The marker belongs to the frame currently on screen.
                    int current = player.getCurrentFrame();
                    courtSession.addManualTarget(current, pointType, point);
                    // The overlay is redrawn at once; ready is not recomputed here.
                    courtOverlay.setRecognitionFrame(current, courtSession);
                    courtOverlay.invalidate();
                    return true;
                }

                case DragEvent.ACTION_DRAG_ENDED:
                    return true;

                default:
                    break;
            }
            return false;
        }
    }
};
