package com.ralvanix.jianghe.DeepOCR;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.SurfaceView;

import android.support.v4.content.FileProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * What the device and the user do that Robolectric doesn't, for the start and the tests; the
 * tests extend it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class Host {
    /**
     * The last request answered. A prompt stays the "last requested" after its answer, so this
     * stops the same prompt being answered twice.
     */
    private static ShadowActivity.PermissionsRequest answered;

    @Before
    public void mountStorage() throws IOException {
        decodeOnce();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test has its own storage folders; FileProvider keeps the first one's
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // The screens share these flags; a test's screens may be left open
        MainActivity.click_album_enable = true;
        ImageActivity.click_btn_enable = true;
    }

    /**
     * A device sets up its native graphics at process start, on the main thread; Robolectric does
     * it at the first decode, and when that falls on several of the app's threads at once they
     * can hang. So the main thread decodes a JPEG before the app starts.
     */
    static void decodeOnce() throws IOException {
        // A 1 x 1 JPEG is the least that goes through the decoder.
        File jpeg = save(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), File.createTempFile("first", ".jpeg"));
        BitmapFactory.decodeFile(jpeg.getPath());
        jpeg.delete();
    }

    /** Answers the open permission prompt "allow", as the user's tap does; false if none is open. */
    static boolean allow(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // With no prompt, or one already answered, there is nothing to tap.
        if (request == null || request == answered)
            return false;
        answered = request;
        // Granting at the application level makes later permission checks pass, as they would
        // after a real answer.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // The extras and the "@android:requestPermissions:" target are the form the platform uses
        // to return a permission answer. This routes it to the activity's permission callback.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, data);
        return true;
    }

    /** Lets the app's threads finish and its main looper run what they post. */
    static void settle() throws InterruptedException {
        // Twenty rounds of 25 ms give background threads about half a second, and the looper runs
        // between rounds.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Settles until the condition holds, for at most a minute. */
    static void until(Callable<Boolean> condition) throws Exception {
        // 600 rounds of 100 ms make the minute. If the condition never holds, this returns without
        // failing and the caller's asserts report it.
        for (int i = 0; i < 600 && !condition.call(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The device creates the camera preview's surface; Robolectric never does. */
    static void createSurface(Activity activity) {
        SurfaceView surface = (SurfaceView) activity.findViewById(R.id.surfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Every callback registered on the holder is told, as the device would tell them.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
    }

    /** The app's external files folder. */
    static File files() {
        // An empty type gives the root of the app's external files folder.
        return RuntimeEnvironment.getApplication().getExternalFilesDir("");
    }

    /** A picture whose left half is one colour and right half another. */
    static File picture(File file, int width, int height, int left, int right) throws IOException {
        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(right);
        Paint paint = new Paint();
        paint.setColor(left);
        // The left half spans x from 0 to width / 2; for 600 wide that is 0 to 299.
        canvas.drawRect(0, 0, width / 2, height, paint);
        return save(bm, file);
    }

    /** Black lines of text on white. */
    static File text(File file, String... lines) throws IOException {
        // Each line takes 120 px, with 80 px to spare below the last. Two lines make a picture
        // 1000 x 320.
        Bitmap bm = Bitmap.createBitmap(1000, 120 * lines.length + 80, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(64);
        for (int i = 0; i < lines.length; i++)
            canvas.drawText(lines[i], 40, 120 * (i + 1), paint);
        return save(bm, file);
    }

    static File save(Bitmap bm, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A .png name saves losslessly; any other name saves as JPEG, whose colours drift.
            bm.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /** The colour at the middle of a view's background picture. */
    static int center(View view) {
        Bitmap bm = ((BitmapDrawable) view.getBackground()).getBitmap();
        return bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2);
    }

    /** Whether a pixel shows the colour, within JPEG's loss. */
    static boolean near(int pixel, int color) {
        // Each channel may differ by less than 40, which allows for JPEG's colour drift.
        return Math.abs(Color.red(pixel) - Color.red(color)) < 40 && Math.abs(Color.green(pixel) - Color.green(color)) < 40
                && Math.abs(Color.blue(pixel) - Color.blue(color)) < 40;
    }
}
