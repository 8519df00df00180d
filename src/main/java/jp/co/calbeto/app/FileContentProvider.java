package jp.co.calbeto.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileContentProvider extends ContentProvider {
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		System.out.println("open Asset file");
		AssetManager am = getContext().getAssets();
		// Earlier segments are ignored, so a URI ending in a/b.txt opens b.txt from the assets
		// root.
		String fileName = uri.getLastPathSegment();
		try {
			// openFd works only for assets stored uncompressed in the package; others raise
			// IOException.
			return am.openFd(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("ERROR: "+e);
			// Rethrown as FileNotFoundException because that is the only checked exception this
			// override may throw.
			throw new FileNotFoundException(e.getMessage());
	    }
	}
	
	public static final String AUTHORITY = "jp.co.calbeto.AssetFile";
	public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY);
	public static final String TAG = "AssetFileProvider";
}
