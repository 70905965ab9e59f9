/*
 * Opens a saved recording and its data file as a native court handle and lets the user correct it
 * by hand. The constructor loads from the library's movies and private directories and throws
 * ProcessingException when native loading yields handle 0. addManualTarget and analyzeAndSave are
 * allowed only when native code reports an adjustment type other than none. A successful
 * analyzeAndSave writes a new data file, registers a new record in VideoLibrary and makes
 * getRecord return it.
 */
package com.telteria;

import android.graphics.Point;
import android.view.Surface;

public class CourtSession {

    VideoLibrary.VideoRecord record;
    private long handle = 0;

    public CourtSession(VideoLibrary.VideoRecord rec, String moviesDir, String privateDir) throws AppHelper.ProcessingException {
        record = rec;
        handle = Proxy.loadCourt(VideoLibrary.getInstance().getMoviesDir() + record.getFileName(), VideoLibrary.getInstance().getPrivateDir() +
                record.getDatName(), VideoLibrary.recognitionTypeToInt( record.getRecognitionType()), record.getRawSpeed(), record.isSpeedUnknown());

        if( handle == 0 )
            throw new AppHelper.ProcessingException("Invalid files.");
    }

    public enum AdjustmentType {
        none,
        serverAdjustment,
        fullAdjustment
    }

    public AdjustmentType getAdjustmentType() {
        // Native codes 1 and 2 map to server and full adjustment; every other value means none.
        switch (Proxy.getManualAdjustmentType(handle)) {
            case 1:
                return AdjustmentType.serverAdjustment;
            case 2:
                return AdjustmentType.fullAdjustment;
        }
        return AdjustmentType.none;
    }

    /**
     * Throws a plain RuntimeException when this recording allows no manual adjustment, before
     * anything is passed to native code.
     */
    public void addManualTarget(int frameNumber, int playerId, Point target) {
        if(getAdjustmentType() == AdjustmentType.none)
            throw new RuntimeException();
        Proxy.addManualTarget(handle, frameNumber, playerId, target.x, target.y);
    }

    public void initProcessing(int width, int height, Surface surface) {
        Proxy.initProcessing(handle, width, height, surface, null);
    }

    public boolean getDrawPoints(long frame, int[] courtDrawPoints) {
        return Proxy.getCourtDrawPoints(handle, frame, courtDrawPoints);
    }

    public int getPreRollFrame() {
        return Proxy.getPreRollFrame(handle);
    }

    public static class AdjustResult {
        public final boolean saved;

        public final boolean hasError;
        public final AppHelper.SpeedException speedError;

        public final boolean adjusted;
        public final boolean outOfBounds;
        public final boolean reviewNeeded;

        public final boolean failed;

        /**
         * Used for the save outcome; no error, adjustment or review flags are set in this case.
         */
        public AdjustResult(boolean save, boolean fail) {
            saved = save;
            hasError = false;
            speedError = null;
            adjusted = false;
            outOfBounds = false;
            reviewNeeded = false;
            failed = fail;
        }

        /**
         * Reads native output in a fixed layout: [0] error flag, [1] error code for
         * SpeedException, [2] adjusted, [3] out of bounds, [4] review needed. A non-zero value
         * means true.
         */
        public AdjustResult(int[] adjustResult) {
            saved = false;

            hasError = adjustResult[0] != 0;
            if(hasError)
                speedError = new AppHelper.SpeedException(adjustResult[1]);
            else
                speedError = null;

            adjusted = adjustResult[2] != 0;
            outOfBounds = adjustResult[3] != 0;
            reviewNeeded = adjustResult[4] != 0;
            failed = false;
        }
    }

    public AdjustResult analyzeAndSave() {
        AdjustmentType adjustmentType = getAdjustmentType();
        if(adjustmentType == AdjustmentType.none)
            throw new RuntimeException();

        int[] adjustResult = new int[5];
        float speed  = Proxy.calculateSpeed(handle, adjustResult);
        // A speed of exactly 0 is treated as "not calculated", and the native flags are returned
        // unchanged without saving.
        if(speed == 0.0F) {
            return new AdjustResult(adjustResult);
        }

        // Full adjustment is stored as manual recognition and server adjustment as auto, and the
        // data file name is rebuilt from that type, the original date and the new speed.
        VideoLibrary.RecognitionType recognitionType = (adjustmentType == AdjustmentType.fullAdjustment) ?
                VideoLibrary.RecognitionType.manual : VideoLibrary.RecognitionType.auto;
        String datName = VideoLibrary.getInstance().buildDatName(recognitionType, record.getDate(), speed,false);

        // An empty name means no data file can be written, so this is reported as failed without
        // calling save.
        if(datName.isEmpty()) {
            return new AdjustResult(false, true);
        }

        boolean saved  = Proxy.save(handle, VideoLibrary.getInstance().getMoviesDir() + record.getFileName(), VideoLibrary.getInstance().getPrivateDir() + datName);

        if(saved) {
            // On success, record is replaced by the new record, so getRecord returns the new
            // record from then on.
            record = VideoLibrary.getInstance().createRecord(record.getFileName(), datName);
            VideoLibrary.getInstance().addRecord(record);
            return new AdjustResult(true, false);
        }

        return new AdjustResult(false, true);
    }

    public VideoLibrary.VideoRecord getRecord() {
        return record;
    }
}
