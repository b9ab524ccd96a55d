/*
 * Robolectric tests of SyncImageLoader against a local HTTP server: loading by URL through the
 * disk and memory caches, missing and cut downloads, locked list rows loading only inside the
 * visible range, local files and resources, cleared caches, and the disk-cache trim. The server
 * sends a 64x48 PNG for any path, 404 for paths starting /missing, half the image then a dropped
 * connection for /cut, and records each path so tests can count downloads. Loaded bitmaps come
 * back 32x24, the 64x48 image scaled to fit the 32x32 default size.
 */
package org.alralix.image.display;

import static org.alralix.async.framework.AsyncFrameworkTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.alralix.tools.SDCardManagerTools;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncImageLoaderTest {

	// The loader is a singleton made with the first test's context: its cache folder stays.
	private static SyncImageLoader loader;
	/**
	 * The loader's cache folder on external storage, where downloads are saved under their URL's
	 * MD5.
	 */
	private static File cacheDir;

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Synchronized because callbacks and checks may run on different threads.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Filled from the server's threads.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final SyncImageLoader.OnImageLoadListener listener = new SyncImageLoader.OnImageLoadListener() {
		@Override
		public void onImageLoad(Drawable d, ImageView imageView) {
			// Load callbacks must arrive on the main thread.
			assertSame(Looper.getMainLooper(), Looper.myLooper());
			Bitmap b = ((BitmapDrawable) d).getBitmap();
			events.add("load " + imageView.getTag() + " " + b.getWidth() + "x" + b.getHeight());
		}

		@Override
		public void onError(int resId, ImageView imageView) {
			events.add("error " + imageView.getTag() + " " + resId);
		}

		// Reported as 64x48 on a first load, and not when the image comes from memory.
		@Override
		public void callBackSize(int width, int height, View iView) {
			events.add("size " + iView.getTag() + " " + width + "x" + height);
		}
	};
	private HttpServer server;
	private String base;
	private byte[] png;

	@Before
	public void setUp() throws Exception {
		// The cache folder lives on external storage, so storage is marked mounted before each
		// test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Only the first test builds and sets up the loader; later tests reuse it.
		if (loader == null) {
			cacheDir = new File(Environment.getExternalStorageDirectory(), "Android/data/"
					+ context.getPackageName() + "/images");
			loader = SyncImageLoader.getInstance(context, "images");
			// 99 is the error resource reported when a call passes none.
			loader.setDefaultResid(99);
			loader.setDefaultWidth(32);
			loader.setDefaultHeight(32);
		}
		cacheDir.mkdirs();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		png = out.toByteArray();
		// Port 0 lets the system pick a free port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path);
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			if (path.startsWith("/missing")) {
				// -1 sends no body.
				exchange.sendResponseHeaders(404, -1);
			} else if (path.startsWith("/cut")) {
				// Half the image, then the connection drops.
				exchange.sendResponseHeaders(200, 0);
				// Half the bytes, so the image cannot decode.
				exchange.getResponseBody().write(png, 0, png.length / 2);
				exchange.getResponseBody().flush();
				throw new IOException("cut");
			} else {
				exchange.sendResponseHeaders(200, png.length);
				exchange.getResponseBody().write(png);
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		// The shared loader outlives each test, so it is unlocked and restored here.
		loader.unlock();
		loader.restore();
		server.stop(0);
	}

	private ImageView view(String tag) {
		ImageView view = new ImageView(context);
		view.setTag(tag);
		return view;
	}

	private void load(String path) throws InterruptedException {
		loader.loadImage(base + path, listener, view(path));
		// The first pass loads; the range pass for row 0 answers again from memory.
		waitFor(() -> Collections.frequency(events, "load " + path + " 32x24") == 2);
	}

	@Test
	public void urlImageLoadsOffThreadThroughDiskAndMemory() throws Exception {
		loader.loadImage(base + "/a.png", listener, view("a"));
		waitFor(() -> events.contains("load a 32x24"));
		assertTrue(events.contains("size a 64x48"));
		// The disk copy is named by the URL's MD5.
		assertTrue(new File(cacheDir, MD5.getMD5(base + "/a.png")).exists());

		// 7 is the error resource for this call.
		loader.loadImage(7, base + "/a.png", listener, view("again"));
		waitFor(() -> events.contains("load again 32x24"));
		assertFalse(events.contains("size again 64x48"));
		// The second load came from memory: no new request and no size event.
		assertEquals(Arrays.asList("/a.png"), requests);

		// 404s report the default 99, or the 7 passed in.
		loader.loadImage(base + "/missing.png", listener, view("gone"));
		loader.loadImage(7, base + "/missing2.png", listener, view("gone2"));
		waitFor(() -> events.contains("error gone 99") && events.contains("error gone2 7"));

		loader.loadImage(base + "/cut.png", listener, view("cut"));
		waitFor(() -> events.contains("error cut 99"));
		// A cut download leaves no cache file that a later load could serve.
		assertFalse(new File(cacheDir, MD5.getMD5(base + "/cut.png")).exists());
	}

	@Test
	public void lockedRowsLoadOnlyInsideTheVisibleRange() throws Exception {
		loader.lock();
		// While locked, rows queue and nothing is downloaded.
		loader.loadImageForListView(2, base + "/row2.png", listener, view("row2"));
		loader.loadImageForListView(9, base + "/row9.png", listener, view("row9"));
		// Gives any download time to start; none should.
		Thread.sleep(300);
		assertTrue(requests.isEmpty());

		// Rows 100 high in the default 470 high display: rows 0 to 4 show.
		loader.reLoadImage(new View(context), 100);
		waitFor(() -> events.contains("load row2 32x24"));
		Thread.sleep(200);
		// Row 9 lies outside the visible range, so only row 2 was fetched.
		assertEquals(Arrays.asList("/row2.png"), requests);
	}

	@Test
	public void localFilesAndResourcesDecodeToTheSizeAsked() throws Exception {
		File file = new File(context.getCacheDir(), "local.png");
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(png);
		}
		// 5 is the error resource for this call.
		loader.loadImageFromPath(file.getPath(), view("file"), 5, 32, 32, listener, 0);
		waitFor(() -> events.contains("load file 32x24"));
		// A missing file reports the 5 passed in.
		loader.loadImageFromPath(file.getPath() + ".none", view("none"), 5, 32, 32, listener, 0);
		waitFor(() -> events.contains("error none 5"));

		// ic_menu_add is 32x32 here: half of each side fits 16x16.
		loader.loadImageFromResource(android.R.drawable.ic_menu_add, 16, 16, view("res"), listener);
		waitFor(() -> events.contains("load res 16x16"));
	}

	@Test
	public void clearedCachesFetchTheImageAgain() throws Exception {
		load("/first.png");
		// Ten more images push the first out of the hard cache into the soft one.
		for (int i = 0; i < 10; i++) {
			load("/other" + i + ".png");
		}
		// After both calls neither memory nor disk holds /first.png.
		loader.clearCache();
		assertTrue(loader.cleanSpecialUrl(base + "/first.png"));
		assertFalse(new File(cacheDir, MD5.getMD5(base + "/first.png")).exists());

		// Cleared so load() counts only the events of this new load.
		events.clear();
		load("/first.png");
		// The image was downloaded a second time.
		assertEquals(2, Collections.frequency(requests, "/first.png"));
	}

	@Test
	public void diskCacheDropsOldestFilesOnlyOverItsLimit() throws Exception {
		File dir = new File(context.getCacheDir(), "trim");
		dir.mkdirs();
		long now = System.currentTimeMillis();
		// Ages in tens of seconds: f1 is oldest, then f2, then f0.
		int[] ages = { 1, 3, 2 };
		File[] files = new File[3];
		for (int i = 0; i < 3; i++) {
			files[i] = new File(dir, "f" + i);
			try (RandomAccessFile f = new RandomAccessFile(files[i], "rw")) {
				// Three 4 MB files make 12 MB, over the 10 MB cap.
				f.setLength(4 * 1024 * 1024);
			}
			files[i].setLastModified(now - 10000 * ages[i]);
		}
		SDCardManagerTools.getInstance().removeCache(dir);
		// Dropping only the oldest, f1, leaves 8 MB, under the cap.
		assertFalse(files[1].exists());
		assertTrue(files[0].exists() && files[2].exists());

		SDCardManagerTools.getInstance().removeCache(dir);
		// At 8 MB a second run deletes nothing.
		assertTrue(files[0].exists() && files[2].exists());
	}
}
