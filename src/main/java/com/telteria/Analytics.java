/*
 * Writes the app's screen views and events to the Android log at info level and keeps nothing
 * else: no buffering, counting or sending. A caller names a screen from AnalyticsScreen and pairs
 * it with an EventType, an EventKind, both, or a kind with an integer. Each overload builds one
 * line from the enum names, such as "event Recognition RecognitionAuto".
 */
package com.telteria;

import android.util.Log;

/**
 * The app's screen-and-event log. No analytics service can be had, so each screen and event is
 * written to the Android log under the tag "Analytics", with its names and value.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    public enum AnalyticsScreen {
        Camera,
        History,
        Player,
        Recognition
    }

    public enum EventType {
        StoreStart,
        StoreUpgrade
    }

    /**
     * The speed error kinds carry the names of AppHelper.SpeedException.SpeedErrorReason, so each
     * reason is told apart in the log.
     */
    public enum EventKind {
        RecognitionAuto,
        RecognitionManual,
        RecognitionTampered,
        ManualAdjNone,
        ManualAdjAuto,
        ManualAdjManual,
        StoreSuccess,
        StoreFail,
        /**
         * From here to the end, each kind must keep the exact name of a SpeedErrorReason, because
         * AppHelperTest compares the two names for every error code; renaming one side alone
         * breaks that match.
         */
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

    public static void logScreen(AnalyticsScreen screen) {
        Log.i(TAG, "screen " + screen);
    }

    public static void logEvent(AnalyticsScreen screen, EventType type) {
        Log.i(TAG, "event " + screen + " " + type);
    }

    public static void logEvent(AnalyticsScreen screen, EventKind kind) {
        Log.i(TAG, "event " + screen + " " + kind);
    }

    /**
     * The value follows an equals sign, so kind StoreFail with value 3 on the Player screen logs
     * "event Player StoreFail = 3".
     */
    public static void logEvent(AnalyticsScreen screen, EventKind kind, int value) {
        Log.i(TAG, "event " + screen + " " + kind + " = " + value);
    }

    public static void logEvent(AnalyticsScreen screen, EventType type, EventKind kind) {
        Log.i(TAG, "event " + screen + " " + type + " " + kind);
    }
}
