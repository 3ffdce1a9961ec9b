/*
 * Runs the camera preview tab with back, shutter and torch buttons. The fragment is its own
 * SurfaceHolder callback: surfaceCreated opens the camera when CAMERA permission is held, and
 * surfaceChanged starts the preview. surfaceDestroyed stops and releases the camera and resets the
 * torch icon. When permission arrives after the surface exists, message 1 on handler opens the
 * camera and starts the preview. The shutter writes the shot, passed through
 * ImageProc.rotateBitmap with 90, as one JPEG in the app's external files folder and opens
 * ImageActivity on it.
 */
package com.ralvanix.jianghe.DeepOCR;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/*
* 相机界面
*
* */
public class CameraFragment extends Fragment implements SurfaceHolder.Callback {
    private String TAG="camera2";
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    /**
     * Null whenever no camera is held: before the surface exists, without permission, after a
     * failed open, or after surfaceDestroyed; every button checks it first.
     */
    Camera camera;
    private Context _ctx;
    View this_view;
    //控制surfaceholder是否已经被创建出来了
    private boolean surfaceHolder_created=false;
    //控制闪光灯的当前状态
    private static boolean light_on=false;
    //收到消息1时，若已授权则重新打开相机并刷新预览
    public Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Ignored until the surface exists, because the camera needs surfaceHolder as its
            // preview display; before then surfaceCreated does the opening itself.
            if (msg.what==1 && surfaceHolder_created){
                Context context=_ctx;
                if (context==null)context=getActivity();
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED){
                    initCamera();
                    if (camera!=null)camera.startPreview();
                    surfaceView=(SurfaceView)this_view.findViewById(R.id.surfaceView);
                    if (surfaceView!=null){
                        surfaceView.setVisibility(View.INVISIBLE);
                        surfaceView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _ctx=context;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        _ctx=null;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.tab2,container,false);
        this_view=view;
        surfaceView=(SurfaceView)view.findViewById(R.id.surfaceView);
        // Only registers the callback; surfaceCreated and the other callbacks fire later from the
        // SurfaceView, not from this call.
        initSurfaceHolder();
        //后退事件
        LinearLayout back_btn=(LinearLayout)view.findViewById(R.id.id_left);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //向MainActivity发消息跳回相册界面
                MainActivity activity=(MainActivity)_ctx;
                if (activity==null)activity=(MainActivity)getActivity();
                // Message 0 tells MainActivity's handler to switch back to the album tab; _ctx
                // must be a MainActivity for this cast.
                activity.handler.sendEmptyMessage(0);
            }
        });

        //拍照事件
        LinearLayout shutter_btn=(LinearLayout)view.findViewById(R.id.id_middle);
        shutter_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview stops while the picture is taken; the failure path in
                // SavePictureCallback restarts it.
                if (camera!=null)camera.takePicture(null, null, new SavePictureCallback());
            }
        });

        //闪光灯事件
        LinearLayout light_btn=(LinearLayout)view.findViewById(R.id.id_right);
        final View light=view.findViewById(R.id.id_light);
        light_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // light_on is static, so it is shared by all instances and survives view
                // recreation; it flips only after the parameters have been applied.
                if (light_on==false){
                    if (camera==null) return;
                    final Camera.Parameters parameters = camera.getParameters();
                    if (parameters == null) {
                        return;
                    }
                    // Torch mode keeps the flash lit continuously, not just during a shot.
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(parameters);
                    light.setBackgroundResource(R.drawable.light_yellow);
                    light_on=true;
                }else{
                    if (camera==null) return;
                    final Camera.Parameters parameters = camera.getParameters();
                    if (parameters == null) {
                        return;
                    }
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                    light.setBackgroundResource(R.drawable.light_white);
                    light_on=false;
                }
            }
        });
        return view;
    }

    private void initSurfaceHolder() {
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceView.setVisibility(View.VISIBLE);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG,"surfaceCreated");
        Activity activity=(Activity)_ctx;
        if (activity==null)activity=getActivity();
        int hasCameraPermission= ContextCompat.checkSelfPermission(activity,
                Manifest.permission.CAMERA);
        if (hasCameraPermission== PackageManager.PERMISSION_GRANTED) {
            initCamera();
        }
        // Set even without permission, so a later message 1 can still open the camera.
        surfaceHolder_created=true;
    }
    //相机打开出现异常的时候，catch住
    public void initCamera() {
        try {
            // Camera.open throws RuntimeException when the camera is busy or unavailable; the
            // camera then stays closed until the surface is created again.
            camera = Camera.open();
            if(camera != null) {
                camera.setPreviewDisplay(surfaceHolder);
                // Turns the preview 90 degrees for portrait; onPictureTaken passes the same 90 to
                // ImageProc.rotateBitmap for the saved shot.
                camera.setDisplayOrientation(90);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG,"surfaceChanged");
        Activity activity=(Activity)_ctx;
        if (activity==null)activity=getActivity();
        int hasCameraPermission= ContextCompat.checkSelfPermission(activity,
                Manifest.permission.CAMERA);
        if (hasCameraPermission== PackageManager.PERMISSION_GRANTED) {
            if(camera != null) {
                // Starts the preview for the camera opened in surfaceCreated or by message 1.
                camera.startPreview();
                Log.d(TAG,"camera startPreview");
            }
        }

    }
    //切出应用时释放相机资源
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releasing frees the camera for other apps; the field is nulled so the buttons and
        // surfaceChanged skip it until a new open.
        if(camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            // The torch goes out with the camera.
            light_on=false;
            this_view.findViewById(R.id.id_light).setBackgroundResource(R.drawable.light_white);
        }

    }
    private final class SavePictureCallback implements Camera.PictureCallback {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                // Nothing is written unless external storage is mounted.
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    Log.d("status","onPictureTaken: failured");
                    return;
                } else {
                    //获取的bitmap数据
                    // decodeByteArray returns null on bad data; the next line then throws and the
                    // outer catch ends the save.
                    Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                    Log.d("album","onPictureTaken: w="+bm.getWidth()+",h="+bm.getHeight());
                    bm=ImageProc.rotateBitmap(bm,90);
                    //自定义文件地址，在该地址下存储图片
                    Activity activity=(Activity)_ctx;
                    if (activity==null) activity=getActivity();
                    // One fixed file name in the app-specific external folder, deleted and
                    // rewritten on every shot, so only the latest photo is kept there.
                    String path= activity.getExternalFilesDir("").getAbsolutePath()+ File.separator+"_tmp_camera.jpeg";
                    File f=new File(path);
                    if(f.exists()){
                        f.delete();
                    }
                    FileOutputStream fos = new FileOutputStream(new File(path));
                    try {
                        //写入文件流
                        bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        //刷新缓存
                        fos.flush();
                    } finally {
                        // close runs even when compress or flush throws, before the outer catch
                        // reports the failure.
                        fos.close();
                    }
                    Intent intent=new Intent(activity,ImageActivity.class);
                    intent.putExtra("path",path);
                    // ImageActivity receives the file path, not the bitmap.
                    startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The shot is lost: say so and bring the preview back for another.
                Toast.makeText(getActivity(), "拍照失败", Toast.LENGTH_SHORT).show();
                // camera here is the callback's parameter, which shadows the field; it is the
                // device that just took the picture.
                camera.startPreview();
            }
        }
    }
}
