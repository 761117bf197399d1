/*
 * Hands the bitmap in the editor's source ImageView, together with an effect and a callback, to
 * the editor's RenderSurface. The source must hold a BitmapDrawable, or the cast fails. Instances
 * come only from the builder.
 */
package com.sylevia.nocropdpmkrwhtsprofile.imageeditor;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

/** Renders the ImageEditorView's source bitmap with one effect at a time on its render surface. */
public class EffectRenderer {

    private final ImageEditorView imageEditorView;

    private EffectRenderer(ImageEditorView imageEditorView) {
        this.imageEditorView = imageEditorView;
    }

    /** Asks for one render of the source with type; its end calls callback on the GL thread. */
    public void applyEffect(EffectType type, RenderSurface.RenderCallback callback) {
        // The bitmap is read at each call, so it is whatever the source shows at that moment.
        imageEditorView.renderSurface.render(
                ((BitmapDrawable) imageEditorView.getSource().getDrawable()).getBitmap(), type, callback);
    }

    public static class EffectRendererBuilder {
        private final ImageEditorView imageEditorView;

        /**
         * The context is not kept.
         */
        public EffectRendererBuilder(Context context, ImageEditorView imageEditorView) {
            this.imageEditorView = imageEditorView;
        }

        public EffectRenderer build() {
            return new EffectRenderer(imageEditorView);
        }
    }
}
