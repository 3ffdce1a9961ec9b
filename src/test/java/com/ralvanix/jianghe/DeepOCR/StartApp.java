package com.ralvanix.jianghe.DeepOCR;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import device.MediaStoreProvider;
import device.ShadowDeviceCamera;

/**
 * Starts the app under Robolectric: mvn test -Dtest=StartApp [-Dpictures=DIR] [-Dframe=IMAGE].
 * It does the device's part (storage, media store over DIR's photos, camera surface, IMAGE in
 * front of the lens) and the user's (answers the permission prompts "allow"; with a frame, opens
 * the camera tab and presses the shutter), then writes target/StartApp.png and prints what shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.decodeOnce();
        // Storage must read as mounted before the app starts, or its storage checks fail.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String pictures = System.getProperty("pictures");
        if (pictures != null) {
            // The app's album reads this folder through MediaStoreProvider; COPY_ATTRIBUTES keeps
            // each photo's modified time, which the provider sorts by as date taken.
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            folder.mkdirs();
            // listFiles gives null when DIR is not a directory, and the loop then throws
            // NullPointerException.
            for (File photo : new File(pictures).listFiles())
                Files.copy(photo.toPath(), new File(folder, photo.getName()).toPath(),
                        StandardCopyOption.COPY_ATTRIBUTES);
        }
        // Registered before the activity is built, so the album's first query already reaches it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        String frame = System.getProperty("frame");
        if (frame != null)
            ShadowDeviceCamera.lens = new File(frame);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(activity);
        Host.createSurface(activity);
        Activity shown = activity;
        if (frame != null) {
            activity.findViewById(R.id.id_tab_camera).performClick();
            settle(activity);
            activity.findViewById(R.id.id_middle).performClick();
            settle(activity);
            // Started is null if the shutter opened nothing, and the print below then throws.
            Intent started = shadowOf(activity).getNextStartedActivity();
            System.out.println("StartApp: shutter pressed, started " + started.getComponent().getShortClassName()
                    + " with " + started.getStringExtra("path"));
            // Robolectric does not launch a started activity, so the image screen is built by hand
            // from the same intent.
            shown = Robolectric.buildActivity(ImageActivity.class, started).setup().get();
            settle(shown);
        } else {
            GridView grid = (GridView) activity.findViewById(R.id.gridview);
            System.out.println("StartApp: album tab, " + grid.getCount() + " photos in the grid");
        }
        View root = shown.getWindow().getDecorView();
        // The decor view has its laid-out size only after settling; a zero width or height makes
        // createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File png = Host.save(screen, new File("target/StartApp.png"));
        System.out.println("StartApp: screenshot " + png.getAbsolutePath());
    }

    /** Answers the permission prompts "allow" and lets the screen's threads and looper run. */
    private static void settle(Activity activity) throws InterruptedException {
        // Granting one prompt can make the app ask another, so this loops until allow finds none
        // to answer.
        do
            Host.settle();
        while (Host.allow(activity));
    }
}
