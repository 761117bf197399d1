/*
 * Runs the editor with native graphics and plays the GL side by hand. Each time the render surface
 * asks for a render, the test hands it a fake GL and fires its callback, fifteen times, one per
 * effect. It then checks the thumbnail list and that choosing a thumbnail replaces the top image.
 * A second test ties every EffectType except NONE to an effect the framework's EffectFactory
 * supports.
 */
package com.sylevia.nocropdpmkrwhtsprofile.imageeditor;

import static com.sylevia.nocropdpmkrwhtsprofile.TestUtil.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.effect.EffectFactory;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.sylevia.nocropdpmkrwhtsprofile.CropPhotoActivity;
import com.sylevia.nocropdpmkrwhtsprofile.EditorActivity;
import com.sylevia.nocropdpmkrwhtsprofile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EffectRendererTest {

    @Test
    public void firstLayoutRendersEachEffectIntoTheListWhoseChoiceReplacesTheTopImage() throws Exception {
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "gradient").mkdirs();
        // currentBitmap is static, so the activity shares it and it stays set after this test
        // ends.
        CropPhotoActivity.currentBitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        ImageEditorView imageEditor = editor.findViewById(R.id.imageEditor);
        RenderSurface surface = imageEditor.renderSurface;
        idleUntil(() -> surface.renderCallback != null);
        assertEquals(EffectType.NONE, surface.effectType);
        // The 200-wide input is scaled up for the surface, and the editor view is sized to match.
        assertTrue(surface.sourceBitmap.getWidth() > 200);
        assertEquals(surface.sourceBitmap.getWidth(), imageEditor.getLayoutParams().width);
        assertEquals(View.GONE, editor.findViewById(R.id.rcEffect).getVisibility());
        // Until the thumbnails are done, the list stays hidden behind a progress view.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.progressEffect).getVisibility());

        // No GL surface exists here: each render is finished by hand, with a GL whose read-back gives
        // a blue frame with a red bottom row.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
                (proxy, method, args) -> {
                    // Every call on this proxy is answered as glReadPixels(x, y, width, height,
                    // format, type, pixels), where args[6] is the pixel buffer and args[2] the
                    // width.
                    ByteBuffer buffer = (ByteBuffer) args[6];
                    // -1 is the byte 0xFF, so red is RGBA 255, 0, 0, 255. The first 4 * width
                    // bytes are red and the rest blue; that is the first row read back, which GL
                    // counts from the bottom.
                    byte[] red = {-1, 0, 0, -1}, blue = {0, 0, -1, -1};
                    for (int i = 0; i < buffer.capacity(); i++)
                        buffer.put(i, (i < 4 * (int) args[2] ? red : blue)[i % 4]);
                    return null;
                });
        for (int rendered = 0; rendered < 15; rendered++) {
            idleUntil(() -> surface.renderCallback != null);
            RenderSurface.RenderCallback callback = surface.renderCallback;
            // The callback is cleared before firing, so the next wait stops only on a new request
            // and not on this one.
            surface.renderCallback = null;
            surface.gl = gl;
            callback.onRenderFinished();
        }
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView effects = editor.findViewById(R.id.rcEffect);
        assertEquals(View.VISIBLE, effects.getVisibility());
        assertEquals(View.GONE, imageEditor.getVisibility());
        assertEquals(15, effects.getAdapter().getItemCount());

        // The chosen thumbnail replaces the top image, flipped as the top image is: upside down.
        editor.findViewById(R.id.ivFlipVertical).performClick();
        editor.findViewById(R.id.btnEffect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Child 2 is the third thumbnail, and the list's tag keeps the chosen index as a string.
        effects.getChildAt(2).findViewById(R.id.iv2).performClick();
        assertEquals("2", effects.getTag());
        Bitmap top = ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.ivTop)).getDrawable()).getBitmap();
        assertEquals(surface.getWidth(), top.getWidth());
        // The red bottom row, flipped along with the top image, lands on top.
        assertEquals(Color.RED, top.getPixel(0, 0));
        assertEquals(Color.BLUE, top.getPixel(0, top.getHeight() - 1));
    }

    @Test
    public void everyTypeButNoneHasAFrameworkEffect() {
        assertNull(EffectType.NONE.effectName);
        assertEquals(15, EffectType.values().length);
        // Each type is checked against the framework's own list, with the type's name as the
        // failure message.
        for (EffectType type : EffectType.values())
            if (type != EffectType.NONE) assertTrue(type.name(), EffectFactory.isEffectSupported(type.effectName));
    }
}
