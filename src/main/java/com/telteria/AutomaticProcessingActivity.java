/*
 * Runs a recorded video through court processing frame by frame, then computes speed, saves the
 * result and returns an updated record to the caller. onCreate reads the record from the intent,
 * sizes the views and builds the CourtProcessor and FrameDecoder. surfaceCreated prepares the
 * court with the surface and starts the decoder, whose callbacks feed each frame to the court and
 * post progress updates through the handler. At end of stream, resources are released and
 * runRecognition computes speed and saves the results. Pausing before the end releases everything
 * and finishes without a result.
 */
package com.telteria;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.telteria.AppHelper.SpeedException;
import com.telteria.FrameDecoder.FrameTiming;
import com.telteria.VideoLibrary.RecognitionType;
import com.telteria.VideoLibrary.VideoRecord;

public class AutomaticProcessingActivity extends Activity implements SurfaceHolder.Callback
{

	private final String tag = "AutomaticProcessingActivity";
	private final boolean debug = false;

	private VideoRecord record = null;

	private float[] camIntrinsics = null;
	private SurfaceView courtView;
	private Surface surface;

	private FrameDecoder player = null;
	private CourtProcessor court = null;
	/**
	 * Filled in onTimingReady and read later for the progress maximum and for the frame rate
	 * passed to calculateSpeed.
	 */
	private FrameTiming videoInfo;

	/**
	 * Built with no looper argument, so it binds to the thread constructing the activity; the
	 * decoder callbacks post view updates through it.
	 */
	private Handler handler = new Handler();
	private ProgressBar progressBar;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_automatic_processing);

		AppHelper.enterImmersiveMode(getWindow().getDecorView());

		Analytics.logScreen(Analytics.AnalyticsScreen.Recognition);

		Intent intent = getIntent();
		// Without this extra nothing is created and no surface callback is added, so processing
		// never starts.
		if (intent.hasExtra("TSTRecognition_data"))
		{

			// retrieve passed video record
			this.record = intent.getParcelableExtra("TSTRecognition_data");

			this.camIntrinsics = AppHelper.loadIntrinsics();

			// set surface view dimensions based on court geometry data
			this.courtView = (SurfaceView) findViewById(R.id.automaticActivityCourtView);
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.courtView.getLayoutParams();
			layoutParams.width = AppHelper.geometry.fittedWidth;
			layoutParams.height = AppHelper.geometry.fittedHeight;
			layoutParams.gravity = Gravity.CENTER;
			this.courtView.setLayoutParams(layoutParams);
			this.courtView.getHolder().addCallback(this);

			// position progress panel
			View playPanel = findViewById(R.id.apProgressPanel);
			FrameLayout.LayoutParams playPanelLayout = (FrameLayout.LayoutParams) playPanel.getLayoutParams();
			// Places the panel's bottom edge at the bottom origin's y: with a screen height of
			// 1080 and y of 1000, the margin is 80.
			playPanelLayout.bottomMargin = AppHelper.geometry.screenHeight - AppHelper.geometry.getBottomOrigin().y;
			playPanelLayout.leftMargin = AppHelper.geometry.getBottomOrigin().x;
			playPanelLayout.width = AppHelper.geometry.fittedWidth;
			playPanelLayout.gravity = Gravity.START | Gravity.BOTTOM;
			playPanel.setLayoutParams(playPanelLayout);

			// create court processor object
			court = new CourtProcessor(true, 3, 400);

			// find progress bar
			this.progressBar = (ProgressBar) findViewById(R.id.apProgressBar);

			// create player and set listener
			player = new FrameDecoder(VideoLibrary.getInstance().getMoviesDir() + this.record.getFileName(),
					AppHelper.geometry.getWidth(Proxy.PlaybackSource.FileProcessing), AppHelper.geometry.getHeight(Proxy.PlaybackSource.FileProcessing));

			player.setListener(new FrameDecoder.FrameListener()
			{

				@Override
				public void onFrameDisplayed(int frame)
				{

					// process frame
					AutomaticProcessingActivity.this.court.processFrame(frame, AutomaticProcessingActivity.this.surface,
							Proxy.PlaybackSource.FileProcessing);

				}

				@Override
				public void onPboReady(final int[] pbo)
				{
					AutomaticProcessingActivity.this.court.setPbo(pbo);
				}

				@Override
				public void onTimingReady(FrameTiming videoTiming)
				{
					// Keeps its own copy of the timing fields rather than holding the decoder's
					// object.
					AutomaticProcessingActivity.this.videoInfo = new FrameTiming(videoTiming.frameCount, videoTiming.frameIntervalUs, videoTiming.frameRate);
					AutomaticProcessingActivity.this.handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							// The maximum is padded by a tenth, e.g. 300 frames gives 330, so
							// frame progress stops short of full until runRecognition sets it to
							// the maximum.
							AutomaticProcessingActivity.this.progressBar.setMax(AutomaticProcessingActivity.this.videoInfo.frameCount
									+ (AutomaticProcessingActivity.this.videoInfo.frameCount / 10));
						}

					});
				}

				@Override
				public void onFramePositioned(final int frame)
				{

					// Only frames 0, 4, 8 and so on post an update, cutting the number of
					// runnables queued on the handler.
					if (frame % 4 != 0)
						return;

					AutomaticProcessingActivity.this.handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							AutomaticProcessingActivity.this.progressBar.setProgress(frame);
						}
					});

				}

				@Override
				public void onEndOfStream()
				{
					AppHelper.logEvent(false, tag, "onEOS::before post()");

					// Release and recognition run in a posted runnable, on the handler's thread,
					// because runRecognition touches the progress bar.
					AutomaticProcessingActivity.this.handler.post(new Runnable()
					{
						@Override
						public void run()
						{

							AppHelper.logEvent(false, tag, "onEOS::after post()");
							// This nulls the player, so a later onPause neither releases again nor
							// finishes a second time.
							releaseResources();
							runRecognition();
						}
					});

				}
			});

			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// just terminate current playing session
		if (this.player != null)
		{
			// A non-null player here means end of stream was not reached, so the activity finishes
			// with no result set.
			releaseResources();
			finish();
		}

	}

	@Override
	protected void onResume()
	{
		AppHelper.enterImmersiveMode(getWindow().getDecorView());
		super.onResume();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{

		// The surface is kept for processFrame calls, and the court is prepared with it before the
		// player starts delivering frames.
		this.surface = holder.getSurface();

		// prepare court processor
		court.initProcessing(AppHelper.geometry.getWidth(Proxy.PlaybackSource.FileProcessing), AppHelper.geometry.getHeight(Proxy.PlaybackSource.FileProcessing), this.surface, this.camIntrinsics);

		// start player
		player.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{

		// Frees the court's surface-bound processing when the surface goes away.
		this.court.release();

	}

	@SuppressLint("InflateParams")
	private void runRecognition()
	{

		boolean saveRes = true;

		try
		{

			// A SpeedException is not fatal: its event kind is logged and the run is saved as
			// manual instead of auto.
			this.court.calculateSpeed(this.videoInfo.frameRate);
		}
		catch (SpeedException e)
		{
			Analytics.logEvent(Analytics.AnalyticsScreen.Recognition, e.getEventKind());
			saveRes = false;
		}

		// Logs 1 for a successful speed calculation and 0 for a failed one.
		Analytics.logEvent(Analytics.AnalyticsScreen.Recognition, Analytics.EventKind.RecognitionAuto, saveRes ? 1 : 0);

		this.progressBar.setProgress(this.progressBar.getMax());
		finishWithResult(saveRes);

	}

	private void finishWithResult(boolean saveRes)
	{

		// An empty name or a failed save finishes without calling setResult, leaving the caller
		// with the default cancelled result.
		String datFileName = VideoLibrary.getInstance().buildDatName(saveRes ? RecognitionType.auto : RecognitionType.manual, this.record.getDate(), 0.0f, true);
		if (datFileName.isEmpty())
		{
			finish();
		}
		else
		{
			if (!this.court.save(VideoLibrary.getInstance().getMoviesDir() + this.record.getFileName(), VideoLibrary.getInstance().getPrivateDir() + datFileName))
			{
				finish();
			}
			else
			{
				// A new record pairing the same video file with the saved data file is added to
				// the library and returned under the same extra key used for input.
				VideoRecord updated = VideoLibrary.getInstance().createRecord(this.record.getFileName(), datFileName);
				VideoLibrary.getInstance().addRecord(updated);

				Intent intent = new Intent();
				intent.putExtra("TSTRecognition_data", updated);
				this.setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}

	}

	private void releaseResources()
	{

		// The null check makes a second call do nothing; the court is stopped before the decoder
		// that feeds it.
		if (this.player != null)
		{

			AppHelper.logEvent(false, tag, "releaseResources::mCourt.stopProcessing()");
			court.stop();

			AppHelper.logEvent(false, tag, "releaseResources::mPlayer.close()");
			this.player.stop();
			this.player = null;
		}
	}
}
