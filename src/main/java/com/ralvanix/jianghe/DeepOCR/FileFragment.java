/*
 * Lists the files, not directories, in the app's external files directory, leaving out two fixed
 * camera image names. Tapping a text file opens it in TextActivity, and a row's button offers
 * delete or share actions. The adapter is built only once the ListView has a nonzero height, since
 * each row takes a sixth of it: a pre-draw listener records the height and posts a message, and
 * the handler then builds and binds the adapter. init_flag limits this to once per fragment
 * instance, and later onCreateView calls bind the existing adapter to the new ListView.
 * updateFiles rereads the directory after a delete, and the static writeExternal and readExternal
 * save and load named files in that same directory.
 */
package com.ralvanix.jianghe.DeepOCR;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileFragment extends Fragment {

    /**
     * Shared by index with the adapter and the click handlers. updateFiles swaps in a new list, so
     * the adapter must be rebuilt at the same time to stay in step.
     */
    private List<FileItem> file_item_list = new ArrayList<>();
    private ListView _listview;
    /**
     * Stays set while this fragment instance lives, which decides whether onCreateView measures
     * the list again or only rebinds.
     */
    boolean init_flag = false;

    private AlertDialog _alertDialog;

    private String _select_file_content;
    private String _select_file_path;

    /**
     * Set in onAttach and cleared in onDetach; each method falls back to getActivity() when it is
     * null.
     */
    private Context _ctx;
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        _ctx = activity;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        _ctx = null;
    }

    private int _listview_height = 0;
    private FileAdapter _adapter = null;
    /**
     * Runs installAdapter from the message posted by the pre-draw listener, after that callback
     * has returned.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Log.d("file:", "recieve list view height:" + _listview_height);
            installAdapter();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab3, container, false);

        if (!init_flag){
            Log.d("file:", "init_flag is false");
        }else{
            Log.d("file:", "init_flag is true");
        }

        _listview = (ListView)view.findViewById(R.id.list_view);
        if (!init_flag) {
            // Fills file_item_list only for the first view; later views reuse the list already
            // read.
            initData();
        }

        if (!init_flag){
            // The listener stays registered, but init_flag lets it post only one message, the
            // first time the height is nonzero.
            _listview.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    _listview_height = _listview.getHeight();
                    if (_listview_height != 0 && !init_flag) {
                        Log.d("file:", "send list view height:" + _listview_height);
                        init_flag = true;
                        Message msg = Message.obtain();
                        handler.sendMessage(msg);
                    }
                    // Returning true lets every draw go ahead.
                    return true;
                }
            });
        }else{
            // Here the adapter built earlier is attached to the newly inflated ListView.
            bindAdapter();
        }

        TextView title = (TextView) view.findViewById(R.id.top_title);
        title.setText("文件");

        return view;
    }

    /**
     * Replaces the list before rereading so deleted files drop out. It clears _adapter because
     * installAdapter builds one only when none exists.
     */
    public void updateFiles(){
        Log.d("update", "call updateFiles");
        file_item_list = new ArrayList<>();
        initData();
        _adapter = null; // shoule be change during update
        installAdapter();
    }

    /**
     * Does nothing when an adapter already exists or no activity is available. Row height is a
     * sixth of the measured ListView height by integer division; for example, 1200 px gives 200 px
     * rows.
     */
    private void installAdapter(){
        Activity activity;
        if (_adapter == null){
            Log.d("file:", "_adapter is null");
            activity = (Activity)_ctx;
            if(activity == null)
                activity = getActivity();
            if (activity != null){
                _adapter = new FileAdapter(activity, R.layout.list_item, file_item_list);
                _adapter.setHeight(_listview_height / 6);
                bindAdapter();
            }
        }
    }

    /**
     * Positions index straight into file_item_list, which is correct because the adapter was built
     * over this same list.
     */
    private void bindAdapter(){
        _listview.setAdapter(_adapter);
        _listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // MainActivity.click_album_enable gates opening. It is cleared before TextActivity
                // starts, so further taps are ignored until something sets it back.
                if (MainActivity.click_album_enable) {
                    Activity activity = (Activity) _ctx;
                    if (activity == null)
                        activity = getActivity();

                    FileItem item = file_item_list.get(position);
                    Intent textActivity = new Intent(activity, TextActivity.class);

                    String name = item.getName();
                    Log.d("file:", "onItemClick: " + name);

                    // The suffix is whatever follows the last dot, so "a.b.txt" gives "txt". A
                    // name with no dot yields the whole name, since lastIndexOf returns -1. Only
                    // "txt" opens anything, and TextActivity receives the bare name, not the path.
                    String suffix = name.substring(name.lastIndexOf(".") + 1);
                    Log.d("file:", "onItemClick: " + name + ",suffix is " + suffix);
                    if (suffix.equals("txt")) {
                        MainActivity.click_album_enable = false;
                        textActivity.putExtra("name", name);
                        startActivity(textActivity);
                    } else if (suffix.equals("jpeg") || suffix.equals("jpg") || suffix.equals("png")) {
                        // 图片文件不在此打开
                    } else if (suffix.equals("bmp")) {
                        // 图片文件不在此打开
                    }
                }
            }
        });
        _adapter.setOnItemDeleteClickListener(new FileAdapter.onItemDeleteListener() {
            @Override
            public void onDeleteClick(int i) {
                Log.d("click", "onDeleteClick: ");
                String select_file_name = file_item_list.get(i).getName();
                Activity activity = (Activity) _ctx;
                if (activity == null)
                    activity = getActivity();
                try {
                    // The content is read now for the mail action, which sends the text itself
                    // rather than the file. The path is kept for delete and file sharing.
                    _select_file_content = readExternal(activity.getApplicationContext(), select_file_name);
                    _select_file_path = file_item_list.get(i).getPath();

                    // 分析选中的文件
                    proc_select_file();
                } catch (IOException e) {
                    e.printStackTrace();
                    // When the read fails, no action dialog is shown.
                    Toast.makeText(activity, "读取文件失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Shows four actions on the file chosen in onDeleteClick, using the path and content fields it
     * stored. Each action first dismisses this dialog through _alertDialog, which is assigned at
     * the end.
     */
    private void proc_select_file(){
        Activity activity = (Activity) _ctx;
        if(activity == null)
            activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View custom_view = LayoutInflater.from(activity).inflate(R.layout.edit_select_file_dialog, null);
        builder.setView(custom_view);
        Button btn = (Button)custom_view.findViewById(R.id.dialog_delete);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("click", "onClick: 1");
                // dialog
                _alertDialog.dismiss();

                Activity activity = (Activity) _ctx;
                if (activity == null)
                    activity = getActivity();
                AlertDialog.Builder confirm_dialog = new AlertDialog.Builder(activity);
                confirm_dialog.setTitle("");
                confirm_dialog.setMessage("请问是否删除文件?");
                confirm_dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The file is removed only after the user confirms, and updateFiles then
                        // rereads the directory so the row disappears.
                        File f = new File(_select_file_path);
                        if (f.exists()) {
                            f.delete();
                        }
                        updateFiles();
                    }
                });
                confirm_dialog.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                confirm_dialog.show();
            }
        });
        btn = (Button)custom_view.findViewById(R.id.dialog_share);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("click", "onClick: 2");
                _alertDialog.dismiss();

                // 通过QQ分享
                Activity activity = (Activity) _ctx;
                if (activity == null)
                    activity = getActivity();
                File file = new File(_select_file_path);
                Uri uri;

                //判读版本是否在7.0以上
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(
                            activity,
                            "com.ralvanix.jianghe.DeepOCR.provider",
                            file);
                } else {
                    uri = Uri.fromFile(file);
                }

                Intent intent = new Intent();
                // Restricts the send to a single package, so the chooser lists only that app's
                // targets.
                intent.setPackage("com.tencent.mobileqq");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "分享识别文字");
                // The file goes as a stream URI while the declared type is text/plain.
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                Intent chooserIntent = Intent.createChooser(intent, "分享识别文字");

                startActivity(chooserIntent);
            }
        });

        btn = (Button)custom_view.findViewById(R.id.dialog_tr);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("click", "onClick: 3");
                _alertDialog.dismiss();

                // 通过微信分享
                File file = new File(_select_file_path);
                Uri uri;

                Activity activity = (Activity) _ctx;
                if (activity == null)
                    activity = getActivity();

                //判读版本是否在7.0以上
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(
                            activity,
                            "com.ralvanix.jianghe.DeepOCR.provider",
                            file);
                } else {
                    uri = Uri.fromFile(file);
                }

                Intent intent = new Intent();
                // Same flow as the previous share, restricted to a different package.
                intent.setPackage("com.tencent.mm");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "分享识别文字");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                Intent chooserIntent = Intent.createChooser(intent, "分享识别文字");

                startActivity(chooserIntent);
            }
        });

        btn = (Button)custom_view.findViewById(R.id.dialog_mail);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("click", "onClick: 4");
                _alertDialog.dismiss();
                // 邮件分享
                final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setAction(Intent.ACTION_SEND);
                // message/rfc822 targets mail apps; the text travels in EXTRA_TEXT, so no file URI
                // is granted.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "分享识别文字");
                emailIntent.putExtra(Intent.EXTRA_TEXT, _select_file_content);
                Intent chooserIntent = Intent.createChooser(emailIntent, "分享识别文字");
                startActivity(chooserIntent);
            }
        });

        // show() both creates and displays the dialog, and the returned reference is what the
        // buttons dismiss.
        _alertDialog = builder.show();
    }

    /**
     * Appends without clearing, so a reread must start from a fresh list, as updateFiles does. It
     * returns without change when no activity is available.
     */
    public void initData(){
        // 读取文件列表
        Activity activity = (Activity) _ctx;
        if(activity == null)
            activity = getActivity();

        if (activity == null)
            return;

        String file_dir_path = activity.getApplicationContext().getExternalFilesDir("").getAbsolutePath();

        File file_dir = new File(file_dir_path);
        File[] files = file_dir.listFiles();

        for (int i = 0; i < files.length; i++){
            if (!files[i].isDirectory()){
                String name = files[i].getName();
                String file_path = files[i].getPath();
                // 跳过图片文件
                if (name.equals("_tmp_camera.jpeg") || name.equals("_ocr_camera.jpeg"))
                    continue;
                FileItem ft = new FileItem(name, file_path, R.drawable.file_icon);
                file_item_list.add(ft);
                Log.d("update", file_path);
            }
        }
    }


    /**
     * Throws when external storage is not mounted, so that nothing unsaved is reported as saved;
     * an existing file is overwritten.
     */
    public static void writeExternal(Context ctx, String fileName, String str) throws IOException {
        String sdStatus = Environment.getExternalStorageState();
        if(!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
            Log.d("file", "No SD Card ");
            throw new IOException("No SD Card");
        }

        String fullpath = ctx.getExternalFilesDir("").getAbsolutePath() + File.separator + fileName;
        Log.d("file", "writeExternal: " + fullpath);
        FileOutputStream fos = new FileOutputStream(fullpath);
        // getBytes uses the platform default charset, the same default readExternal decodes with,
        // so the two agree on one device.
        byte[] bytes = str.getBytes();
        try {
            fos.write(bytes);
        } finally {
            fos.close();
        }
    }

    /**
     * Returns an empty string when storage is not mounted, whereas writeExternal throws; a missing
     * file still throws from FileInputStream.
     */
    public static String readExternal(Context ctx, String fileName) throws IOException {
        String res = "";
        String sdStatus = Environment.getExternalStorageState();
        if(!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
            return res;
        }

        String fullpath = ctx.getExternalFilesDir("").getAbsolutePath() + File.separator + fileName;
        FileInputStream fis = new FileInputStream(fullpath);
        try {
            byte[] buffer = new byte[1024];
            int n = fis.read(buffer);
            // 先收集全部字节再解码，避免多字节字符被缓冲区截断
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            // read returns -1 at end of stream, so the loop stops on any count that is not
            // positive.
            while(n > 0){
                bytesOut.write(buffer, 0, n);
                n = fis.read(buffer);
            }
            return new String(bytesOut.toByteArray());
        } finally {
            fis.close();
        }
    }

    private void test_write_file(){
    }

}
