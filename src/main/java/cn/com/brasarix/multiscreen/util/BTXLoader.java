/*
 * AsyncTaskLoader that collects the page image paths off the main thread. onStartLoading forces a
 * new load every time the loader starts, since no result is cached.
 */
package cn.com.brasarix.multiscreen.util;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import cn.com.brasarix.multiscreen.adapter.GridAdapter;
import cn.com.brasarix.multiscreen.bean.MyApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the image paths of the whiteboard pages held in MyApp.getmItems(), in their order,
 * skipping items without a page (id -1), the same rule BTXViewFra applies on "jlrefresh".
 */
public class BTXLoader extends AsyncTaskLoader<List<String>> {

	public BTXLoader(Context context) {
		super(context);
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	public List<String> loadInBackground() {
		// The application object must be MyApp, or the cast throws.
		MyApp app = (MyApp) getContext().getApplicationContext();
		List<String> paths = new ArrayList<String>();
		// As in BTXViewFra's receiver: if reading fails part way through, the paths collected so
		// far are kept.
		try {
			for (GridAdapter.Item item : app.getmItems()) {
				// Example: items with ids 3, -1 and 5 give the paths of the first and third only.
				if (item.id != -1) {
					paths.add(item.path);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return paths;
	}
}
