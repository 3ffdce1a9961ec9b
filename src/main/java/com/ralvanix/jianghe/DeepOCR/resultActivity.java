/*
 * Shows the recognized text passed in the "text" extra next to the image held in
 * ImageActivity._bitmap. The user can resize that text, save it under a chosen name, copy it,
 * share it or mail it. onCreate also writes the text to a timestamped file under tmp_file_dir in
 * the app's external files directory; _tmp_file_path records it for the two file-sharing buttons,
 * and onDestroy deletes it. Saving writes through FileFragment.writeExternal and then broadcasts
 * "update_file", while closing broadcasts "exit" before finishing. Destroying the screen sets
 * ImageActivity.click_btn_enable back to true.
 */
package com.ralvanix.jianghe.DeepOCR;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class resultActivity extends FragmentActivity implements View.OnClickListener{
    /**
     * Holds the export dialog returned by builder.show(); each of its buttons dismisses it before
     * acting.
     */
    private AlertDialog _alertDialog;
    /**
     * Set on the loader thread and read in the runnable it posts to the UI thread. It stays null
     * when ImageActivity._bitmap was null.
     */
    private Bitmap _bitmap;
    /**
     * The editor whose current text copy, mail and save all read, so user edits reach those
     * actions.
     */
    private EditText _edit_text;
    /**
     * _tmp_file_path stays null when storage is not mounted or the copy can't be written; there is
     * then nothing to delete, and the share buttons say that the file can't be shared.
     */
    private String _tmp_file_path, _path;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        //title
        TextView textView = (TextView)findViewById(R.id.ret_title);
        textView.setText("识别文字结果");
        //底层字体按钮
        LinearLayout font_btn=(LinearLayout)findViewById(R.id.id_font);
        LinearLayout export_btn=(LinearLayout)findViewById(R.id.id_export);
        LinearLayout save = (LinearLayout)findViewById(R.id.id_save);
        LinearLayout close = (LinearLayout)findViewById(R.id.id_close);
        Button font_close_btn=(Button)findViewById(R.id.id_btn_font_close);
        LinearLayout btn_ret=(LinearLayout)findViewById(R.id.id_ret);
        font_btn.setOnClickListener(this);
        export_btn.setOnClickListener(this);
        save.setOnClickListener(this);
        close.setOnClickListener(this);
        font_close_btn.setOnClickListener(this);
        btn_ret.setOnClickListener(this);
        //设置字体
        Intent intent =getIntent();
        String ret_text = intent.getStringExtra("text");
        EditText result_text = (EditText)findViewById(R.id.result_text);
        result_text.setText(ret_text);
        // The starting size is 12 sp, and the seek bar below starts at progress 0 to match it.
        float font_size = 12;
        result_text.setTextSize(font_size);
        _edit_text = result_text;

            FileOutputStream fout;
            try {
                // The copy is written only when external storage is mounted. Otherwise
                // _tmp_file_path stays null and both share buttons show a toast instead of
                // sending.
                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    // The pattern uses hh, the 12-hour clock, so screens opened at the same minute
                    // and second twelve hours apart on the same day get the same name.
                    String file_name = "文件_" + ((new SimpleDateFormat("yyyy_MM_dd_hh_mm_ss")).format(new Date()) + ".txt");
                    String tmp_file_dir = getApplicationContext().getExternalFilesDir("").getAbsolutePath() + "/tmp_file_dir";
                    File file_dir = new File(tmp_file_dir);
                    // The result of mkdir isn't checked. If the directory can't be made, opening
                    // the stream below throws IOException and the catch clears the path.
                    if(!file_dir.exists())
                        file_dir.mkdir();
                    _tmp_file_path = tmp_file_dir + "/" + file_name;
                    Log.d("write","writeExternal: "+_tmp_file_path);
                    fout = new FileOutputStream(_tmp_file_path);
                    try {
                        // getBytes encodes with the platform default charset. The finally block
                        // closes the stream even when write throws, and the exception then reaches
                        // the catch below.
                        fout.write(ret_text.getBytes());
                    } finally {
                        fout.close();
                    }

                }
            } catch (IOException e) {
                e.printStackTrace();
                // A partly written copy is no copy to share.
                delete_tmp_file();
                // Cleared only after delete_tmp_file has used the path to find the file. From then
                // on, onDestroy has nothing to delete and the share buttons refuse.
                _tmp_file_path = null;
            }


        LinearLayout font_bar=(LinearLayout)findViewById(R.id.result_font_bottom);
        // The font panel starts hidden until the font button calls font_bottom_show.
        font_bar.setVisibility(View.INVISIBLE);
        //seek_bar设置
        SeekBar seekBar = (SeekBar)findViewById(R.id.seek_bar);
        final TextView number = (TextView)findViewById(R.id.fon_number);
        number.setText(""+(int)font_size);
        Log.d("bar","font_size="+font_size+",progress="+(font_size - 12) * 10);
        seekBar.setProgress((int)((font_size - 12) * 10));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                EditText editText=(EditText)findViewById(R.id.result_text);
                // This uses the same mapping as the initial progress: progress 0 gives 12 and
                // progress 40 gives 16, while a value such as 16.5 is shown as 16 because of the
                // int cast.
                float font_size = progress / 10.0f + 12;
                editText.setTextSize(font_size);
                Log.d("bar","font_size="+font_size+",progress="+progress);
                number.setText(""+(int)font_size);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // 显示选择的图片
        new Thread(){
            @Override
            public void run() {
            // The copy keeps this screen's image independent of later changes to
            // ImageActivity._bitmap, which is null when the app's process was restored here.
            if (ImageActivity._bitmap == null) return;
            _bitmap = Bitmap.createBitmap(ImageActivity._bitmap);
            // The loader runs off the main thread, so setting the image is posted with
            // runOnUiThread; views may only be touched on the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((SubsamplingScaleImageView)findViewById(R.id.result_image))
                            .setImage(ImageSource.bitmap(_bitmap));
                }
            });
            }
        }.start();
        // The image view fades in from 20% opacity over 600 ms. This is set here regardless of
        // when the loader thread delivers the bitmap.
        AlphaAnimation alpha = new AlphaAnimation(0.2f, 1);
        alpha.setDuration(600);
        ((SubsamplingScaleImageView)findViewById(R.id.result_image)).setAnimation(alpha);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the temporary copy written in onCreate, then sets ImageActivity's static
        // click_btn_enable flag back to true.
        delete_tmp_file();
        ImageActivity.click_btn_enable = true;
    }
    /**
     * Does nothing when no copy was recorded or the file no longer exists; the boolean result of
     * delete is not checked.
     */
    private  void delete_tmp_file(){
        if (_tmp_file_path == null)
            return;
        File file = new File(_tmp_file_path);
        if(file.exists()) {
            Log.d("write","delete_tmp_file: "+_tmp_file_path);
            file.delete();
        }
    }
    @Override
    public void onClick(View v) {
        // Dispatches by view id. The id_ret case falls through to default, which only breaks, so
        // that button just finishes the activity.
        switch (v.getId()) {
            case R.id.id_font:
                font_bottom_show();
                break;
            case R.id.id_btn_font_close:
                font_bottom_hide();
                break;
            case R.id.id_export:
                export();
                break;
            case R.id.id_save:
                save();
                break;
            case R.id.id_close:
                close();
                break;
            case R.id.id_ret:
                finish();
            default:
                break;
        }
    }
    //展开底层字体
    private void font_bottom_show(){
        LinearLayout bottom_layout = (LinearLayout)findViewById(R.id.result_bottom);
        bottom_layout.setVisibility(View.INVISIBLE);
        AlphaAnimation alpha_out = new AlphaAnimation(1,0);
        alpha_out.setDuration(300);
        bottom_layout.setAnimation(alpha_out);

        LinearLayout font_bar = (LinearLayout)findViewById(R.id.result_font_bottom);
        font_bar.setVisibility(View.VISIBLE);
        AlphaAnimation alpha_in = new AlphaAnimation(0.5f,1);
        alpha_in.setDuration(300);
        font_bar.setAnimation(alpha_in);
    }

    /**
     * Same dialog as on the text screen. Here, though, the two share buttons send the temporary
     * copy written in onCreate, which holds the text as first received rather than later edits.
     */
    private void export(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.export_dialog,null);
        builder.setView(dialogView);


        ((Button)dialogView.findViewById(R.id.dialog_copy)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("click","onClick: 1");
                _alertDialog.dismiss();
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                cm.setText(_edit_text.getText());
                Toast.makeText(resultActivity.this, "文字已经复制到粘贴板了", Toast.LENGTH_LONG).show();
            }
        });
        ((Button)dialogView.findViewById(R.id.dialog_share)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("click","onClick: 2");

                _alertDialog.dismiss();
                // A null path means onCreate wrote no copy, because storage was unmounted or the
                // write failed, so there is nothing to share.
                if (_tmp_file_path == null) {
                    Toast.makeText(resultActivity.this, "存储不可用，无法分享文件", Toast.LENGTH_SHORT).show();
                    return;
                }
                File file=new File(_tmp_file_path);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(
                            resultActivity.this,
                            "com.ralvanix.jianghe.DeepOCR.provider",
                            file
                    );
                }
                else {
                    uri = Uri.fromFile(file);
                }

                Intent intent = new Intent();
                // setPackage restricts the send to a single named package, and createChooser then
                // wraps that targeted intent.
                intent.setPackage("com.tencent.mobileqq");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "分享识别文字");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent = Intent.createChooser(intent, "分享识别文字");
                startActivity(intent);
            }
        });
        ((Button)dialogView.findViewById(R.id.dialog_tr)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("click","onClick: 3");
                _alertDialog.dismiss();
                if (_tmp_file_path == null) {
                    Toast.makeText(resultActivity.this, "存储不可用，无法分享文件", Toast.LENGTH_SHORT).show();
                    return;
                }

                File file=new File(_tmp_file_path);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(
                            resultActivity.this,
                            "com.ralvanix.jianghe.DeepOCR.provider",
                            file
                    );
                }
                else {
                    uri = Uri.fromFile(file);
                }
                Intent intent = new Intent();
                // Works the same as the share button above; only the target package differs.
                intent.setPackage("com.tencent.mm");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "分享识别文字");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent = Intent.createChooser(intent, "分享识别文字");
                startActivity(intent);
            }
        });
        ((Button)dialogView.findViewById(R.id.dialog_mail)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("click","onClick: 4");

                _alertDialog.dismiss();

                Intent intent=new Intent(Intent.ACTION_SEND);
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("message/rfc822");//选择邮件发送内容
                intent.putExtra(Intent.EXTRA_SUBJECT, "分享识别文字");
                // The body is the editor's current text, so edits made on this screen are
                // included.
                intent.putExtra(Intent.EXTRA_TEXT,_edit_text.getText());
                intent = Intent.createChooser(intent, "分享识别文字");
                startActivity(intent);
            }
        });

        _alertDialog = builder.show();
    }
    private void save(){
        // Asks for a file name through R.layout.save_dialog. The positive button then writes the
        // editor's current text under that name.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.save_dialog,null);
        builder.setTitle("");
        builder.setView(dialogView);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditText editText =(EditText) dialogView.findViewById(R.id.save_name);
                String file_name = editText.getText().toString();
                // An empty name returns without saving or broadcasting; the dialog still closes,
                // since a positive button dismisses it.
                if(file_name.length() == 0) {
                    return;
                }

                // With no dot, lastIndexOf gives -1, so the suffix is the whole name. "notes"
                // becomes "notes.txt", "a.txt" and "txt" are kept, "a.doc" becomes "a.doc.txt",
                // and "a." becomes "a..txt".
                String suffix = file_name.substring(file_name.lastIndexOf(".")+1);
                if(!suffix.equals("txt") || suffix.length()==0){
                    file_name = file_name+".txt";
                }
                String content = _edit_text.getText().toString();
                try {
                    // On failure a toast reports it and the method returns before the broadcast,
                    // so the "update_file" broadcast is sent only after a successful write.
                    FileFragment.writeExternal(getApplicationContext(), file_name, content);
                    Toast.makeText(resultActivity.this, "保存文件成功", Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Nothing was saved, so the file tab has nothing new to show.
                    Toast.makeText(resultActivity.this, "保存文件失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                //广播刷新fragment文件内容
                Intent intent =  new Intent("update_file");
                // 发送一个无序广播
                sendBroadcast(intent);
                Log.d("update","send broadcast");
            }
        });

        builder.show();
    }

    /**
     * Broadcasts the "exit" action to any receiver registered for it, then finishes this activity.
     */
    private void close()
    {
        Intent exit = new Intent("exit");
        sendBroadcast(exit);
        finish();
    }
    //隐藏底层字体
    private void font_bottom_hide(){
        // Reverses font_bottom_show. The bottom bar reappears at once, and the font panel fades
        // out over 300 ms as it is hidden.
        LinearLayout bottom_layout = (LinearLayout)findViewById(R.id.result_bottom);
        bottom_layout.setVisibility(View.VISIBLE);

        LinearLayout font_bar = (LinearLayout)findViewById(R.id.result_font_bottom);
        font_bar.setVisibility(View.INVISIBLE);
        AlphaAnimation alpha_out = new AlphaAnimation(1,0);
        alpha_out.setDuration(300);
        font_bar.setAnimation(alpha_out);
    }
}
