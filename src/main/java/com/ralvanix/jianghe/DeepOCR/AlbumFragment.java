/*
 * Shows the device's photos as a three-by-four grid and opens the tapped one in ImageActivity. On
 * first view, handleSize waits for the GridView's first pre-draw to size the cells into the static
 * _item_width and _item_height, which AlbumAdapter and scaleBitmap rely on. It then calls
 * openAlbum if read permission is held; otherwise permission is requested and message 1 on handler
 * calls openAlbum later. openAlbum queries every image path once, attaches an AlbumAdapter over
 * grid_set, fills grid_set and the shared placeholder, and works out the page count. A recreated
 * view gets the kept adapter back without a new query.
 */
package com.ralvanix.jianghe.DeepOCR;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/*
* 相册界面
*
* */
public class AlbumFragment extends Fragment {
    GridView mGridView;
    private Context _ctx;
    View this_view;
    /**
     * Every image path from the MediaStore query, newest first; filled once, because init guards
     * the query and nothing here clears init.
     */
    ArrayList<String> path_set=new ArrayList<>();
    /**
     * The list the adapter shows; loadBkg clears and refills it from path_set, and item clicks
     * index into it by grid position.
     */
    ArrayList<GridItem> grid_set=new ArrayList<>();
    ArrayList<GridItem> prev_set=new ArrayList<>();
    ArrayList<GridItem> cur_set=new ArrayList<>();
    ArrayList<GridItem> next_set=new ArrayList<>();
    /**
     * init means the paths have been queried; grid_init means the first pre-draw has sized the
     * cells, and it is set even without permission, so later views take the recreate branch.
     */
    Boolean init=false;
    Boolean grid_init=false;
    private AlbumAdapter _album_adapter;
    private Dialog _wait_dialog;
    public boolean album_per=false;
    /**
     * Placeholder shared by every AlbumAdapter cell; decoded only while the static field is empty,
     * so later fragments reuse the first one.
     */
    public static Bitmap _bm_default;
    public static float _item_height;//gridview每一小块的高度
    public static float _item_width;//gridview每一小块的宽带
    private int photo_number=0;
    private int page_number=0;
    private int current_page_number=0;
    //收到消息1时打开相册
    public Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what==1){
                openAlbum();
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
        this_view=inflater.inflate(R.layout.tab1,container,false);
        Activity activity=(Activity)_ctx;
        // Falls back to getActivity when onAttach has not stored a context yet or onDetach has
        // cleared it.
        if (activity==null)activity=getActivity();
        int hasSDCardPermission= ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        if(hasSDCardPermission== PackageManager.PERMISSION_GRANTED) {
            album_per=true;
        }
        if (grid_init){//转换到相册界面的时候由于没有事件分发,需要在onCreate设置中重画一次.
            if (path_set.size()==0){//已经授权，首次进入相册,需要获取路径
                // Without permission the album waits for the request below and message 1.
                if (hasSDCardPermission== PackageManager.PERMISSION_GRANTED)
                    openAlbum();
            }else{
                //重画
                Log.d("album","切换回来啦");
                // The old adapter and its grid_set are put on the freshly inflated GridView, so
                // the grid repaints without a new query or decode.
                GridView gridView=(GridView)this_view.findViewById(R.id.gridview);
                gridView.setAdapter(_album_adapter);//满足刷新的要求
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The flag is cleared before ImageActivity starts, so further taps open
                        // nothing until something sets it true again.
                        if (MainActivity.click_album_enable){
                            MainActivity.click_album_enable=false;
                            Activity activity=(Activity)_ctx;
                            if (activity==null)activity=getActivity();
                            Intent intent=new Intent(activity,ImageActivity.class);
                            intent.putExtra("path",grid_set.get(position).getPath());
                            startActivity(intent);
                        }
                    }
                });

                initTitle();
            }
        }

        if (!grid_init){//实现第一次进入相册时候的加载图片
            // Only the first view goes through the pre-draw path; later views reuse the sizes
            // already stored.
            handleSize();
        }
        if (!album_per){
            // Request code 1; this class has no result callback, so after a grant the album opens
            // only through message 1 on handler.
            ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }

        return this_view;
    }
    public void handleSize(){
        mGridView=(GridView)this_view.findViewById(R.id.gridview);
        ViewTreeObserver vto=mGridView.getViewTreeObserver();//等gridview测量完成后再计算每一小块的尺寸
        // The listener is never removed and runs before every draw; grid_init makes the album load
        // happen once, and returning true lets each draw go ahead.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Integer division happens before the float store: a 1080 by 1600 px grid gives
                // cells of 360 by 400. A height of 0 means layout is not done yet, so the next
                // pre-draw tries again.
                _item_width=mGridView.getWidth()/3;
                _item_height=mGridView.getHeight()/4;
                if (_item_height!=0){
                    if (!grid_init){
                        Log.d("activity","获取了gridview高度,准备openAlbum");
                        if (album_per){
                            openAlbum();// 只有在权限允许的状态下，才能够加载bitmap
                        }
                        Log.d("activity","获取了gridview高度,完成openAlbum");
                        grid_init=true;
                    }
                }

                return true;
            }
        });
    }

    /*
    * 在权限允许的状态下，可以从相册获得路径，但是需要将是否授权的状态在onCreateView方法中进行保存
    *
    * */
    protected void openAlbum(){
        Log.d("album","path set:"+path_set.size());
        // Order matters: the adapter must exist before loadBkg notifies it, and getAllPath must
        // set photo_number before loadBkg and initTitle read it.
        getAllPath();
        initGridView();
        loadBkg();
        initTitle();
    }

    /*
    * 获得所有相册路径，时间先后为从新到旧
    *
    * */
	private void getAllPath(){
		if (!init){//path_set为空,第一次
            Activity activity=(Activity)_ctx;
            if (activity==null)activity=getActivity();
            int statusHeight = 0;
            int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusHeight = activity.getResources().getDimensionPixelSize(resourceId);
            }
            Log.d("status","status bar height:"+statusHeight);
			int count=0;//计数
			// Reads all columns of external images, newest DATE_TAKEN first; each row's DATA
			// column holds the file path.
			Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
			null, null,MediaStore.Images.Media.DATE_TAKEN+" DESC ");
			while(cursor.moveToNext()){
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                path_set.add(path);
                count++;
			}
            // After this query photo_number equals path_set's size, and loadBkg's loop is bounded
            // by it.
            photo_number=count;
            Log.d("album","photos:"+count);
			cursor.close();
			init=true;
		}

	}

    /*
    * 动态设置了适配器，完成管理gridview上的数据
    * 注：必须得到权限后才能够执行的方法
    * */
    private void initGridView(){
        Activity activity=(Activity)_ctx;
        if (activity==null)activity=getActivity();
        GridView gridView=(GridView)this_view.findViewById(R.id.gridview);
        // The adapter gets grid_set itself, so loadBkg's refill becomes visible after
        // notifyDataSetChanged.
        _album_adapter=new AlbumAdapter(activity,R.layout.items,grid_set);

        gridView.setAdapter(_album_adapter);//grid_set在loadBkg中更新
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (MainActivity.click_album_enable){
                    MainActivity.click_album_enable=false;
                    Activity activity=(Activity)_ctx;
                    if (activity==null)activity=getActivity();
                    Intent intent=new Intent(activity,ImageActivity.class);
                    intent.putExtra("path",grid_set.get(position).getPath());
                    startActivity(intent);
                }
            }
        });
    }

    /*
    * 按每页12张照片计算总页数，并设置标题
    *
    * */
    private void initTitle(){
        // Rounds up: 24 photos make 2 pages, 25 make 3, and 0 photos make 0.
        if ((photo_number%12)==0){
            page_number=photo_number/12;
        }else{
            page_number=photo_number/12+1;
        }
        ((TextView)this_view.findViewById(R.id.top_title)).setText("相册");
	}

    /*
    * 用全部路径填充grid_set，并通知适配器刷新
    *
    * */
    private void loadBkg(){
        grid_set.clear();
        final float bkg_w=_item_width;
        final float bkg_h=_item_height;
        int loop_limit=path_set.size();
        for (int i=0;i<loop_limit && i<photo_number;i++){//path_set的大小其实还是全部的
            String path_tmp=path_set.get(i);
            // A null path ends the fill, so entries after it are not shown.
            if(path_tmp==null)break;
            GridItem item=new GridItem("name",path_tmp,null);
            grid_set.add(item);
        }
        if (_bm_default==null)
            _bm_default=scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bkg),(int)bkg_w,(int)bkg_h);
        Activity activity=(Activity)_ctx;
        if (activity==null)activity=getActivity();
        // notifyDataSetChanged is posted to the UI thread so the grid redraws from the refilled
        // list.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _album_adapter.notifyDataSetChanged();
            }
        });
    }

    /*将dp(如10dp)转换为像素*/
	public static int dip2px(Context ctx, float dip){ 
		float scale = ctx.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to the nearest pixel: 10 dp at density 0.75 gives
		// 7.5 + 0.5 = 8, and at density 3 gives 30.5, which truncates to 30.
		return (int)(dip*scale + 0.5f);
	}

    /*将像素值转换为dp,该方法还未被调用*/
	private int pxToDip(Context ctx, float px){
		float scale = ctx.getResources().getDisplayMetrics().density;
		return (int)(px/scale + 0.5f);
    }

    // 将bitmap转为byte[]
    private byte[] bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the bytes.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    /*控制图片的缩放*/
    public static Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {
        // A null input, such as a failed decode, passes through as null; otherwise origin is
        // recycled whenever a new bitmap is returned, so callers must stop using it.
        if (origin == null) {
            return null;
        }
        int height = origin.getHeight();
        int width = origin.getWidth();
        // Width and height scale independently, so the aspect ratio is not kept: 720 by 1280 into
        // 360 by 480 scales by 0.5 and 0.375.
        float scaleWidth = ((float) newWidth) / width; // 宽度方向的缩放比例
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);// 缩放矩阵
        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, false);//创建具有缩放属性的Bitmap
        // createBitmap hands back origin itself when nothing changes, which is then kept.
        if (!origin.isRecycled() && newBM != origin) {
            origin.recycle();
        }
        return newBM;
    }
    protected LayoutAnimationController getAnimationController() {
        int duration=200;
        AnimationSet set = new AnimationSet(true);
        //AlphaAnimation(float fromAlpha, float toAlpha) 动画的初始和最终透明度

        Animation animation = new AlphaAnimation(0.0f, 1.0f);//透明度动画 用于把组件慢慢显现出来
        animation.setDuration(duration);
        set.addAnimation(animation);//把这个动画编排到AnimationSet 里面
        //RELATIVE_TO_SELF 基于控件自身
        animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );
        animation.setDuration(duration);
        set.addAnimation(animation);//把这个动画编排到AnimationSet 里面
        // Each child starts half an animation duration after the one before, 100 ms here; each
        // fades in while it slides down from one own height above.
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
        //NORMAL,REVERSE(反向),RANDOM(随机顺序)
        controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
        return controller;
    }
}
