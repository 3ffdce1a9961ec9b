/*
 * Tests CropImageView on a known bitmap. A corner drag shrinks the frame, a drag from inside moves
 * it but stops at the image's edge, and a touch outside the frame is refused. Each crop is checked
 * by its size and by the colour of the quadrant it shows.
 */
package com.ralvanix.jianghe.DeepOCR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.ralvanix.jianghe.DeepOCR.view.CropImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CropImageViewTest extends Host {

    /** A 200 x 100 bitmap, quadrants red, green (top), blue, yellow (bottom), in a 400 x 400 view. */
    private static CropImageView cropView() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CropImageView view = new CropImageView(activity, null);
        activity.setContentView(view, new FrameLayout.LayoutParams(400, 400));
        Bitmap bm = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        Paint paint = new Paint();
        for (int i = 0; i < 4; i++) {
            paint.setColor(colors[i]);
            // i % 2 picks the left or right half and i / 2 the top or bottom: red is top-left,
            // green top-right, blue bottom-left and yellow bottom-right.
            canvas.drawRect(i % 2 * 100, i / 2 * 50, i % 2 * 100 + 100, i / 2 * 50 + 50, paint);
        }
        view.setImageBitmap(bm);
        settle();
        return view;
    }

    @Test
    public void cornerResizesInsideMovesWithinTheImageAndOutsideIsIgnored() throws Exception {
        CropImageView view = cropView();
        // Shown twice as large, from (0, 100) to (400, 300)
        assertEquals(200, view.getCroppedImage().getWidth());

        // (398, 298) is within slop of both the right and the bottom edge. Dropping that corner at
        // (200, 200) leaves the image's top-left quarter, which is 100 x 50 and red.
        ImageActivityTest.drag(view, 398, 298, 200, 200);
        Bitmap corner = view.getCroppedImage();
        assertEquals(100, corner.getWidth());
        assertEquals(50, corner.getHeight());
        assertEquals(Color.RED, corner.getPixel(50, 25));

        // Pulled far past the image, the frame stops at the image's bottom-right quarter, which is
        // yellow.
        ImageActivityTest.drag(view, 100, 150, 600, 600);
        Bitmap moved = view.getCroppedImage();
        assertEquals(100, moved.getWidth());
        assertEquals(50, moved.getHeight());
        assertEquals(Color.YELLOW, moved.getPixel(50, 25));

        long now = SystemClock.uptimeMillis();
        // (50, 20) is well above the frame, which now runs from y 200 to 300, so that ACTION_DOWN
        // is refused; (300, 250) is inside the frame.
        assertFalse(view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 20, 0)));
        assertTrue(view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 250, 0)));
    }
}
