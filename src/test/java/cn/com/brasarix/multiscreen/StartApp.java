/*
 * Finds the launcher activity that the manifest declares for this package through the package
 * manager. It opens that activity with the same launcher intent through Host and draws the
 * window's decor view into an ARGB_8888 bitmap. The bitmap is written as a PNG at full quality to
 * the path in system property screen, else target/screen.png. The absolute path is then printed.
 */
package cn.com.brasarix.multiscreen;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): opens the manifest's launcher screen under Robolectric with the real
 * resources, saves a PNG of it and prints its path. Not part of the test suite (no *Test name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host host = new Host();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(host.app.getPackageName());
		// get(0) takes the first match and throws when the manifest has no launcher activity for
		// the package.
		ResolveInfo info = host.app.getPackageManager().queryIntentActivities(launch, 0).get(0);
		launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		@SuppressWarnings("unchecked")
		Activity screen = host.open((Class<? extends Activity>) Class.forName(info.activityInfo.name), launch);
		host.pump();
		View decor = screen.getWindow().getDecorView();
		// createBitmap throws on a width or height of 0, so the decor must already have a size
		// here.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("screen", "target/screen.png")).getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: " + png);
	}
}
