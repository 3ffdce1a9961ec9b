/*
 * Robolectric tests of resultActivity, which the image screen opens with recognised text in the
 * "text" extra. The screen shows that text in an editor beside the image. It keeps a copy of the
 * text in tmp_file_dir until it is destroyed. It has a font bar, an export dialog (clipboard, QQ,
 * WeChat and mail) and a save dialog that writes a .txt file. When external storage is unmounted,
 * sharing and saving report failure. The static helpers fontBar, export, click and cantShare take
 * view ids or views as arguments, so other screens' tests can call them.
 */
package com.ralvanix.jianghe.DeepOCR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

public class ResultActivityTest extends Host {
    /**
     * Set by each open call. closeEndsTheResultAndImageScreens checks that this screen finishes
     * along with the result screen.
     */
    private ImageActivity image;

    /** The result screen as the image screen opens it on recognised text. */
    private ActivityController<resultActivity> open(String text) throws Exception {
        return open(text, Environment.MEDIA_MOUNTED);
    }

    private ActivityController<resultActivity> open(String text, String storage) throws Exception {
        // The image screen is built on a 400x200 red and blue picture before the result screen. It
        // then serves as the context of the result screen's intent.
        image = ImageActivityTest.open(picture(new File(files(), "a.png"), 400, 200, 0xFFFF0000, 0xFF0000FF));
        ShadowEnvironment.setExternalStorageState(storage);
        Intent intent = new Intent(image, resultActivity.class).putExtra("text", text);
        ActivityController<resultActivity> result = Robolectric.buildActivity(resultActivity.class, intent).setup();
        settle();
        return result;
    }

    @Test
    public void showsTheTextBesideTheImageWithATemporaryCopyUntilClosed() throws Exception {
        ActivityController<resultActivity> result = open("第一行\nline two\n");
        assertEquals("第一行\nline two\n", ((EditText) result.get().findViewById(R.id.result_text)).getText().toString());
        assertTrue(((SubsamplingScaleImageView) result.get().findViewById(R.id.result_image)).hasImage());
        // Exactly one copy is expected, and it holds the text in the platform's default charset.
        File[] copies = new File(files(), "tmp_file_dir").listFiles();
        assertEquals(1, copies.length);
        assertEquals("第一行\nline two\n", new String(Files.readAllBytes(copies[0].toPath()), Charset.defaultCharset()));

        // The return button only finishes the screen, and the copy is still there. It is deleted
        // only once the lifecycle reaches destroy.
        result.get().findViewById(R.id.id_ret).performClick();
        assertTrue(result.get().isFinishing());
        result.pause().stop().destroy();
        assertFalse(copies[0].exists());
    }

    @Test
    public void fontBarSetsTheSize() throws Exception {
        fontBar(open("text").get(), R.id.result_text, R.id.result_bottom, R.id.result_font_bottom);
    }

    /** The font bar replaces the bottom bar; progress p sets size 12 + p/10 and shows it. */
    static void fontBar(Activity activity, int text, int bottom, int fontBottom) {
        activity.findViewById(R.id.id_font).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(bottom).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(fontBottom).getVisibility());
        ((SeekBar) activity.findViewById(R.id.seek_bar)).setProgress(35);
        float density = activity.getResources().getDisplayMetrics().scaledDensity;
        // Progress 35 gives 12 + 35/10 = 15.5 sp, which becomes pixels through scaledDensity. The
        // label shows the whole part, "15".
        assertEquals(15.5f * density, ((TextView) activity.findViewById(text)).getTextSize(), 0.01);
        assertEquals("15", ((TextView) activity.findViewById(R.id.fon_number)).getText().toString());
        activity.findViewById(R.id.id_btn_font_close).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(bottom).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(fontBottom).getVisibility());
    }

    @Test
    public void exportCopiesSharesAndMailsTheText() throws Exception {
        resultActivity result = open("recognised").get();
        ((EditText) result.findViewById(R.id.result_text)).setText("edited");
        // The file passed in is the single temporary copy, and export matches it against the
        // shared URI's path by its name.
        export(result, result.findViewById(R.id.id_export), true, "edited", new File(files(), "tmp_file_dir").listFiles()[0]);
    }

    /**
     * Each button of the dialog that the opener opens: the clipboard (when it copies) and the mail
     * get the text, QQ and WeChat the file through the app's FileProvider.
     */
    static void export(Activity activity, View opener, boolean copies, String text, File file) {
        // Passing copies = false skips the copy button.
        if (copies) {
            click(activity, opener, R.id.dialog_copy);
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals(text, clipboard.getText().toString());
        }
        String[] packages = {"com.tencent.mobileqq", "com.tencent.mm"};
        int[] buttons = {R.id.dialog_share, R.id.dialog_tr};
        // Each button is paired with its target package: dialog_share with QQ, and dialog_tr with
        // WeChat.
        for (int i = 0; i < 2; i++) {
            Intent target = click(activity, opener, buttons[i]);
            assertEquals(packages[i], target.getPackage());
            Uri stream = target.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content", stream.getScheme());
            // The file must arrive as a content URI of the app's FileProvider, not as a file path.
            assertEquals("com.ralvanix.jianghe.DeepOCR.provider", stream.getAuthority());
            assertTrue(stream.getPath().endsWith("/" + file.getName()));
        }
        Intent mail = click(activity, opener, R.id.dialog_mail);
        // The mail button offers apps for message/rfc822 and puts the text itself in EXTRA_TEXT.
        assertEquals("message/rfc822", mail.getType());
        assertEquals(text, mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    /** Opens the dialog, taps the button, and gives what the chooser that it starts offers. */
    static Intent click(Activity activity, View opener, int button) {
        // Every call opens the dialog afresh, so the latest dialog is the one whose button gets
        // tapped.
        opener.performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started activity is a chooser, and the real target intent sits in its EXTRA_INTENT.
        // The result is null when nothing was started, and cantShare relies on that.
        return chooser == null ? null : (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void saveAddsTxtToTheNameAndRefreshesTheFileTab() throws Exception {
        // The main screen is put on its file tab first, so the test can check that saving
        // refreshes that tab's list.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.id_tab_file).performClick();
        settle();
        resultActivity result = open("saved text").get();
        // Expected outcomes: "notes" becomes notes.txt, "a.txt" keeps its name, "a.doc" becomes
        // a.doc.txt, and the empty name writes no file.
        String[] names = {"notes", "a.txt", "a.doc", ""};
        for (String name : names)
            save(result, name);
        assertEquals("saved text", new String(Files.readAllBytes(new File(files(), "notes.txt").toPath())));
        assertTrue(new File(files(), "a.txt").exists());
        assertTrue(new File(files(), "a.doc.txt").exists());
        // The latest toast, after the empty name was tried last, is still the success message.
        assertEquals("保存文件成功", ShadowToast.getTextOfLatestToast());
        // a.png, notes.txt, a.txt, a.doc.txt: nothing for the empty name
        assertEquals(4, ((ListView) main.findViewById(R.id.list_view)).getAdapter().getCount());
    }

    @Test
    public void withoutStorageSharingAFileAndSavingSayTheyFailed() throws Exception {
        ActivityController<resultActivity> result = open("text", Environment.MEDIA_UNMOUNTED);
        cantShare(result.get());
        save(result.get(), "notes");
        assertEquals("保存文件失败", ShadowToast.getTextOfLatestToast());
        result.pause().stop().destroy();
    }

    /** The export dialog's QQ and WeChat buttons start nothing and say the file can't be shared. */
    static void cantShare(Activity activity) {
        for (int button : new int[]{R.id.dialog_share, R.id.dialog_tr}) {
            // Toasts are cleared on each pass so the check sees this button's toast and not one
            // left from the previous button.
            ShadowToast.reset();
            // Null means no chooser was started for the button.
            assertNull(click(activity, activity.findViewById(R.id.id_export), button));
            assertEquals("存储不可用，无法分享文件", ShadowToast.getTextOfLatestToast());
        }
    }

    /** Saves the editor's text under the name through the save dialog. */
    private static void save(resultActivity result, String name) throws InterruptedException {
        result.findViewById(R.id.id_save).performClick();
        // This is the save dialog just opened by id_save. It is cast to the support AlertDialog to
        // reach its positive button.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.save_name)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Settling after the tap lets the save and the list refresh happen before the caller
        // checks files and toasts.
        settle();
    }

    @Test
    public void closeEndsTheResultAndImageScreens() throws Exception {
        resultActivity result = open("text").get();
        // Close must finish the image screen stored by open as well as this screen.
        result.findViewById(R.id.id_close).performClick();
        settle();
        assertTrue(result.isFinishing());
        assertTrue(image.isFinishing());
    }
}
