/*
 * Shows a saved text file from the app's external files directory in an editable view, and lets
 * the user resize its text, save edits back and send it out. onCreate reads the file named by the
 * "name" extra through readExternal, which also records _file_path. The export dialog's two
 * file-sharing buttons depend on that path, while copy and mail use the editor's current text. A
 * seek bar maps its progress to a font size, and the font panel and the bottom bar swap visibility
 * with short fades. Destroying the screen sets MainActivity.click_album_enable back to true.
 */
package com.ralvanix.jianghe.DeepOCR;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class TextActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Comes from the "name" extra and is used twice: readExternal resolves it against the external
     * files directory, and save passes it to FileFragment.writeExternal as the name to write.
     */
    private String _file_name;
    /**
     * Set only by readExternal when external storage is mounted; the share buttons build a File
     * from it, and say that it can't be shared while it is null.
     */
    private String _file_path;
    private EditText _edit_text;
    /**
     * Assigned by export() from builder.show(). Each dialog button dismisses it first; this works
     * because a button can only be tapped after show() has returned and the field is set.
     */
    private AlertDialog _alertDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);

        Intent intent = getIntent();
        _file_name = intent.getStringExtra("name");
        TextView tv_title=(TextView)findViewById(R.id.ret_title);
        tv_title.setText(_file_name);
        //读取文件内容
        EditText editText=(EditText)findViewById(R.id.text_view);
        _edit_text = editText;
        // If the file can't be opened or read, the exception is only logged and the editor keeps
        // whatever text the layout gave it. When storage isn't mounted, readExternal returns an
        // empty string instead.
        try {
            editText.setText(readExternal(getApplicationContext(),_file_name));
        } catch (IOException e) {
            e.printStackTrace();
        }
        //底层字体按钮
        LinearLayout font_btn=(LinearLayout)findViewById(R.id.id_font);
        LinearLayout export_btn=(LinearLayout)findViewById(R.id.id_export);
        LinearLayout save = (LinearLayout)findViewById(R.id.id_save);
        Button font_close_btn=(Button)findViewById(R.id.id_btn_font_close);
        LinearLayout btn_ret=(LinearLayout)findViewById(R.id.id_ret);
        font_btn.setOnClickListener(this);
        export_btn.setOnClickListener(this);
        save.setOnClickListener(this);
        font_close_btn.setOnClickListener(this);
        btn_ret.setOnClickListener(this);
        //设置默认字体尺寸为12

        float font_size = 12;
        editText.setTextSize(font_size);
        LinearLayout font_bar=(LinearLayout)findViewById(R.id.text_font_bottom);
        // The font panel starts hidden; only font_bottom_show makes it visible.
        font_bar.setVisibility(View.INVISIBLE);
        //seek_bar设置
        SeekBar seekBar = (SeekBar)findViewById(R.id.seek_bar);
        final TextView number = (TextView)findViewById(R.id.fon_number);
        number.setText(""+(int)font_size);
        Log.d("bar","font_size="+font_size+",progress="+(font_size - 12) * 10);
        // Progress is (size - 12) * 10, the inverse of the listener's formula, so the default size
        // of 12 puts the thumb at 0.
        seekBar.setProgress((int)((font_size - 12) * 10));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                EditText editText=(EditText)findViewById(R.id.text_view);
                // Each progress step is a tenth of a point above 12 sp. Progress 0 gives 12, and
                // progress 85 gives 20.5, which the label shows as 20 because the int cast
                // truncates.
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
    }

    @Override
    public void onClick(View v) {
        // One listener serves all five buttons and the view id picks the action. The return button
        // only finishes the activity, which then goes through onDestroy.
        switch (v.getId()){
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
            case R.id.id_ret:
                finish();
                break;
            default:
                break;
        }
    }
    /**
     * Resolves inFileName against the app's external files directory and stores that path in
     * _file_path. It then reads the whole file into memory and decodes it with the platform
     * default charset. When storage isn't mounted it returns an empty string and leaves _file_path
     * unset.
     */
    public String readExternal(Context context, String inFileName) throws IOException {
        FileInputStream in;
        StringBuilder content = new StringBuilder("");
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            _file_path = context.getExternalFilesDir("").getAbsolutePath() + File.separator + inFileName;
            in = new FileInputStream(_file_path);
            // 先收集全部字节再解码，避免多字节字符在块边界被截断
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buf = new byte[1024];
                int read_count = in.read(buf);
                // read returns -1 at end of file, so a 2500-byte file arrives as chunks of 1024,
                // 1024 and 452 bytes before the loop stops.
                while(read_count > 0){
                    bytes.write(buf, 0, read_count);
                    read_count = in.read(buf);
                }
            } finally {
                // The stream is closed even when a read throws; the IOException still propagates
                // to onCreate, which logs it.
                in.close();
            }
            content.append(bytes.toString());
        }
        return content.toString();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sets MainActivity's static click_album_enable back to true once this screen is
        // destroyed.
        MainActivity.click_album_enable = true;
    }
    //展开底层字体
    private void font_bottom_show(){
        // The bottom button bar is made invisible while fading from opaque to clear over 300 ms.
        // The font panel becomes visible, fading in from half opacity over the same time.
        LinearLayout bottom_layout = (LinearLayout)findViewById(R.id.text_bottom);
        bottom_layout.setVisibility(View.INVISIBLE);
        AlphaAnimation alpha_out = new AlphaAnimation(1,0);
        alpha_out.setDuration(300);
        bottom_layout.setAnimation(alpha_out);

        LinearLayout font_bar = (LinearLayout)findViewById(R.id.text_font_bottom);
        font_bar.setVisibility(View.VISIBLE);
        AlphaAnimation alpha_in = new AlphaAnimation(0.5f,1);
        alpha_in.setDuration(300);
        font_bar.setAnimation(alpha_in);
    }

    /**
     * Builds the export dialog from R.layout.export_dialog and wires its four buttons. Copy puts
     * the editor's current text on the clipboard, the two share buttons send the file at
     * _file_path to one fixed package each, and mail sends the editor text as the message body.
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
                Toast.makeText(TextActivity.this, "文字已经复制到粘贴板了", Toast.LENGTH_LONG).show();
            }
        });
        ((Button)dialogView.findViewById(R.id.dialog_share)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("click","onClick: 2");

                _alertDialog.dismiss();
                // _file_path is null only when readExternal found storage unmounted, so there is
                // no file to point a URI at.
                if (_file_path == null) {
                    Toast.makeText(TextActivity.this, "存储不可用，无法分享文件", Toast.LENGTH_SHORT).show();
                    return;
                }

                File file=new File(_file_path);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(
                            TextActivity.this,
                            "com.ralvanix.jianghe.DeepOCR.provider",
                            file
                    );
                }
                else {
                    uri = Uri.fromFile(file);
                }
                Intent intent = new Intent();
                // setPackage limits the send to one named package, and the chooser below wraps
                // this targeted intent.
                intent.setPackage("com.tencent.mobileqq");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "分享识别文字");
                // The stream is the file as stored on disk, so edits not yet saved with the save
                // button are not part of what is shared.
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
                if (_file_path == null) {
                    Toast.makeText(TextActivity.this, "存储不可用，无法分享文件", Toast.LENGTH_SHORT).show();
                    return;
                }

                File file=new File(_file_path);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(
                            TextActivity.this,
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
                // The body is the editor's text at the moment of the tap, so unsaved edits are
                // included, unlike the two file shares.
                intent.putExtra(Intent.EXTRA_TEXT,_edit_text.getText());
                intent = Intent.createChooser(intent, "分享识别文字");
                startActivity(intent);
            }
        });

        // Assigned only after every listener is set; the listeners read _alertDialog only when
        // tapped, and by then it holds this dialog.
        _alertDialog = builder.show();
    }
    private void save(){
        //获取编辑器内容
        String content = _edit_text.getText().toString();
        try {
            FileFragment.writeExternal(getApplicationContext(), _file_name, content);
            Toast.makeText(TextActivity.this, "保存文件成功", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    //隐藏底层字体
    private void font_bottom_hide(){
        // Reverses font_bottom_show. The bottom bar reappears at once, without animation, and the
        // font panel fades out over 300 ms as it is hidden.
        LinearLayout bottom_layout = (LinearLayout)findViewById(R.id.text_bottom);
        bottom_layout.setVisibility(View.VISIBLE);

        LinearLayout font_bar = (LinearLayout)findViewById(R.id.text_font_bottom);
        font_bar.setVisibility(View.INVISIBLE);
        AlphaAnimation alpha_out = new AlphaAnimation(1,0);
        alpha_out.setDuration(300);
        font_bar.setAnimation(alpha_out);
    }
}
