/*
 * Lets the user frame part of a shown bitmap and cuts those pixels out. The frame is kept in view
 * coordinates. imageRect maps the bitmap's bounds through bitmapToView. onTouchEvent picks what to
 * drag on ACTION_DOWN, then moves it on ACTION_MOVE without leaving imageRect. getCroppedImage
 * maps the frame back through the inverted matrix. setImageBitmap and a size change both drop the
 * frame, so it follows the whole image again.
 */
package com.ralvanix.jianghe.DeepOCR.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ImageView that draws a crop frame over its bitmap. Dragging a corner or an edge resizes the
 * frame, dragging inside it moves it, always within the shown image; getCroppedImage returns the
 * bitmap's own pixels under the frame. Until the user touches it, the frame covers the whole image.
 */
public class CropImageView extends ImageView {
    /**
     * The edge flags combine as bits. A grab sets at most one of LEFT and RIGHT and at most one of
     * TOP and BOTTOM, so no edge grab reaches 15, and MOVE, which is all four bits, stays
     * distinct.
     */
    private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, MOVE = 15;

    private final Paint paint = new Paint();
    /**
     * Touch distance that grabs an edge, also the frame's smallest side, in pixels.
     */
    private final float slop;
    /**
     * In view coordinates; null means the whole image.
     */
    private RectF frame;
    private int dragging;
    /**
     * The previous touch point, which gives the MOVE delta; it is updated after every consumed
     * event, ACTION_DOWN included.
     */
    private float lastX, lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        slop = 24 * density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        // The bars' blue, which shows on white pages and on dark pictures alike
        paint.setColor(0xFF1E88E5);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // The old frame was in the old image's view coordinates.
        frame = null;
        super.setImageBitmap(bm);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size changes the image matrix, so a kept frame would no longer line up with the
        // image.
        frame = null;
    }

    // 裁剪框下的原图像素
    public Bitmap getCroppedImage() {
        Bitmap bm = ((BitmapDrawable) getDrawable()).getBitmap();
        Matrix inverse = new Matrix();
        // Inverting the bitmap-to-view matrix takes the frame back to bitmap pixels. In the tests,
        // a 200 x 100 bitmap is drawn at (0, 100)-(400, 300), so a frame of (0, 100)-(200, 200)
        // becomes (0, 0)-(100, 50).
        bitmapToView(bm).invert(inverse);
        RectF r = new RectF(frame());
        inverse.mapRect(r);
        // Rounding can step a pixel past the bitmap, so each side is clamped to the bitmap's
        // bounds.
        int left = Math.max(0, Math.round(r.left));
        int top = Math.max(0, Math.round(r.top));
        int right = Math.min(bm.getWidth(), Math.round(r.right));
        int bottom = Math.min(bm.getHeight(), Math.round(r.bottom));
        // Each side is at least one pixel, since createBitmap rejects a zero width or height.
        return Bitmap.createBitmap(bm, left, top, Math.max(1, right - left), Math.max(1, bottom - top));
    }

    /**
     * Maps the bitmap's pixels to where the view draws them.
     */
    private Matrix bitmapToView(Bitmap bm) {
        Drawable d = getDrawable();
        Matrix m = new Matrix(getImageMatrix());
        // This scales bitmap pixels to the drawable's intrinsic size, which the image matrix works
        // in and which differs from the pixel size when the drawable is density-scaled. ImageView
        // draws inside its padding, so the padding is added last.
        m.preScale((float) d.getIntrinsicWidth() / bm.getWidth(), (float) d.getIntrinsicHeight() / bm.getHeight());
        m.postTranslate(getPaddingLeft(), getPaddingTop());
        return m;
    }

    private RectF imageRect() {
        Bitmap bm = ((BitmapDrawable) getDrawable()).getBitmap();
        RectF r = new RectF(0, 0, bm.getWidth(), bm.getHeight());
        bitmapToView(bm).mapRect(r);
        return r;
    }

    private RectF frame() {
        return frame != null ? frame : imageRect();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() != null)
            canvas.drawRect(frame(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null)
            return false;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // From here the frame is a real rectangle that the gesture edits, even if it was
                // following the whole image until now.
                frame = frame();
                dragging = 0;
                // Returning false on ACTION_DOWN means the rest of this gesture is not delivered
                // to this view.
                if (x < frame.left - slop || x > frame.right + slop || y < frame.top - slop || y > frame.bottom + slop)
                    return false;
                // 靠近边或角时拖动该边，框内拖动整个框
                float dl = Math.abs(x - frame.left), dr = Math.abs(x - frame.right);
                float dt = Math.abs(y - frame.top), db = Math.abs(y - frame.bottom);
                // A touch within slop of the nearer side edge grabs that edge, with the left edge
                // winning a tie. For a frame from x 0 to 400, a touch at x 398 gives dr 2 and
                // grabs RIGHT.
                if (Math.min(dl, dr) < slop)
                    dragging |= dl <= dr ? LEFT : RIGHT;
                if (Math.min(dt, db) < slop)
                    dragging |= dt <= db ? TOP : BOTTOM;
                if (dragging == 0)
                    dragging = MOVE;
                break;
            case MotionEvent.ACTION_MOVE:
                RectF image = imageRect();
                if (dragging == MOVE) {
                    // The delta is clamped so that no side leaves the image. Dragging a (0,
                    // 100)-(200, 200) frame by (250, 225) inside a (0, 100)-(400, 300) image moves
                    // it only by (200, 100).
                    frame.offset(clamp(x - lastX, image.left - frame.left, image.right - frame.right),
                            clamp(y - lastY, image.top - frame.top, image.bottom - frame.bottom));
                } else {
                    // Each grabbed edge stays inside the image and at least slop from the opposite
                    // edge, so the frame never inverts or vanishes.
                    if ((dragging & LEFT) != 0)
                        frame.left = clamp(x, image.left, frame.right - slop);
                    if ((dragging & RIGHT) != 0)
                        frame.right = clamp(x, frame.left + slop, image.right);
                    if ((dragging & TOP) != 0)
                        frame.top = clamp(y, image.top, frame.bottom - slop);
                    if ((dragging & BOTTOM) != 0)
                        frame.bottom = clamp(y, frame.top + slop, image.bottom);
                }
                invalidate();
                break;
            default:
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }
}
