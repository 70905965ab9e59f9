/*
 * Overlays court recognition results on top of video. setRecognitionFrame asks a CourtSession to
 * fill a 50-entry int array for one frame index and records whether it did, and onDraw draws fixed
 * pairs of entries as green and yellow lines and red markers through the transform matrix. Paints
 * are set up lazily on the first draw from AppHelper.geometry.qualityLevel. Some elements are
 * skipped when their coordinates are -1, while the others are drawn unconditionally, and
 * setRecognitionFrame doesn't invalidate the view, so the new points show at the next draw.
 */
package com.telteria;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CourtView extends View {
    private final String tag = "CourtView";
    private final boolean debug = false;
    private Matrix transform;
    private int frameIndex;
    private int points[];
    private boolean hasRecognition;
    private boolean paintsReady;
    private Paint greenPaint, yellowPaint, redPaint;

    /**
     * All three constructors set the same state: with hasRecognition false, onDraw draws nothing
     * until setRecognitionFrame succeeds.
     */
    public CourtView(Context context) {
        super(context);
        transform = new Matrix();
        frameIndex = -1;
        points = new int[50];
        hasRecognition = false;
        paintsReady = false;
        greenPaint = new Paint();
        yellowPaint = new Paint();
        redPaint = new Paint();
    }

    public CourtView(Context context, AttributeSet attrs) {
        super(context, attrs);
        transform = new Matrix();
        frameIndex = -1;
        points = new int[50];
        hasRecognition = false;
        paintsReady = false;
        greenPaint = new Paint();
        yellowPaint = new Paint();
        redPaint = new Paint();
    }

    public CourtView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        transform = new Matrix();
        frameIndex = -1;
        points = new int[50];
        hasRecognition = false;
        paintsReady = false;
        greenPaint = new Paint();
        yellowPaint = new Paint();
        redPaint = new Paint();
    }

    /**
     * Stroke widths follow qualityLevel, with red one thinner but never under 1: level 1 gives red
     * 1, and level 3 gives red 2.
     */
    protected void initPaints() {
        paintsReady = true;

        greenPaint.setStyle(Paint.Style.FILL);
        greenPaint.setColor(Color.GREEN);
        greenPaint.setStrokeWidth(AppHelper.geometry.qualityLevel);
        yellowPaint.setStyle(Paint.Style.FILL);
        yellowPaint.setColor(Color.YELLOW);
        yellowPaint.setStrokeWidth(AppHelper.geometry.qualityLevel);
        redPaint.setStyle(Paint.Style.FILL);
        redPaint.setColor(Color.RED);
        redPaint.setStrokeWidth(AppHelper.geometry.qualityLevel - 1 <= 0 ? 1 : AppHelper.geometry.qualityLevel - 1);
    }


    /**
     * The array is reused and overwritten in place; a false result makes onDraw skip drawing
     * whatever it holds.
     */
    boolean setRecognitionFrame(int index, CourtSession session) {
        frameIndex = index;
        hasRecognition = session.getDrawPoints(frameIndex, points);

        AppHelper.logEvent(debug, tag, String.format(
                "setRecognitonFrame: hasRecognition = %b, frame = %d",
                hasRecognition,
                frameIndex
        ));

        return hasRecognition;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        if (!paintsReady) {
            initPaints();
        }
        if (hasRecognition) {
            // Replaces the canvas matrix outright, so the points are drawn in the coordinate space
            // that transform maps from.
            canvas.setMatrix(transform);

            if (points[24] != -1 && points[25] != -1 && points[38] != -1 && points[39] != -1) {
                canvas.drawLine(points[24], points[25], points[38], points[39], yellowPaint);
            }

            // court lines
            canvas.drawLine(points[0], points[1], points[6], points[7], greenPaint);
            canvas.drawLine(points[8], points[9], points[12], points[13], greenPaint);

            canvas.drawLine(points[0], points[1],  points[14], points[15], greenPaint);
            canvas.drawLine(points[2], points[3],  points[16], points[17], greenPaint);
            canvas.drawLine(points[10], points[11], points[18], points[19], greenPaint);
            canvas.drawLine(points[4], points[5],  points[20], points[21], greenPaint);

            canvas.drawLine(points[6], points[7],  points[22], points[23], greenPaint);

            canvas.drawLine(
                    points[32], points[33],
                    points[34], points[35],
                    greenPaint
            );

            canvas.drawLine(
                    points[34], points[35],
                    points[36], points[37],
                    greenPaint
            );

            // marker size: half the distance between two points plus a margin
            float boxSize = (float)(Math.sqrt(
                    Math.pow(points[28] - points[30], 2) +
                    Math.pow(points[29] - points[31], 2)
            ) / 2 + 1.5);

            // Example: entries 28–31 at (0,0) and (6,8) are 10 apart, giving boxSize 5 + 1.5 = 6.5
            // for the circle radius and the cross half-width.
            if (points[40] != -1 && points[41] != -1) {
                canvas.drawCircle(points[40], points[41], boxSize, redPaint);
            }

            if (points[26] != -1 && points[27] != -1) {
                // Two diagonals of a square of side 2*boxSize centred on the point draw an X.
                canvas.drawLine(points[26] - boxSize, points[27] - boxSize,
                        points[26] + boxSize, points[27] + boxSize,
                        redPaint);
                canvas.drawLine(points[26] + boxSize, points[27] - boxSize,
                        points[26] - boxSize, points[27] + boxSize,
                        redPaint);
            }
        }
    }

    void setTransform(Matrix transform) {
        // The matrix is kept by reference and used at the next onDraw.
        this.transform = transform;
    }

}
