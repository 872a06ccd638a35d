package cn.com.brasarix.multiscreen.activity;

import android.support.v4.app.Fragment;

/**
 * Base class for fragments that can be cleared.
 */
public class BaseFragment extends Fragment {

	/**
	 * Does nothing here; subclasses may override it.
	 */
	public void onClear() {
	}

}
