/*
 * Robolectric tests of the camera tab. The @Before step allows storage and creates the preview
 * surface by hand. It then switches to the camera tab and allows the camera prompt, so each test
 * starts on the camera page with the permission granted. @After clears the static
 * ShadowDeviceCamera fields that the tests set, so they can't carry into the next test.
 */
package com.ralvanix.jianghe.DeepOCR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import device.ShadowDeviceCamera;

public class CameraTest extends Host {
    private MainActivity activity;
    private ViewPager pager;
    private CameraFragment fragment;

    @Before
    public void openCameraTab() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        allow(activity);
        pager = (ViewPager) activity.findViewById(R.id.id_viewpager);
        // Item 1 of the pager's adapter is cast to CameraFragment; the tests read its camera
        // field.
        fragment = (CameraFragment) ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(1);
        // The surface is created before the tab is opened and before its camera permission is
        // allowed.
        createSurface(activity);
        activity.findViewById(R.id.id_tab_camera).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        allow(activity);
        settle();
    }

    @After
    public void emptyLens() {
        ShadowDeviceCamera.lens = null;
        ShadowDeviceCamera.busy = false;
    }

    @Test
    public void aBusyCameraStaysClosedUntilTheSurfaceComesBack() {
        // If the surface is lost while the camera is busy, fragment.camera stays null; the next
        // surface, with the camera free, opens it.
        fragment.surfaceDestroyed(null);
        ShadowDeviceCamera.busy = true;
        createSurface(activity);
        assertNull(fragment.camera);
        ShadowDeviceCamera.busy = false;
        createSurface(activity);
        assertNotNull(fragment.camera);
    }

    @Test
    public void shutterSavesTheTurnedPictureAndOpensTheImageScreen() throws Exception {
        assertTrue(shadowOf(fragment.camera).isPreviewing());
        // The shutter captures an 80 x 40 picture, red on the left and blue on the right.
        ShadowDeviceCamera.lens = picture(new File(activity.getCacheDir(), "lens.jpg"), 80, 40, Color.RED, Color.BLUE);
        activity.findViewById(R.id.id_middle).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), started.getComponent().getClassName());
        File saved = new File(files(), "_tmp_camera.jpeg");
        assertEquals(saved.getPath(), started.getStringExtra("path"));
        Bitmap shot = BitmapFactory.decodeFile(saved.getPath());
        // Width and height swap, red lands at the top and blue at the bottom, so the saved picture
        // was turned clockwise.
        assertEquals(40, shot.getWidth());
        assertEquals(80, shot.getHeight());
        assertTrue(near(shot.getPixel(20, 10), Color.RED));
        assertTrue(near(shot.getPixel(20, 70), Color.BLUE));
    }

    @Test
    public void torchTurnsOnAndOff() {
        View light = activity.findViewById(R.id.id_light);
        activity.findViewById(R.id.id_right).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, fragment.camera.getParameters().getFlashMode());
        // The light button's picture follows the flash mode: the torch colour when on, white when
        // off.
        assertTrue(near(center(light), 0xFFFFD600));

        activity.findViewById(R.id.id_right).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, fragment.camera.getParameters().getFlashMode());
        assertTrue(near(center(light), Color.WHITE));
    }

    @Test
    public void backReturnsToTheLastFileTab() throws Exception {
        // File tab, then camera tab, then the camera's left button: back must land on page 2, the
        // file tab, with the bottom bar shown and the icons NORMAL, NORMAL, PRESSED.
        activity.findViewById(R.id.id_tab_file).performClick();
        activity.findViewById(R.id.id_tab_camera).performClick();
        activity.findViewById(R.id.id_left).performClick();
        settle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.id_bottom).getVisibility());
        MainActivityTest.assertIcons(activity, MainActivityTest.NORMAL, MainActivityTest.NORMAL, MainActivityTest.PRESSED);
    }
}
