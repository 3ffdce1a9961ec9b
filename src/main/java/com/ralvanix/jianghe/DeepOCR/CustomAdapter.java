/*
 * Builds list rows for FileItem objects: every getView call inflates a new row from the resource
 * id given to the constructor and looks up its preview image, name, time and button views.
 */
package com.ralvanix.jianghe.DeepOCR;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class CustomAdapter extends ArrayAdapter<FileItem>{
    private int resourceID;
    public CustomAdapter(Context context, int textViewResourceId, List<FileItem> objects) {
        super(context, textViewResourceId, objects);
        resourceID = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileItem item = getItem(position);
        // convertView is not reused; each call inflates a new row that takes parent's layout
        // params but is not added to parent.
        View view = LayoutInflater.from(getContext()).inflate(resourceID, parent, false);
        ImageView img_preview = (ImageView) view.findViewById(R.id.file_image);

        TextView file_name = (TextView) view.findViewById(R.id.file_name);
        TextView file_time = (TextView) view.findViewById(R.id.file_time);
        Button item_btn = (Button) view.findViewById(R.id.item_btn);

        return view;
    }
}
