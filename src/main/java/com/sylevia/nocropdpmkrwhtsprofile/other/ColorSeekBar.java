/*
 * Draws a horizontal colour bar with a circular thumb and reports the colour under the thumb to
 * one listener. colorBarPosition is the only state: touches set it, onDraw places the thumb by it,
 * and getColor interpolates the same stops the gradient shader uses, so the reported colour
 * matches what is drawn. The bar is inset by half the view's height at each end so the thumb fits
 * there.
 */
package com.sylevia.nocropdpmkrwhtsprofile.other;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal bar drawn as a gradient from black through the hues to white, with a thumb.
 * Touching or dragging it picks the colour under the thumb. The listener is also called once
 * when the bar is first laid out.
 */
public class ColorSeekBar extends View {

    public interface ColorChangeListener {
        void onColorChanged(int colorBarPosition, int alphaBarPosition, int color);
    }

    /**
     * Eight stops spread evenly along the bar, used by both the shader and getColor.
     */
    private static final int[] COLORS = {Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.WHITE};
    /** The bar has no alpha part, so the alpha position is always full. */
    private static final int FULL_ALPHA_POSITION = 255;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ColorChangeListener colorChangeListener;
    /** The thumb's position on the bar, 0 to the bar's width. */
    private int colorBarPosition;

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setStrokeWidth(4);
        thumbPaint.setColor(Color.GRAY);
    }

    public void setOnColorChangeListener(ColorChangeListener listener) {
        colorChangeListener = listener;
    }

    /**
     * The usable track length: the view's width minus half its height at each end.
     */
    private int getBarWidth() {
        return getWidth() - getHeight();
    }

    /** The colour at a position on the bar. */
    private int getColor(int position) {
        // With a 700-wide bar, position 350 gives 3.5 over the seven gaps, so index 3 and fraction
        // 0.5: halfway from green to cyan. The min on the next line makes position 700 give index
        // 6 and fraction 1, which is plain white.
        float scaled = (float) position / getBarWidth() * (COLORS.length - 1);
        int index = Math.min((int) scaled, COLORS.length - 2);
        return (Integer) new ArgbEvaluator().evaluate(scaled - index, COLORS[index], COLORS[index + 1]);
    }

    private void notifyColorChanged() {
        if (colorChangeListener != null)
            colorChangeListener.onColorChanged(colorBarPosition, FULL_ALPHA_POSITION, getColor(colorBarPosition));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // The bar leaves half its height free at each end for the thumb.
        barPaint.setShader(new LinearGradient(height / 2f, 0, width - height / 2f, 0, COLORS, null,
                Shader.TileMode.CLAMP));
        // Reports the starting colour, black at position 0, once on the first layout; later size
        // changes only rebuild the shader.
        if (oldWidth == 0) notifyColorChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = getHeight() / 2f;
        // The bar fills the middle half of the height, from a quarter to three quarters.
        canvas.drawRect(half, half / 2, getWidth() - half, half * 3 / 2, barPaint);
        // The radius shrinks by the stroke width so the outline stays inside the view.
        canvas.drawCircle(half + colorBarPosition, half, half - thumbPaint.getStrokeWidth(), thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every action, down, move and up alike, sets the position and notifies, so the listener
        // hears repeats. x is shifted by the inset and clamped to 0 through the bar width.
        colorBarPosition = Math.max(0, Math.min(getBarWidth(), Math.round(event.getX() - getHeight() / 2f)));
        notifyColorChanged();
        invalidate();
        return true;
    }
}
