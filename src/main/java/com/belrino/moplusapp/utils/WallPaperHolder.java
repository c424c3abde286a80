/*
 * Keeps one shared wallpaper drawable chosen from a fixed table of eight drawable resources, and
 * persists the chosen index as a string through ShareManager. The constructor reads the saved
 * index (default "0") and decodes that picture scaled toward the screen size. Decoding takes two
 * passes: getBitmapFileWidthAndLength reads only the image bounds, and getBitmap uses them to pick
 * a sample size, decode in RGB_565 and scale to fit. setWallPaperIndex saves the new index,
 * decodes the new picture, notifies registered observers and then recycles the old bitmap.
 * getInstance(Context) must run first, because the no-argument getInstance returns null until it
 * has.
 */
package com.belrino.moplusapp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.tormerio.sync.Logger;
import com.belrino.moplusapp.R;
import com.belrino.tiger.utils.Utils;
import com.belrino.tiger.utils.WeakRefLinkedList;

import java.io.IOException;
import java.io.InputStream;

public class WallPaperHolder {
	private static final String SHARED_PERF_WALLPAPER_INDEX = "wallpaper_id";

	/**
	 * The persisted index is a position in this array, so valid indices are 0 to 7, and reordering
	 * the array changes which picture a saved setting shows.
	 */
	private static int[] WALL_PAPER_PICTURES = { R.drawable.monkey_android_wallpaper_bg1, R.drawable.monkey_android_wallpaper_bg2,
			R.drawable.monkey_android_wallpaper_bg3, R.drawable.monkey_android_wallpaper_bg4, R.drawable.monkey_android_wallpaper_bg5,
			R.drawable.monkey_android_wallpaper_bg6, R.drawable.monkey_android_wallpaper_bg7, R.drawable.monkey_android_wallpaper_bg8 };

	private static WallPaperHolder instance;

	public static WallPaperHolder getInstance() {
		return instance;
	}

	/**
	 * Synchronized so that concurrent first calls create only one holder; the Context from that
	 * first call is kept for all later decoding and preference access.
	 */
	public static synchronized WallPaperHolder getInstance(Context context) {
		if (instance == null) {
			instance = new WallPaperHolder(context);
		}
		return instance;
	}

	private Context context;

	public interface IWallPaperObserver {
		public void onWallPaperChanged();
	}

	private WeakRefLinkedList<IWallPaperObserver> observers;

	private BitmapDrawable wallPaperDrawable;
	private int wallPaperIndex;

	private WallPaperHolder(Context context) {
		this.context = context;

		observers = new WeakRefLinkedList<IWallPaperObserver>();

		ShareManager shareManager = new ShareManager(context);

		// The index is stored as a string and parsed back here; when the key is absent, the
		// default "0" selects the first picture.
		wallPaperIndex = Integer.parseInt(shareManager.getSharedString(SHARED_PERF_WALLPAPER_INDEX, "0"));
		wallPaperDrawable = createBitmapDrawable(WALL_PAPER_PICTURES[wallPaperIndex]);
	}

	/**
	 * The screen's pixel width and height from DisplayMetrics are the requested size, so each
	 * wallpaper is decoded no larger than needed to fit the display.
	 */
	private BitmapDrawable createBitmapDrawable(int wallPaperResId) {
		int[] wallPaperSize = getBitmapFileWidthAndLength(context, wallPaperResId);
		DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
		Bitmap wallPaperBitmap = getBitmap(context, wallPaperResId, wallPaperSize[0], wallPaperSize[1],
				displaymetrics.widthPixels, displaymetrics.heightPixels);
		BitmapDrawable wallPaperDrawable = new BitmapDrawable(context.getResources(), wallPaperBitmap);
		return wallPaperDrawable;
	}

	/**
	 * Returns {width, height} of the encoded image, or null if opening the resource throws
	 * SecurityException. With inJustDecodeBounds the decoder only fills outWidth and outHeight and
	 * allocates no pixels.
	 */
	private int[] getBitmapFileWidthAndLength(Context context, int photoId) {
		int[] result = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream is = null;
		try {
			is = context.getResources().openRawResource(photoId);
		} catch (SecurityException e) {
			e.printStackTrace();
			Logger.debug("getBitmapFileWidthAndLength(), openInputStream() failed, security exception happen");
			return result;
		}
		try {
			BitmapFactory.decodeStream(is, null, options);
		} finally {
			// Closing in finally releases the stream even if decoding throws.
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		result = new int[] { options.outWidth, options.outHeight };
		return result;
	}

	public synchronized void addObserver(IWallPaperObserver oberver) {
		observers.add(oberver);
	}

	public Bitmap getBitmap(Context context, int resId, int originFileWidth, int originFileHeight, int reqWidth,
			int reqHeight) {
		Logger.debug("getBitmap(), resId = " + resId + ", origin width = " + originFileWidth + ", origin height = "
				+ originFileHeight + ", req width = " + reqWidth + ", req height = " + reqHeight);
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The decoder shrinks the image by this sample factor while reading, so the full-size
		// pixels are never held in memory before the exact scaling below.
		options.inSampleSize = Utils.calculateInSampleSize(originFileWidth, originFileHeight, reqWidth, reqHeight);
		Logger.debug("getBitmap(), inSampleSize = " + options.inSampleSize);
		options.inJustDecodeBounds = false;
		options.inPurgeable = true;
		// RGB_565 stores two bytes per pixel and no alpha, half the memory of ARGB_8888.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream is = null;
		is = context.getResources().openRawResource(resId);
		try {
			bitmap = BitmapFactory.decodeStream(is, null, options);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// A null bitmap means the stream could not be decoded; callers then receive null instead
		// of a bitmap.
		if (bitmap == null) {
			Logger.debug("getBitmap(), BitmapFactory.decodeFile() failed");
			return null;
		}
		int newFileWidth = 0;
		int newFileHeight = 0;
		// The target size is computed from the original file size, not the sampled one, and keeps
		// its aspect ratio. Example: a 1080x1920 file on a 720x1280 screen is not wider than tall,
		// so width = 1080*1280/1920 = 720 and height = 1280. A 2000x1000 file gives height =
		// 1000*720/2000 = 360 and width = 720.
		if (originFileWidth > reqWidth || originFileHeight > reqHeight) {
			if (originFileWidth > originFileHeight) {
				newFileHeight = originFileHeight * reqWidth / originFileWidth;
				newFileWidth = reqWidth;
			} else {
				newFileWidth = originFileWidth * reqHeight / originFileHeight;
				newFileHeight = reqHeight;
			}
		} else {
			newFileWidth = originFileWidth;
			newFileHeight = originFileHeight;
		}
		Logger.debug("getBitmap(), new file width = " + newFileWidth + ", new file height = " + newFileHeight);
		Bitmap createdBitmap = null;
		try {
			createdBitmap = Bitmap.createScaledBitmap(bitmap, newFileWidth, newFileHeight, true);
			if (createdBitmap == null) {
				Logger.debug("getBitmap(), Bitmap.createScaledBitmap() failed");
				return null;
			}
			Logger.debug("getBitmap(), created image width = " + createdBitmap.getWidth() + ", height = "
					+ createdBitmap.getHeight());
		} finally {
			// The sampled intermediate is recycled unless createScaledBitmap returned that same
			// object, which it does when no resize is needed.
			if (bitmap != createdBitmap && bitmap != null) {
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		}
		return createdBitmap;
	}

	/**
	 * Only the current index reuses the cached drawable; any other index decodes a new, uncached
	 * drawable on each call.
	 */
	public BitmapDrawable getWallPaperDrawable(int index) {
		if (index == wallPaperIndex) {
			return wallPaperDrawable;
		} else {
			return createBitmapDrawable(WALL_PAPER_PICTURES[index]);
		}
	}

	public Drawable getWallPaperDrawable() {
		return wallPaperDrawable;
	}

	public int getWallPaperIndex() {
		return wallPaperIndex;
	}

	/**
	 * Synchronized with addObserver and removeObserver so the list does not change during
	 * iteration; null entries are skipped.
	 */
	private synchronized void notifyWallPaperChanged() {
		for (IWallPaperObserver oberver : observers) {
			if (oberver != null) {
				oberver.onWallPaperChanged();
			}
		}
	}

	public synchronized void removeObserver(IWallPaperObserver oberver) {
		observers.remove(oberver);
	}

	/**
	 * An unchanged index returns early, so there is no re-decode and no notification.
	 */
	public void setWallPaperIndex(int wallPaperIndex) {
		if (this.wallPaperIndex == wallPaperIndex) {
			return;
		}

		ShareManager shareManager = new ShareManager(context);
		shareManager.saveSharedString(SHARED_PERF_WALLPAPER_INDEX, String.valueOf(wallPaperIndex));
		BitmapDrawable oldDrawable = wallPaperDrawable;

		// The new drawable is in place before observers are notified, so getWallPaperDrawable()
		// returns the new picture during the callbacks; the old bitmap is recycled only after all
		// of them have run.
		this.wallPaperIndex = wallPaperIndex;
		wallPaperDrawable = createBitmapDrawable(WALL_PAPER_PICTURES[wallPaperIndex]);

		notifyWallPaperChanged();
		if (oldDrawable != null) {
			oldDrawable.getBitmap().recycle();
			oldDrawable.setCallback(null);
			System.gc();
		}
	}

}
