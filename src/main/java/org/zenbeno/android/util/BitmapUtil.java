/*
 * Static helpers that write a bitmap to external storage and register it with the media store,
 * decode an image file at a reduced power-of-two sample size, and scale a bitmap uniformly to a
 * target width. The one-argument resize works out a height and hands both values to the
 * two-argument resize, which builds the scaled copy with a Matrix.
 */
package org.zenbeno.android.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

    /**
     * 保存图片到SD阿卡
     *
     * @param filePath 例如 Screen/name.png
     * @param format   保存的格式 Bitmap.CompressFormat.PNG
     */
    public static boolean saveBitmapOnSDCard(Context context, String filePath, Bitmap bitmap,
                                             Bitmap.CompressFormat format) {
        // The path is the external storage root, then "/", then filePath, so the parent below is
        // never null. For "Screen/name.png" the parent is root/Screen.
        String sdPath = Environment.getExternalStorageDirectory().getPath() + "/" + filePath;
        File f = new File(sdPath);
        File dir = new File(f.getParent());

        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        try {
            FileOutputStream out = new FileOutputStream(f);
            boolean written = bitmap.compress(format, 100, out);
            out.close();
            if (!written) {
                return false;
            }
            String mime;
            if (format.equals(Bitmap.CompressFormat.PNG))
                mime = "image/png";
            else
                mime = "image/jpeg";
            ContentValues values = new ContentValues();
            ContentResolver cr = context.getContentResolver();
            values.put(MediaStore.Images.Media.MIME_TYPE, mime);
            values.put(MediaStore.Images.Media.DATA, sdPath);
            // The MIME type and the absolute path let gallery apps list the file. The returned URI
            // is not checked, so true means only that the file was written.
            cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static Bitmap resize(Bitmap bm, float newWidth) {
        int imageWidth = bm.getWidth();
        int imageHeight = bm.getHeight();
        // Example: an 800x600 bitmap with newWidth 400 gives rate 0.5 and newHeight 300. A
        // portrait or square bitmap takes newWidth as its height.
        float rate = newWidth / imageWidth;
        float newHeight = 0;
        if (imageWidth > imageHeight) {
            newHeight = (int) (imageHeight * rate);
        } else {
            newHeight = newWidth;
        }
        return resize(bm, newWidth, newHeight);
    }

    /**
     * 直接读取图片，并且进行缩放
     */
    public static Bitmap createBitmap(String filePath, int width, int height) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight, so the size
        // is known before any pixels are loaded.
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

        // An image smaller than the request in either dimension is decoded at full size.
        if (options.outWidth < width || options.outHeight < height) {
            bitmap = BitmapFactory.decodeFile(filePath);
            return bitmap;
        }
        // Calculate inSampleSize
        int size = 0;
        // 计算宽度
        float rate_width = (float) width / options.outWidth;
        // 计算高度
        float rate_height = (float) height / options.outHeight;
        // 使用最大的比率计算尺寸
        if (rate_width > rate_height) {
            size = options.outWidth;
            // height is overwritten so the loop compares the file width against the requested
            // width.
            height = width;
        } else {
            size = options.outHeight;
        }
        int inSampleSize = 1;
        // Example: a 4000x3000 file with a 1000x1000 request takes size 3000. The loop reaches
        // inSampleSize 4 and size 750, and the step below backs off to 2, decoding 2000x1500.
        while (size > height) {
            inSampleSize *= 2;
            size /= 2;
        }
        if (2 <= inSampleSize) {
            inSampleSize /= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        bitmap = BitmapFactory.decodeFile(filePath, options);
        return bitmap;
    }

    public static Bitmap resize(Bitmap original, float width, float height) {
        if (original == null) {
            return null;
        }
        int rawWidth = original.getWidth();
        int rawHeigth = original.getHeight();

        float sx = (float) width / rawWidth;
        Matrix matrix = new Matrix();
        // Both axes use the width ratio, so the aspect ratio is kept.
        matrix.postScale(sx, sx);
        return Bitmap.createBitmap(original, 0, 0, rawWidth, rawHeigth, matrix,
                true);
    }
}
