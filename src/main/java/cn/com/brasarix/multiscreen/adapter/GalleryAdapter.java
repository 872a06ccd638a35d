/*
 * Turns a list of image file paths into full-size Gallery items: setData stores the list, and
 * getView asks createImageView to build a new MyImageView for each position. createImageView
 * decodes the file through ImagesFileUtil with 450 and 600. If the path is null, or decoding
 * yields nothing, it falls back to loading.png in the app's files directory. It stores each
 * decoded bitmap in imageCache under its path, and on screens denser than DENSITY_HIGH it shows a
 * copy enlarged 1.6 times.
 */
package cn.com.brasarix.multiscreen.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import cn.com.brasarix.multiscreen.bean.MyApp;
import cn.com.brasarix.multiscreen.ui.MyImageView;
import cn.com.brasarix.multiscreen.util.ImagesFileUtil;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;

/**
 * Shows each path in mItems as a Gallery item. Decoded bitmaps are cached by file path behind soft
 * references, so the GC may reclaim them.
 */
public class GalleryAdapter extends BaseAdapter {

	private List<String> mItems;
	private Context context;

	/**
	 * Read once in the constructor from the default display; createImageView compares it with
	 * DENSITY_HIGH (240) to decide whether to enlarge the bitmap.
	 */
	private int densityDpi;

	// 用来保存已经加的图片， 防止内存过大
	public HashMap<String, SoftReference<Bitmap>> imageCache = null;

	private MyApp app;

	public GalleryAdapter(Context context) {
		this.context = context;
		WindowManager windowManager = (WindowManager) this.context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metric = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metric);
		densityDpi = metric.densityDpi;
		imageCache = new HashMap<String, SoftReference<Bitmap>>();
		app = (MyApp) context.getApplicationContext();
	}

	public void setData(List<String> items) {
		this.mItems = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Returns 0 until setData has been called, so the Gallery shows nothing instead of
		// touching the null list.
		return mItems != null ? mItems.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyImageView imageView = createImageView(position);
		imageView.setLayoutParams(new Gallery.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		((BitmapDrawable) imageView.getDrawable()).setAntiAlias(true);
		return imageView;
	}

	public MyImageView createImageView(int position) {
		String path = mItems.get(position);
		String loadingPath = context.getFilesDir().getAbsolutePath()
				+ "/loading.png";
		if (path == null) {
			path = loadingPath;
		}
		File file = new File(path);
		SoftReference<Bitmap> cachedRef = null;

		// 如果当前图片没有被选中的情况下, 在缓存里面去找是否存在
		Bitmap originalImage = null;
		// For the position that app.getPosition() returns, the cache lookup is skipped and
		// cachedRef stays null, so that image is decoded again and its cache entry replaced.
		if (position != app.getPosition()) {
			cachedRef = imageCache.get(file.getPath());
		}
		if (cachedRef == null) {
			originalImage = ImagesFileUtil.getBitmapFromFile(new File(path), 450,
					600);
			if (originalImage == null) {
				originalImage = ImagesFileUtil.getBitmapFromFile(new File(
						loadingPath), 450, 600);
			}
			// The key is the resolved path, so a null entry is cached under the loading.png path,
			// and a failed decode caches the loading bitmap under the original path.
			imageCache.put(file.getPath(), new SoftReference<Bitmap>(
					originalImage));
		} else {
			originalImage = cachedRef.get();
		}

		// 缓存中的图片已被回收时重新加载
		if (originalImage == null) {
			// A soft reference that the GC has cleared returns null from get(), so the image is
			// decoded again here and put back in the cache.
			originalImage = ImagesFileUtil.getBitmapFromFile(new File(path), 450,
					600);
			if (originalImage == null) {
				originalImage = ImagesFileUtil.getBitmapFromFile(new File(
						loadingPath), 450, 600);
			}
			imageCache.put(file.getPath(), new SoftReference<Bitmap>(
					originalImage));
		}
		int width = originalImage.getWidth();
		int height = originalImage.getHeight();
		MyImageView imageView = new MyImageView(context);
		
		if(this.densityDpi > DisplayMetrics.DENSITY_HIGH) {
			// Create a Matrix
			Matrix matrix = new Matrix();
			// Example: a 300 by 400 bitmap comes out as 480 by 640, and the false flag passed
			// below turns off filtering while scaling.
			matrix.preScale(1.6f, 1.6f);
			
			Bitmap scaledImage = Bitmap.createBitmap(originalImage, 0, 0, width, height, matrix, false);
			imageView.setImageBitmap(scaledImage);
		} else {
			imageView.setImageBitmap(originalImage);
		}
		return imageView;
	}
	
}
