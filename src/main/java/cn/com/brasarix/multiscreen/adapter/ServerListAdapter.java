/*
 * Lists discovered servers in recycled two-line rows from list_item. The view holder caches the
 * title and summary TextViews on first inflation. Each bind writes the UserBean's name into the
 * title and its IP address into the summary.
 */
package cn.com.brasarix.multiscreen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.brasarix.multiscreen.bean.UserBean;
import cn.com.brasarix.multiscreen.phone.R;

import java.util.List;

/**
 * Servers found on the LAN: each row shows the server's name and IP address. The list is the
 * caller's, so its changes show after notifyDataSetChanged. Blank placeholder rows (empty name
 * and IP) show as empty rows.
 */
public class ServerListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<UserBean> servers;

	public ServerListAdapter(Context context, List<UserBean> servers) {
		this.mInflater = LayoutInflater.from(context);
		this.servers = servers;
	}

	@Override
	public int getCount() {
		return servers.size();
	}

	@Override
	public Object getItem(int position) {
		return servers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item, null);
			holder = new ViewHolder();
			holder.tv_name = (TextView) convertView.findViewById(R.id.list_item_title);
			holder.tv_ip = (TextView) convertView.findViewById(R.id.list_item_summary);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The bean is read at bind time, so a server whose IP address is set later shows it after
		// the next refresh; a null name or address leaves that TextView empty.
		UserBean server = servers.get(position);
		holder.tv_name.setText(server.getName());
		holder.tv_ip.setText(server.getIpAddress());
		return convertView;
	}

	/**
	 * Holds the two views found once per inflated row.
	 */
	static class ViewHolder {
		TextView tv_name;
		TextView tv_ip;
	}
}
