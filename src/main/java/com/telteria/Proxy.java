/*
 * Declares the native court engine. createCourt or loadCourt return a court id, which every other
 * per-court call takes and releaseCourt frees. sourceId turns the playback source into a fixed
 * integer code for processFrame.
 */
package com.telteria;

import android.view.Surface;

public class Proxy {
    public static native void initialize();
    public static native long createCourt(boolean isMetic, int inputWidth, int inputHeight);
    public static native void releaseCourt(long courtConfigId);

    public static native void initProcessing(long courtConfigId, int width, int height, Surface encoderSurface, float[] intrinsics);
    public static native void addManualTarget(long courtConfigId, int frame, int button,int xPos, int yPos);
    public static native float calculateSpeed(long courtConfigId, boolean forceCalculation, float frameRate, int result[]);
    public static native float calculateSpeed(long courtConfigId, int result[]);
    public static native boolean save(long courtConfigId, String videoPath, String datPath);
    public static native int getManualAdjustmentType(long courtConfigId);
    public static native void setPBO(long courtConfigId, int pboBuffers[]);
    public static native boolean processFrame(long courtConfigId, int frame, Surface surface, int source);
    public static native  void stopProcessing(long courtConfigId);
    public static native int getPreRollFrame(long courtConfigId);

    public static native boolean getCourtDrawPoints(long courtConfigId, long baseFrame, int drawPoints[]);
    public static native long loadCourt(String videoPath, String datPath, int recognitionType, float speed, boolean speedUnknown);

    public static native String getKey();
    public static native String getPayload(String data, String key);
    public static native boolean validatePayload(String payload, String expectedName, String location);

    public enum PlaybackSource {
        FilePreview,
        CameraPreview,
        RecorderView,
        FileProcessing
    }

    /**
     * Codes are fixed explicitly (0 to 3) instead of using ordinal, so reordering the enum keeps
     * native codes stable. A null source throws when switched on.
     */
    public static int sourceId(PlaybackSource source) {
        int id = 0;
        switch(source) {
            case FilePreview:
                id = 0;
                break;
            case CameraPreview:
                id = 1;
                break;
            case RecorderView:
                id = 2;
                break;
            case FileProcessing:
                id = 3;
                break;
        }

        return id;
    }
}
