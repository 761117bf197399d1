/*
 * Static helpers shared by the Robolectric screen tests. They keep no state, and the dialog
 * helpers always act on whichever dialog Robolectric saw shown last, so they must run after the
 * code under test has opened it.
 */
package com.sylevia.nocropdpmkrwhtsprofile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

/** What the screen tests share: waiting for background work, pictures on disk, the latest dialog. */
public final class TestUtil {

    /** Idles the main looper until done holds; AsyncTasks and Glide finish on other threads. */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        // There are at most 500 rounds with a 10 ms sleep in each, so the wait gives up after
        // about five seconds and the final assertion then fails.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Idling only runs tasks already posted to the main looper; the sleep gives work on
            // other threads time to post more.
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    static File writeBitmap(File file, Bitmap bitmap, Bitmap.CompressFormat format) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG ignores quality 100 because it is lossless, but JPEG still loses some detail at
            // it.
            bitmap.compress(format, 100, out);
        }
        return file;
    }

    /** A bitmap with its left half red and its right half blue. */
    static Bitmap redBlue(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Fills blue first, then paints the left width / 2 columns red; with width 5, x 0..1 are
        // red and x 2..4 stay blue.
        bitmap.eraseColor(0xFF0000FF);
        for (int x = 0; x < width / 2; x++)
            for (int y = 0; y < height; y++) bitmap.setPixel(x, y, 0xFFFF0000);
        return bitmap;
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks a button of the latest dialog; the dialog hands the click on through the main looper. */
    static void clickDialogButton(int which) {
        latestDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialogMessage() {
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private TestUtil() {
    }
}
