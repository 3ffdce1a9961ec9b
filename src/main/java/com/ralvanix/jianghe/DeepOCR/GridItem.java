/*
 * Pairs a name and path with a Bitmap. All three are set once in the constructor and returned as
 * given, with no setters.
 */
package com.ralvanix.jianghe.DeepOCR;

import android.graphics.Bitmap;

public class GridItem {
    private String _name;
    private String _path;
    private Bitmap _bm;

    public GridItem(String name, String path, Bitmap bm){
        _name = name;
        _path = path;
        _bm = bm;
    }

    public String getName(){
        return _name;
    }

    public String getPath(){
        return _path;
    }

    public Bitmap getBitmap(){
        return _bm;
    }
}
