/*
 * Tests the image screen. It opens from a "path" extra and keeps its working picture in the static
 * ImageActivity._bitmap, which the tests read after each action. Taps drive rotate and reset,
 * cropping through CutActivity, the language dialog and recognition. recognise waits on the main
 * looper until a screen starts or a toast appears. returnResult passes a finished crop screen's
 * result back to the image screen. drag sends a whole touch gesture through a view.
 */
package com.ralvanix.jianghe.DeepOCR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class ImageActivityTest extends Host {

    /**
     * Builds and starts ImageActivity on the picture, then settles so the work the screen started
     * has finished and posted back.
     */
    static ImageActivity open(File picture) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class)
                .putExtra("path", picture.getPath());
        ImageActivity activity = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /** Taps recognise and waits for the result screen's intent, or null after a toast. */
    static Intent recognise(final ImageActivity activity) throws Exception {
        // Clearing toasts stops one left from an earlier call from ending the wait.
        ShadowToast.reset();
        activity.findViewById(R.id.id_recognise).performClick();
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null;
            }
        });
        // Null when the wait ended on a toast, or when it ran out.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsThePictureDownsampledAndBackCloses() throws Exception {
        ImageActivity activity = open(picture(new File(files(), "a.png"), 400, 200, Color.RED, Color.BLUE));
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imgview)).getDrawable()).getBitmap();
        // A 400 x 200 picture is shown at 200 x 100.
        assertEquals(200, shown.getWidth());
        assertEquals(100, shown.getHeight());
        activity.findViewById(R.id.id_ret).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void largePicturesAreDividedByTheirShorterSideOver1500() throws Exception {
        // 3300 x 3100 is held at 1650 wide, half its width, while 1800 x 1700 keeps its full
        // width.
        open(picture(new File(files(), "large.png"), 3300, 3100, Color.RED, Color.BLUE));
        assertEquals(1650, ImageActivity._bitmap.getWidth());
        open(picture(new File(files(), "medium.png"), 1800, 1700, Color.RED, Color.BLUE));
        assertEquals(1800, ImageActivity._bitmap.getWidth());
    }

    @Test
    public void rotateTurnsViewAndBitmapAndResetBringsBackTheOriginal() throws Exception {
        ImageActivity activity = open(picture(new File(files(), "a.png"), 400, 200, Color.RED, Color.BLUE));
        View view = activity.findViewById(R.id.imgview);
        activity.findViewById(R.id.id_rotate).performClick();
        // Runs a second of the main looper so the turn's animation finishes.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(90, view.getRotation(), 0.1);
        // The 200 x 100 working picture becomes 100 x 200 with red above blue, so it was turned
        // clockwise.
        assertEquals(100, ImageActivity._bitmap.getWidth());
        assertEquals(200, ImageActivity._bitmap.getHeight());
        assertTrue(near(ImageActivity._bitmap.getPixel(50, 20), Color.RED));
        assertTrue(near(ImageActivity._bitmap.getPixel(50, 180), Color.BLUE));

        activity.findViewById(R.id.id_reset).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, view.getRotation(), 0.1);
        // Reset brings back width 200 with red on the left.
        assertEquals(200, ImageActivity._bitmap.getWidth());
        assertTrue(near(ImageActivity._bitmap.getPixel(20, 50), Color.RED));
    }

    @Test
    public void cropHandsBackTheFramedPartAndBackLeavesTheImage() throws Exception {
        ImageActivity activity = open(picture(new File(files(), "a.png"), 400, 200, Color.RED, Color.BLUE));
        activity.findViewById(R.id.id_cut).performClick();
        activity.findViewById(R.id.id_ret).performClick();
        // Back on the image screen doesn't close it while a crop has been started.
        assertFalse(activity.isFinishing());
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();

        ActivityController<CutActivity> cut = Robolectric.buildActivity(CutActivity.class, request.intent).setup();
        settle();
        // Leaving the crop screen by its back button keeps the picture at its full width.
        cut.get().findViewById(R.id.id_ret).performClick();
        returnResult(activity, request, cut);
        assertEquals(200, ImageActivity._bitmap.getWidth());

        activity.findViewById(R.id.id_cut).performClick();
        request = shadowOf(activity).getNextStartedActivityForResult();
        cut = Robolectric.buildActivity(CutActivity.class, request.intent).setup();
        settle();
        View frame = cut.get().findViewById(R.id.imgview);
        // The frame's left edge, at the image's left, dragged to the middle
        drag(frame, 2, frame.getHeight() / 2, frame.getWidth() / 2, frame.getHeight() / 2);
        cut.get().findViewById(R.id.done).performClick();
        returnResult(activity, request, cut);
        // Only the right half is left: 100 x 100 and blue.
        assertEquals(100, ImageActivity._bitmap.getWidth());
        assertEquals(100, ImageActivity._bitmap.getHeight());
        assertTrue(near(ImageActivity._bitmap.getPixel(2, 50), Color.BLUE));
    }

    @Test
    public void cropWithThePictureGoneOnlyGoesBack() throws Exception {
        // The app's process was restarted on the crop screen, so no picture was decoded
        ImageActivity._bitmap = null;
        ActivityController<CutActivity> cut = Robolectric.buildActivity(CutActivity.class).setup();
        settle();
        cut.get().findViewById(R.id.id_ret).performClick();
        // Even with no picture, the back button closes the crop screen.
        assertTrue(cut.get().isFinishing());
    }

    @Test
    public void buttonsWaitForThePicture() throws Exception {
        // The process's first picture, not decoded yet: here it never will be
        ReflectionHelpers.setStaticField(ImageActivity.class, "_origin_bitmap", null);
        File broken = new File(files(), "broken.png");
        // These bytes aren't an image, so decoding fails.
        Files.write(broken.toPath(), "not a picture".getBytes());
        ImageActivity activity = open(broken);
        for (int button : new int[]{R.id.id_reset, R.id.id_rotate, R.id.id_recognise})
            activity.findViewById(button).performClick();
        settle();
        // The taps changed nothing and left the buttons enabled.
        assertNull(ImageActivity._bitmap);
        assertTrue(ImageActivity.click_btn_enable);
    }

    static void drag(View view, float fromX, float fromY, float toX, float toY) {
        // All events share one down time and are 10 ms apart. The midpoint move means the view
        // handles two moves, not a jump straight to the end.
        long now = SystemClock.uptimeMillis();
        // dispatchTouchEvent runs the view's full touch path, including onTouchEvent.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** The crop screen closes and hands its result to the image screen. */
    private static void returnResult(Activity activity, ShadowActivity.IntentForResult request, ActivityController<CutActivity> cut) {
        assertTrue(cut.get().isFinishing());
        // The finished crop screen is torn down before the image screen receives its result code
        // and intent.
        cut.pause().stop().destroy();
        shadowOf(activity).receiveResult(request.intent, shadowOf(cut.get()).getResultCode(), shadowOf(cut.get()).getResultIntent());
    }

    @Test
    public void chosenLanguageLabelsTheButtonAndIsTheOneRecognised() throws Exception {
        ImageActivity activity = open(text(new File(files(), "text.png"), "ПРИВЕТ МИР", "ХОРОШО"));
        activity.findViewById(R.id.id_lang_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Button) dialog.findViewById(R.id.btn8)).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("俄文", ((Button) activity.findViewById(R.id.id_lang_btn)).getText().toString());
        // Recognised lines come back joined by newlines, with one after the last line as well.
        assertEquals("ПРИВЕТ МИР\nХОРОШО\n", recognise(activity).getStringExtra("text"));
    }

    @Test
    public void recognitionInTheDefaultLanguageOpensTheResultScreen() throws Exception {
        ImageActivity activity = open(text(new File(files(), "text.png"), "HELLO WORLD", "OCR TEST 42"));
        Intent result = recognise(activity);
        // Without a language being chosen, the text goes to resultActivity in the "text" extra.
        assertEquals(resultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("HELLO WORLD\nOCR TEST 42\n", result.getStringExtra("text"));
    }

    @Test
    public void noNetworkNoTextAndFailuresToastAndFreeTheButtons() throws Exception {
        ImageActivity activity = open(picture(new File(files(), "blank.png"), 400, 400, Color.WHITE, Color.WHITE));
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, no screen starts and only the network toast appears.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertNull(recognise(activity));
        assertEquals("未发现有效网络，请检测网络连接或者网络权限后重试", ShadowToast.getTextOfLatestToast());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Back online, a blank white picture gives the no-text toast.
        assertNull(recognise(activity));
        assertEquals("未发现文字", ShadowToast.getTextOfLatestToast());

        // The tesseract property points to a path that doesn't exist, and finally clears it so
        // other tests aren't affected.
        System.setProperty("tesseract", "/nonexistent/tesseract");
        try {
            assertNull(recognise(activity));
        } finally {
            System.clearProperty("tesseract");
        }
        assertEquals("识别出错", ShadowToast.getTextOfLatestToast());
        // After all three failures the back button still works, so the buttons were freed.
        activity.findViewById(R.id.id_ret).performClick();
        assertTrue(activity.isFinishing());
    }
}
