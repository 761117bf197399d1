/*
 * Robolectric tests of two editor controls fed synthetic touch events. One checks the position and
 * colour ColorSeekBar reports as its thumb moves; the other checks the translation and pinch scale
 * ImageTouchListener applies to a plain View.
 */
package com.sylevia.nocropdpmkrwhtsprofile.other;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditorControlsTest {

    @Test
    public void colourBarPicksTheColourUnderTheThumb() {
        final List<int[]> calls = new ArrayList<>();
        ColorSeekBar bar = new ColorSeekBar(RuntimeEnvironment.getApplication(), null);
        bar.setOnColorChangeListener(new ColorSeekBar.ColorChangeListener() {
            @Override
            public void onColorChanged(int colorBarPosition, int alphaBarPosition, int color) {
                calls.add(new int[]{colorBarPosition, alphaBarPosition, color});
            }
        });
        // 110x40: the bar runs from x 20 to 90, 70 long, 10 for each of its seven steps.
        bar.layout(0, 0, 110, 40);
        // Laying the bar out already reports once, so the touch results start at index 1.
        assertEquals(1, calls.size());
        float[] touches = {30, 60, 0, 500};
        // Position is touch x minus 20, held to 0..70: x 30 gives 10 and red, x 0 gives 0 and
        // black, and x 500 gives 70 and white.
        int[][] expected = {{10, Color.RED}, {40, Color.CYAN}, {0, Color.BLACK}, {70, Color.WHITE}};
        for (int i = 0; i < touches.length; i++) {
            bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, touches[i], 20, 0));
            int[] call = calls.get(i + 1);
            assertEquals(expected[i][0], call[0]);
            assertEquals(255, call[1]);
            assertEquals(expected[i][1], call[2]);
        }
    }

    private static MotionEvent twoFingers(int action, float distance) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[1].x = distance;
        // Pointer 0 sits at (0, 0) and pointer 1 at (distance, 0), so the fingers are distance
        // apart; the index bits name pointer 1 as the one going down or up.
        return MotionEvent.obtain(0, 0, action | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void oneFingerDragsAndTwoPinchScale() {
        View view = new View(RuntimeEnvironment.getApplication());
        ImageTouchListener listener = new ImageTouchListener();
        listener.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Down at (10, 10) then a move to (40, 30) sets the translation to the difference, 30 and
        // 20.
        listener.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 40, 30, 0));
        assertEquals(30, view.getTranslationX(), 0);
        assertEquals(20, view.getTranslationY(), 0);

        listener.onTouch(view, twoFingers(MotionEvent.ACTION_POINTER_DOWN, 100));
        // The spacing grows from 100 to 200, so the scale doubles.
        listener.onTouch(view, twoFingers(MotionEvent.ACTION_MOVE, 200));
        assertEquals(2, view.getScaleX(), 0.001);
        assertEquals(2, view.getScaleY(), 0.001);
        // The view's own points are scaled: 100 apart in them is 200 on screen, no change.
        listener.onTouch(view, twoFingers(MotionEvent.ACTION_MOVE, 100));
        assertEquals(2, view.getScaleX(), 0.001);

        // After a finger leaves, the next move only picks up where the other finger is.
        listener.onTouch(view, twoFingers(MotionEvent.ACTION_POINTER_UP, 100));
        listener.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 500, 500, 0));
        listener.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 510, 500, 0));
        // The result is the 30 from the first drag plus the 10 of the last move; the jump to (500,
        // 500) adds nothing.
        assertEquals(40, view.getTranslationX(), 0);
    }
}
