/*
 * Saves and loads Bitmaps as app files through FileIO, and decodes them from byte arrays or file
 * paths. Every stored name gets the "img_" prefix, so write and read take the same bare name. The
 * downscaling variants decode twice: first only the bounds to learn the size, then the pixels with
 * inSampleSize set. getImageFromPath also rotates the result to match the photo's EXIF
 * orientation. Caught I/O failures and undecodable data come back as a null Bitmap instead of an
 * exception.
 */
package jp.co.calbeto.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.zenbeno.android.io.FileIO;

public class AppImage
{
	private static final String ETAG = "AppImage";

	private final static String PREFIX = "img_";

	/**
	 * For example "abc" is stored and read as "img_abc".
	 */
	private static String getFileName(final String fileName)
	{
		return PREFIX + fileName;
	}

	public static void write(final Context context, final byte[] bytes, final String fileName)
	{
		FileIO fileIO = new FileIO(context);
		fileIO.write(getFileName(fileName), bytes);
	}

	public static Bitmap read(final Context context, final String fileName)
	{
		Bitmap img = null;
		InputStream inputStream = null;
		try {
			FileIO fileIO = new FileIO(context);
			fileIO.touch(getFileName(fileName));
			inputStream = fileIO.getInputStream(getFileName(fileName));

			// decodeStream returns null for data it cannot decode, and that null is what this
			// method returns.
			img = BitmapFactory.decodeStream(inputStream);
		} catch (FileNotFoundException e) {
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {}
			}
		}
		return img;
	}

	// 縮小読み出し
	public static Bitmap read(final Context context, final String fileName, final int requestWidth, final int requestHeight)
	{
		Bitmap img = null;
		try {
			FileIO fileIO = new FileIO(context);
			fileIO.touch(getFileName(fileName));
			InputStream in = fileIO.getInputStream(getFileName(fileName));
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options); // サイズだけ取得
			// The bounds pass consumes the stream, so it is closed and the file is opened again
			// for the real decode.
			in.close();

			// リサイズ
			int widthScale = options.outWidth / requestWidth;
			int lengthScale = options.outHeight / requestHeight;
			// Integer division, then +1: a 1200x600 image requested at 400x300 gives max(3, 2) =
			// 3, so inSampleSize is 4 and the result is 300x150. An image exactly the requested
			// size still gets 2, and one smaller than the request gets 1. Request sizes must be
			// non-zero, since division by zero throws an ArithmeticException that the IOException
			// handler does not catch.
			int idealScale = Math.max(widthScale, lengthScale);
			// スケール計算
			idealScale++;

			// サイズの設定
			options.inJustDecodeBounds = false;
			options.inSampleSize = idealScale;
			options.inPurgeable = true;    // スワップファイルを使用

			in = fileIO.getInputStream(getFileName(fileName));
			img = BitmapFactory.decodeStream(in, null, options);
			in.close();
		} catch (IOException e) {
		}
		return img;
	}

	// バイト列から生成
	public static Bitmap create(final Context context, final byte[] imageAsByte)
	{
		Bitmap img = BitmapFactory.decodeByteArray(imageAsByte, 0, imageAsByte.length);
		return img;
	}

	// バイト列から縮小して生成
	public static Bitmap create(final Context context, final byte[] imageAsByte, final int requestWidth, final int requestHeight)
	{
		// サイズを取得
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Same two-pass scaling as the file reader, but both passes read the in-memory array.
		BitmapFactory.decodeByteArray(imageAsByte, 0, imageAsByte.length, options);
		// リサイズ
		int widthScale = options.outWidth / requestWidth;
		int lengthScale = options.outHeight / requestHeight;
		int idealScale = Math.max(widthScale, lengthScale);
		// 画像サイズの計算
		idealScale++;

		// サイズの設定
		options.inJustDecodeBounds = false;
		options.inSampleSize = idealScale;
		options.inPurgeable = true;    // スワップファイル使用

		// リサイズ画像の作成
		Bitmap img = BitmapFactory.decodeByteArray(imageAsByte, 0, imageAsByte.length, options);
		return img;
	}

	/** 写真のサイズ上限(バイト) */
	private static final int PHOTO_MAX_SIZE = 1024 * 1024;

	/**	ビットマップを取得 */
	public static Bitmap getImageFromPath(final String filePath)
	{
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			InputStream inputStream = new FileInputStream(filePath);
			// available() on a FileInputStream gives the remaining bytes, which serve here as the
			// file size; the pixel dimensions are never read before decoding.
			int size = inputStream.available();
			inputStream.close();

			int inSampleSize = 1;
			if (size > PHOTO_MAX_SIZE) {
				// Scales by the square root of the byte-size ratio: a 4 MiB file gives
				// sqrt(4194304) / sqrt(1048576) = 2, plus 1 = 3, which the decoder rounds down to
				// the power of two 2.
				inSampleSize = (int)(Math.sqrt(size) /  Math.sqrt(PHOTO_MAX_SIZE)) + 1;
			}

			Matrix matrix = new Matrix();

			options.inJustDecodeBounds = false;
			options.inSampleSize = inSampleSize;
			options.inPurgeable = true;    // スワップファイル使用

			// リサイズ画像の作成
			Bitmap img = BitmapFactory.decodeFile(filePath, options);
			if (img == null) {
				return null;
			}

			// 向きに合わせて回転
			{
				// Only the three rotation tags change the matrix; mirrored and transposed tags
				// return the bitmap unrotated, and any value outside the switch falls through with
				// an identity matrix, producing a copy.
				switch (getImageExifOrientation(filePath)) {
					case ExifInterface.ORIENTATION_UNDEFINED:
					case ExifInterface.ORIENTATION_NORMAL:
					case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					case ExifInterface.ORIENTATION_TRANSPOSE:
					case ExifInterface.ORIENTATION_TRANSVERSE:
						return img;
					case ExifInterface.ORIENTATION_ROTATE_90:
						matrix.setRotate(90);
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						matrix.setRotate(180);
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						matrix.setRotate(270);
						break;
				}

				return Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
			}
		}catch(FileNotFoundException e){
			return null;
		}catch(IOException e){
			return null;
		}
	}

	/** フォトの向きを取得 */
	public static int getImageExifOrientation(final String filePath) {
		try {
			// 画像の向き情報を取得します。
			final ExifInterface exifInterface = new ExifInterface(filePath);
			final int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			return orientation;
		} catch(IOException e) {
			// 0 equals ORIENTATION_UNDEFINED, so an unreadable file makes getImageFromPath keep
			// the bitmap unrotated.
			return 0;
		}
	}
}
