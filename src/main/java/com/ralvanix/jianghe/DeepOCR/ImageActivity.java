/*
 * Shows the picture named by the "path" extra, lets the user rotate, reset or crop it and pick a
 * recognition language, then sends it to the OCR SDK and opens resultActivity with the text.
 * onCreate starts the SDK token request and a background decode of the file. _bitmap holds the
 * pixels that cropping and recognition use, while the ImageView keeps showing the unrotated
 * picture and is turned only by view animation. The static click_btn_enable flag is checked by
 * reset, rotate, crop, return and recognise, and is cleared when cropping or recognition starts.
 * Recognition runs on a worker thread that writes a JPEG and reports back through handler, which
 * opens the result or shows a toast.
 */
package com.ralvanix.jianghe.DeepOCR;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.GeneralBasicParams;
import com.baidu.ocr.sdk.model.GeneralResult;
import com.baidu.ocr.sdk.model.WordSimple;

import java.io.File;
import java.io.FileOutputStream;

public class ImageActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Static, so other classes can read and set it; it is set false when crop or recognition
     * starts and set back true here after a failed or empty recognition, so the buttons that check
     * it ignore taps in between.
     */
    public static boolean click_btn_enable = true;
    /**
     * The pixels that crop and recognition work on; do_rotate replaces it with a turned bitmap and
     * onActivityResult with the crop result, so its orientation follows rotationDegrees, not what
     * the ImageView shows.
     */
    public static Bitmap _bitmap;
    /**
     * The decoded picture before any rotate or crop; do_reset rebuilds both _bitmap and the
     * ImageView from it.
     */
    private static Bitmap _origin_bitmap;
    /**
     * Both sizes are recorded only while rotationDegrees is 0, zeroed in onCreate, and used as
     * numerators of the scale factors in do_rotate and do_reset.
     */
    private static float origin_width;//ImageView原宽度
    private static float origin_height;//ImageView原高度

    /**
     * Cumulative view rotation in degrees; do_rotate adds 90 per tap without wrapping, so it can
     * pass 360 (five taps give 450), which is why the code compares it modulo 360.
     */
    private float rotationDegrees = 0;

    private String _token;//百度OCR的token

    private AlertDialog _alertDialog;

    private ProgressDialog progressDialog;

    private String _result_text;

    /**
     * Sent with every recognition request; do_select_lang replaces it with one of its codes.
     */
    private String language_type = "CHN_ENG";

    private static final int MIN_DELAY_TIME = 1000;

    private Receiver receiver;

    /**
     * Created on the activity's thread, so handleMessage runs there even when the message comes
     * from the OCR callbacks or the worker thread. what 1 means recognition finished and
     * _result_text is set; any other value means failure.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            if(msg.what == 1) {
                // An empty string means no words came back; click_btn_enable is restored only here
                // and on failure, and the success path leaves it false while resultActivity opens.
                if (_result_text.length() > 0) {
                    Intent intent = new Intent(ImageActivity.this, resultActivity.class);
                    intent.putExtra("text", _result_text);
                    startActivity(intent);
                } else {
                    click_btn_enable = true;
                    Toast.makeText(ImageActivity.this, "未发现文字", Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                click_btn_enable = true;
                Toast.makeText(ImageActivity.this, "识别出错", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        //获取OCR认证token
        OCR.getInstance(this).initAccessToken(new OnResultListener<AccessToken>() {
            @Override
            public void onResult(AccessToken accessToken) {
                _token = accessToken.getAccessToken();
                Log.d("token", "onResult: OK");
            }

            @Override
            public void onError(OCRError ocrError) {
                // A failed token request is only logged; the screen stays open and the buttons
                // stay usable.
                Log.d("token", "onResult: not OK");
            }
        }, getApplicationContext());

        // 先加载小图显示，为查看区域选择窗口做准备
        Thread thread_load_image = new Thread(){
            @Override
            public void run() {
                // Runs off the UI thread; the view is filled through runOnUiThread, and until
                // decoding ends the buttons see a null _bitmap or _origin_bitmap and do nothing.
                Intent intent = getIntent();
                String path = intent.getStringExtra("path");

                int width,height;
                int sample_size = 0;
                int min;
                final int REQ_SIZE = 1500;

                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass fills only outWidth and outHeight without allocating pixels, so
                // the sample size can be chosen before the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);

                height = options.outHeight;
                width = options.outWidth;
                Log.d("album","原图 w="+width+",h="+height);
                min = Math.min(width,height);
                // The sample size is the shorter side divided by 1500, truncated: 4000x3000 gives
                // 3000/1500 = 2, while a shorter side of 2999 gives 1.99 and so 1. A shorter side
                // of 1500 or less still gets 2, so 1200x800 decodes at about 600x400.
                if (min > REQ_SIZE){
                    float rate = min / (float)REQ_SIZE;
                    sample_size = (int)rate;
                }
                else
                    sample_size = 2;
                Log.d("album","压缩比例:"+sample_size);
                options.inJustDecodeBounds = false;
                options.inSampleSize = sample_size;
                // RGB_565 stores 2 bytes per pixel and no alpha, half the memory of the default
                // ARGB_8888.
                options.inPreferredConfig = Bitmap.Config.RGB_565;

                // Returns null when the path is missing or the file cannot be decoded; the
                // activity then closes itself.
                _bitmap = BitmapFactory.decodeFile(path, options);
                if(_bitmap != null)
                {
                    // Kept as the untouched source for do_reset.
                    _origin_bitmap = Bitmap.createBitmap(_bitmap);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ImageView imageView = (ImageView) findViewById(R.id.imgview);
                            imageView.setImageBitmap(_bitmap);
                        }
                    });
                }
                else
                    finish();
            }
        };
        thread_load_image.start();

        LinearLayout btn_reset = (LinearLayout) findViewById(R.id.id_reset);
        LinearLayout btn_rotate = (LinearLayout) findViewById(R.id.id_rotate);
        LinearLayout btn_cut = (LinearLayout) findViewById(R.id.id_cut);
        LinearLayout btn_rec = (LinearLayout) findViewById(R.id.id_recognise);
        LinearLayout btn_ret = (LinearLayout) findViewById(R.id.id_ret);
        Button btn_lang_select = (Button) findViewById(R.id.id_lang_btn);

        btn_reset.setOnClickListener(this);
        btn_rotate.setOnClickListener(this);
        btn_cut.setOnClickListener(this);
        btn_rec.setOnClickListener(this);
        btn_ret.setOnClickListener(this);
        btn_lang_select.setOnClickListener(this);

        //图片显示动画
        Animation alpha = new AlphaAnimation(0.2f, 1);
        alpha.setDuration(600);
        ImageView imageView = (ImageView) findViewById(R.id.imgview);
        imageView.setAnimation(alpha);

        IntentFilter filter = new IntentFilter();
        filter.addAction("exit");

        receiver = new Receiver();
        // Any "exit" broadcast closes this screen; Receiver unregisters itself, so onDestroy
        // unregisters only when the field is still set.
        registerReceiver(receiver, filter);

        // The statics outlive earlier instances of this screen, so they are cleared and a new
        // session records fresh view sizes on its first rotate or reset.
        origin_width = origin_height = 0;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            case R.id.id_reset:
                do_reset();
                break;
            case R.id.id_cut:
                do_cut();
                break;
            case R.id.id_rotate:
                do_rotate();
                break;
            case R.id.id_ret:
                do_ret();
                break;
            case R.id.id_recognise:
                do_recognise();
                break;
            case R.id.id_lang_btn:
                do_select_lang();
                break;
            default:
                break;
        }
    }

    private void do_ret()
    {
        // Leaving is ignored while a crop or recognition has the buttons disabled.
        if(click_btn_enable)
            finish();
    }

    //图片还原
    private void do_reset()
    {
        // Reset, rotate and recognise wait until the picture is decoded.
        if(click_btn_enable && _origin_bitmap != null)
        {
                ImageView iv = (ImageView) findViewById(R.id.imgview);
                // Sizes are sampled only while the view is upright, so they describe its unrotated
                // layout.
                if (rotationDegrees == 0) {
                    origin_width = iv.getWidth();
                    origin_height = iv.getHeight();
                }
                _bitmap = Bitmap.createBitmap(_origin_bitmap);
                // Brings the angle to a whole turn: 90 mod 360 steps back by 90 (450 becomes 360),
                // other angles step forward by 90 until a multiple of 360 (180 becomes 360, 270
                // becomes 360), and 0 stays. Afterwards the angle is always a multiple of 360, so
                // the first scale branch below is the one taken.
                if ((rotationDegrees - 90) % 360 == 0)
                    rotationDegrees -= 90;
                else
                    while(rotationDegrees % 360 != 0)
                        rotationDegrees += 90;
                Log.d("rotate", "rotate r:" + rotationDegrees);
                iv.animate().rotation(rotationDegrees);
                if (((rotationDegrees % 360) != 90) && ((rotationDegrees % 360) != 270)) {
                    // getHeight is the layout height, which rotation and scale animations do not
                    // change, so with an unchanged layout this factor is 1.
                    float x = origin_height / iv.getHeight();
                    iv.animate().scaleX(x);
                    iv.animate().scaleY(x);
                    System.out.printf("scale:%f", x);
                    Log.d("rotate", String.format("scale:%f", x));
                } else {
                    float x = origin_width / iv.getHeight();
                    iv.animate().scaleX(x);
                    iv.animate().scaleY(x);
                    System.out.printf("scale:%f", x);
                    Log.d("rotate", String.format("scale:%f", x));
                }
                // The view again shows the unrotated original, matching the _bitmap rebuilt above.
                iv.setImageBitmap(Bitmap.createBitmap(_origin_bitmap));
            }
    }

    //图片旋转
    private void do_rotate()
    {
        if(click_btn_enable && _bitmap != null)
        {
                ImageView iv = (ImageView) findViewById(R.id.imgview);
                if (rotationDegrees == 0) {
                    origin_width = iv.getWidth();
                    origin_height = iv.getHeight();
                }
                // The pixels in _bitmap are turned by the same 90 degrees as the view, so crop and
                // recognition get the orientation the user sees.
                rotationDegrees += 90;
                _bitmap = ImageProc.rotateBitmap(_bitmap, 90.0f);
                iv.animate().rotation(rotationDegrees);
                // At 0 or 180 degrees the view is upright or upside down and keeps the scale
                // origin_height over its current height.
                if (((rotationDegrees % 360) != 90) && ((rotationDegrees % 360) != 270)) {
                    float x = origin_height / iv.getHeight();
                    iv.animate().scaleX(x);
                    iv.animate().scaleY(x);
                    System.out.printf("scale:%f", x);
                    Log.d("rotate", String.format("scale:%f", x));
                } else {
                    // At 90 or 270 the view's height runs across the screen. Only for a
                    // wider-than-tall bitmap, f is the view height when the bitmap's
                    // width-to-height ratio exceeds the view's height-to-width ratio, else that
                    // ratio times the view width, and origin_width / f scales it to fit. Example:
                    // view 1000x1500, bitmap 2000x1000 gives 2 > 1.5, f = 1500, scale 0.67. Taller
                    // bitmaps keep the previous scale.
                    if (((float) _bitmap.getWidth() / _bitmap.getHeight()) > 1.0f) {
                        float f = ((float) _bitmap.getWidth() / _bitmap.getHeight()) > ((float) iv.getHeight() / iv.getWidth()) ? iv.getHeight() : ((float) _bitmap.getWidth() / _bitmap.getHeight()) * iv.getWidth();
                        float x = origin_width / f;
                        iv.animate().scaleX(x);
                        iv.animate().scaleY(x);
                    }
                }
        }
    }

    //启动图片剪切
    private void do_cut()
    {
        if(click_btn_enable) {
            // Buttons are disabled before CutActivity opens; its result arrives in
            // onActivityResult under request code 1.
            click_btn_enable = false;
            startActivityForResult(new Intent(this, CutActivity.class), 1);
        }
    }

    //OCR文字识别
    private void do_recognise()
    {
        if(click_btn_enable && _bitmap != null)
        {
                click_btn_enable = false;
                // Without an active, connected network nothing is sent and the buttons are enabled
                // again at once.
                if (!checkNetConn()) {
                    Toast.makeText(this, "未发现有效网络，请检测网络连接或者网络权限后重试", Toast.LENGTH_LONG).show();
                    click_btn_enable = true;
                    return;
                }
                // The spinner stays up while thread_func runs on the new thread, and closes on
                // either OCR callback or the 10-second timer.
                showProgressDialog(this, "识别文字中...");
                new Thread() {
                    @Override
                    public void run() {
                        thread_func();
                    }
                }.start();
            }
    }

    //OCR识别线程代码
    private void thread_func()
    {
        // Runs on the worker thread: the current _bitmap is encoded to bytes, written to one fixed
        // file in the app's external files directory, and that file is passed to the SDK with the
        // chosen language.
        byte[] ba = ImageProc.Bitmap2Bytes(_bitmap);
        try
        {
            // getExternalFilesDir returns null when external storage is unavailable; the resulting
            // exception lands in the catch below and is reported as a failure.
            String path = getExternalFilesDir("").getAbsolutePath() + File.separator + "_ocr_camera.jpeg";
            Log.d("file", "writeExternal: " + path);
            File file = new File(path);
            // A file left by an earlier recognition is removed before writing.
            if (file.exists())
                file.delete();
            FileOutputStream opt = new FileOutputStream(path);
            try {
                opt.write(ba);
            } finally {
                // Closed even if the write throws, and before the SDK is handed the file.
                opt.close();
            }
            GeneralBasicParams param = new GeneralBasicParams();
            param.setDetectDirection(true);
            param.setImageFile(new File(path));
            param.setLanguageType(language_type);
            //识别接口
            OCR.getInstance(this).recognizeGeneralBasic(param, new OnResultListener<GeneralResult>() {
                @Override//识别并且返回结果
                public void onResult(GeneralResult result) {

                    StringBuilder sb = new StringBuilder();
                    // Each recognised entry is followed by a newline, so an empty word list gives
                    // an empty string and handler shows the no-text toast.
                    for (WordSimple wordSimple : result.getWordList()) {
                        sb.append(wordSimple.getWords());
                        sb.append("\n");
                    }
                    _result_text = sb.toString();
                    // Result handling is moved onto the activity's thread through handler; the
                    // spinner is dismissed after it.
                    handler.sendEmptyMessage(1);
                    Log.d("ocr", "onResult: OCR  OK");
                    dismissProgressDialog();
                }

                @Override
                public void onError(OCRError error) {
                    handler.sendEmptyMessage(0);
                    Log.d("ocr", "onResult: OCR not OK");
                    dismissProgressDialog();
                }
            });
        }
        catch (Exception e)
        {
            // Encoding and file errors take the same failure path as an OCR error.
            e.printStackTrace();
            handler.sendEmptyMessage(0);
            dismissProgressDialog();
        }
    }

    /**
     * Finishes the activity on the "exit" broadcast; setting receiver to null stops onDestroy from
     * unregistering it again, which would throw IllegalArgumentException.
     */
    class Receiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            unregisterReceiver(this);
            receiver = null;
            ImageActivity.this.finish();
        }
    }

    //响应剪切图片的返回
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled crop changes nothing here; the request code is not checked, since do_cut is
        // the only place in this class that starts an activity for a result.
        if(resultCode == RESULT_CANCELED)
            return;
        if(resultCode == RESULT_OK) {
            ImageView imageView = (ImageView) findViewById(R.id.imgview);
            // The crop result comes from CutActivity's static field. _bitmap keeps it in the
            // rotated orientation, while the view gets it turned by -rotationDegrees because the
            // view itself is rotated by rotationDegrees; at 90 the image is turned -90 and the
            // view's +90 makes the screen match _bitmap.
            _bitmap = Bitmap.createBitmap(CutActivity.output_bitmap);
            imageView.setImageBitmap(ImageProc.rotateBitmap(_bitmap, -rotationDegrees));
        }
    }
    /**
     * One dialog is created once and reused. Each call also posts a dismiss after 10000 ms, so the
     * spinner closes even when no OCR callback arrives.
     */
    public void showProgressDialog(Context context, String msg) {
        if (progressDialog==null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // set time for progress dialog
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
            }
        };
        handler.postDelayed(runnable,10000);
    }

    /**
     * Returns true only when a showing dialog was dismissed; a second call then returns false.
     */
    public Boolean dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            return true;
        } else
            return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the main screen's album accept taps again now that this screen is gone.
        MainActivity.click_album_enable = true;
        // Null when Receiver has already unregistered itself.
        if (receiver != null)
            unregisterReceiver(receiver);
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public boolean checkNetConn()
    {
        ConnectivityManager conn_manager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net_info = conn_manager.getActiveNetworkInfo();
        if(net_info != null)
        {
            if(net_info.isConnected())
                return true;
            else
                return false;
        }
        else
            return false;
    }

    private void do_select_lang()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View view = LayoutInflater.from(this).inflate(R.layout.lang_dialog,null);
        builder.setView(view);
        // The three arrays are parallel: button btn_ids[i] sets language_type to lang_array[i] and
        // puts lang_name_array[i] on the language button, so all three must keep the same length
        // and order.
        final String[] lang_array = {"CHN_ENG","ENG","POR","FRE","GER","ITA","SPA","RUS","JAP","KOR"};
        final String[] lang_name_array = {"中文","英文","葡萄牙文","法文","德文","意大利文","西班牙文","俄文","日文","韩文"};
        final int[] btn_ids = {R.id.btn1,R.id.btn2,R.id.btn3,R.id.btn4,R.id.btn5,R.id.btn6,R.id.btn7,R.id.btn8,R.id.btn9,R.id.btn10};
        for(int i=0;i<btn_ids.length;i++)
        {
            Button btn = (Button) view.findViewById(btn_ids[i]);
            final String lang = lang_array[i];
            final String lang_name = lang_name_array[i];
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // _alertDialog is assigned by builder.show() below, before any of these
                    // buttons can be tapped.
                    _alertDialog.dismiss();
                    Button lang_btn = (Button) findViewById(R.id.id_lang_btn);
                    lang_btn.setText(lang_name);
                    language_type = lang;
                }
            });
        }
        _alertDialog = builder.show();
    }
}
