/*
 * Robolectric tests of the main screen's three tabs, album, camera and file. Clicking a tab moves
 * the pager to its page and colours that tab's icon PRESSED and the others NORMAL, and the camera
 * page hides the bottom bar. The pager ignores swipes until setScrollable(true) turns them on. A
 * permission prompt that is cut short leaves no toast behind. Each test builds MainActivity and
 * calls settle before it looks at any view.
 */
package com.ralvanix.jianghe.DeepOCR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends Host {
    /**
     * Opaque ARGB colours that assertIcons reads at the centre of each icon: PRESSED marks the
     * selected tab and NORMAL marks the others.
     */
    static final int PRESSED = 0xFF1E88E5, NORMAL = 0xFF9E9E9E;

    @Test
    public void tabsSwitchPagesAndHighlightTheirIcon() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        allow(activity);
        settle();
        // Start-up must have set the crash reporter's app id to this literal.
        assertEquals("YOUR_BUGLY_APP_ID", CrashReport.getAppID());
        CustomViewPager pager = (CustomViewPager) activity.findViewById(R.id.id_viewpager);
        View bottom = activity.findViewById(R.id.id_bottom);
        // With scrolling left off, the pager neither intercepts nor consumes a move, so a swipe
        // cannot turn its page.
        MotionEvent swipe = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10, 0);
        assertFalse(pager.onInterceptTouchEvent(swipe));
        assertFalse(pager.onTouchEvent(swipe));
        assertIcons(activity, PRESSED, NORMAL, NORMAL);

        activity.findViewById(R.id.id_tab_camera).performClick();
        assertEquals(1, pager.getCurrentItem());
        // INVISIBLE hides the bottom bar but keeps its space. The file tab shows the bar again.
        assertEquals(View.INVISIBLE, bottom.getVisibility());
        assertIcons(activity, NORMAL, PRESSED, NORMAL);

        activity.findViewById(R.id.id_tab_file).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.VISIBLE, bottom.getVisibility());
        assertIcons(activity, NORMAL, NORMAL, PRESSED);

        // Going straight from page 2 back to page 0 must also restore the album icon.
        activity.findViewById(R.id.id_tab_album).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertIcons(activity, PRESSED, NORMAL, NORMAL);
    }

    @Test
    public void whenScrollableTapsReachThePageAndASwipeTurnsIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        CustomViewPager pager = (CustomViewPager) activity.findViewById(R.id.id_viewpager);
        pager.setScrollable(true);
        // A down event is still not intercepted while scrolling is on, so taps pass through to the
        // page's children.
        assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        // Dragging from 10 px inside the right edge to x = 10 at y = 100 turns the pager from page
        // 0 to page 1.
        ImageActivityTest.drag(pager, pager.getWidth() - 10, 100, 10, 100);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void anInterruptedPermissionPromptChangesNothing() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // The storage prompt is still open, so Android answers the camera's at once with nothing
        activity.findViewById(R.id.id_tab_camera).performClick();
        // and a cancelled prompt answers with nothing too
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 1, Activity.RESULT_CANCELED, null);
        // The camera tab's click has already switched the page, so the empty answers only have to
        // add no toast and leave the pager on 1.
        assertNull(ShadowToast.getLatestToast());
        assertEquals(1, ((CustomViewPager) activity.findViewById(R.id.id_viewpager)).getCurrentItem());
    }

    /** The colour that each tab's icon shows, album, camera, file. */
    static void assertIcons(Activity activity, int... colors) {
        // This order must match the order of colors, and colors needs at least three values or the
        // loop throws ArrayIndexOutOfBoundsException.
        int[] ids = {R.id.id_tab_album_img, R.id.id_tab_camera_img, R.id.id_tab_file_img};
        for (int i = 0; i < ids.length; i++)
            assertEquals(colors[i], center(activity.findViewById(ids[i])));
    }
}
