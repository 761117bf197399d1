/*
 * Robolectric tests of the picture and file helpers that HomeActivity inherits from BaseActivity:
 * blurring, fitting to a frame, the square blur source, the check for extracted data, and looking
 * up a path from a URI.
 */
package com.sylevia.nocropdpmkrwhtsprofile.other;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.sylevia.nocropdpmkrwhtsprofile.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * JUnit makes a new instance of the class for each test, so every test gets its own freshly
     * set-up activity.
     */
    private final BaseActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();

    private static int[] pixels(Bitmap bitmap) {
        // Pixels are laid out row-major, one row of width pixels after another, for whole-bitmap
        // comparisons.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    @Test
    public void blurIsACopyAtZeroAndMixesNeighboursInProportion() {
        Bitmap source = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        for (int x = 0; x < 30; x++)
            for (int y = 0; y < 60; y++) source.setPixel(x, y, Color.RED);
        int[] before = pixels(source);

        Bitmap copy = activity.blurBitmap(source, 0);
        assertNotSame(source, copy);
        // Radius 0 gives a new bitmap whose pixels equal the source's.
        assertArrayEquals(before, pixels(copy));

        Bitmap blurred = activity.blurBitmap(source, 100);
        // Blurring leaves the source's pixels unchanged.
        assertArrayEquals(before, pixels(source));
        // 25 pixels either way at 100%: the far edges keep their colour, the seam is half and half.
        assertEquals(Color.RED, blurred.getPixel(0, 30));
        assertEquals(Color.BLUE, blurred.getPixel(59, 30));
        int seam = blurred.getPixel(30, 30);
        // At the seam column x 30, the red and blue channels are within 12 of each other.
        assertEquals(Color.red(seam), Color.blue(seam), 12);
        // If the reach scales with the amount, 20% is 5 pixels, so x 24 mixes only the red columns
        // 19..29.
        int light = activity.blurBitmap(source, 20).getPixel(24, 30);
        assertEquals(Color.RED, light);
    }

    @Test
    public void sizesFitTheFrameAndTheBlurSourceCoversASmallSquare() {
        Bitmap wide = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // Fitting 300x200 into 150x150 is limited by the width, at scale 0.5, so the result is
        // 150x100 with the shape kept.
        Bitmap fitted = activity.scaleToFit(wide, 150, 150);
        assertEquals("150x100", fitted.getWidth() + "x" + fitted.getHeight());
        Bitmap source = activity.createBlurSource(fitted);
        assertEquals("150x150", source.getWidth() + "x" + source.getHeight());
        source = activity.createBlurSource(Bitmap.createBitmap(1000, 400, Bitmap.Config.ARGB_8888));
        // The source is always square: 150 for the 150x100 picture, but 256 for 1000x400.
        assertEquals("256x256", source.getWidth() + "x" + source.getHeight());
    }

    @Test
    public void dataIsAvailableOnlyWhenRecordedAndTheGradientsAreThere() throws Exception {
        File gradient = new File(activity.baseDir, "gradient");
        // Availability stays false after loading and after making the folder, and turns true once
        // g1.png exists inside it.
        assertFalse(activity.isDataAvailable());
        activity.loadExtractedData();
        assertFalse(activity.isDataAvailable());
        gradient.mkdirs();
        assertFalse(activity.isDataAvailable());
        assertTrue(new File(gradient, "g1.png").createNewFile());
        assertTrue(activity.isDataAvailable());
    }

    @Test
    public void pathOfFileAndMediaUrisOnly() {
        assertEquals("/sdcard/a.png", activity.getPathFromUri(Uri.parse("file:///sdcard/a.png")));
        // Only the file URI gives a path; both content URIs, including one in the media provider's
        // form, give null here.
        assertNull(activity.getPathFromUri(Uri.parse("content://other.provider/images/1")));
        assertNull(activity.getPathFromUri(Uri.parse("content://media/external/images/media/1")));
    }
}
