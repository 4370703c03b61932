/*
 * Stores bitmaps in an on-disk LRU cache keyed by string: they are compressed on write with a set
 * format and quality, and decoded on read. Each constructor picks a folder under either the app
 * cache directory or a root the caller gives, then opens DiskLruCache with one value per entry. If
 * opening fails, the exception is only printed and mDiskCache stays null; cache() then turns each
 * later use into an IOException that is handled like any failed read or write. put writes through
 * an Editor, while getBitmap and containsKey read through a Snapshot that is closed in a finally
 * block.
 */
package kr.co.fensaza.hnmobileframework.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DiskLruImageCache {
	private static final String TAG = "DiskLruImageCache";

	private DiskLruCache mDiskCache;
	private Bitmap.CompressFormat mCompressFormat = CompressFormat.JPEG;
	private int mCompressQuality = 70;

	private static final int APP_VERSION = 1;
	/**
	 * One value per entry, which is why every stream below uses index 0.
	 */
	private static final int VALUE_COUNT = 1;

	/**
	 * An empty value means the cache lives under context.getCacheDir(); getDiskCacheDir reads it,
	 * so it must be set before that call.
	 */
	private String mDiskCacheDir = "";

	private boolean DEBUG = true;
	
	/**
	 * Leaves mDiskCacheDir empty, so the cache goes under the app cache directory. Format and
	 * quality are only taken if opening succeeds; otherwise JPEG and 70 remain.
	 */
	public DiskLruImageCache( Context context, String uniqueName, int diskCacheSize, CompressFormat compressFormat, int quality) {
		try {
			final File diskCacheDir = getDiskCacheDir(context, uniqueName );
			mDiskCache = DiskLruCache.open( diskCacheDir, APP_VERSION, VALUE_COUNT, diskCacheSize );
			mCompressFormat = compressFormat;
			mCompressQuality = quality;
		} catch ( IOException e ) {
			e.printStackTrace();
		}
	}
	
	public DiskLruImageCache( Context context, String uniqueName, int diskCacheSize, CompressFormat compressFormat, int quality, String diskCacheDir ) {
		try {
			// Must come before getDiskCacheDir, which picks the root from this field.
			mDiskCacheDir = diskCacheDir;
			final File dCacheDir = getDiskCacheDir(context, uniqueName);
			mDiskCache = DiskLruCache.open( dCacheDir, APP_VERSION, VALUE_COUNT, diskCacheSize );
			mCompressFormat = compressFormat;
			mCompressQuality = quality;
		} catch( IOException e ) {
			e.printStackTrace();
		}
	}

	/**
	 * The opened cache. When opening failed, each use fails as a read or write of it would.
	 */
	private DiskLruCache cache() throws IOException {
		if (mDiskCache == null) {
			throw new IOException("disk cache not opened");
		}
		return mDiskCache;
	}

	private boolean writeBitmapToFile(Bitmap bitmap, DiskLruCache.Editor editor) throws IOException, FileNotFoundException {
		OutputStream out = null;
		try {
			// Index 0 matches VALUE_COUNT. Closing in the finally block pushes the 8 KB buffer
			// into the entry before put commits it.
			out = new BufferedOutputStream(editor.newOutputStream(0), 8*1024);
			// Returns compress's own result; put aborts the edit when it is false.
			return bitmap.compress(mCompressFormat, mCompressQuality, out);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Joins the chosen root and uniqueName. For example, a root ".../cache" and the name "thumbs"
	 * give ".../cache/thumbs", which is created with its parents if it is missing.
	 */
	private File getDiskCacheDir(Context context, String uniqueName) {
		final String cachePath;
		if (TextUtils.isEmpty(mDiskCacheDir)) {
			cachePath = context.getCacheDir().getPath();
		} else {
			cachePath = mDiskCacheDir;
		}
		Log.d(TAG,  "mDiskCacheDir : " + mDiskCacheDir);
		Log.d(TAG,  "diskcachedir : " + cachePath);
		File file = new File(cachePath + File.separator + uniqueName);
		if(!file.exists()) {
			file.mkdirs();
		}
		return file;
	}
	
	public void put( String key, Bitmap data ) {

		DiskLruCache.Editor editor = null;
		try {
			// A null editor means nothing is written and put returns quietly.
			editor = cache().edit( key );
			if( editor == null ) {
				return;
			}

			if( writeBitmapToFile( data, editor ) ) {
				// mDiskCache is used directly here because cache() has already succeeded above.
				// The journal is flushed before the entry is committed.
				mDiskCache.flush();
				editor.commit();
				if( DEBUG ) {
					Log.d( "cache_test_DISK_", "image put on disk cache " + key );
				}
			} else {
				editor.abort();
				if( DEBUG ) {
					Log.d("cache_test_DISK_", "ERROR on: image put on disk cache " + key);
				}
			}

		} catch( IOException e ) {
			if( DEBUG ) {
				Log.d("cache_test_DISK_", "ERROR on: image put on disk cache " + key);
			}
			// Aborting releases the open edit on any I/O failure. A failure of the abort itself is
			// ignored, so put never throws.
			try {
				if( editor != null ) {
					editor.abort();
				}
			} catch( IOException ignored ) {
			}
		}

	}

	public Bitmap getBitmap( String key ) {
		Bitmap bitmap = null;
		DiskLruCache.Snapshot snapshot = null;
		try {
			snapshot = cache().get( key );
			// No snapshot means the key is absent, so null is returned as a miss.
			if( snapshot == null ) {
				return null;
			}
			final InputStream in = snapshot.getInputStream( 0 );
			if( in != null ) {
				final BufferedInputStream buffIn = 
						new BufferedInputStream( in, 8*1024 );
				// Decoding happens while the snapshot is still open; the finally block closes it
				// afterwards.
				bitmap = BitmapFactory.decodeStream( buffIn );        
			}
		} catch ( IOException e ) {
			e.printStackTrace();
		} finally {
			if ( snapshot != null ) {
				snapshot.close();
			}
		}

		if( DEBUG ) {
			// A miss logs an empty string, not the key.
			Log.d("cache_test_DISK_", bitmap == null ? "" : "image read from disk " + key);
		}

		return bitmap;

	}

	public String getFile( String key ) {
		String path = "";

		try {
			// On failure path stays "", so callers get an empty string rather than null.
			path = cache().getImageFile(key);
		} catch ( IOException e ) {
			e.printStackTrace();
		}

		if( DEBUG ) {
			Log.d("cache_test_DISK_", "image path read from disk " + key + ", " + path);
		}

		return path;
	}

	public boolean containsKey(String key) {
		boolean contained = false;
		DiskLruCache.Snapshot snapshot = null;
		try {
			// A snapshot is opened only to test presence and is closed again in finally.
			snapshot = cache().get( key );
			contained = snapshot != null;
		} catch ( IOException e ) {
			e.printStackTrace();
		} finally {
			if ( snapshot != null ) {
				snapshot.close();
			}
		}

		return contained;
	}

	public void clearCache() {
		if ( DEBUG ) Log.d( "cache_test_DISK_", "disk cache CLEARED");
		try {
			// Errors are only printed, so callers cannot tell whether the clear succeeded.
			cache().delete();
		} catch ( IOException e ) {
			e.printStackTrace();
		}
	}

	public File getCacheFolder() {
		return mDiskCache.getDirectory();
	}

}
