/*
 * Keeps the zoom window as a RectF in unzoomed coordinates and updates it from Android's gesture
 * and scale detectors. handleTouch feeds every event to the scale detector first and holds back
 * taps and drags while a pinch runs. Pinches and drags both end in moveTo, which fixes the height
 * from the bounds' aspect ratio, clamps the position and reports a rounded Rect.
 */
package com.telteria;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns touches on the video into taps and zooms. A single tap calls onSingleTap; a two-finger
 * pinch zooms in and out around its focus, and a one-finger drag pans while zoomed. Each change
 * calls onZoom with the visible part of the bounds: the same shape as the bounds, never larger than
 * them nor outside them.
 */
public class TouchHandler {

    public interface GestureListener {
        void onSingleTap();

        void onZoom(Rect visibleRect);
    }

    /**
     * The visible width never drops below a quarter of the bounds: with bounds 1920 wide, the
     * narrowest window is 480.
     */
    private static final float MAX_ZOOM = 4f;

    private final GestureListener listener;
    private final Rect bounds;
    /** The visible part of the bounds, in unzoomed coordinates. */
    private final RectF visible;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    /**
     * The bounds are copied, so later changes to the caller's Rect have no effect. Visible starts
     * equal to the bounds, that is, unzoomed.
     */
    public TouchHandler(Context context, GestureListener gestureListener, Rect bounds) {
        this.listener = gestureListener;
        this.bounds = new Rect(bounds);
        this.visible = new RectF(bounds);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event keeps the detector tracking the gesture, so it goes on
                // to report taps and scrolls.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                listener.onSingleTap();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Panning needs one finger and some zoom. distanceX is the previous x minus the
                // current one, so a finger moving left moves the window right. Dividing by the
                // scale turns screen pixels into unzoomed ones: at 2x, a 100-pixel drag shifts the
                // window by 50.
                if (e2.getPointerCount() == 1 && visible.width() < TouchHandler.this.bounds.width()) {
                    float scale = scale();
                    moveTo(visible.left + distanceX / scale, visible.top + distanceY / scale, visible.width());
                }
                return true;
            }
        });

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // A scale factor above 1 narrows the window, which zooms in: a width of 960 with a
                // factor of 1.5 becomes 640 before clamping to between a quarter of the bounds and
                // their full width.
                float width = visible.width() / detector.getScaleFactor();
                width = Math.max(TouchHandler.this.bounds.width() / MAX_ZOOM, Math.min(width, TouchHandler.this.bounds.width()));
                // The point under the focus stays where it is on the screen.
                float focusX = visible.left + detector.getFocusX() / scale();
                float focusY = visible.top + detector.getFocusY() / scale();
                float newScale = TouchHandler.this.bounds.width() / width;
                moveTo(focusX - detector.getFocusX() / newScale, focusY - detector.getFocusY() / newScale, width);
                return true;
            }
        });
    }

    /** Screen pixels per unzoomed pixel. */
    private float scale() {
        return bounds.width() / visible.width();
    }

    /** Places the visible part at left, top with the given width, kept inside the bounds. */
    private void moveTo(float left, float top, float width) {
        // The height follows from the bounds' aspect ratio: a width of 960 in 1920 x 1080 bounds
        // gives 540. A left of 1200 then clamps to 1920 - 960 = 960.
        float height = width * bounds.height() / bounds.width();
        left = Math.max(bounds.left, Math.min(left, bounds.right - width));
        top = Math.max(bounds.top, Math.min(top, bounds.bottom - height));
        visible.set(left, top, left + width, top + height);
        listener.onZoom(new Rect(Math.round(visible.left), Math.round(visible.top), Math.round(visible.right), Math.round(visible.bottom)));
    }

    public boolean handleTouch(MotionEvent event) {
        // The scale detector sees every event. While a pinch is in progress the gesture detector
        // is skipped, so two fingers never pan or count as a tap. Returning true keeps the rest of
        // the gesture coming.
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }
}
