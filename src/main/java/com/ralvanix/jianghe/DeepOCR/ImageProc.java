/*
 * Image utilities: rotateBitmap returns a new bitmap turned by a matrix, and Bitmap2Bytes encodes
 * a bitmap as JPEG in memory.
 */
package com.ralvanix.jianghe.DeepOCR;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap helpers shared by the camera and image screens.
 */
public class ImageProc {

    // 旋转图片，90°时宽高互换
    public static Bitmap rotateBitmap(Bitmap bm, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtering is on, so turns other than multiples of 90° are smoothed, and the new bitmap's
        // bounds grow to hold the whole turned image.
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
    }

    // 将bitmap编码为JPEG字节，供写入文件和OCR上传
    public static byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 loses the least detail, but JPEG has no alpha channel, so any transparency
        // is lost.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }
}
