/*
 * Lists scanned Wi-Fi networks and lets the user join one. getView names each row by decoding its
 * SSID suffix. It picks one of three states by comparing the SSID with the phone's current network
 * and with mConnectingSSID, and attaches a click listener that adds and enables a configuration
 * built by WifiAdmin. The click records mConnectingSSID and refreshes, so the tapped row shows
 * progress until a later refresh finds the phone on that network.
 */
package cn.com.brasarix.multiscreen.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.brasarix.multiscreen.activity.CreateHotspotActivity;
import cn.com.brasarix.multiscreen.phone.R;
import cn.com.brasarix.multiscreen.util.WifiAdmin;

import java.util.List;

/**
 * Share networks (SSID "JLMS-" + Base64 of the owner's nickname) found by the scan. A row shows
 * the owner's name and whether the phone is connected to that network, connecting to it, or can
 * connect; tapping a row joins its network with the shared password.
 */
public class WTAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private WifiAdmin mWifiAdmin;
	private List<ScanResult> mList;
	/** SSID of the network joined last from this list, shown as connecting until connected. */
	private String mConnectingSSID;

	public WTAdapter(Context context, List<ScanResult> list) {
		this.mInflater = LayoutInflater.from(context);
		this.mWifiAdmin = WifiAdmin.getInstance(context);
		this.mList = list;
	}

	/**
	 * Only swaps the list; notifyDataSetChanged is still needed for the rows to change.
	 */
	public void setData(List<ScanResult> list) {
		this.mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.wtitem, null);
			holder = new ViewHolder();
			holder.tv_name = (TextView) convertView.findViewById(R.id.name_text_wtitem);
			holder.tv_connect = (TextView) convertView.findViewById(R.id.connect_text_wtitem);
			holder.pb_connecting = (ProgressBar) convertView
					.findViewById(R.id.connecting_progressBar_wtitem);
			holder.iv_connected = (ImageView) convertView
					.findViewById(R.id.connect_ok_image_wtitem);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Final so the listener created below captures this bind's SSID, not that of the row the
		// view was recycled from.
		final String ssid = mList.get(position).SSID;
		holder.tv_name.setText(getDisplayName(ssid));

		// WifiInfo gives the SSID of the current network in double quotes (older systems without).
		String current = mWifiAdmin.getSSID();
		// For a scanned SSID X, a current value of X with or without quotes counts. This branch is
		// tested first, so a connected row stops showing progress even while mConnectingSSID still
		// holds X.
		if (current.equals("\"" + ssid + "\"") || current.equals(ssid)) {
			holder.tv_connect.setVisibility(View.GONE);
			holder.pb_connecting.setVisibility(View.GONE);
			holder.iv_connected.setVisibility(View.VISIBLE);
		} else if (ssid.equals(mConnectingSSID)) {
			holder.tv_connect.setVisibility(View.GONE);
			holder.pb_connecting.setVisibility(View.VISIBLE);
			holder.iv_connected.setVisibility(View.GONE);
		} else {
			holder.tv_connect.setVisibility(View.VISIBLE);
			holder.pb_connecting.setVisibility(View.GONE);
			holder.iv_connected.setVisibility(View.GONE);
		}

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WifiConfiguration config = mWifiAdmin.createWifiInfo(ssid,
						CreateHotspotActivity.WIFI_AP_PASSWORD, 0, "wt");
				int netId = mWifiAdmin.mWifiManager.addNetwork(config);
				// Passing true disables the other configured networks, so the system tries to join
				// this one.
				mWifiAdmin.mWifiManager.enableNetwork(netId, true);
				mConnectingSSID = ssid;
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

	/**
	 * The owner's nickname decoded from the SSID; the SSID itself when its suffix is not Base64
	 * (for example cut short by the system's 32-byte limit).
	 */
	private String getDisplayName(String ssid) {
		try {
			// The header's length is skipped so only the text after it is decoded; a suffix that
			// is not Base64 makes decode throw and the raw SSID is shown.
			return new String(Base64.decode(
					ssid.substring(CreateHotspotActivity.WIFI_AP_HEADER.length()),
					Base64.DEFAULT));
		} catch (IllegalArgumentException e) {
			return ssid;
		}
	}

	static class ViewHolder {
		TextView tv_name;
		TextView tv_connect;
		ProgressBar pb_connecting;
		ImageView iv_connected;
	}
}
