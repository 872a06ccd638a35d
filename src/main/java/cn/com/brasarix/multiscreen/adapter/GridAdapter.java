package cn.com.brasarix.multiscreen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.com.brasarix.multiscreen.bean.MyApp;
import cn.com.brasarix.multiscreen.phone.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of whiteboard pages. Each item's page image (its path, once the page has arrived) is
 * loaded by the shared ImageLoader; a page without a path shows a placeholder. Callers fill and
 * reorder mItems directly and then call notifyDataSetChanged.
 */
public class GridAdapter extends BaseAdapter {
	/**
	 * getCount and getView read this list live on every call, so rows reflect whatever it holds at
	 * the next refresh.
	 */
	public List<Item> mItems = new ArrayList<Item>();

	private LayoutInflater mInflater;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	/**
	 * One page: id is the page id (-1 = none yet), path the page image file (null until it
	 * arrives).
	 */
	public static class Item {
		public int id = -1;
		public String path;
	}

	public GridAdapter(Context context) {
		this.mInflater = LayoutInflater.from(context);
		// The context's application object must be MyApp, otherwise this cast throws
		// ClassCastException.
		this.imageLoader = ((MyApp) context.getApplicationContext()).getImageLoader();
		// Page files can be written again under the same path on a new sync, so nothing is kept
		// in the memory cache.
		this.options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_img)
				.showImageForEmptyUri(R.drawable.default_img)
				.showImageOnFail(R.drawable.default_img)
				.build();
	}

	@Override
	public int getCount() {
		return mItems.size();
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
		ImageView imageView;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.girdview_item, null);
			imageView = (ImageView) convertView.findViewById(R.id.imageview);
			// Only the ImageView is cached in the tag, since it is the only view bound per
			// position.
			convertView.setTag(imageView);
		} else {
			imageView = (ImageView) convertView.getTag();
		}
		String path = mItems.get(position).path;
		// A null uri makes the loader show the empty-uri placeholder.
		imageLoader.displayImage(path == null ? null : "file://" + path, imageView, options);
		return convertView;
	}

	/**
	 * Removes all pages and refreshes the grid.
	 */
	public void clear() {
		mItems.clear();
		notifyDataSetChanged();
	}

	/** Pauses image loading (while the grid scrolls). */
	public void pause() {
		imageLoader.pause();
	}

	/** Resumes paused image loading. */
	public void resume() {
		imageLoader.resume();
	}

	/** Stops all image loading tasks (leaving the screen). */
	public void stop() {
		imageLoader.stop();
	}
}
