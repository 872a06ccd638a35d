/*
 * Feeds a Gallery with slide images. getView builds a fresh ImageView for each position, decodes
 * that position's file through ImagesFileUtil at 400 by 300, and sizes the view with
 * Gallery.LayoutParams. The item size is fixed once in the constructor, and count and items are
 * read from the list on every call.
 */
package cn.com.brasarix.multiscreen.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import cn.com.brasarix.multiscreen.util.DensityUtil;
import cn.com.brasarix.multiscreen.util.ImagesFileUtil;

import java.io.File;
import java.util.List;

/**
 * Slides of the running presentation for the cover flow: each file (a slide thumbnail, or the
 * loading picture until the slide arrives) is shown as a bitmap scaled down on decoding. The list
 * is the caller's; it calls notifyDataSetChanged after changing it.
 */
public class CoverImageAdapter extends BaseAdapter {
	/** Size the thumbnails are decoded at, in pixels. */
	private static final int DECODE_WIDTH = 400;
	private static final int DECODE_HEIGHT = 300;

	private Context mContext;
	private List<File> files;
	private int itemWidth;
	private int itemHeight;

	public CoverImageAdapter(Context context, List<File> files) {
		this.mContext = context;
		this.files = files;
		// The box size comes from DensityUtil.dip2px of 200 and 150, worked out once, so every
		// slide view gets the same box.
		DensityUtil densityUtil = new DensityUtil(context);
		this.itemWidth = densityUtil.dip2px(200);
		this.itemHeight = densityUtil.dip2px(150);
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused, so every bind decodes the file again; FIT_CENTER keeps the
		// decoded picture's aspect inside the fixed box.
		ImageView imageView = new ImageView(mContext);
		imageView.setImageBitmap(ImagesFileUtil.getBitmapFromFile(files.get(position),
				DECODE_WIDTH, DECODE_HEIGHT));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setLayoutParams(new Gallery.LayoutParams(itemWidth, itemHeight));
		return imageView;
	}
}
