/*
 * Stacks a full-size RenderSurface over a full-size source ImageView. The source holds the bitmap
 * that effects read, and the surface shows the rendered result above it.
 */
package com.sylevia.nocropdpmkrwhtsprofile.imageeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/** Holds the source ImageView and, over it, the RenderSurface that renders its effects. */
public class ImageEditorView extends FrameLayout {

    private final ImageView source;
    public final RenderSurface renderSurface;

    public ImageEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        source = new ImageView(context);
        renderSurface = new RenderSurface(context);
        addView(source, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added second, so the surface is drawn on top of the source.
        addView(renderSurface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ImageView getSource() {
        return source;
    }
}
