/*
 * All methods are static. init sets the two directories; the public put/get/delete calls pick one
 * of them and go through the synchronized file, write, read and delete helpers, which share one
 * class lock. Before init both directories are null, so puts return false and gets return null;
 * only getPersistedCache throws instead.
 */
package android.taobao.cache;

import android.app.Application;
import android.taobao.httpresponsecache.compat.Charsets;
import android.taobao.httpresponsecache.compat.MD5;
import android.taobao.httpresponsecache.compat.Strings;
import android.taobao.util.TaoLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Serializable objects on disk, one file per key (named by the key's MD5): temporary entries in
 * the app's cache dir, persisted ones in its files dir.
 */
public class Cache {
	private static final String TAG = "Cache";
	private static File tmpDir;
	private static File persistedDir;

	public static synchronized void init(Application app) {
		tmpDir = new File(app.getCacheDir(), "objcache");
		persistedDir = new File(app.getFilesDir(), "objcache");
	}

	public static boolean putTmpCache(String key, Object obj, Class<?> cls) {
		return write(tmpDir, key, obj);
	}

	public static <T> T getTmpObj(String key, Class<T> cls) {
		Object o = read(tmpDir, key);
		// A stored object of another class reads as null rather than causing a ClassCastException.
		return cls.isInstance(o) ? cls.cast(o) : null;
	}

	public static void deleteTmpCache(String key) {
		delete(tmpDir, key);
	}

	public static boolean putPersistedCache(String key, Object obj, Class<?> cls) {
		return write(persistedDir, key, obj);
	}

	public static <T> T getPersistedObj(String key, Class<T> cls) {
		Object o = read(persistedDir, key);
		return cls.isInstance(o) ? cls.cast(o) : null;
	}

	public static boolean putPersistedCache(String key, Object obj) {
		return write(persistedDir, key, obj);
	}

	public static void deletePersistedCache(String key) {
		delete(persistedDir, key);
	}

	/**
	 * @return the stored object, or null when missing or unreadable
	 * @throws IllegalAccessException before init
	 */
	public static Object getPersistedCache(String key) throws IllegalAccessException {
		if (persistedDir == null) {
			throw new IllegalAccessException("Cache not initialized");
		}
		return read(persistedDir, key);
	}

	private static File file(File dir, String key) {
		if (dir == null || key == null) {
			return null;
		}
		// The file name is the 32 lower-case hex digits of the key's UTF-8 MD5, so any key string
		// maps to a valid file name.
		return new File(dir, Strings.bytesToHexString(new MD5().digest(key.getBytes(Charsets.UTF_8)), false));
	}

	private static synchronized void delete(File dir, String key) {
		File f = file(dir, key);
		if (f != null) {
			f.delete();
		}
	}

	private static synchronized boolean write(File dir, String key, Object obj) {
		File f = file(dir, key);
		if (f == null || obj == null) {
			return false;
		}
		// Directories are made on every write, not in init, so a cache directory that was cleared
		// is created again.
		dir.mkdirs();
		try {
			// The object must be Serializable; otherwise writeObject throws and write returns
			// false.
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f));
			try {
				out.writeObject(obj);
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			TaoLog.Logw(TAG, "write " + key + " failed: " + e);
			// A partial file left by a failed write is removed so a later read doesn't meet a
			// broken stream.
			f.delete();
			return false;
		}
	}

	private static synchronized Object read(File dir, String key) {
		File f = file(dir, key);
		// A missing file is the ordinary miss and returns null without a log line.
		if (f == null || !f.exists()) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Any failure, such as a corrupt file or a class changed since it was written, gives
			// null, and the file stays on disk.
			TaoLog.Logw(TAG, "read " + key + " failed: " + e);
			return null;
		}
	}
}
