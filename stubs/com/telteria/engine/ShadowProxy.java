/*
 * Imitates Proxy's native calls with plain Java bookkeeping, kept in one static map from handle to
 * Court that lasts for the whole JVM until releaseCourt removes an entry. Handles count up from 1,
 * so the 0 that loadCourt returns never names a court. It returns 0 for a missing video, for an
 * auto or manual court whose data file is missing, or for an unreadable marker line. save writes
 * the format that loadCourt parses, so markers placed with addManualTarget survive a save and
 * reload. processFrame counts calls until stopProcessing, but returns true only after
 * initProcessing has set a width and setPBO has run. The manual speed is the pixel distance
 * between the ball and touch markers, scaled so that the view width spans 23.77 m, divided by
 * their frame gap at 30 fps: 300 px on a 1000 px view across 6 frames gives 7.131 m in 0.2 s,
 * about 35.7 m/s.
 */
package com.telteria.engine;

import android.view.Surface;

import com.telteria.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native court engine (the library TelteRia behind Proxy's natives), which this
 * project does not hold: a Robolectric shadow of Proxy. It recognises no court in pixels; it keeps
 * one court per handle and works only from what the calls hand it, so that the app's own code runs
 * through every path. A .dat file holds the processed-frame count, then one line per marker:
 * "button frame x y". The licence and payload checks always refuse.
 */
@Implements(Proxy.class)
public class ShadowProxy {
    private static final int SERVER = 0, BALL = 1, TOUCH = 2;
    private static final int AUTO = 0, MANUAL = 1;
    private static final float COURT_LENGTH_M = 23.77f, FRAME_RATE = 30f;
    /** Court outline in view fractions, as x,y pairs at the indices CourtView joins. */
    private static final float[] OUTLINE = {
            0.05f, 0.9f, 0.15f, 0.9f, 0.85f, 0.9f, 0.95f, 0.9f, 0.22f, 0.45f, 0.5f, 0.45f, 0.78f, 0.45f,
            0.3f, 0.3f, 0.35f, 0.3f, 0.5f, 0.3f, 0.65f, 0.3f, 0.7f, 0.3f};
    private static final float[] FAR_BASELINE = {0.35f, 0.1f, 0.5f, 0.1f, 0.65f, 0.1f};

    private static class Court {
        int type = -1;
        int width, height;
        boolean hasPbo, stopped;
        int processed;
        /** Per button: frame, x, y; null until placed. */
        final int[][] markers = new int[3][];
    }

    private static final Map<Long, Court> courts = new HashMap<>();
    private static long nextHandle = 1;

    private static long add(Court court) {
        courts.put(nextHandle, court);
        return nextHandle++;
    }

    @Implementation
    protected static void initialize() {
    }

    @Implementation
    protected static long createCourt(boolean isMetic, int inputWidth, int inputHeight) {
        return add(new Court());
    }

    @Implementation
    protected static void releaseCourt(long courtConfigId) {
        courts.remove(courtConfigId);
    }

    @Implementation
    protected static long loadCourt(String videoPath, String datPath, int recognitionType, float speed, boolean speedUnknown) {
        File dat = new File(datPath);
        boolean needsDat = recognitionType == AUTO || recognitionType == MANUAL;
        if (!new File(videoPath).isFile() || (needsDat && !dat.isFile())) {
            return 0;
        }
        Court court = new Court();
        court.type = recognitionType;
        if (needsDat) {
            try {
                String[] lines = new String(Files.readAllBytes(dat.toPath())).split("\n");
                for (int i = 1; i < lines.length; i++) {
                    String[] v = lines[i].trim().split(" ");
                    court.markers[Integer.parseInt(v[0])] = new int[]{Integer.parseInt(v[1]), Integer.parseInt(v[2]), Integer.parseInt(v[3])};
                }
            } catch (IOException | RuntimeException e) {
                return 0;
            }
        }
        return add(court);
    }

    @Implementation
    protected static void initProcessing(long courtConfigId, int width, int height, Surface encoderSurface, float[] intrinsics) {
        Court court = courts.get(courtConfigId);
        court.width = width;
        court.height = height;
    }

    @Implementation
    protected static void setPBO(long courtConfigId, int[] pboBuffers) {
        courts.get(courtConfigId).hasPbo = true;
    }

    @Implementation
    protected static boolean processFrame(long courtConfigId, int frame, Surface surface, int source) {
        Court court = courts.get(courtConfigId);
        if (court.stopped) {
            return false;
        }
        court.processed++;
        return court.width > 0 && court.hasPbo;
    }

    @Implementation
    protected static void stopProcessing(long courtConfigId) {
        courts.get(courtConfigId).stopped = true;
    }

    @Implementation
    protected static float calculateSpeed(long courtConfigId, boolean forceCalculation, float frameRate, int[] result) {
        result[2] = courts.get(courtConfigId).processed < 10 ? 10 : -1;
        return 0;
    }

    @Implementation
    protected static boolean save(long courtConfigId, String videoPath, String datPath) {
        Court court = courts.get(courtConfigId);
        if (!new File(videoPath).isFile()) {
            return false;
        }
        try (PrintWriter out = new PrintWriter(datPath)) {
            out.println(court.processed);
            for (int button = SERVER; button <= TOUCH; button++) {
                int[] m = court.markers[button];
                if (m != null) {
                    out.println(button + " " + m[0] + " " + m[1] + " " + m[2]);
                }
            }
            return !out.checkError();
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected static int getManualAdjustmentType(long courtConfigId) {
        int type = courts.get(courtConfigId).type;
        return type == AUTO ? 1 : type == MANUAL ? 2 : 0;
    }

    @Implementation
    protected static void addManualTarget(long courtConfigId, int frame, int button, int xPos, int yPos) {
        courts.get(courtConfigId).markers[button] = new int[]{frame, xPos, yPos};
    }

    @Implementation
    protected static int getPreRollFrame(long courtConfigId) {
        int first = -1;
        for (int[] m : courts.get(courtConfigId).markers) {
            if (m != null && (first == -1 || m[0] < first)) {
                first = m[0];
            }
        }
        return first == -1 ? 0 : first;
    }

    @Implementation
    protected static boolean getCourtDrawPoints(long courtConfigId, long baseFrame, int[] drawPoints) {
        Court court = courts.get(courtConfigId);
        if (court.width == 0) {
            return false;
        }
        java.util.Arrays.fill(drawPoints, -1);
        scaleToView(court, OUTLINE, drawPoints, 0);
        scaleToView(court, FAR_BASELINE, drawPoints, 32);
        int markerSize = Math.max(court.width / 50, 2);
        drawPoints[28] = 0;
        drawPoints[29] = 0;
        drawPoints[30] = markerSize;
        drawPoints[31] = 0;
        int[] touch = onFrame(court.markers[TOUCH], baseFrame), ball = onFrame(court.markers[BALL], baseFrame),
                server = onFrame(court.markers[SERVER], baseFrame);
        if (touch != null) {
            drawPoints[26] = touch[1];
            drawPoints[27] = touch[2];
        }
        if (ball != null) {
            drawPoints[40] = ball[1];
            drawPoints[41] = ball[2];
        }
        if (server != null) {
            drawPoints[24] = server[1];
            drawPoints[25] = server[2];
            drawPoints[38] = server[1];
            drawPoints[39] = server[2] - 4 * markerSize;
        }
        return true;
    }

    /** Writes x,y fractions of the view as pixels into points, from index at on. */
    private static void scaleToView(Court court, float[] fractions, int[] points, int at) {
        for (int i = 0; i < fractions.length; i++) {
            points[at + i] = Math.round(fractions[i] * (i % 2 == 0 ? court.width : court.height));
        }
    }

    private static int[] onFrame(int[] marker, long frame) {
        return marker != null && marker[0] == frame ? marker : null;
    }

    @Implementation
    protected static float calculateSpeed(long courtConfigId, int[] result) {
        Court court = courts.get(courtConfigId);
        int[] server = court.markers[SERVER], ball = court.markers[BALL], touch = court.markers[TOUCH];
        if (court.type == AUTO) {
            result[2] = server != null ? 1 : 0;
            return 0;
        }
        result[4] = ball != null ? 1 : 0;
        result[3] = touch != null ? 1 : 0;
        if (ball == null || touch == null) {
            return 0;
        }
        if (touch[0] <= ball[0]) {
            result[0] = 1;
            result[1] = 12;
            return 0;
        }
        double metres = Math.hypot(touch[1] - ball[1], touch[2] - ball[2]) * COURT_LENGTH_M / court.width;
        float speed = (float) (metres / ((touch[0] - ball[0]) / FRAME_RATE));
        if (speed >= 100) {
            result[0] = 1;
            result[1] = 13;
            return 0;
        }
        return speed;
    }

    @Implementation
    protected static String getKey() {
        return "";
    }

    @Implementation
    protected static String getPayload(String data, String key) {
        return "";
    }

    @Implementation
    protected static boolean validatePayload(String payload, String expectedName, String location) {
        return false;
    }
}
