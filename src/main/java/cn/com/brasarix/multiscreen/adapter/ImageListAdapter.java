package cn.com.brasarix.multiscreen.adapter;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.com.brasarix.multiscreen.bean.MyApp;
import cn.com.brasarix.multiscreen.phone.R;
import cn.com.brasarix.multiscreen.test.ImageItem;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Iterator;

public class ImageListAdapter extends BaseAdapter {
	private ArrayList<ImageItem> data;
	private LayoutInflater inflater = null;
	
	private ImageLoader imageLoader;


	public ImageListAdapter(Application application) {
		data = new ArrayList<ImageItem>();
		this.inflater = (LayoutInflater) application.getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		imageLoader = ((MyApp)application).getImageLoader();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public ImageItem getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * 得到所选中的图片
	 */
	public ArrayList<ImageItem> getSelected() {
		ArrayList<ImageItem> selected = new ArrayList<ImageItem>();
		for (ImageItem mediaEntity : data) {
			if (mediaEntity.isSeleted)
				selected.add(mediaEntity);
		}
		return selected;
	}
	
	/**
	 * The view must be the row that getView built for this position, because its tag is read as a
	 * ViewTag; updating that mark directly avoids rebuilding the whole grid.
	 */
	public void changeSelection(View view, int position) {  
		ImageItem mediaEntity = data.get(position);
		mediaEntity.isSeleted = !mediaEntity.isSeleted;
        ViewTag viewTag = (ViewTag) view.getTag();
        viewTag.imgQueueMultiSelected.setSelected(mediaEntity.isSeleted);
    }

	/**
	 * 得到所选中的图片数量
	 */
	public int getSelectedSize() {
		int size = 0;
		for (ImageItem aData : data) {
			if (aData.isSeleted) {
				size++;
			}
		}
		return size;
	}
	
	public void addAll(ArrayList<ImageItem> fileList) {
		// Clearing first makes this a replace, so any selections on the previous items go with
		// them.
		data.clear();
		data.addAll(fileList);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewTag viewTag;
		if (view == null) {
			viewTag = new ViewTag();
			view = inflater.inflate(R.layout.list_item_image, null);
			viewTag.imgQueue = (ImageView) view.findViewById(R.id.imgQueue);
			viewTag.imgQueueMultiSelected = (ImageView) view
					.findViewById(R.id.imgQueueMultiSelected);
			viewTag.imgQueueMultiSelected.setVisibility(View.VISIBLE);
			view.setTag(viewTag);
		} else {
			viewTag = (ViewTag) view.getTag();
		}
		viewTag.imgQueueMultiSelected.setSelected(data.get(position).isSeleted);
		viewTag.imgQueue.setTag(position);
		String imgPath = data.get(position).getSdcardPath();
		
		// Both branches set visibility because a recycled row may last have shown either position
		// 0 or another item.
		if(position == 0){
			// the first item shows no selection mark
			viewTag.imgQueueMultiSelected.setVisibility(View.INVISIBLE);
		} else{
			viewTag.imgQueueMultiSelected.setVisibility(View.VISIBLE);
		}
		
		try {
			imageLoader.displayImage("file://" + imgPath,viewTag.imgQueue);
		} catch (Exception e) {
			Log.d("ChooseImageAdapter", "load error!", e);
		}
		return view;
	}
	
	/**
	 * Resets every flag, then refreshes so all visible marks are redrawn as unselected.
	 */
	public void clearSelected() {
		Iterator<ImageItem> it = data.iterator();
		while (it.hasNext()) {
			ImageItem mediaEntity = it.next();
			mediaEntity.isSeleted = false;
		}

		notifyDataSetChanged();
	}

	class ViewTag {
		ImageView imgQueue;
		ImageView imgQueueMultiSelected;
	}

}
