/*
 * Robolectric tests of CropView that set ratios, swap pictures and send drags straight to
 * onTouchEvent, then read back the sizes and pixels of getCroppedImage. Every test starts from the
 * same two-colour picture, so a pixel's colour tells which side of x = 150 it came from.
 */
package com.sylevia.nocropdpmkrwhtsprofile.crop;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CropViewTest {

    private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF;
    private CropView cropView;

    /** A 300x200 picture, red left of x = 150 and blue from there, in a view of its size. */
    @Before
    public void setUp() {
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(BLUE);
        for (int x = 0; x < 150; x++)
            for (int y = 0; y < 200; y++) picture.setPixel(x, y, RED);
        cropView = new CropView(RuntimeEnvironment.getApplication(), null);
        // The view is laid out at the picture's own size before the picture is set; the drag
        // coordinates below are read as picture pixels.
        cropView.layout(0, 0, 300, 200);
        cropView.setImageBitmap(picture);
    }

    private void assertCropSize(int width, int height) {
        Bitmap crop = cropView.getCroppedImage();
        assertEquals(width + "x" + height, crop.getWidth() + "x" + crop.getHeight());
    }

    private void drag(float fromX, float fromY, float toX, float toY) {
        // A down, one move and an up, 10 ms apart, so the whole drag arrives as a single move.
        cropView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        cropView.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        cropView.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void eachRatioGivesTheLargestCentredWindowAndFreeTheWholePicture() {
        assertCropSize(300, 200);
        // Each row holds the ratio width, the ratio height, then the expected crop, with the
        // largest fit rounded. For example, 4:3 gives 200 * 4 / 3 = 266.7, so 267, and 16:9 gives
        // 300 * 9 / 16 = 168.75, so 169.
        int[][] ratios = {{1, 1, 200, 200}, {3, 4, 150, 200}, {4, 3, 267, 200}, {9, 16, 113, 200}, {16, 9, 300, 169}};
        for (int[] ratio : ratios) {
            cropView.setAspectRatio(ratio[0], ratio[1]);
            cropView.setFixedAspectRatio(true);
            assertCropSize(ratio[2], ratio[3]);
        }
        cropView.setFixedAspectRatio(false);
        assertCropSize(300, 200);
        // A new picture puts the window back to its start.
        cropView.setAspectRatio(1, 1);
        cropView.setFixedAspectRatio(true);
        cropView.setImageBitmap(Bitmap.createBitmap(150, 200, Bitmap.Config.ARGB_8888));
        // At 1:1, a 150x200 picture is limited by its width, so the crop is 150x150.
        assertCropSize(150, 150);
    }

    @Test
    public void cropHoldsThePixelsUnderTheWindowWhichMovesWithinThePicture() {
        cropView.setAspectRatio(1, 1);
        cropView.setFixedAspectRatio(true);
        // The centred square spans x 50..250.
        assertEquals(RED, cropView.getCroppedImage().getPixel(99, 100));
        // Crop x 99 is picture x 149, the last red column, and crop x 100 is picture x 150, the
        // first blue one.
        assertEquals(BLUE, cropView.getCroppedImage().getPixel(100, 100));

        // Dragged 200 to the right, it stops at the picture's edge: x 100..300.
        drag(150, 100, 350, 100);
        Bitmap crop = cropView.getCroppedImage();
        // The window keeps its 200 width and moves only 50, so crop x 49 is picture x 149, the
        // last red column.
        assertEquals(200, crop.getWidth());
        assertEquals(RED, crop.getPixel(49, 100));
        assertEquals(BLUE, crop.getPixel(50, 100));
    }

    @Test
    public void cornerDragResizesKeepingTheRatioWhileFixed() {
        // In free mode, the bottom-right corner moves from the picture's corner to (150, 100),
        // leaving a 150x100 window from the origin.
        drag(300, 200, 150, 100);
        assertCropSize(150, 100);

        cropView.setAspectRatio(1, 1);
        cropView.setFixedAspectRatio(true);
        // Bottom-right corner of the 200x200 window from (250, 200) to (200, 100).
        drag(250, 200, 200, 100);
        // Turning the ratio on resets the window to the centred square at x 50..250. The corner
        // then moves 50 left and 100 up, leaving 100x100 from (50, 0), so crop x 99 is picture x
        // 149 and still red.
        assertCropSize(100, 100);
        assertEquals(RED, cropView.getCroppedImage().getPixel(99, 50));
    }
}
