/*
 * Draws a bitmap fitted and centred in the view and lets the user drag a crop window over it.
 * imageRect and cropRect, both in view coordinates, are the shared state. resetCropWindow rebuilds
 * both whenever the bitmap, the size or the ratio changes. onTouchEvent decides on ACTION_DOWN
 * whether the gesture moves or resizes, and move and resize keep cropRect inside imageRect.
 * getCroppedImage maps cropRect back to bitmap pixels by the same fit scale.
 */
package com.sylevia.nocropdpmkrwhtsprofile.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap fitted inside the view with a crop window over it: the picture outside the window
 * is dimmed and the window bordered. Dragging inside the window moves it within the picture;
 * dragging near a corner resizes it, keeping the ratio while it is fixed.
 */
public class CropView extends View {

    /**
     * Half the side of the square around each corner that starts a resize; resize also refuses a
     * window narrower or shorter than twice this. The constructor converts it to pixels by display
     * density.
     */
    private static final float TOUCH_RADIUS_DP = 24;

    private Bitmap bitmap;
    /** Where the bitmap is drawn, and the crop window, both in view coordinates. */
    private final RectF imageRect = new RectF(), cropRect = new RectF();
    private boolean fixedAspectRatio;
    /**
     * Width to height; only read while fixedAspectRatio is true, and then both must be non-zero
     * because resetCropWindow and resize divide by them.
     */
    private int aspectX = 1, aspectY = 1;

    private final Paint dimPaint = new Paint(), borderPaint = new Paint();
    private final float touchRadius;
    /** While moving: the last touch point. While resizing: the fixed opposite corner and the dragged corner's side. */
    private float lastX, lastY, anchorX, anchorY, directionX, directionY;
    /**
     * At most one is true per gesture; both are cleared when the gesture ends.
     */
    private boolean moving, resizing;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchRadius = TOUCH_RADIUS_DP * getResources().getDisplayMetrics().density;
        // Translucent black for the picture outside the window.
        dimPaint.setColor(0x99000000);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3);
    }

    /** Shows bitmap and puts the crop window back to its start. */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        resetCropWindow();
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
        resetCropWindow();
    }

    public void setAspectRatio(int aspectX, int aspectY) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        if (fixedAspectRatio) resetCropWindow();
    }

    /** A new bitmap of the pixels under the crop window, at the bitmap's own pixel size. */
    public Bitmap getCroppedImage() {
        // One view pixel in bitmap pixels. For example, a 2000-pixel-wide bitmap shown 500 wide
        // gives 4, so a window 50 past imageRect.left starts at bitmap x 200. The max and min
        // calls keep rounding from pushing the rectangle past the bitmap, which
        // Bitmap.createBitmap rejects. The method needs a bitmap and a laid-out view.
        float scale = bitmap.getWidth() / imageRect.width();
        int x = Math.max(0, Math.round((cropRect.left - imageRect.left) * scale));
        int y = Math.max(0, Math.round((cropRect.top - imageRect.top) * scale));
        int width = Math.min(bitmap.getWidth() - x, Math.round(cropRect.width() * scale));
        int height = Math.min(bitmap.getHeight() - y, Math.round(cropRect.height() * scale));
        return Bitmap.createBitmap(bitmap, x, y, width, height);
    }

    /**
     * Fits the bitmap inside the view; the window becomes the largest rectangle of the fixed
     * ratio centred on the picture, or the whole picture when the ratio is free.
     */
    private void resetCropWindow() {
        if (bitmap == null) return;
        // The smaller ratio makes the whole bitmap fit. For example, a 1000x500 bitmap in a
        // 400x400 view gives 0.4: a 400x200 picture 100 from the top. Before layout the view is
        // 0x0 and the rectangles collapse until onSizeChanged calls back here.
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float width = bitmap.getWidth() * scale, height = bitmap.getHeight() * scale;
        imageRect.set((getWidth() - width) / 2, (getHeight() - height) / 2,
                (getWidth() + width) / 2, (getHeight() + height) / 2);
        cropRect.set(imageRect);
        if (fixedAspectRatio) {
            // The widest window of the ratio that fits both sides. With the 400x200 picture and
            // 1:1 this is min(400, 200) = 200 by 200, so the window is inset 100 left and right
            // and 0 top and bottom.
            float cropWidth = Math.min(width, height * aspectX / aspectY);
            float cropHeight = cropWidth * aspectY / aspectX;
            cropRect.inset((width - cropWidth) / 2, (height - cropHeight) / 2);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // The window is rebuilt, not rescaled, so any size change loses the user's window.
        resetCropWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) return;
        canvas.drawBitmap(bitmap, null, imageRect, null);
        // Top and bottom bands span the picture's full width, while the side bands span only the
        // window's height, so no area is dimmed twice.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, dimPaint);
        canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, dimPaint);
        canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, dimPaint);
        canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, dimPaint);
        canvas.drawRect(cropRect, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) return false;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A corner is hit when the touch is within touchRadius of both a vertical and a
                // horizontal edge; the direction is +1 for the right or bottom side and -1 for the
                // left or top. For example, a touch 10 px from the right edge and 5 px from the
                // top gives directionX 1 and directionY -1.
                directionX = near(x, cropRect.right) ? 1 : near(x, cropRect.left) ? -1 : 0;
                directionY = near(y, cropRect.bottom) ? 1 : near(y, cropRect.top) ? -1 : 0;
                resizing = directionX != 0 && directionY != 0;
                moving = !resizing && cropRect.contains(x, y);
                // The anchor is the corner opposite the dragged one, here bottom-left for the
                // example above; it is only read while resizing.
                anchorX = directionX > 0 ? cropRect.left : cropRect.right;
                anchorY = directionY > 0 ? cropRect.top : cropRect.bottom;
                lastX = x;
                lastY = y;
                // Claiming the down event only for a move or resize lets other touches reach
                // parent views. Once the event is claimed, the rest of the gesture comes here.
                return resizing || moving;
            case MotionEvent.ACTION_MOVE:
                if (moving) move(x - lastX, y - lastY);
                else if (resizing) resize(x, y);
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            default:
                // Up, cancel and any other action end the gesture.
                moving = resizing = false;
                return true;
        }
    }

    private boolean near(float value, float edge) {
        return Math.abs(value - edge) <= touchRadius;
    }

    /** Moves the window by dx, dy, kept within the picture. */
    private void move(float dx, float dy) {
        // The delta is clamped to the room left on each side. For example, with 10 px between the
        // window's right edge and the picture's, a 30 px drag to the right moves it only 10.
        dx = Math.max(imageRect.left - cropRect.left, Math.min(imageRect.right - cropRect.right, dx));
        dy = Math.max(imageRect.top - cropRect.top, Math.min(imageRect.bottom - cropRect.bottom, dy));
        cropRect.offset(dx, dy);
    }

    /** Puts the dragged corner at x, y within the picture, keeping the ratio while it is fixed. */
    private void resize(float x, float y) {
        x = Math.max(imageRect.left, Math.min(imageRect.right, x));
        y = Math.max(imageRect.top, Math.min(imageRect.bottom, y));
        // Sizes are measured from the anchor toward the dragged side. They go negative if the
        // finger crosses to the anchor's other side, and the minimum-size check below then ignores
        // the move.
        float width = (x - anchorX) * directionX, height = (y - anchorY) * directionY;
        if (fixedAspectRatio) {
            // Shrinks whichever side is too long for the ratio. With 4:3 and a 200x100 drag, width
            // becomes min(200, 133.3) = 133.3 and height stays 100.
            width = Math.min(width, height * aspectX / aspectY);
            height = width * aspectY / aspectX;
        }
        // A window smaller than the corners' touch area could no longer be moved.
        if (width < 2 * touchRadius || height < 2 * touchRadius) return;
        // min and max order the anchor and the moved corner so the rectangle is well formed
        // whichever corner is dragged.
        cropRect.set(Math.min(anchorX, anchorX + width * directionX), Math.min(anchorY, anchorY + height * directionY),
                Math.max(anchorX, anchorX + width * directionX), Math.max(anchorY, anchorY + height * directionY));
    }
}
