/*
 * Stand-in for com.lidroid.xutils.BitmapUtils of xUtils 2, which no registry reachable here serves.
 * Only the members the app calls. display() decodes the image file on the calling thread and keeps
 * the bitmap in a memory cache keyed by path; there is no disk cache, so clearCache equals
 * clearMemoryCache.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

public class BitmapUtils {

	private final HashMap<String, Bitmap> mMemoryCache = new HashMap<String, Bitmap>();

	public BitmapUtils(Context context) {
	}

	/** Shows the image file at uri in the ImageView; a file that cannot be read leaves it as it is. */
	public void display(ImageView container, String uri) {
		Bitmap bitmap;
		synchronized (mMemoryCache) {
			bitmap = mMemoryCache.get(uri);
			if (bitmap == null) {
				bitmap = decodeFile(uri);
				if (bitmap == null) {
					return;
				}
				mMemoryCache.put(uri, bitmap);
			}
		}
		container.setImageBitmap(bitmap);
	}

	private static Bitmap decodeFile(String path) {
		try (FileInputStream in = new FileInputStream(path)) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
	}

	public void clearCache() {
		clearMemoryCache();
	}

	public void clearMemoryCache() {
		synchronized (mMemoryCache) {
			mMemoryCache.clear();
		}
	}

	public void clearCache(String uri) {
		clearMemoryCache(uri);
	}

	public void clearMemoryCache(String uri) {
		synchronized (mMemoryCache) {
			mMemoryCache.remove(uri);
		}
	}
}
