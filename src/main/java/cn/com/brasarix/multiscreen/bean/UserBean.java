/*
 * Carries one discovery user between the wire, the UI and intents. The JSON constructor and
 * getData convert to and from a datagram's text. setIpAddress adds the sender's address, which the
 * JSON never holds, and the Parcelable members copy all four fields.
 */
package cn.com.brasarix.multiscreen.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user of the discovery protocol: the phone itself, or a PC server found on the LAN. Its data
 * is the JSON text {"user_name": name, "host_name": hostName, "port": port}. Two beans are equal
 * when they have the same IP address and port, so a server announcing itself twice is listed once.
 */
public class UserBean implements Parcelable {
	private String name;
	private String hostName;
	private int port;
	private String ipAddress;

	public UserBean(String name, String hostName) {
		this.name = name;
		this.hostName = hostName;
	}

	/**
	 * Reads the JSON text made by getData(); a missing "port" is 0.
	 * 
	 * @throws IllegalArgumentException if data is not such JSON text
	 */
	public UserBean(String data) {
		try {
			JSONObject o = new JSONObject(data);
			// getString throws for a missing user_name or host_name, which surfaces as
			// IllegalArgumentException; ipAddress stays null until setIpAddress.
			name = o.getString("user_name");
			hostName = o.getString("host_name");
			port = o.optInt("port", 0);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Reads in the exact order writeToParcel writes: name, hostName, port, ipAddress; changing one
	 * side alone garbles the bean.
	 */
	private UserBean(Parcel in) {
		name = in.readString();
		hostName = in.readString();
		port = in.readInt();
		ipAddress = in.readString();
	}

	public String getData() {
		JSONObject o = new JSONObject();
		try {
			o.put("user_name", name);
			o.put("host_name", hostName);
			o.put("port", port);
		} catch (JSONException e) {
			// The keys are constants and the values a string or an int, so this is not expected to
			// run.
			throw new IllegalStateException(e);
		}
		return o.toString();
	}

	public String getName() {
		return name;
	}

	public int getPort() {
		return port;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof UserBean)) {
			return false;
		}
		UserBean other = (UserBean) o;
		// Name and host name are left out, so a server that renames itself is still equal. Two
		// beans with null addresses and equal ports are equal.
		return port == other.port
				&& (ipAddress == null ? other.ipAddress == null : ipAddress.equals(other.ipAddress));
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals, as hashed collections need; example: a null
		// address and port 9000 give 9000.
		return 31 * (ipAddress == null ? 0 : ipAddress.hashCode()) + port;
	}

	@Override
	public String toString() {
		return "UserBean [name=" + name + ", hostName=" + hostName + ", ipAddress=" + ipAddress
				+ ", port=" + port + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(hostName);
		dest.writeInt(port);
		dest.writeString(ipAddress);
	}

	public static final Parcelable.Creator<UserBean> CREATOR = new Parcelable.Creator<UserBean>() {
		public UserBean createFromParcel(Parcel in) {
			return new UserBean(in);
		}

		public UserBean[] newArray(int size) {
			return new UserBean[size];
		}
	};
}
