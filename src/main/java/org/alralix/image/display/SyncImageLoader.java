/*
 * Loads images from URLs, local files or resources off the UI thread and hands each result or
 * error to an OnImageLoadListener through a Handler. URL loads check a 10-entry LRU hard cache,
 * then a soft-reference map that receives hard-cache evictions, then a disk cache under external
 * storage, and only then the network. Tasks on the three-thread pool block while lock() is in
 * force; unlock() or reLoadImage wakes them. After lock(), only list positions inside the
 * start/stop window set by setLoadLimit are loaded. The single instance comes from getInstance,
 * and its Handler posts to the looper of the thread that built it.
 */
package org.alralix.image.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.alralix.tools.AppLogger;
import org.alralix.tools.SDCardManagerTools;

public final class SyncImageLoader {
	private final String TAG = SyncImageLoader.class.getSimpleName();
	private static SyncImageLoader instance;
	private Object lock = new Object();
	private ExecutorService imageService;
	private static Context mContext;
	private static File file;
	/**
	 * Written on the caller's thread and read by pool threads, so it is volatile; each queued task
	 * checks it again after waking.
	 */
	private volatile boolean mAllowLoad = true;
	/**
	 * While true, every queued task loads whatever its position; lock() clears it and restore()
	 * sets it again.
	 */
	private boolean firstLoad = true;
	private int mStartLoadLimit = 0;
	private int mStopLoadLimit = 0;
	private Handler handler = new Handler();
	/**
	 * Soft references keyed by URL or path. Entries whose drawables were collected are removed by
	 * cleanCache through the reference queue, or by checkCache when it finds one.
	 */
	private Map<String, MySoftRerfence> imageCache = Collections.synchronizedMap(new HashMap<String, MySoftRerfence>());
	private ReferenceQueue<Drawable> queue;
	private static String path;

	private Map<String, Drawable> mHardDrawableCache;
	private int HARD_CACHE_CAPACITY = 10;
	private static SDCardManagerTools sdCardManager;

	private int defaultResid;
	private int defaultWidth;
	private int defaultHeight;

	private SyncImageLoader(Context context, String cachePath) {

		// LRU hard cache; evicted entries move into the soft reference cache. Both caches are
		// synchronized, as the three pool threads use them at once.
		mHardDrawableCache = Collections.synchronizedMap(new LinkedHashMap<String, Drawable>(
				HARD_CACHE_CAPACITY / 2, 0.75f, true) {

			@Override
			protected boolean removeEldestEntry(
					Map.Entry<String, Drawable> eldest) {
				// The entry that makes the size 11 pushes the least recently used drawable into
				// the soft map, which may still hand it out until it is collected.
				if (size() > HARD_CACHE_CAPACITY) {
					imageCache.put(eldest.getKey(), new MySoftRerfence(eldest
							.getValue(), queue, eldest.getKey()));
					return true;
				} else
					return false;
			}
		});

		// The disk cache directory is <external storage>/Android/data/<package>/<cachePath>.
		file = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator
				+ "Android/data/"
				+ context.getPackageName()
				+ File.separator + cachePath);
		mContext = context;
		if (!file.exists()) {
			file.mkdirs();
		}
		imageService = Executors.newFixedThreadPool(3);
		path = cachePath;
		queue = new ReferenceQueue<Drawable>();
		sdCardManager = SDCardManagerTools.getInstance();
	}

	private static synchronized void syncInit(Context context, String cachePath) {
		if (instance == null) {
			instance = new SyncImageLoader(context, cachePath);
		}
	}

	/**
	 * Once the instance exists, the context and cachePath of later calls are ignored.
	 */
	public static SyncImageLoader getInstance(Context context, String cachePath) {
		if (instance == null) {
			syncInit(context, cachePath);
		}
		return instance;
	}

	/**
	 * A reversed range is dropped and the previous window stays in force.
	 */
	public void setLoadLimit(int startLoadLimit, int stopLoadLimit) {
		if (startLoadLimit > stopLoadLimit) {
			return;
		}
		mStartLoadLimit = startLoadLimit;
		mStopLoadLimit = stopLoadLimit;

	}

	public void restore() {
		mAllowLoad = true;
		firstLoad = true;
	}

	public void lock() {
		mAllowLoad = false;
		firstLoad = false;
	}

	public void unlock() {
		mAllowLoad = true;
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * If the last visible position reaches the adapter count, it is clamped to count - 1; for
	 * count 10 and last visible 10, end becomes 9. unlock runs even if setLoadLimit dropped the
	 * range.
	 */
	public void reLoadImage(ListView mListView, BaseAdapter adapter) {
		int start = mListView.getFirstVisiblePosition();
		int end = mListView.getLastVisiblePosition();
		if (end >= adapter.getCount()) {
			end = adapter.getCount() - 1;
		}
		setLoadLimit(start, end);
		unlock();
	}

	public void reLoadImage(View warp, int itemHeight) {
		Rect r = new Rect();
		int top = warp.getTop();
		warp.getWindowVisibleDisplayFrame(r);
		int h = r.bottom - r.top;
		// Rows are counted from the view's top; with top 100, a frame from 0 to 1200 and
		// itemHeight 200, start is -100/200 = 0 and end is 1100/200 = 5.
		int start = (r.top - top) / itemHeight;
		int end = (r.bottom - top) / itemHeight;
		setLoadLimit(start, end);
		unlock();
	}

	/**
	 * Decodes a local file, not a URL, so only the soft map is checked before decoding; the hard
	 * cache is not read here.
	 */
	public void loadImageFromPath(final String path, final ImageView view,
			final int resId, final int width, final int height,
			final OnImageLoadListener listener, final int position) {
		Runnable run = new Runnable() {
			public void run() {
				synchronized (lock) {
					if (!mAllowLoad) {
						try {
							// Only one wait is made, and mAllowLoad is tested again below before
							// any work starts.
							lock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				if (mAllowLoad && firstLoad) {
					if (checkCache(path, listener, view))
						return;
					loadImage(1, path, listener, view, width, height, resId);
				}

				// When firstLoad already loaded the image, this second pass usually finds it in
				// the soft map and returns there.
				if (mAllowLoad && position <= mStopLoadLimit
						&& position >= mStartLoadLimit) {
					if (checkCache(path, listener, view))
						return;
					loadImage(1, path, listener, view, width, height, resId);
				}

			}
		};

		imageService.execute(run);
	}

	public void loadImageFromResource(final int resid, final int width,
			final int height, final ImageView view,
			final OnImageLoadListener listener) {
		// Each call starts its own thread, and the listener is invoked through the handler.
		new Thread(new Runnable() {
			public void run() {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeResource(mContext.getResources(), resid,
						options);
				int scale = 0;
				Bitmap mIcon1 = null;
				while (true) {
					if (options.outWidth >> scale <= width
							&& options.outHeight >> scale <= height) {
						options.inSampleSize = 1 << scale;
						options.inJustDecodeBounds = false;
						mIcon1 = BitmapFactory.decodeResource(
								mContext.getResources(), resid, options);
						break;
					}
					scale++;
				}

				final Drawable temp = new BitmapDrawable(mIcon1);
				// A failed decode leaves mIcon1 null, and then only onError is posted.
				if (mIcon1 == null) {
					handler.post(new Runnable() {
						public void run() {
							listener.onError(resid, view);
						}
					});
				} else {
					handler.post(new Runnable() {
						public void run() {
							listener.onImageLoad(temp, view);
						}
					});
				}
			}

		}).start();
	}

	public void loadImage(String imageUrl, OnImageLoadListener listener,
			ImageView view) {
		try {
			// The cast selects the public Integer-position overload, so the call is queued on the
			// pool; a plain int 0 would match the private type-0 loader and download on the
			// calling thread.
			loadImage((Integer) 0, imageUrl, listener, view, getDefaultResid(),
					getDefaultWidth(), getDefaultHeight());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadImage(int resid, String imageUrl,
			OnImageLoadListener listener, ImageView view) {
		try {
			loadImage((Integer) 0, imageUrl, listener, view, resid, getDefaultWidth(),
					getDefaultHeight());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadImageForListView(Integer position, String imageUrl,
			OnImageLoadListener listener, ImageView view) {
		loadImage(position, imageUrl, listener, view, getDefaultResid(),
				getDefaultWidth(), getDefaultHeight());
	}


	/**
	 * A null URL returns quietly, with no callback.
	 */
	public void loadImage(final Integer position, final String imageUrl,
			final OnImageLoadListener listener, final ImageView view,
			final int resid, final int width, final int height) {
		if (imageUrl == null)
			return;

		Runnable run = new Runnable() {
			public void run() {
				synchronized (lock) {
					if (!mAllowLoad) {
						try {
							lock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				if (mAllowLoad && firstLoad) {
					loadImage(imageUrl, position, listener, view, resid, width,
							height);
				}

				if (mAllowLoad && position <= mStopLoadLimit
						&& position >= mStartLoadLimit) {
					loadImage(imageUrl, position, listener, view, resid, width,
							height);
				}

			}
		};

		imageService.execute(run);
	}

	private void loadImage(final String imageUrl, final Integer position,
			final OnImageLoadListener listener, final ImageView view,
			final int resid, final int width, final int height) {
		// A hard-cache hit is moved to the most recent slot and posted without touching the soft
		// map or the disk.
		final Drawable hDrawable = mHardDrawableCache.get(imageUrl);
		if (hDrawable != null) {
			mHardDrawableCache.remove(imageUrl);
			mHardDrawableCache.put(imageUrl, hDrawable);
			handler.post(new Runnable() {
				public void run() {
					if (mAllowLoad) {
						listener.onImageLoad(hDrawable, view);
					}
				}
			});
			return;
		}

		if (checkCache(imageUrl, listener, view))
			return;

		// Type 0 means a network or disk-cache load. The private loader takes width, height and
		// resid in that order, which differs from the public overloads.
		loadImage(0, imageUrl, listener, view, width, height, resid);
	}

	private boolean checkCache(final String imageUrl,
			final OnImageLoadListener listener, final ImageView view) {
		if (imageCache.containsKey(imageUrl)) {
			MySoftRerfence softReference = imageCache.get(imageUrl);
			final Drawable d = softReference == null ? null : softReference.get();
			if (d != null) {
				handler.post(new Runnable() {
					public void run() {
						if (mAllowLoad) {
							listener.onImageLoad(d, view);
						}
					}
				});
				return true;
			} else {
				imageCache.remove(imageUrl);
			}
		}
		return false;
	}

	/**
	 * type 0 goes through loadImageFromUrl, and any other value decodes mImageUrl as a local file
	 * path. Each path ends in exactly one onImageLoad or onError post, and a success is also
	 * stored in both caches.
	 */
	private void loadImage(int type, final String mImageUrl,
			final OnImageLoadListener listener, final ImageView view,
			final int width, final int height, final int resid) {
		try {
			Drawable temp = null;
			if (type == 0) {
				temp = loadImageFromUrl(mImageUrl, width, height, listener,
						view);
			} else {
				Bitmap bitmap = loadImageFromLocal(width, height, resid,
						mImageUrl, listener, view);
				if (bitmap == null) {
					handler.post(new Runnable() {
						public void run() {
							listener.onError(resid, view);
						}
					});
					return;
				} else {
					temp = new BitmapDrawable(bitmap);
				}
			}

			final Drawable d = temp;
			if (d != null) {
				addCacheDrawable(d, mImageUrl);
				handler.post(new Runnable() {
					public void run() {
						// Results that arrive while loading is locked are dropped rather than
						// shown, but errors are always posted.
						if (mAllowLoad) {
							listener.onImageLoad(d, view);
						}
					}
				});
			} else {
				handler.post(new Runnable() {
					public void run() {
						listener.onError(resid, view);
					}
				});
			}
		} catch (IOException e) {
			handler.post(new Runnable() {
				public void run() {
					listener.onError(resid, view);
				}
			});
			if (AppLogger.getInstance() != null)
				AppLogger.getInstance().e(TAG, e.getMessage());
			e.printStackTrace();
		}
	}

	private Bitmap loadImageFromLocal(int width, int height, int resId,
			String path, OnImageLoadListener listener, ImageView view) {
		return decodeFile(new File(path), width, height);
	}

	/**
	 * The file is read twice: first a bounds-only pass to get its size, then a decode at the
	 * power-of-two sample size found between them. Any exception is logged and gives null.
	 */
	private Bitmap decodeFile(File f, int width, int height) {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(f);
			BitmapFactory.decodeStream(in, null, o);
			in.close();
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 0;
			while (true) {
				if ((width_tmp >> scale) <= width
						&& (height_tmp >> scale) <= height) {
					break;
				}
				scale++;
			}
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = 1 << scale;
			o2.inJustDecodeBounds = false;
			in = new FileInputStream(f);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
			in.close();
			return bitmap;
		} catch (Exception e) {
			Log.e(TAG, "hjh ==> ImageLoader  load failed!");
		}
		return null;
	}

	/**
	 * The disk cache is used only when external storage is mounted; otherwise the stream is
	 * decoded straight from the network. Download failures are thrown to the caller as
	 * IOException.
	 */
	public Drawable loadImageFromUrl(String url, int width, int height,
			OnImageLoadListener mListener, View view) throws IOException {
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			if (file == null) {
				File file1 = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ File.separator
						+ "Android/data/"
						+ mContext.getPackageName() + File.separator);
				if (!file1.exists()) {
					file1.mkdirs();
				}
				file = new File(file1, path);
			}

			// Called before every lookup with the cache directory; what it removes is decided by
			// SDCardManagerTools.
			sdCardManager.removeCache(file);
			// The cache file is named by MD5.getMD5(url), so each URL maps to one file in the
			// directory.
			File f = new File(file, MD5.getMD5(url));
			if (f.exists()) {
				FileInputStream fis = new FileInputStream(f);
				sdCardManager.updateFileTime(f);
				return decodeByteArray(fis, width, height, mListener, view);
			}

			// download into the disk cache, then decode from the cached file
			URL m = new URL(url);
			InputStream i = (InputStream) m.getContent();
			DataInputStream in = new DataInputStream(i);
			FileOutputStream out = new FileOutputStream(f);
			byte[] buffer = new byte[1024];
			int byteread = 0;

			try {
				while ((byteread = in.read(buffer)) != -1) {
					out.write(buffer, 0, byteread);
				}
			} finally {
				in.close();
				out.close();
				// A download cut short leaves no partial file in the disk cache.
				if (byteread != -1)
					f.delete();
			}
			// The second call finds the new file and decodes it through the exists branch.
			return loadImageFromUrl(url, width, height, mListener, view);
		} else {
			URL m = new URL(url);
			InputStream i = (InputStream) m.getContent();
			return decodeByteArray(i, width, height, mListener, view);
		}

	}

	/**
	 * Setting inDensity and inTargetDensity to the same value, with inScaled false, keeps density
	 * scaling from changing the size; only inSampleSize shrinks the image.
	 */
	private static Drawable getDrawable(InputStream stream, int width, int height) {
		TypedValue value = new TypedValue();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inTargetDensity = value.density;
		options.inDensity = value.density;
		options.inSampleSize = 1;
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		Drawable.createFromResourceStream(mContext.getResources(), value,
				stream, "src", options);

		int width_tmp = options.outWidth, height_tmp = options.outHeight;
		int scale = 0;
		while (true) {
			if ((width_tmp >> scale) <= width && (height_tmp >> scale) <= height) {
				break;
			}
			scale++;
		}
		options.inSampleSize = 1 << scale;
		options.inJustDecodeBounds = false;
		return Drawable.createFromResourceStream(mContext.getResources(),
				value, stream, "src", options);
	}

	/**
	 * Holds its key so that, once the drawable is collected and the reference is queued,
	 * cleanCache can find and remove the matching map entry.
	 */
	private class MySoftRerfence extends SoftReference<Drawable> {
		private String _key = "";

		public MySoftRerfence(Drawable r, ReferenceQueue<Drawable> q, String key) {
			super(r, q);
			_key = key;
		}
	}


	public interface OnImageLoadListener {
		public void onImageLoad(Drawable d, ImageView imageView);

		public void onError(int resId, ImageView imageView);

		public void callBackSize(int width, int height, View iView);
	}

	private void cleanCache() {
		MySoftRerfence ref = null;
		// Drains every queued reference without blocking.
		while ((ref = (MySoftRerfence) queue.poll()) != null) {
			imageCache.remove(ref._key);
		}
	}

	/**
	 * Empties only the soft map; the hard cache and the disk files stay, so hard-cached drawables
	 * remain strongly held.
	 */
	public void clearCache() {

		cleanCache();
		imageCache.clear();
		System.gc();
		System.runFinalization();

	}

	/**
	 * Removes the soft entry and deletes the disk file for that URL, but a hard-cache copy is
	 * still served.
	 */
	public boolean cleanSpecialUrl(Object key) {
		imageCache.remove(key);
		if (key == null)
			return false;
		File f = new File(file, MD5.getMD5((String) key));
		return f.delete();
	}

	/**
	 * The hard-cache put may evict the eldest entry into the soft map through removeEldestEntry.
	 */
	private void addCacheDrawable(Drawable drawable, String key) {
		cleanCache();
		MySoftRerfence softRerfence = new MySoftRerfence(drawable, queue, key);
		imageCache.put(key, softRerfence);
		mHardDrawableCache.put(key, drawable);
	}

	private Drawable decodeByteArray(InputStream stream, int width, int height,
			final OnImageLoadListener mListener, final View view) {
		try {
			// The whole stream is buffered into memory so that both decode passes can read the
			// same bytes.
			byte[] data = readStream(stream);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			final int imageWidth = options.outWidth, imageHeight = options.outHeight;
			// Reports the full, unscaled size before subsampling.
			handler.post(new Runnable() {
				public void run() {
					mListener.callBackSize(imageWidth, imageHeight, view);
				}
			});
			int scale = 0;
			while (true) {
				if ((imageWidth >> scale) <= width
						&& (imageHeight >> scale) <= height) {
					break;
				}
				scale++;
			}
			options.inSampleSize = 1 << scale;
			options.inJustDecodeBounds = false;
			// RGB_565 uses two bytes per pixel, half of ARGB_8888, and drops alpha.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inInputShareable = true;
			Bitmap bitmap2 = BitmapFactory.decodeByteArray(data, 0,
					data.length, options);
			return new BitmapDrawable(bitmap2);
		} catch (Exception e) {
			AppLogger l = AppLogger.getInstance();
			l.e(TAG, l.getErrorMsg(e));
		}
		// A null return makes the caller post onError.
		return null;
	}

	/**
	 * Reads to end of stream and closes the input stream as well as the buffer.
	 */
	public static byte[] readStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inStream.close();
		return outStream.toByteArray();
	}

	public int getDefaultResid() {
		return defaultResid;
	}

	public void setDefaultResid(int defaultResid) {
		this.defaultResid = defaultResid;
	}

	public int getDefaultWidth() {
		return defaultWidth;
	}

	public void setDefaultWidth(int defaultWidth) {
		this.defaultWidth = defaultWidth;
	}

	public int getDefaultHeight() {
		return defaultHeight;
	}

	public void setDefaultHeight(int defaultHeight) {
		this.defaultHeight = defaultHeight;
	}

}
