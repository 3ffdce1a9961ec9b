/*
 * Holds one file row: its display name, the full path used for delete and share, and the drawable
 * resource shown as its icon.
 */
package com.ralvanix.jianghe.DeepOCR;

// 文件参数管理
public class FileItem {

    private String _name;
    private String _path;
    private int _img_id;

    public FileItem(String name, String path, int img_id){
        _name = name;
        _path = path;
        _img_id = img_id;
    }

    public String getName(){
        return _name;
    }

    public int getImageID(){
        return _img_id;
    }

    public String getPath(){
        return _path;
    }
}
