/*
 * Finds the launcher activity through the package manager, builds it with Robolectric and draws
 * its window into a PNG; ROMSettingsTest calls start() after writing its files so the activity
 * reads them during setup.
 */
package net.dranenex.ROMSettings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

// Starts the app under Robolectric as the launcher does, and writes its screen to
// target/screen.png: mvn -B test -Dtest=Launch
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launch {

	// Opent de activity van het launcher intent
	static Activity start() throws Exception {
		// Null when the package declares no launcher activity, and then the next statement throws.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("net.dranenex.ROMSettings");
		// setup() takes the activity through create, start, resume and visible, so its views are
		// laid out when it returns.
		return Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class), intent).setup().get();
	}

	@Test
	public void launch() throws Exception {
		View screen = start().getWindow().getDecorView();
		// Skips drawable state animations so the picture shows final states.
		screen.jumpDrawablesToCurrentState();
		shadowOf(Looper.getMainLooper()).idle();
		// createBitmap throws if the view was never laid out and has zero size.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(),
				screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: " + png.getAbsolutePath());
	}
}
