/*
 * Hosts three pages, album, camera and file list, in a ViewPager with swiping turned off, switched
 * by the bottom tab buttons. Tab taps and page changes both dim all tab icons and highlight the
 * chosen one; the camera page also requests the camera permission and hides the bottom bar. The
 * positions 0, 1 and 2 set in initDatas are relied on by the permission callback, the handler and
 * the "update_file" broadcast receiver, which cast the fragments at those indices.
 */
package com.ralvanix.jianghe.DeepOCR;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity
        implements View.OnClickListener {

    private CustomViewPager mViewPager;//继承自ViewPager的自定义滑动类(用以不能滑动)

    private List<Fragment> mFragments;//用以装载显示内容的Fragment
    private FragmentPagerAdapter mAdapter;
    //三个Tab对应的布局
    private LinearLayout mTabAlbum;
    private LinearLayout mTabCamera;
    private LinearLayout mTabFile;

    private LinearLayout mBottom;
    //三个Tab对应的ImageButton
    private ImageButton mAlbumImg;
    private ImageButton mCameraImg;
    private ImageButton mFileImg;

    /**
     * Last of album (0) or file (2) chosen by a tap; the camera tab never changes it, so handler
     * can return to the page shown before the camera.
     */
    private int lastItemIdx = 0;

    /**
     * ImageActivity.onDestroy sets this back to true.
     */
    public static boolean click_album_enable = true;

    private Receiver receiver;

    /**
     * On any message, returns the pager to lastItemIdx and highlights that tab's icon; the camera
     * page is never restored this way.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(lastItemIdx == 0) {
                mViewPager.setCurrentItem(0);
                mAlbumImg.setBackgroundResource(R.drawable.album_pressed);
            }
            if(lastItemIdx == 2) {
                mViewPager.setCurrentItem(2);
                mFileImg.setBackgroundResource(R.drawable.file_pressed);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The title feature is requested before this call because window features must be set
        // before the content view is added.
        setContentView(R.layout.activity_main);

        //初始化View相关
        initViews();
        // Listeners and the adapter use the views found by initViews, so that call must come
        // first.
        initEvents();
        initDatas();

        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);

        IntentFilter filter = new IntentFilter();
        filter.addAction("update_file");
        receiver = new Receiver();
        // Any "update_file" broadcast makes the file page reload; onDestroy unregisters the
        // receiver.
        registerReceiver(receiver, filter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    private void initEvents() {
        mTabAlbum.setOnClickListener(this);
        mTabCamera.setOnClickListener(this);
        mTabFile.setOnClickListener(this);

    }

    private void initDatas() {
        // Order is fixed: index 0 album, 1 camera, 2 file, matching the setCurrentItem calls,
        // selectTab and the casts elsewhere in this class.
        mFragments = new ArrayList<>();
        //初始化三个fragment
        AlbumFragment tab_album = new AlbumFragment();
        CameraFragment tab_camera = new CameraFragment();
        FileFragment tab_file = new FileFragment();

        mFragments.add(tab_album);
        mFragments.add(tab_camera);
        mFragments.add(tab_file);

        // The adapter hands out the fragments built above instead of creating them on demand.
        mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mFragments.get(position);
            }

            @Override
            public int getCount() {
                return mFragments.size();
            }
        };

        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // Runs after tab taps and any other page change; icons are dimmed and then set
                // again by selectTab.
                mViewPager.setCurrentItem(position);
                resetImgs();
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    private void initViews() {
        mViewPager = (CustomViewPager) findViewById(R.id.id_viewpager);
        mViewPager.setScrollable(false);
        mTabAlbum = (LinearLayout) findViewById(R.id.id_tab_album);
        mTabCamera = (LinearLayout) findViewById(R.id.id_tab_camera);
        mTabFile = (LinearLayout) findViewById(R.id.id_tab_file);

        mAlbumImg = (ImageButton) findViewById(R.id.id_tab_album_img);
        mCameraImg = (ImageButton) findViewById(R.id.id_tab_camera_img);
        mFileImg = (ImageButton) findViewById(R.id.id_tab_file_img);

        mBottom = (LinearLayout) findViewById(R.id.id_bottom);
    }

    /**
     * Highlights the tapped tab at once and stores album or file in lastItemIdx; when the page
     * changes, setCurrentItem also fires onPageSelected, which repeats the highlight.
     */
    @Override
    public void onClick(View v) {
        resetImgs();

        switch (v.getId()) {
            case R.id.id_tab_album:
                mViewPager.setCurrentItem(0);
                mAlbumImg.setBackgroundResource(R.drawable.album_pressed);
                lastItemIdx = 0;
                break;
            case R.id.id_tab_camera:
                mViewPager.setCurrentItem(1);
                mCameraImg.setBackgroundResource(R.drawable.camera_pressed);
                break;
            case R.id.id_tab_file:
                mViewPager.setCurrentItem(2);
                mFileImg.setBackgroundResource(R.drawable.file_pressed);
                lastItemIdx = 2;
                break;
        }
    }

    /**
     * 根据选中的position设置相关的Tab
     *
     * @param position
     */
    private void selectTab(int position) {
        switch (position) {
            case 0:
                mAlbumImg.setBackgroundResource(R.drawable.album_pressed);
                mBottom.setVisibility(View.VISIBLE);
                break;
            case 1:
                // A missing camera permission is requested with code 2, and
                // onRequestPermissionsResult refreshes the camera fragment when it is granted.
                if(ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(MainActivity.this,new String[]{Manifest.permission.CAMERA},2);
                mCameraImg.setBackgroundResource(R.drawable.camera_pressed);
                mBottom.setVisibility(View.INVISIBLE);
                break;
            case 2:
                mFileImg.setBackgroundResource(R.drawable.file_pressed);
                mBottom.setVisibility(View.VISIBLE);
                break;
        }
        // 设置当前点击的Tab所对应的页面
        mViewPager.setCurrentItem(position);
    }

    /**
     * 将所有的图片切换为暗色
     */
    private void resetImgs() {
        mAlbumImg.setBackgroundResource(R.drawable.album_normal);
        mCameraImg.setBackgroundResource(R.drawable.camera_normal);
        mFileImg.setBackgroundResource(R.drawable.file_normal);
    }

    private void hide_status_bar()
    {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void show_status_bar()
    {
        WindowManager.LayoutParams
                attrs = getWindow().getAttributes();
        attrs.flags &=(~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(attrs.flags, attrs.flags);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only logs the content area's top offset on each focus change; nothing else reads it.
        int top = getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
        Log.d("top","onWindowFocusChanged: "+ top);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        Log.d("activity","call onRequestPermissionsResult,requst code="+requestCode);

        //1为相册界面申请存储权限时的请求代码
        if( requestCode == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && grantResults.length > 0)
        {
            // Only the first result is read, since each request asks for one permission; an
            // interrupted request has no results and changes nothing.
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                // On grant, message 1 is posted with no delay to the album fragment's handler so
                // that page reloads.
                Log.d("activity","请求权限成功，刷新相册");
                AlbumFragment fragment = (AlbumFragment) mFragments.get(0);
                fragment.handler.sendEmptyMessageDelayed(1,0);
            } else {
                // shouldShowRequestPermissionRationale returns false after a permanent refusal, so
                // the toast asking the user to enable the permission appears only then; the
                // SDK_INT check above also guards this call, which Activity has only from API 23.
                if( !shouldShowRequestPermissionRationale(permissions[0])){
                    Toast.makeText(this,"请开启相册权限，否则程序无法正常运行",Toast.LENGTH_LONG).show();
                }
            }
        }
        //2为相机界面申请相机权限时的请求代码
        if( requestCode == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && grantResults.length > 0)
        {
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                Log.d("activity","请求权限成功，刷新相机");
                CameraFragment fragment = (CameraFragment) mFragments.get(1);
                // The camera fragment is told the same way that its permission is now granted.
                fragment.handler.sendEmptyMessageDelayed(1,0);
            } else {
                if( !shouldShowRequestPermissionRationale(permissions[0])){
                    Toast.makeText(this,"请开启相机权限，否则程序无法正常运行",Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Asks the file page to reload its list whenever "update_file" is broadcast while this
     * activity is alive.
     */
    class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            FileFragment fragment = (FileFragment)mFragments.get(2);
            fragment.updateFiles();
        }
    }

    /**
     * Without the super call no view or fragment state is saved, so a recreated activity starts
     * from the new fragments built in initDatas rather than restored ones.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }
}
