/*
 * Replaces Robolectric's TabHost shadows with empty ones, so tab indicators reach the real
 * TabWidget.
 */
package cn.com.brasarix.multiscreen;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host part: Robolectric's own TabHost and TabSpec shadows keep the tabs to themselves and never
 * put the indicators into the TabWidget, as a device does. These shadows (no @Implementation
 * methods) let TabHost and TabSpec run the framework's real code. Registered in
 * robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/**
	 * Empty for the same reason, so TabSpec's framework code runs unchanged.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
