/*
 * Exercises the editor screen on a crop handed over through the static
 * CropPhotoActivity.currentBitmap. It covers background modes (blur, gradient, plain colour),
 * fitting into the square frame, rotating and flipping the top image, exclusive tool panels with
 * Back, and Done, which saves a PNG and opens the preview. Every test builds the activity through
 * open, which first writes the gradient files the editor lists.
 */
package com.sylevia.nocropdpmkrwhtsprofile;

import static com.sylevia.nocropdpmkrwhtsprofile.TestUtil.dialogMessage;
import static com.sylevia.nocropdpmkrwhtsprofile.TestUtil.idleUntil;
import static com.sylevia.nocropdpmkrwhtsprofile.TestUtil.redBlue;
import static com.sylevia.nocropdpmkrwhtsprofile.TestUtil.writeBitmap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorActivityTest {

    /**
     * Opaque ARGB colours, matching the solid gradient files and the expected top-image pixels.
     */
    private static final int GREEN = 0xFF00FF00, RED = 0xFFFF0000;

    /** The editor over a red-left, blue-right crop, with two extracted gradients: green and yellow. */
    private EditorActivity open() throws Exception {
        return open(redBlue(200, 100));
    }

    private EditorActivity open(Bitmap crop) throws Exception {
        // Gradients are read from the app's files folder under "gradient". g0 is solid green and
        // g1 solid yellow, 16x16 each.
        File gradients = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gradient");
        int[] colors = {GREEN, 0xFFFFFF00};
        for (int i = 0; i < colors.length; i++) {
            Bitmap gradient = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            gradient.eraseColor(colors[i]);
            writeBitmap(new File(gradients, "g" + i + ".png"), gradient, Bitmap.CompressFormat.PNG);
        }
        // The editor takes its picture from this static field, not from the intent.
        CropPhotoActivity.currentBitmap = crop;
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        // Waits for the editor's first layout, since sizes and the initial background depend on
        // it.
        idleUntil(() -> !editor.firstLayout);
        return editor;
    }

    /**
     * The cast means this works only while the view's drawable is a BitmapDrawable.
     */
    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void blurGradientAndColourBackgrounds() throws Exception {
        EditorActivity editor = open();
        // The blur background starts at a default strength. At 0% the top-centre pixel differs
        // from that default, so the bar really changes the blur.
        editor.blurButton.performClick();
        Bitmap half = shown(editor.backgroundImage);
        editor.blurSeekBar.setProgress(0);
        assertEquals("0%", editor.blurValueText.getText().toString());
        assertNotEquals(half.getPixel(half.getWidth() / 2, 0), shown(editor.backgroundImage).getPixel(half.getWidth() / 2, 0));

        editor.gradientButton.performClick();
        assertEquals(View.GONE, editor.blurPanel.getVisibility());
        // Gradient thumbnails load asynchronously. Choosing one hides the blur panel, fills the
        // background with it, records its index "0" in the list tag and highlights its card in
        // 0xFFFF9800.
        idleUntil(() -> editor.gradientList.getChildCount() == 2);
        View first = editor.gradientList.getChildAt(0);
        first.findViewById(R.id.iv2).performClick();
        idleUntil(() -> editor.backgroundImage.getDrawable() instanceof BitmapDrawable
                && shown(editor.backgroundImage).getPixel(0, 0) == GREEN);
        assertEquals("0", editor.gradientList.getTag());
        idleUntil(() -> ((CardView) editor.gradientList.getChildAt(0)).getCardBackgroundColor().getDefaultColor() == 0xFFFF9800);
        // Choosing it again does nothing.
        Drawable gradient = editor.backgroundImage.getDrawable();
        editor.gradientList.getChildAt(0).findViewById(R.id.iv2).performClick();
        assertSame(gradient, editor.backgroundImage.getDrawable());

        editor.colorButton.performClick();
        idleUntil(() -> editor.colorSeekBar.getWidth() > 0);
        // The callback of the bar's first layout is dropped; a touch at its right end picks white.
        assertSame(gradient, editor.backgroundImage.getDrawable());
        editor.colorSeekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                editor.colorSeekBar.getWidth(), 10, 0));
        // A touch at the bar's right end picks white. The view's background turns white, its
        // bitmap is cleared, and the gradient tag falls back to "-1", meaning none chosen.
        assertEquals(0xFFFFFFFF, ((ColorDrawable) editor.backgroundImage.getBackground()).getColor());
        assertNull(shown(editor.backgroundImage));
        assertEquals("-1", editor.gradientList.getTag());
    }

    @Test
    public void aTallPictureIsScaledToTheSquareFrame() throws Exception {
        EditorActivity editor = open(redBlue(100, 200));
        assertEquals(editor.editorFrame.getWidth(), editor.editorFrame.getHeight());
        // A 100x200 picture is scaled so its height fills the side of the square frame.
        assertEquals(editor.editorFrame.getHeight(), editor.currentBitmap.getHeight());
    }

    @Test
    public void rotateAndFlipTheTopImage() throws Exception {
        EditorActivity editor = open();
        // The bar's value is the rotation in degrees, shown as text and applied to the top image.
        editor.rotateSeekBar.setProgress(90);
        assertEquals("90", editor.rotateValueText.getText().toString());
        assertEquals(90f, editor.topImage.getRotation(), 0);

        Bitmap background = shown(editor.backgroundImage);
        // A horizontal flip mirrors the top image, moving red from the left edge to the right, and
        // mirrors the background with it. The button marks its state with tag "1" and a mirrored
        // scaleX.
        editor.flipHorizontalButton.performClick();
        assertEquals("1", editor.flipHorizontalButton.getTag());
        assertEquals(-1f, editor.flipHorizontalButton.getScaleX(), 0);
        Bitmap top = shown(editor.topImage);
        assertEquals(RED, top.getPixel(top.getWidth() - 1, 0));
        Bitmap flipped = shown(editor.backgroundImage);
        assertEquals(background.getPixel(0, 0), flipped.getPixel(flipped.getWidth() - 1, 0));

        editor.flipVerticalButton.performClick();
        assertEquals("1", editor.flipVerticalButton.getTag());
        assertEquals(-1f, editor.flipVerticalButton.getScaleY(), 0);
        // The red half spans the full height, so after the vertical flip the top-right pixel is
        // still red.
        assertEquals(RED, shown(editor.topImage).getPixel(top.getWidth() - 1, 0));
    }

    @Test
    public void panelsOpenOneAtATimeAndBackClosesThemBeforeAsking() throws Exception {
        EditorActivity editor = open();
        // Only one tool panel shows at a time: opening rotate hides effect, and clicking an open
        // panel's button closes it.
        editor.effectButton.performClick();
        editor.rotateButton.performClick();
        assertEquals(View.GONE, editor.effectPanel.getVisibility());
        assertEquals(View.VISIBLE, editor.rotatePanel.getVisibility());
        editor.rotateButton.performClick();
        assertEquals(View.GONE, editor.rotatePanel.getVisibility());

        editor.blurButton.performClick();
        // Back first closes an open panel. Only when none is open does it ask about leaving
        // unsaved.
        editor.onBackPressed();
        assertEquals(View.GONE, editor.blurPanel.getVisibility());
        editor.onBackPressed();
        assertEquals("Are you sure you want to exit without save?", dialogMessage());
    }

    @Test
    public void doneSavesTheSquareFrameAndOpensPreview() throws Exception {
        EditorActivity editor = open();
        editor.colorButton.performClick();
        // Done closes any open panel and writes the frame as a PNG named IMG- plus digits in the
        // "Square Profile Photo" folder of external storage. It then opens the preview with
        // isEditor set.
        editor.doneButton.performClick();
        assertEquals(View.GONE, editor.colorPanel.getVisibility());
        idleUntil(editor::isFinishing);

        Intent preview = shadowOf(editor).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(preview.getBooleanExtra("isEditor", false));
        File saved = new File(preview.getStringExtra("path"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Square Profile Photo"), saved.getParentFile());
        assertTrue(saved.getName().matches("IMG-\\d+\\.png"));
        Bitmap png = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(editor.editorFrame.getWidth(), png.getWidth());
        // The saved picture is the square frame at its on-screen width.
        assertEquals(png.getWidth(), png.getHeight());
    }
}
