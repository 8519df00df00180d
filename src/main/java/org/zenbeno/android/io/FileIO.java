/*
 * Reads and writes files by name in the app's private internal storage, with helpers that turn
 * streams into bytes or text. Writes go through getOutputstream, so a write can silently do
 * nothing when space is short. Files named img_ can be expired by age, and touch resets that age.
 */
package org.zenbeno.android.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileIO {

	/**
	 * Selects internal storage in getInputStream; the external ImgTalk folder is used there only
	 * when the context is null.
	 */
	private static final boolean TargetInternalStorage = true;

	/**
	 * Thirty days in seconds: 30 × 24 × 60 × 60 = 2,592,000.
	 */
	private static final long INVALID_TIME = 30 * 24 * 60 * 60;

	private static final String RootDirName = "ImgTalk";

	private final Context mContext;

	public FileIO(final Context context) {
		mContext = context;
	}

	public void deleteAll() {
		for (String fileName : mContext.fileList()) {
			mContext.deleteFile(fileName);
		}
	}

	/**
	 * Deletes only files whose name starts with img_ and whose last modification is at least
	 * INVALID_TIME seconds old; a file modified 31 days ago is removed, one modified 29 days ago
	 * is kept.
	 */
	public void deleteTermImage(){
		for (String fileName : mContext.fileList()) {

			File fl = mContext.getFileStreamPath(fileName);
			String fname = fl.getName();
			if (fname.startsWith("img_")) {
				long date = fl.lastModified();
				long secon = (System.currentTimeMillis() - date) / 1000;
				if (secon >= INVALID_TIME) {
					mContext.deleteFile(fileName);
				}
			}
		}
	}

	/**
	 * Replaces the whole file; IO failures are printed and swallowed, so callers get no signal
	 * that nothing was written.
	 */
	public synchronized void write(final String fileName, final byte[] bytes) {
		FileOutputStream outputStream = null;
		try {
			outputStream = getOutputstream(fileName);
			if (outputStream != null) {
				outputStream.write(bytes);
				outputStream.flush();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Scans the files directory and returns null when the context, the directory or a matching
	 * entry is missing.
	 */
	public synchronized File getFile(String fname) {
		File ret = null;
		if (mContext==null) return ret;
		if (mContext.getFilesDir()==null) return ret;
		File[] files = mContext.getFilesDir().listFiles();
		for (File f : files) {
			if (f.getName().equals(fname)) {
				return f;
			}
		}
		return ret;
	}

	public synchronized void write(final String fileName, final String text) {
		write(fileName, text.getBytes());
	}

	public synchronized void delete(final String fileName) {
		mContext.deleteFile(fileName);
	}

	/**
	 * Compresses at quality 100 into memory first, then hands the bytes to the synchronized byte
	 * write; this method holds no lock while compressing.
	 */
	public void write(final String fileName, final Bitmap bmp,
			final Bitmap.CompressFormat png) {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		bmp.compress(png, 100, byteStream);
		this.write(fileName, byteStream.toByteArray());
	}

	/**
	 * Returns an empty string for a missing file; line breaks are dropped because each line is
	 * appended without a separator.
	 */
	public synchronized String readString(final String fileName) {
		String ret = "";
		InputStream inputStream = null;
		try {
			inputStream = getInputStream(fileName);
			ret = streamToString(inputStream);
		} catch (FileNotFoundException e) {
			// 存在しないファイルは空文字を返す
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * Unlike readString, a missing file yields null.
	 */
	public synchronized byte[] readByteArray(final String fileName) {
		byte[] ret = null;
		InputStream inputStream = null;
		try {
			inputStream = getInputStream(fileName);
			ret = streamToByteArray(inputStream);
		} catch (FileNotFoundException e) {
			// 存在しないファイルはnullを返す
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	public InputStream getInputStream(final String fileName)
			throws FileNotFoundException {
		InputStream ret = null;

		if (TargetInternalStorage && mContext != null) {
			ret = mContext.openFileInput(fileName);
		} else {
			// 外部ストレージのマウント状態チェック
			if (!isCheckExternalStorage()) {
				throw new FileNotFoundException();
			}

			// 保存パスとファイル名結合
			String filePath = getExternalStroagePath() + fileName;
			ret = new FileInputStream(filePath);
		}
		return ret;
	}

	public FileOutputStream getOutputstream(final String fileName)
			throws FileNotFoundException {
		FileOutputStream ret = null;
		// Free space is checked before the old file is deleted, so with too little space the
		// existing file stays and null is returned.
		if (isUseStorage(Environment.getDataDirectory().getAbsolutePath())) {
			mContext.deleteFile(fileName);
			ret = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
		}
		return ret;
	}

	/**
	 * メモリ空き容量判別
	 *
	 * @param path
	 *            対象ディレクトリ
	 * @return true：空き容量あり、false：空き容量なし
	 */
	@SuppressWarnings("deprecation")
	private Boolean isUseStorage(String path) {
		boolean result = false;
		try {
			StatFs statFs = new StatFs(path);
			long blockSize = statFs.getBlockSize();
			long availableBlocks = statFs.getAvailableBlocks();
			// Example: 4096-byte blocks with 256 free give 4 × 256 = 1024 KB, and 1024 / 1024 = 1
			// passes; 255 blocks give 1020 KB and fail, so at least 1 MB must be free.
			long availableSpaceKB = (blockSize / 1024) * availableBlocks; // 空き容量（KB）
			if (availableSpaceKB / 1024 > 0) {
				result = true;
			}
		} catch (IllegalArgumentException e) {
			Log.e("Storage", "IllegalArgumentException:" + e.getMessage());
		}
		return result;
	}

	public static byte[] streamToByteArray(InputStream is) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// Reads chunks of up to 1 MB until end of stream, so the whole content ends up in memory.
		int MY_BUFFSIZE = 1024 * 1024; // 1Mバイト
		byte[] buffer = new byte[MY_BUFFSIZE];
		while (true) {
			int n = is.read(buffer);
			if (n == -1)
				break;
			bo.write(buffer, 0, n);
		}
		byte[] ret = bo.toByteArray();
		bo.close();
		return ret;
	}

	public static String streamToString(InputStream is) throws IOException {
		String str = "";
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		while (null != (str = reader.readLine())) {
			sb.append(str);
		}
		reader.close();
		return sb.toString();

	}

	/**
	 * Setting the modification time to now restarts the 30-day age that deleteTermImage checks.
	 */
	public void touch(String fileName) {
		File f = mContext.getFileStreamPath(fileName);
		f.setLastModified(System.currentTimeMillis());
	}


	/**
	 * 外部ストレージのマウント状態チェック
	 *
	 * @return true:OK、false:NG
	 */
	private static boolean isCheckExternalStorage() {
		boolean result = true;
		// 外部ストレージのマウント状態チェック
		String sdState = android.os.Environment.getExternalStorageState();
		if (!sdState.equals(android.os.Environment.MEDIA_MOUNTED)) {
			result = false;
		}
		return result;
	}

	/**
	 * 外部ストレージの保存ディレクトリ取得
	 *
	 * @return 外部ストレージパス
	 */
	private String getExternalStroagePath() {
		// 外部ストレージのディレクトリパス取得
		File file = Environment.getExternalStorageDirectory();

		String ret = file.getPath() + "/" + RootDirName + "/";

		return ret;
	}

	/**
	 * ファイルの削除
	 *
	 * @param fileName
	 */
	private void deleteFile(String fileName) {
		File file = new File(fileName);
		if (file.isFile()) {
			file.delete();
		}
	}

	/**
	 * ディレクトリの作成
	 *
	 * @param dirName
	 */
	private void makeDir(String dirName) {
		File file = new File(dirName);
		if (!file.isDirectory()) {
			file.mkdir();
		}
	}
}
