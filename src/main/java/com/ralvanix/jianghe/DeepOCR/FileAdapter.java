/*
 * Binds FileItem entries to rows inflated from the layout resource given to the constructor,
 * showing each item's icon and name. Clicks on a row's button are reported to the registered
 * delete listener with that row's position. setHeight must be called before rows are inflated,
 * because only newly inflated rows take the height.
 */
package com.ralvanix.jianghe.DeepOCR;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

// 自定义图片列表适配器
public class FileAdapter extends ArrayAdapter<FileItem> {
    private int _id;
    /**
     * Row height in pixels, truncated to int when applied; it stays 0 until setHeight is called.
     */
    private float item_height;

    private onItemDeleteListener mOnItemDeleteListener;

    // 删除按钮事件
    public interface onItemDeleteListener{
        void onDeleteClick(int i);
    }

    public FileAdapter(Context context, int resourceId, List<FileItem> objects){
        super(context, resourceId, objects);
        _id = resourceId;
    }

    public void setHeight(float f){
        item_height = f;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent){
        FileItem item = getItem(position);
        View view;
        if (convertView == null){
            view = LayoutInflater.from(getContext()).inflate(_id, parent, false);
            // The height is set only on inflation; recycled convertView rows keep the height they
            // were built with.
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, (int)item_height));
        }else{
            view = convertView;
        }
        ImageView img_view = (ImageView)view.findViewById(R.id.file_image);
        TextView text_view = (TextView)view.findViewById(R.id.file_name);
        Button btn = (Button)view.findViewById(R.id.item_btn);
        img_view.setImageResource(item.getImageID());
        text_view.setText(item.getName());
        // A new listener is set on every bind, so a recycled row's button reports its current
        // position, not the one it was first built for.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener field is read at click time, so it may be set after the adapter is
                // attached.
                mOnItemDeleteListener.onDeleteClick(position);
            }
        });
        return view;
    }

    // 自定义删除按钮事件监听
    public void setOnItemDeleteClickListener(onItemDeleteListener mOnItemDeleteListener){
        this.mOnItemDeleteListener = mOnItemDeleteListener;
    }

}
