/*
 * Owns one native court handle created through Proxy.createCourt and forwards each call to Proxy
 * with that handle. A caller sets up processing with initProcessing and optionally setPbo, feeds
 * frames through processFrame, then uses calculateSpeed or save, and finally stop and release.
 * release sets the handle to 0, so any call made after it passes 0 to native code.
 */
package com.telteria;

import android.view.Surface;

public class CourtProcessor {

    private final String tag = "CourtAutoProxy";
    private final boolean debug = false;

    private long handle = 0;

    public CourtProcessor(boolean isRecording, int previewWidth, int previewHeight) {
        handle = Proxy.createCourt(isRecording, previewWidth, previewHeight);
    }

    public void stop() {
        AppHelper.logEvent(debug, tag, tag + "::stopProcessing" );
        Proxy.stopProcessing(handle);
    }

    /**
     * Native code fills a three-element array whose third slot stays -1 on success. Any other
     * value there is turned into a SpeedException through its code mapping, so callers must catch
     * that unchecked exception. The premium flag is true only when a purchase was recorded at
     * start-up.
     */
    public void calculateSpeed(float frameRate) {
        int[] res = new int[]{-1, -1, -1};
        Proxy.calculateSpeed(handle, AppHelper.purchase != null, frameRate, res);
        if (res[2] != -1) {
            throw new AppHelper.SpeedException(res[2]);
        }
    }

    public void initProcessing(int previewWidth, int previewHeight, Surface recordSurface, float[] imageIntrinsics) {
        AppHelper.logEvent(debug, tag, tag + "::initProcessing" );
        Proxy.initProcessing(handle, previewWidth, previewHeight, recordSurface, imageIntrinsics);
    }

    public void setPbo(int[] pbo) {
        // Arrays that are null or not exactly two elements long are ignored without reaching
        // native code.
        if(pbo == null || pbo.length != 2)
            return;
        Proxy.setPBO(handle, pbo);
    }

    /**
     * Any exception from native frame processing is swallowed and reported as false, the same as
     * an unprocessed frame.
     */
    public boolean processFrame(int frame, Surface surface, Proxy.PlaybackSource source) {
        boolean res = false;
        try{
            res = Proxy.processFrame(handle, frame, surface, Proxy.sourceId(source));
        } catch (Exception ignored) {
        }
        return res;
    }

    public boolean save(String videoPath, String outputPath) {
        return Proxy.save(handle, videoPath, outputPath);
    }

    public void release() {
        AppHelper.logEvent(debug, tag, tag + "::release" );
        Proxy.releaseCourt(handle);
        handle = 0;
    }
}
