/*
 * Lets the user crop the picture held in ImageActivity's static _bitmap, and hands the result back
 * through the static output_bitmap field rather than through the result Intent. onCreate reads the
 * source on a worker thread and then fills the crop view on the UI thread. The done button does
 * nothing until that has happened. Either button finishes the screen, and onDestroy sets
 * ImageActivity.click_btn_enable back to true however the screen closes.
 */
package com.ralvanix.jianghe.DeepOCR;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvanix.jianghe.DeepOCR.view.CropImageView;

////**************
// 图片裁剪类
///**************
public class CutActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Assigned on the UI thread once the source bitmap is copied, and never when there is none; the
     * done button does nothing until then.
     */
    private CropImageView cropImageView;
    private Bitmap _bitmap;
    private String _path;

    /**
     * Read by the caller after a RESULT_OK return. Because it is static it outlives this activity,
     * and each done click replaces it.
     */
    public static Bitmap output_bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cut);

        // 设置标题
        TextView title = (TextView)findViewById(R.id.ret_title);
        title.setText("剪裁图片");

        // 裁剪图片填充
        new Thread(){
            @Override
            public void run() {
                // Only this read runs off the UI thread; the view work is posted back with
                // runOnUiThread, since views may be touched only on the UI thread.
                _bitmap = ImageActivity._bitmap;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (_bitmap != null){
                            Bitmap bitmap = Bitmap.createBitmap(_bitmap);
                            cropImageView = (CropImageView)findViewById(R.id.imgview);
                            cropImageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }.start();

        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 获取剪裁图片结果，并返回给ImageActivity，图片不做存储
                if (cropImageView == null) return;
                // The bitmap leaves through the static field, so the Intent below carries no data.
                output_bitmap = Bitmap.createBitmap(cropImageView.getCroppedImage());
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            }
        });

        // 显示做动画效果
        Animation anim = new AlphaAnimation(0.2f, 1.0f);
        // Fades the image view in from 20% to full opacity over 600 ms.
        anim.setDuration(600);
        ((ImageView)findViewById(R.id.imgview)).setAnimation(anim);

        // 注册按钮功能事件
        LinearLayout back = (LinearLayout)findViewById(R.id.id_ret);
        back.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.id_ret){
            finish(); // 调用系统后退机制
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs on every path out (done, back, or the system ending the activity), so the flag is
        // always restored.
        ImageActivity.click_btn_enable = true;
    }
}
