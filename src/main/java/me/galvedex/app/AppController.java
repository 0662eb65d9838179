package me.galvedex.app;

import android.app.Application;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The application: holds the one Volley request queue and image loader the screens share.
 */
public class AppController extends Application {

	public static final String TAG = AppController.class.getSimpleName();

	private static AppController mInstance;

	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
	}

	public static synchronized AppController getInstance() {
		return mInstance;
	}

	/**
	 * Built on first use. The rewriter only changes where the HTTP request goes, so cache keys
	 * stay the URLs the code gives.
	 */
	public synchronized RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			HurlStack stack = new HurlStack(new HurlStack.UrlRewriter() {
				@Override
				public String rewriteUrl(String originalUrl) {
					return rewrite(originalUrl);
				}
			});
			mRequestQueue = new RequestQueue(new DiskBasedCache(new File(
					getCacheDir(), "volley")), new BasicNetwork(stack));
			mRequestQueue.start();
		}
		return mRequestQueue;
	}

	public synchronized ImageLoader getImageLoader() {
		if (mImageLoader == null) {
			mImageLoader = new ImageLoader(getRequestQueue(), new BitmapCache());
		}
		return mImageLoader;
	}

	public <T> void addToRequestQueue(Request<T> req) {
		req.setTag(TAG);
		getRequestQueue().add(req);
	}

	/**
	 * Puts the scheme and host (and port) of the galvedex.api setting in place of the URL's own,
	 * keeping its path and query exactly. The setting is read on each request.
	 */
	static String rewrite(String url) {
		String api = System.getProperty("galvedex.api");
		if (api == null) {
			return url;
		}
		try {
			return api + new URL(url).getFile();
		} catch (MalformedURLException e) {
			return url;
		}
	}

	/**
	 * In-memory bitmap cache for the image loader, sized in kilobytes to an eighth of the heap.
	 */
	private static class BitmapCache extends LruCache<String, Bitmap> implements
			ImageLoader.ImageCache {

		BitmapCache() {
			super((int) Math.max(1024, Runtime.getRuntime().maxMemory() / 1024 / 8));
		}

		@Override
		protected int sizeOf(String key, Bitmap value) {
			return Math.max(1, value.getByteCount() / 1024);
		}

		@Override
		public Bitmap getBitmap(String url) {
			return get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			put(url, bitmap);
		}
	}
}
