/*
 * Lists image folders as rows showing a cover image, the folder name and the folder's image count.
 * Rows are recycled through a ViewTag kept in each view's tag. Cover images load asynchronously
 * through the ImageLoader held by MyApp, so the Application passed in must be a MyApp.
 */
package cn.com.brasarix.multiscreen.adapter;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.brasarix.multiscreen.bean.MyApp;
import cn.com.brasarix.multiscreen.phone.R;
import cn.com.brasarix.multiscreen.test.ImageDir;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ImageDirAdapter extends BaseAdapter {
	private List<ImageDir> dirList;
	private LayoutInflater inflater = null;
	
	private ImageLoader imageLoader;

	public ImageDirAdapter(Application application) {
		dirList = new ArrayList<ImageDir>();
		this.inflater = (LayoutInflater) application
				.getApplicationContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		
		imageLoader = ((MyApp)application).getImageLoader();
	}

	@Override
	public int getCount() {
		return dirList.size();
	}

	@Override
	public ImageDir getItem(int index) {
		return dirList.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewTag viewTag;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_dir, null);
			viewTag = new ViewTag();
			viewTag.imageView = (ImageView) convertView
					.findViewById(R.id.dir_image);
			viewTag.textView = (TextView) convertView.findViewById(R.id.dir_name);
			viewTag.tv_count = (TextView) convertView.findViewById(R.id.dir_count);
			convertView.setTag(viewTag);
		} else {
			viewTag = (ViewTag) convertView.getTag();
		}
		
		ImageDir imageDir = dirList.get(position);
		
		viewTag.textView.setText(imageDir.getName());
		// Converted to a string first, because setText with a plain int would be read as a
		// resource id.
		viewTag.tv_count.setText(Integer.toString(imageDir.getImageCount()));
		try {
			imageLoader.displayImage("file://" + imageDir.getFrontImage(),
					viewTag.imageView);
		} catch (Exception e) {
			Log.d("ImageDiradapter", "load error!", e);
		}
		return convertView;
	}
	
	class ViewTag {
		ImageView imageView;
		TextView textView;
		TextView tv_count;
	}
	
	/**
	 * Appends to the current folders instead of replacing them and does not call
	 * notifyDataSetChanged, so the caller has to trigger the refresh.
	 */
	public void addAll(List<ImageDir> dirList) {
		this.dirList.addAll(dirList);
	}

}
