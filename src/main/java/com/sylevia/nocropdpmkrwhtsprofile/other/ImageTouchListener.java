/*
 * Moves and scales the view it listens on, straight from touch events. While one pointer is down,
 * its raw-screen motion is added to the view's translation. Once a second pointer lands, the
 * spread between the two sets scaleX and scaleY together. ACTION_DOWN and ACTION_POINTER_DOWN seed
 * the gesture fields before any ACTION_MOVE reads them.
 */
package com.sylevia.nocropdpmkrwhtsprofile.other;

import android.view.MotionEvent;
import android.view.View;

/** One finger drags the view it is set on; two fingers pinch-scale it. */
public class ImageTouchListener implements View.OnTouchListener {

    /**
     * Last raw screen position of the dragging finger. lastX is NaN from a finger lifting until
     * the next single-finger move.
     */
    private float lastX, lastY;
    private float startDistance, startScale;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are used because getX and getY are relative to the view, and the
                // view moves under the finger as it is translated.
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                startDistance = distance(view, event);
                startScale = view.getScaleX();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left may be the one that was dragging: the next move starts afresh.
                lastX = Float.NaN;
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    // Scale follows the ratio of spreads: fingers 100 px apart at scale 1 that
                    // spread to 150 px give 1 × 150 / 100 = 1.5.
                    float scale = startScale * distance(view, event) / startDistance;
                    view.setScaleX(scale);
                    view.setScaleY(scale);
                } else {
                    if (!Float.isNaN(lastX)) {
                        view.setTranslationX(view.getTranslationX() + event.getRawX() - lastX);
                        view.setTranslationY(view.getTranslationY() + event.getRawY() - lastY);
                    }
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                }
                break;
        }
        // Returning true for ACTION_DOWN is what keeps the rest of the gesture coming to this
        // listener.
        return true;
    }

    /** The distance between the two fingers on screen: the event's points are in the view's own scale. */
    private static float distance(View view, MotionEvent event) {
        return view.getScaleX() * (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
