/*
 * Adapts a list of Folder beans for a ListView with the view-holder pattern. A row is inflated
 * from list_item_folder only when no recycled view is given, and its two TextViews are cached in
 * the tag. Each call then fills them from the folder at that position.
 */
package cn.com.brasarix.multiscreen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.brasarix.multiscreen.bean.Folder;
import cn.com.brasarix.multiscreen.phone.R;

import java.util.ArrayList;

/**
 * Music folders: each row shows the folder's name and how many tracks it holds.
 */
public class FolderListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<Folder> folders;

	public FolderListAdapter(Context context, ArrayList<Folder> folders) {
		this.mInflater = LayoutInflater.from(context);
		this.folders = folders;
	}

	@Override
	public int getCount() {
		return folders.size();
	}

	@Override
	public Object getItem(int position) {
		return folders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row already carries its ViewHolder in the tag, so findViewById runs once per
		// inflated row, not once per bind.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_folder, null);
			holder = new ViewHolder();
			holder.tv_name = (TextView) convertView.findViewById(R.id.foldername);
			holder.tv_count = (TextView) convertView.findViewById(R.id.num_of_songs);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Folder folder = folders.get(position);
		holder.tv_name.setText(folder.getFolderName());
		// Integer.toString is needed because an int passed to setText would be taken as a string
		// resource id.
		holder.tv_count.setText(Integer.toString(folder.getNumOfTracks()));
		return convertView;
	}

	static class ViewHolder {
		TextView tv_name;
		TextView tv_count;
	}
}
