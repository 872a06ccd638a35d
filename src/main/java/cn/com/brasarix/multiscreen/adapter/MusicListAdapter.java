/*
 * Lists audio entries with a name, an icon and a check box, and each Media's isSeleted flag holds
 * its selection. The list given to the constructor is kept by reference, so changes the caller
 * makes to it appear after a refresh. An entry whose display name is up, ignoring case, is drawn
 * as a navigation row with no check box. changeSelection, getSelectedSize, clearSelected and
 * getSelected toggle, count, reset and collect those flags.
 */
package cn.com.brasarix.multiscreen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.brasarix.multiscreen.bean.Audio;
import cn.com.brasarix.multiscreen.bean.Media;
import cn.com.brasarix.multiscreen.phone.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MusicListAdapter extends BaseAdapter {
	private LayoutInflater mLayoutInflater;
	private List<Media> listAudios;

	public MusicListAdapter(Context context, List<Media> list) {
		this.mLayoutInflater = LayoutInflater.from(context);
		this.listAudios = list;
	}

	@Override
	public int getCount() {
		return listAudios.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.list_item_audio, null);
			holder.music_names = (TextView) convertView
					.findViewById(R.id.musicname);
			holder.iv_album = (ImageView) convertView
					.findViewById(R.id.images_album);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.music_checkbox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		String file_name = listAudios.get(position).getDisplayName();
		holder.music_names.setText(file_name);
		// Both branches set the visibility and the icon, because a recycled row may last have
		// shown the other kind of entry.
		if(file_name.equalsIgnoreCase("up")) {
			holder.checkBox.setVisibility(View.INVISIBLE);
			holder.iv_album.setImageResource(R.drawable.file_type_up);
		} else {
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.iv_album.setImageResource(R.drawable.file_type_audio);
		}
		// Set on every bind, so a recycled row's check box shows this entry's flag and not the
		// previous one's.
		holder.checkBox.setChecked(listAudios.get(position).isSeleted);

		return convertView;
	}

	public final class ViewHolder {
		public TextView music_names;
		public ImageView iv_album;
		public CheckBox checkBox;
	}
	
	/**
	 * The view must be this position's row from getView, because its tag is read as a ViewHolder;
	 * only that row's check box is updated, with no full refresh.
	 */
	public void changeSelection(View view, int position) {  
		Media mediaEntity = listAudios.get(position);
		mediaEntity.isSeleted = !mediaEntity.isSeleted;
		ViewHolder viewHolder = (ViewHolder) view.getTag();
        viewHolder.checkBox.setChecked(mediaEntity.isSeleted);
    }
	
	/**
	 * 得到所选中的文件数量
	 */
	public int getSelectedSize() {
		int size = 0;
		for (Media aData : listAudios) {
			if (aData.isSeleted) {
				size++;
			}
		}
		return size;
	}
	
	public void clearSelected() {
		Iterator<Media> it = listAudios.iterator();
		while (it.hasNext()) {
			Media mediaEntity = it.next();
			mediaEntity.isSeleted = false;
		}

		notifyDataSetChanged();
	}
	
	/**
	 * 得到所选中的文件
	 */
	public ArrayList<Audio> getSelected() {
		ArrayList<Audio> selected = new ArrayList<Audio>();
		for (Media mediaEntity : listAudios) {
			if (mediaEntity.isSeleted)
				selected.add((Audio) mediaEntity);
		}
		
		return selected;
	}
}
