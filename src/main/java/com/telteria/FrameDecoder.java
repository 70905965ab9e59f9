/*
 * Decodes the first video track of a file on a background thread, renders each decoded frame into
 * a surface supplied by a FrameSampler, and reports progress through a FrameListener. start() runs
 * decodeFile, which reads the track format, derives the frame timing, builds the sampler and
 * codec, and then hands them to decodeLoop. stop() may be called from another thread. Both threads
 * use the PlaybackState object as their lock: the loop publishes the current frame in it, and
 * stop() sets its stopped flag and wakes the loop, which idles after end of stream until that flag
 * is set. setListener must be called before start(), because the decoding thread calls the
 * listener without a null check.
 */
package com.telteria;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

@SuppressWarnings( "deprecation" )
public class FrameDecoder
{
    /**
     * Called on the decoding thread. onTimingReady and onPboReady come once during setup.
     * onFramePositioned comes on every loop pass, and onFrameDisplayed and onEndOfStream come as
     * frames render and the stream ends.
     */
    public interface FrameListener
    {
        void onTimingReady( FrameTiming timing );

        void onPboReady( int[] pbo );

        void onFramePositioned( int currentFrame );

        void onFrameDisplayed( int currentFrame );

        void onEndOfStream();
    };

    /**
     * Built in decodeFile from the track duration and frame rate. frameIntervalUs is also the
     * divisor that maps presentation times to frame numbers.
     */
    public static class FrameTiming
    {
        public final int frameCount;
        public final int frameIntervalUs;
        public final float frameRate;

        public FrameTiming( int frameCount, int frameIntervalUs, float frameRate )
        {
            this.frameCount = frameCount;
            this.frameIntervalUs = frameIntervalUs;
            this.frameRate = frameRate;
        }
    };

    public FrameDecoder( String path, int width, int height )
    {
        _path = path;

        _width = width;
        _height = height;
    }

    /**
     * Returns the index of the first track whose MIME type starts with "video/", or -1 if there is
     * none; decodeFile turns -1 into an exception.
     */
    public static int findVideoTrack( MediaExtractor extractor )
    {
        int result = -1, numTracks = extractor.getTrackCount();
        for ( int i = 0; i < numTracks; i++ )
        {
            MediaFormat format = extractor.getTrackFormat( i );
            String mime = format.getString( MediaFormat.KEY_MIME );
            if ( mime.startsWith( "video/" ) )
            {
                result = i;
                break;
            }
        }
        return result;
    }

    @SuppressLint("NewApi")
    private void decodeLoop( MediaExtractor extractor, int trackIndex, MediaCodec decoder, FrameSampler frameSampler )
    {
        // Each dequeue call waits at most 15 ms, so a pass never blocks long before it reaches the
        // stop check.
        int timeoutUs = 15000;

        boolean outputDone = false, inputDone = false;

        // Before API 21 the codec hands out its whole input-buffer array once, and dequeue returns
        // indexes into that array; later API levels fetch each buffer by index.
        ByteBuffer[] decoderInputBuffers = null;
        if ( Build.VERSION.SDK_INT < 21 )
            decoderInputBuffers = decoder.getInputBuffers();

        // main loop - feed samples into the decoder and render the decoded frames
        while ( !outputDone )
        {
            // feed the next sample to the decoder
            if ( !inputDone )
            {
                int inputBufIndex = decoder.dequeueInputBuffer( timeoutUs );
                // A negative index means no input buffer came free within the timeout; the sample
                // stays in the extractor and is tried again on the next pass.
                if ( inputBufIndex >= 0 )
                {
                    ByteBuffer inputBuf;
                    if ( Build.VERSION.SDK_INT < 21 )
                        inputBuf = decoderInputBuffers[inputBufIndex];
                    else
                        inputBuf = decoder.getInputBuffer( inputBufIndex );

                    int chunkSize = extractor.readSampleData( inputBuf, 0 );
                    // readSampleData returns a negative size once the selected track has no more
                    // samples.
                    if ( chunkSize < 0 )
                    {
                        // End Of Stream -- send empty frame with EOS flag set.
                        decoder.queueInputBuffer( inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM );
                        inputDone = true;
                        AppHelper.logEvent( false, TAG, "reached input EOS" );
                    }
                    else
                    {
                        // The sample time is read before advance() moves the extractor on, so each
                        // buffer carries its own presentation time.
                        long presentationTimeUs = extractor.getSampleTime();
                        AppHelper.logEvent( false, TAG, "presentationTimeUs=" + presentationTimeUs );
                        decoder.queueInputBuffer( inputBufIndex, 0, chunkSize, presentationTimeUs, 0 /* flags */);
                        extractor.advance();
                    }
                }
                else
                    AppHelper.logEvent( false, TAG, "input buffer not available" );
            }

            if ( !outputDone )
            {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                int decoderStatus = decoder.dequeueOutputBuffer( info, timeoutUs );
                // Negative statuses other than try-again, such as format or buffer changes, are
                // only logged, and the loop carries on.
                if ( decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER )
                {
                    // no output available yet
                    AppHelper.logEvent( false, TAG, "no output from decoder available" );
                }
                else if ( decoderStatus < 0 )
                {
                    AppHelper.logEvent( false, TAG, "unexpected result from decoder.dequeueOutputBuffer: " + decoderStatus );
                }
                else
                {
                    boolean releaseOutput = true;
                    int frameNumber;
                    // The end-of-stream buffer holds no frame, so it is released without rendering
                    // and frameNumber stays 0.
                    if ( ( info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM ) != 0 )
                    {
                        outputDone = true;
                        releaseOutput = false;
                        frameNumber = 0;
                        AppHelper.logEvent( false, TAG, "reached output EOS" );
                    }
                    else
                        frameNumber = (int)Math.round( (double)info.presentationTimeUs / _timing.frameIntervalUs );

                    AppHelper.logEvent( false, TAG, "output buffer: status=" + decoderStatus + ", size=" + info.size + ", presentationTime=" + info.presentationTimeUs + ", frame=" + frameNumber
                            + ", diff=" + ( info.presentationTimeUs - _timing.frameIntervalUs * frameNumber ) );

                    // Passing true sends the buffer to the sampler's surface; passing false only
                    // returns the buffer to the codec.
                    decoder.releaseOutputBuffer( decoderStatus, releaseOutput );
                    if ( releaseOutput )
                    {
                        // onFrameDisplayed fires only when sampleFrame reports true; the position
                        // below is updated either way.
                        if ( frameSampler.sampleFrame( null ) )
                            _listener.onFrameDisplayed( frameNumber );

                        // Written under the lock because stop() and the position report read the
                        // same state.
                        synchronized ( _state )
                        {
                            _state.currentFrame = frameNumber;
                        }
                    }
                    else
                    {
                        // At end of stream, the last position is advanced by one and reported as
                        // displayed, and then end of stream is signalled, all while holding the
                        // lock.
                        synchronized ( _state )
                        {
                            _state.currentFrame++;
                            _listener.onFrameDisplayed( _state.currentFrame );
                            _listener.onEndOfStream();
                        }
                    }
                }
            }

            // report the current position; after the end of stream wait until stopped
            synchronized ( _state )
            {
                // Reported on every pass, including passes that produced no output, so the
                // listener may receive the same frame several times.
                _listener.onFramePositioned( _state.currentFrame );

                // After end of stream the thread sleeps here until stop() sets stopped and
                // notifies. The condition is checked again after each wake, so a spurious wake or
                // an interrupt just leads back into wait().
                while ( outputDone && !_state.stopped )
                {
                    try
                    {
                        AppHelper.logEvent( false, TAG, "enter into wait() state" );
                        _state.wait();
                        AppHelper.logEvent( false, TAG, "exiting wait() state: _isStopped=" + _state.stopped + ", _currentFrame=" + _state.currentFrame );
                    }
                    catch ( InterruptedException ie )
                    {
                        // nothing to do
                    }
                }
                // stop() can set this at any time, which ends decoding even mid-stream; otherwise
                // the loop runs until the end-of-stream buffer comes out.
                if ( _state.stopped )
                {
                    // expected end of playback
                    break;
                }
            }
        }
    }

    @SuppressLint("NewApi")
    private void decodeFile() throws IOException
    {
        File inputFile = new File( _path );
        // Checked first so that an unreadable path fails before any media object is created.
        if ( !inputFile.canRead() )
        {
            throw new FileNotFoundException( "Unable to read " + inputFile );
        }

        MediaExtractor extractor = null;
        MediaCodec decoder = null;

        try
        {
            extractor = new MediaExtractor();
            extractor.setDataSource( inputFile.toString() );
            int trackIndex = findVideoTrack( extractor );
            if ( trackIndex < 0 )
            {
                throw new RuntimeException( "No video track found in " + inputFile );
            }
            extractor.selectTrack( trackIndex );
            MediaFormat mediaFormat = extractor.getTrackFormat( trackIndex );

            long durationUsec = mediaFormat.getLong( MediaFormat.KEY_DURATION );

            float frameRate = 0;
            // The frame rate may be stored as a float or as an integer, so a failed read of one
            // kind is ignored and the other is tried; a value of 0 means neither read worked.
            try
            {
                frameRate = mediaFormat.getFloat( MediaFormat.KEY_FRAME_RATE );
            }
            catch ( Exception ex )
            {
            }
            if ( frameRate == 0 )
            {
                try
                {
                    frameRate = mediaFormat.getInteger( MediaFormat.KEY_FRAME_RATE );
                }
                catch ( Exception ex )
                {
                }
            }
            if ( frameRate == 0 )
            {
                // With no stored rate, the second sample's time is taken as one frame interval:
                // 33,333 µs gives about 30 fps, and a time of 0 or less falls back to 30.
                extractor.advance();
                long sampleTime = extractor.getSampleTime();
                if ( sampleTime > 0 )
                    frameRate = 1000000f / sampleTime;
                else
                    frameRate = 30;
                // Rewinds after the probing advance so that decoding starts from the first sample.
                extractor.seekTo( 0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC );
            }

            // Example: 30 fps gives 33,333 µs, and a 10,000,000 µs track then gives round(300.003)
            // = 300 frames.
            int frameIntervalUsec = (int)( 1f / frameRate * 1000000 );

            int frameCount = (int)Math.round( (double)durationUsec / frameIntervalUsec );

            FrameTiming timing = new FrameTiming( frameCount, frameIntervalUsec, frameRate );
            // Stored before decodeLoop runs, because the loop divides by this interval for every
            // output buffer.
            _timing = timing;
            _listener.onTimingReady( timing );

            // Created on this thread and published through the volatile field so that stop() can
            // reach it.
            _frameSampler = new FrameSampler( _width, _height );
            _listener.onPboReady( _frameSampler.getPbo() );

            String mime = mediaFormat.getString( MediaFormat.KEY_MIME );
            decoder = MediaCodec.createDecoderByType( mime );
            // The codec renders into the sampler's surface, so the sampler must exist before
            // configure is called.
            decoder.configure( mediaFormat, _frameSampler.getSurface(), null, 0 );
            decoder.start();

            decodeLoop( extractor, trackIndex, decoder, _frameSampler );
        }
        finally
        {
            // Runs whether decoding finished, was stopped or threw. The sampler is released first
            // and its field is cleared, so a later stop() no longer reaches it.
            if ( _frameSampler != null )
            {
                _frameSampler.release();
                _frameSampler = null;
            }
            // release the decoder
            if ( decoder != null )
            {
                decoder.stop();
                decoder.release();
            }
            // release everything we grabbed
            if ( extractor != null )
            {
                extractor.release();
            }
        }
    }

    /**
     * Shared by the decoding thread and callers of stop(); every read and write of its fields
     * happens inside synchronized(_state).
     */
    private class PlaybackState
    {
        public boolean stopped = false;
        public int currentFrame = 0;
    }

    private Thread _thread;
    private final String _path;
    private int _width, _height;
    /**
     * Volatile because stop() reads it from another thread while the decoding thread sets and
     * clears it.
     */
    private volatile FrameSampler _frameSampler;
    private FrameListener _listener;
    private final boolean _looping = false;
    private FrameTiming _timing;

    private PlaybackState _state = new PlaybackState();

    private final static String TAG = "DecoderPlayer";

    /**
     * Each call starts a new thread. Any exception from decoding, such as an unreadable file or a
     * missing video track, is printed and ends that thread.
     */
    public void start()
    {
        _thread = new Thread( new Runnable()
        {
            public void run()
            {
                try
                {
                    decodeFile();
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }
        }, TAG );
        _thread.start();
    }

    public void setListener( FrameListener listener )
    {
        _listener = listener;
    }

    public void stop()
    {
        // signalize the player loop to stop
        synchronized ( _state )
        {
            AppHelper.logEvent( false, TAG, "close(): " + _state.stopped );
            if ( _state.stopped )
                // player loop is stopping already
                return;

            // player loop is waiting for new requests
            _state.stopped = true;
            // The decoder thread creates and clears the sampler; before it exists, the loop's
            // stopped check ends decoding.
            FrameSampler frameSampler = _frameSampler;
            if ( frameSampler != null )
                frameSampler.stop();
            // Wakes the loop if it is idling after end of stream; otherwise the loop's next
            // stopped check ends it.
            _state.notify();
        }

        try
        {
            // Waits up to 10 s for the decoding thread to finish releasing its resources; after
            // that, or on interruption, stop() returns anyway.
            _thread.join( 10000 );
        }
        catch ( Exception e )
        {
        }
    }
}
