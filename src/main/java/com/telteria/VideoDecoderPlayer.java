/*
 * Plays a video file frame by frame onto a Surface on a background thread, using MediaExtractor to
 * read samples and MediaCodec to decode them. startPlayback starts the thread, which reads the
 * track's duration and frame rate and reports a VideoInfo to the FrameListener. It then runs a
 * loop that feeds input, drains one output buffer per pass and paces rendering to the frame
 * duration. Callers and that thread coordinate only through the PlaybackState object: public
 * methods change its flags under its lock and notify it, and the loop waits on it when paused or
 * between frames. setFrameListener must be called before startPlayback, because the decoder thread
 * calls the listener from its first steps. close stops the loop and waits up to five seconds for
 * the thread to finish.
 */
package com.telteria;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.view.Surface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoDecoderPlayer {

	/**
	 * Frame facts derived in runDecoder. frameDuration is in microseconds, and totalFrames can be
	 * lowered at output end of stream when fewer frames decode than expected.
	 */
	public static class VideoInfo {
		
		public VideoInfo(int totalFrames, int frameDuration, float frameRate) {
			
			this.totalFrames = totalFrames;
			this.frameDuration = frameDuration;
			this.frameRate = frameRate;
		}
		
		public final int totalFrames;
		public final int frameDuration;
		public final float frameRate;
	}

	public interface FrameListener {
		
		/**
		 * legacyDropFramesIssue is false for the first report from runDecoder, and true when the
		 * loop shrinks totalFrames at output end of stream.
		 */
		abstract void onVideoInfoChanged(VideoInfo videoInfo, boolean legacyDropFramesIssue);
		
		/**
		 * Called on the decoder thread right after a frame is sent to the surface and before the
		 * pacing wait.
		 */
		abstract void onFrameRendered(int frameNumber);
		
		/**
		 * Called on output end of stream, after playback has been set to paused.
		 */
		abstract void onPlaybackToggled();
		
		/**
		 * Called on each loop pass while no seek is outstanding; the second argument receives the
		 * current isPlaying value.
		 */
		abstract void onFrameChanged(int frameNumber, boolean seekCompleted);
		

	}
	
	/**
	 * Shared between caller threads and the decoder thread, and also used as the lock and wait
	 * object; currentFrame equal to seekFrame means no seek is in progress.
	 */
	private class PlaybackState {
		
		/// If true - the playback is not paused
		public boolean isPlaying = true;
		/**
		 * Set once by close; the loop breaks at its next check.
		 */
		public boolean isStopped = false;
		/**
		 * Set by seekToFrame and cleared by the loop when it performs the extractor seek.
		 */
		public boolean seekPending = false;
		public int currentFrame = 0;
		/**
		 * Target frame of a seek; outside seeks it follows currentFrame.
		 */
		public int seekFrame = 0;
	};
	
	private final boolean initialized = false;

	private final String _videoPath;
	/**
	 * Replaced by the decoder thread both at startup and when end of stream shrinks totalFrames.
	 */
	private VideoInfo _videoInfo;
	private PlaybackState _state = new PlaybackState();
	private FrameListener _frameListener;
	private Surface _surface;
	private Thread _decoderThread;
	
	
	public VideoDecoderPlayer(String videoPath) {
		_videoPath = videoPath;
	}
	
	/**
	 * Selects the video track, if any.
	 *
	 * @return the track index, or -1 if no video track is found.
	 */
	public static int findVideoTrack(MediaExtractor extractor) {
		
		// Select the first video track we find, ignore the rest.
		int numTracks = extractor.getTrackCount();
		for (int i = 0; i < numTracks; i++) {
			MediaFormat format = extractor.getTrackFormat(i);
			String mime = format.getString(MediaFormat.KEY_MIME);
			if (mime.startsWith("video/")) {
				return i;
			}
		}

		return -1;
	}
	
	/**
	 * Waits until about one frame duration has passed since the last frame was rendered.
	 *
	 * @param lastFrameTime the time in elapsedTime when the last frame was rendered
	 * @return elapsedTime after the wait
	 */
	private long waitForFrameTime(long lastFrameTime) {

		long elapsedTime = SystemClock.elapsedRealtime();
		
		long frameTimeUs = _videoInfo.frameDuration;
		// Integer division turns microseconds into milliseconds, so 33333 us becomes 33 ms.
		long desiredTime = frameTimeUs/1000;
		// The wait is one frame minus the time already spent since the last frame, less a 5 ms
		// margin: 33 ms with 10 ms elapsed gives an 18 ms wait. With lastFrameTime 0, the first
		// frame is not delayed.
		long threshold = desiredTime - (elapsedTime - lastFrameTime) - 5;
		if (threshold > 0) {
			AppHelper.logEvent(false,"DecoderPlayer","timeVideoOutput() wait " + threshold + " ms");
			// Waiting on _state lets setPlaying, seekToFrame and close cut the wait short through
			// notify.
			synchronized(_state) {
				try {
					_state.wait(threshold);
				} catch(InterruptedException e) {}
			}
		}

		// Read again so the next measurement starts after the wait, even when a notify ended the
		// wait early.
		elapsedTime = SystemClock.elapsedRealtime();
		return elapsedTime;
	}
	
	@SuppressLint("NewApi")
	private void runDecodeLoop(MediaExtractor extractor, int trackIndex, MediaCodec decoder) {
		
		// Each pass queues at most one input sample, drains at most one output buffer, then checks
		// pause, stop and seek in the shared state under its lock.
		long lastFrameTime = 0;
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		// A 15 ms timeout on each dequeue call bounds how long one pass can block on input or
		// output.
		final int TIMEOUT_USEC = 15000;
		ByteBuffer[] decoderInputBuffers = null;
		boolean sawInputEOS = false;
		int currentFrame = 0;
		boolean sawOutputEOS = false;
		
		// Before Lollipop the input buffers are fetched as an array up front.
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
			// On older APIs, indexes from dequeueInputBuffer are positions in this array.
			decoderInputBuffers = decoder.getInputBuffers();
		}

		while (true) {
			// Feed more data to the decoder.
			
			if (!sawInputEOS) {
				
				int inputBufIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC );
				
				if (inputBufIndex >= 0) {
                     ByteBuffer inputBuf;

					if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
						inputBuf=decoderInputBuffers[inputBufIndex];
					} else{
						inputBuf = decoder.getInputBuffer( inputBufIndex );
					}

					// readSampleData returns a negative size once the selected track has no more
					// samples.
					int sampleSize = extractor.readSampleData(inputBuf, 0);
					if (sampleSize < 0) {
						// End of stream -- send empty frame with EOS flag set.
						decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						sawInputEOS = true;
						AppHelper.logEvent(false,"DecoderPlayer", "reached input EOS");
					}
					else {
						
						long presentationTimeUs = extractor.getSampleTime();
						AppHelper.logEvent(false,"DecoderPlayer","presentationTimeUs=" + presentationTimeUs);
						decoder.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, 0 /*flags*/);
						// Advance only after queueing, so the next pass reads the following
						// sample.
						extractor.advance();
					}
				}
				else
				{
					AppHelper.logEvent(false,"DecoderPlayer","input buffer not available");
				}
			}

			// Drain one output buffer, if available.
			
			if (!sawOutputEOS) {

				int decoderStatus = decoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
				if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
					// no output available yet
					AppHelper.logEvent(false,"DecoderPlayer","no output from decoder available");
				} else if (decoderStatus < 0) {
					// fail
					AppHelper.logEvent(false,"DecoderPlayer","unexpected result from decoder.dequeueOutputBuffer: " + decoderStatus);
				} else {

					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						AppHelper.logEvent(false,"DecoderPlayer","reached output EOS");
						sawOutputEOS = true;
					}
					else {

						// Frame index from presentation time: 100000 us with frameDuration 33333
						// gives 3.0, so frame 3. The end-of-stream buffer leaves the previous
						// value, so currentFrame then holds the last decoded frame.
						currentFrame = (int)Math.round(((double)info.presentationTimeUs)/_videoInfo.frameDuration);
					}
					
					// While seeking, only the target frame is rendered.
					boolean doSomethingWithFrame = !sawOutputEOS;
					if(doSomethingWithFrame) {
						synchronized(_state) {
							// During a seek (shared currentFrame differs from seekFrame), frames
							// decoded before the target are dropped without rendering; the target
							// frame itself is rendered.
							if (_state.currentFrame != _state.seekFrame && _state.seekFrame != currentFrame) {
								doSomethingWithFrame = false;
							}
						}
					}
					
					AppHelper.logEvent(
							false,
							"DecoderPlayer",
							"output buffer: status="
									+ decoderStatus
									+ ", size="
									+ info.size
									+ ", presentationTime="
									+ info.presentationTimeUs
									+ ", frame="
									+ currentFrame
									+", diff="
									+ (info.presentationTimeUs - _videoInfo.frameDuration * currentFrame));

					// Every dequeued buffer is handed back. The boolean chooses between drawing it
					// on the configured surface and discarding it.
					decoder.releaseOutputBuffer(decoderStatus, doSomethingWithFrame);
					
					if (doSomethingWithFrame) {
						AppHelper.logEvent(false,"DecoderPlayer", "render frame="+currentFrame+"; seekCompleted=false");
						_frameListener.onFrameRendered(currentFrame);
						// Pacing runs after the render call and before the shared frame is
						// updated.
						lastFrameTime = waitForFrameTime(lastFrameTime);
						synchronized (_state) {
							_state.currentFrame = currentFrame;
							// While a newer seek is pending, seekFrame keeps that target instead
							// of following playback.
							if(!_state.seekPending) {
								_state.seekFrame = _state.currentFrame;
							}
						}
					}
					else if( sawOutputEOS ) {
						
						synchronized(_state) {
							_state.isPlaying = false;
							// Fewer frames were decoded than expected: shrink the video info to the last valid frame.
							if (_videoInfo.totalFrames - 1 > currentFrame) {
								
			                   AppHelper.logEvent(false,"DecoderPlayer", "legacyDropFramesIssue reset VideoInfo(): totalFrames=" + _videoInfo.totalFrames + ", lastValidFrame=" + currentFrame);
							   _state.currentFrame = currentFrame;
							   _state.seekFrame = _state.currentFrame;
							   _state.seekPending = false;
							   _videoInfo = new VideoInfo(_state.currentFrame+1, _videoInfo.frameDuration, _videoInfo.frameRate);
							   _frameListener.onVideoInfoChanged(_videoInfo, true);
							}
						}
						
						_frameListener.onPlaybackToggled();
					}
				}
			}

			synchronized(_state) {
				if (_state.currentFrame == _state.seekFrame) {
					_frameListener.onFrameChanged(_state.currentFrame, _state.isPlaying);
				}
				// Blocks while paused with no seek outstanding; setPlaying, seekToFrame and close
				// wake it through notify. A pending seek keeps the loop decoding while paused, so
				// the target frame still gets shown.
				while (!_state.isPlaying && !_state.isStopped && _state.currentFrame == _state.seekFrame) {
					try {
						AppHelper.logEvent(false,"DecoderPlayer", "enter into wait() state");
						_state.wait();
						AppHelper.logEvent(false,"DecoderPlayer", "exiting wait() state: _isPlaying=" + _state.isPlaying + ", _isStopped=" + _state.isStopped + ", _currentFrame=" + _state.currentFrame + ", _seekFrame=" + _state.seekFrame);
					} catch (InterruptedException e) {
					}
				}
				if (_state.isStopped) {
					break;
				}
				if (_state.seekPending) {
					_state.seekPending = false;
					if (_state.seekFrame != _state.currentFrame) {
						int seekFrame = _state.seekFrame;
						// Example: totalFrames 300 and target 295 gives 290 < 295, so decoding
						// restarts from 285, clamped at 0. Frames before 295 are then decoded and
						// dropped.
						if (_videoInfo.totalFrames - 10 < seekFrame) {
						   // Near the end, seek a little earlier.
						   seekFrame = seekFrame - 10;
						   seekFrame=(seekFrame < 0)?0:seekFrame;
						   AppHelper.logEvent(false,"DecoderPlayer", "legacyDropFramesIssue Seek(): _seekFrame=" + _state.seekFrame + ", seekFrame=" + seekFrame);
						}
						long seekToTime = (long) seekFrame * _videoInfo.frameDuration;
						// SEEK_TO_PREVIOUS_SYNC lands on the sync sample at or before the time, so
						// the decoder can rebuild the target. flush discards data queued from the
						// old position, and clearing both end-of-stream flags resumes feeding
						// after a seek from the end.
						extractor.seekTo(seekToTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
						decoder.flush();
						sawInputEOS = false;
						sawOutputEOS = false;
					}
				}
			}
		}
	}
	
	/**
     * Opens the video, reports its info and runs the decode loop.
     */
    private void runDecoder() throws IOException {
        
    	MediaExtractor extractor = null;
        MediaCodec decoder = null;
		
        try {
            // Check that the input file is readable.
            File inputFile = new File(_videoPath);
            if (!inputFile.canRead()) {
                throw new FileNotFoundException("Unable to read " + inputFile);
            }
            extractor = new MediaExtractor();
            extractor.setDataSource(inputFile.toString());
            int trackIndex = findVideoTrack(extractor);
            if (trackIndex < 0) {
                throw new RuntimeException("No video track found in " + inputFile);
            }
            extractor.selectTrack(trackIndex);
            MediaFormat format = extractor.getTrackFormat(trackIndex);
            
            // Track duration in microseconds, used below to count frames.
            long duration = format.getLong(MediaFormat.KEY_DURATION);
            float frameRate = 0.0f;
            // The frame rate key may hold a float or an integer, so both getters are tried; any
            // failure counts as 0.
            try {
            	frameRate = format.getFloat(MediaFormat.KEY_FRAME_RATE);
            } catch(Exception e) {
            	frameRate = 0.0f;
            }
            if (frameRate == 0.0f) {
            	
            	try {
            		frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
            	} catch(Exception e) {
            		frameRate = 0.0f;
            	}
            }
            if (frameRate == 0.0f) {
            
            	// Estimate the frame rate from the second sample's time.
            	extractor.advance();
            	// The second sample's time is taken as one frame period: 40000 us gives 25 fps.
            	// Without a positive time, 30 fps is assumed.
            	long secondSampleTime = extractor.getSampleTime();
            	if (secondSampleTime>0) {
            		frameRate = 1000000.0f / secondSampleTime;
            	}
            	else {
            		frameRate = 30.0f;
            	}
            	// Rewind so that decoding starts from the beginning after the probe advance.
            	extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
            
            
            // Example: 25 fps gives 40000 us per frame, and a 10 s duration gives round(10000000 /
            // 40000) = 250 frames.
            int frameDuration = (int)((1.0f/frameRate) * 1000000.0f);
            int totalFrames = (int)Math.round(((double)duration)/frameDuration);
            _videoInfo = new VideoInfo(totalFrames, frameDuration, frameRate);
            _frameListener.onVideoInfoChanged(_videoInfo, false);
            

            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            AppHelper.logEvent(false,"DecoderPlayer", "Video size=" + width + "x" + height);
            AppHelper.logEvent(false,"DecoderPlayer", "Video FPS=" +frameRate+", frameDuration=" + frameDuration + ", totalFrames=" + totalFrames);
                                    
            String mime = format.getString(MediaFormat.KEY_MIME);
            decoder = MediaCodec.createDecoderByType(mime);
            // Output goes straight to _surface, so frames appear only through releaseOutputBuffer
            // with rendering enabled.
            decoder.configure(format, _surface, null, 0);
            decoder.start();

            // Returns only when close stops the loop or an exception is thrown.
            runDecodeLoop(extractor, trackIndex, decoder);
        } finally {
            // Runs whether setup or the loop ended normally or threw, so codec and extractor
            // resources are released either way.
            if (decoder != null) {
                decoder.stop();
                decoder.release();
            }
            if (extractor != null) {
                extractor.release();
            }
        }
    }

    public void togglePlay() {
    	// Holding the lock makes reading and flipping isPlaying one step; Java monitors are
    	// reentrant, so setPlaying can lock again.
    	synchronized(_state) {
    		AppHelper.logEvent(false,"DecoderPlayer","TogglePlay(): , currently isPlaying=" + _state.isPlaying);
    		setPlaying(!_state.isPlaying);
    	}
    }
    
    public void seekToFrame(int seekToFrameNumber) {
    	synchronized(_state) {
    		AppHelper.logEvent(false,"DecoderPlayer", "SeekTo(): " + seekToFrameNumber + ", _seekFrame=" + _state.seekFrame);
    		// Out-of-range targets are ignored; the range comes from the VideoInfo set by the
    		// decoder thread.
    		if (seekToFrameNumber < 0 || seekToFrameNumber >= _videoInfo.totalFrames) {
    			return;
    		}
    		// A request is taken only when no seek is in progress and the target differs from the
    		// shown frame; other requests are dropped.
    		if (_state.currentFrame == _state.seekFrame && _state.currentFrame != seekToFrameNumber) {
    			_state.seekPending = true;
	    		_state.seekFrame = seekToFrameNumber;
	    		_state.notify();
    		}
    	}
    }
    
	public void startPlayback(Surface surface) {

		_state.isPlaying = true;
		_surface = surface;

		// Exceptions from runDecoder are printed and end the thread.
		_decoderThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				try {
					runDecoder();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}, "DecoderPlayer");
        
        _decoderThread.start();
	}
    
    public void setFrameListener(FrameListener frameListener) {
    	// Must be set before startPlayback, because the decoder thread calls the listener from its
    	// first steps.
    	_frameListener = frameListener;
    }
	
	public void setPlaying(boolean playing) {
		
		synchronized(_state) {
			
			AppHelper.logEvent(false,"DecoderPlayer", "TogglePlay(): " + playing + ", currently isPlaying=" + _state.isPlaying);
			// Notify happens only on a change, waking the decoder from its pause wait or its
			// pacing wait.
			if (_state.isPlaying != playing) {
				_state.isPlaying = playing;
				_state.notify();
			}
		}
	}

	public int getCurrentFrame() {
		
		synchronized(_state) {
			return _state.currentFrame;
		}
	}

	public void close() {

		synchronized(_state) {
			
			AppHelper.logEvent(false,"DecoderPlayer", "close(): " + _state.isStopped);
			// Calling close again does nothing. The decoder thread leaves its loop at the next
			// check of isStopped.
			if(_state.isStopped) {
				return;
			}
			_state.isStopped = true;
			_state.notify();
		}
		try {
			// Waits at most 5 s for the thread to release the decoder and extractor; exceptions
			// from join are ignored.
			_decoderThread.join(5000);
		} catch(Exception ex) {

		}
	}
	
	public boolean isPlaying() {
		
		synchronized(_state) {
			return _state.isPlaying;
		}
	}
}
