/*
 * Robolectric tests of the album tab. Photos are written to the public Pictures folder and reach
 * the app through MediaStoreProvider. The tests check that they are listed only after storage is
 * allowed, newest first, and that a tapped one opens ImageActivity with its path. slide moves the
 * pager between tabs by running the main looper and calling computeScroll, as a device's frames
 * would.
 */
package com.ralvanix.jianghe.DeepOCR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import device.MediaStoreProvider;

public class AlbumTest extends Host {

    @Test
    public void listsPhotosNewestFirstOnceAllowedAndOpensTheTappedOne() throws Exception {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File old = picture(new File(folder, "old.jpg"), 600, 600, Color.RED, Color.RED);
        File recent = picture(new File(folder, "recent.jpg"), 600, 600, Color.BLUE, Color.BLUE);
        // Fixed times make the order certain: recent is newer, so it must come first.
        old.setLastModified(1000000L);
        recent.setLastModified(2000000L);
        // Queries the app makes on the MediaStore authority are answered by MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Until the storage prompt is answered, the grid stays empty.
        assertEquals(0, grid.getCount());

        allow(activity);
        settle();
        assertEquals(2, grid.getCount());
        assertEquals(3, grid.getNumColumns());
        for (int i = 0; i < 2; i++) {
            Bitmap thumbnail = ((BitmapDrawable) ((ImageView) grid.getChildAt(i)).getDrawable()).getBitmap();
            // Each thumbnail is sized to one cell of a grid three columns wide and four rows high.
            assertEquals(grid.getWidth() / 3, thumbnail.getWidth());
            assertEquals(grid.getHeight() / 4, thumbnail.getHeight());
            // The first cell is blue, from recent.jpg, and the second is red, from old.jpg.
            assertTrue(near(thumbnail.getPixel(5, 5), i == 0 ? Color.BLUE : Color.RED));
        }

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(recent.getPath(), started.getStringExtra("path"));
    }

    @Test
    public void withoutStorageAllowedTheTabAsksAgainWhenItComesBack() throws Exception {
        picture(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "a.jpg"),
                600, 600, Color.RED, Color.RED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // The album's page is made anew once the pager has slid to the file tab and back
        slide(activity, R.id.id_tab_file);
        slide(activity, R.id.id_tab_album);
        // allow is true only when there is an open prompt that has not been answered yet. Once it
        // is answered, the page must list the one picture.
        assertTrue(allow(activity));
        settle();
        assertEquals(1, ((GridView) activity.findViewById(R.id.gridview)).getCount());
    }

    /** Taps the tab, and the pager slides to its page as a device's frames move it. */
    private static void slide(Activity activity, int tab) {
        activity.findViewById(tab).performClick();
        // Each round advances the main looper by a second and steps the pager's scroll, like one
        // frame on a device.
        for (int frame = 0; frame < 3; frame++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            activity.findViewById(R.id.id_viewpager).computeScroll();
        }
        // Runs whatever the slide left posted.
        ShadowLooper.idleMainLooper();
    }
}
