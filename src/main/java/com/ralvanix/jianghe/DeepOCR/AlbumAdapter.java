/*
 * Feeds a grid of photo thumbnails from a list of GridItem paths. getView reuses or inflates a
 * cell, shows the shared placeholder AlbumFragment._bm_default at once, tags the ImageView with
 * its position and starts a ThumbnailThread. The thread decodes a reduced copy of the file off the
 * UI thread and scales it to AlbumFragment's static cell size. It posts the result back only while
 * the view's tag still matches. The list is held by reference, so the owner refills it and then
 * calls notifyDataSetChanged.
 */
package com.ralvanix.jianghe.DeepOCR;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

public class AlbumAdapter extends BaseAdapter {
    /**
     * Held by reference, not copied: the fragment clears and refills this same list before
     * notifying, and each count and lookup reads it live.
     */
    private List<GridItem> _list;
    private Context _ctx;
    private int _id;
    public AlbumAdapter(Context ctx,int id,List<GridItem> list_in ){
        _ctx=ctx;
        _list=list_in;
        _id=id;
    }
    @Override
    public int getCount() {
        return _list.size();
    }

    @Override
    public Object getItem(int position) {
        return _list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id stays tied to a photo only until the list is refilled.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridItem item=(GridItem)getItem(position);
        View view;
        //convertView实际是布局文件items.xml
        if (convertView==null){
            view= LayoutInflater.from(_ctx).inflate(R.layout.items,null);
        }else{
            view = convertView;
        }
        Log.d("album","加载图片:"+position);
        ImageView image=(ImageView)view.findViewById(R.id.item_image);
        // The placeholder covers any bitmap left over from the cell's previous position until this
        // position's thumbnail arrives.
        image.setImageBitmap(AlbumFragment._bm_default);
        image.setTag(position);//为ImageView设置Tag,用于校验
        ThumbnailThread thread=new ThumbnailThread();
        thread.path=item.getPath();
        thread.image=image;
        thread.position=position;
        thread.view=view;
        // A new thread starts on every call, so fast scrolling can leave several decodes in flight
        // for one reused cell; the tag checks drop those for positions the cell no longer shows.
        thread.start();
        return view;
    }

    class ThumbnailThread extends Thread{
        public String path;
        public ImageView image;
        public int position;
        public View view;
        public void run() {
                    File file=new File(path);
                    // A missing file skips decoding and leaves the placeholder showing.
                    if (file.exists()){
                        try{
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            //考虑到decodeFIle方法会尝试为这个Bitmap分配内存，
                            //所以我们才限制图片的质量信息信息便于操作
                            BitmapFactory.decodeFile(path, options);
                            // The sample size comes from the shorter side: 1200 px gives 1200/400
                            // = 3, 900 px gives 2 after truncation, and anything at or below 400
                            // px falls back to 2.
                            int min_side=Math.min(options.outHeight,options.outWidth);
                            int inSampleSize = min_side>400 ? (int) ((float)min_side / 400) : 2;
                            options.inJustDecodeBounds = false;
                            options.inSampleSize = inSampleSize;
                            // RGB_565 uses two bytes per pixel and drops alpha, which halves
                            // memory for opaque photo thumbnails.
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            Bitmap bm= BitmapFactory.decodeFile(path,options);
                            if (bm!=null){
                                // Resized to the exact cell size found by AlbumFragment's pre-draw
                                // listener; scaleBitmap recycles bm once it returns a new bitmap.
                                final Bitmap scaled=AlbumFragment.scaleBitmap(bm,(int)AlbumFragment._item_width,(int)AlbumFragment._item_height);
                                Log.d("album","加载图片成功:"+position+",tag:"+image.getTag());
                                //只有Tag仍对应当前位置时才显示，避免复用的ImageView显示错位
                                if (position==(int)image.getTag()){
                                    ((Activity)_ctx).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The cell may have been reused while this was posted.
                                            if (position!=(int)image.getTag()) return;
                                            image.setImageBitmap(scaled);
                                            // The 600 ms fade from half to full opacity marks the
                                            // swap from placeholder to thumbnail.
                                            AlphaAnimation animation=new AlphaAnimation(0.5f,1f);
                                            animation.setDuration(600);
                                            image.setAnimation(animation);
                                        }
                                    });
                                }

                            }
                        }catch (NullPointerException e){
                            e.printStackTrace();
                        }
                    }

        }
    }
}
