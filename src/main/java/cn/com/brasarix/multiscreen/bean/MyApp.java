/*
 * Holds process-wide state on the Application object, which lives as long as the process. Its
 * plain fields have getters and setters that screens and services read and write. It also owns one
 * ImageLoader, set up in onCreate, that the adapters share.
 */
package cn.com.brasarix.multiscreen.bean;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Build;

import cn.com.brasarix.multiscreen.adapter.GridAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Application state shared by the screens and services: login state, the server logged in to
 * and its password, the whiteboard pages shown in ShowBtxActivity, the screen size and the image
 * loader of the local image lists.
 */
public class MyApp extends Application {
	private boolean isLogin;
	private UserBean user;
	private String password;
	private boolean isDialogShow;
	/** 1 login from the server list, 2 login by QR code. */
	private int loginType;
	private int position;
	/**
	 * Starts as an empty list; setmItems replaces the reference, so holders of the old list do not
	 * see later changes.
	 */
	private List<GridAdapter.Item> mItems = new ArrayList<GridAdapter.Item>();
	private int mHeight;
	private int mWidth;
	private ImageLoader imageLoader;

	@Override
	public void onCreate() {
		super.onCreate();
		// local file:// images: kept in memory only, decoded at the size of their view
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(false)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		// These options become the loader's defaults; a caller passing its own
		// DisplayImageOptions, as GridAdapter does, uses those instead for that call.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(options)
				.build();
		imageLoader = ImageLoader.getInstance();
		// init must run before any displayImage call, and Application.onCreate runs before any
		// activity or service is created, so getImageLoader is ready for them.
		imageLoader.init(config);
	}

	/**
	 * The phone's name: brand and model.
	 */
	public String getHostName() {
		// Example: brand X and model Y give "X Y".
		return Build.BRAND + " " + Build.MODEL;
	}

	public boolean isLogin() {
		return isLogin;
	}

	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}

	/**
	 * The server logged in to last.
	 */
	public void setUser(UserBean user) {
		this.user = user;
	}

	public UserBean getUserBean() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Whether the connection-lost dialog (AlertActivity) is showing or was dismissed by exit.
	 */
	public boolean isDialogShow() {
		return isDialogShow;
	}

	public void setDialogShow(boolean isDialogShow) {
		this.isDialogShow = isDialogShow;
	}

	public int getLoginType() {
		return loginType;
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	/**
	 * The whiteboard page shown last.
	 */
	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * The whiteboard pages.
	 */
	public List<GridAdapter.Item> getmItems() {
		return mItems;
	}

	public void setmItems(List<GridAdapter.Item> mItems) {
		this.mItems = mItems;
	}

	public void setmHeight(int mHeight) {
		this.mHeight = mHeight;
	}

	public void setmWidth(int mWidth) {
		this.mWidth = mWidth;
	}

	/**
	 * Empties the image loader's memory and disk caches.
	 */
	public void clearCache() {
		imageLoader.clearMemoryCache();
		imageLoader.clearDiskCache();
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}
}
