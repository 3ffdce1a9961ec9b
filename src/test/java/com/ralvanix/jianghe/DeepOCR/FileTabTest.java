/*
 * Tests the file tab's list and the screens it opens. openFileTab fills the app's external files
 * folder with a text file, a log file, both camera images and a folder, then allows storage and
 * opens the tab. row finds a file's list position by name, and openText opens TextActivity by
 * tapping the text row. ResultActivityTest's fontBar, export and cantShare helpers check the text
 * screen and the row's share button.
 */
package com.ralvanix.jianghe.DeepOCR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

public class FileTabTest extends Host {
    /** Over the read buffer's 1024 bytes, with characters of three bytes across its edges. */
    private static final String TEXT = new String(new char[400]).replace("\0", "中文a");

    private MainActivity activity;
    private ListView list;
    private File text;

    @Before
    public void openFileTab() throws Exception {
        text = new File(files(), "a.txt");
        Files.write(text.toPath(), TEXT.getBytes());
        Files.write(new File(files(), "b.log").toPath(), "b".getBytes());
        Files.write(new File(files(), "_tmp_camera.jpeg").toPath(), "camera".getBytes());
        Files.write(new File(files(), "_ocr_camera.jpeg").toPath(), "ocr".getBytes());
        // A folder and the two camera images are created so the test can show the list leaves them
        // out.
        new File(files(), "tmp_file_dir").mkdir();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        allow(activity);
        // Intents started during start-up are dropped, so the checks below see only what the taps
        // start.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.id_tab_file).performClick();
        settle();
        list = (ListView) activity.findViewById(R.id.list_view);
    }

    private int row(String name) {
        for (int i = 0; i < list.getCount(); i++)
            if (((FileItem) list.getItemAtPosition(i)).getName().equals(name))
                return i;
        // Returns -1 when no row has that name.
        return -1;
    }

    @Test
    public void listsFilesButNotFoldersOrTheCameraImagesSixRowsToAScreen() {
        Set<String> names = new HashSet<>();
        for (int i = 0; i < list.getCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.file_name)).getText().toString());
        assertEquals(new HashSet<>(java.util.Arrays.asList("a.txt", "b.log")), names);
        // Each row is a sixth of the list's height.
        assertEquals(list.getHeight() / 6, list.getChildAt(0).getHeight());
    }

    private TextActivity openText() throws Exception {
        list.performItemClick(list.getChildAt(row("b.log")), row("b.log"), 0);
        // Tapping b.log starts nothing; only a.txt opens the text screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        list.performItemClick(list.getChildAt(row("a.txt")), row("a.txt"), 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("a.txt", started.getStringExtra("name"));
        // The text screen is built from the intent the tap started.
        TextActivity screen = Robolectric.buildActivity(TextActivity.class, started).setup().get();
        settle();
        return screen;
    }

    @Test
    public void textRowOpensItsWholeContentAndSaveWritesItBack() throws Exception {
        TextActivity screen = openText();
        assertEquals("a.txt", ((TextView) screen.findViewById(R.id.ret_title)).getText().toString());
        EditText editor = (EditText) screen.findViewById(R.id.text_view);
        // The whole file comes back, across every edge of the read buffer.
        assertEquals(TEXT, editor.getText().toString());
        editor.setText("改过的");
        screen.findViewById(R.id.id_save).performClick();
        // Save overwrites the file with the editor's text and shows a toast.
        assertEquals("改过的", new String(Files.readAllBytes(text.toPath())));
        assertEquals("保存文件成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void textScreenSetsTheFontAndExports() throws Exception {
        TextActivity screen = openText();
        ResultActivityTest.fontBar(screen, R.id.text_view, R.id.text_bottom, R.id.text_font_bottom);
        ResultActivityTest.export(screen, screen.findViewById(R.id.id_export), true, TEXT, text);
    }

    @Test
    public void withoutStorageTheTextScreenSaysItCantShareTheFile() throws Exception {
        // With external storage unmounted, the text screen must say it can't share the file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ResultActivityTest.cantShare(openText());
    }

    @Test
    public void rowButtonDeletesOnlyOnceConfirmed() throws Exception {
        // The first pass cancels and the second confirms: the file survives the first answer and
        // is gone after the second.
        for (int answer : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            list.getChildAt(row("a.txt")).findViewById(R.id.item_btn).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete).performClick();
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            confirm.getButton(answer).performClick();
            settle();
            assertEquals(answer == AlertDialog.BUTTON_NEGATIVE, text.exists());
        }
        // The list reloads with only b.log.
        assertEquals(1, list.getCount());
        assertEquals(-1, row("a.txt"));
    }

    @Test
    public void rowButtonSharesAndMailsTheFile() {
        ResultActivityTest.export(activity, list.getChildAt(row("a.txt")).findViewById(R.id.item_btn), false, TEXT, text);
        // Sharing closes the row's dialog and leaves the file in place.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(text.exists());
    }
}
