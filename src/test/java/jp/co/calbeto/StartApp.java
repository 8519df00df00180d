/*
 * Runs the app in Robolectric up to the screen Screens.follow reaches and prints what is there. It
 * asserts nothing, so it fails only if launching, drawing or writing the PNG throws.
 */
package jp.co.calbeto;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: launches the app in Robolectric, prints the texts of the screen
 * and dialog it reaches, and saves a PNG of the screen under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity screen = Screens.follow(Screens.launch());
		// The condition is already true, so any effect of this call comes from waitUntil itself,
		// not from waiting on the app.
		Screens.waitUntil(() -> true);
		View root = screen.getWindow().getDecorView();
		System.out.println("== screen: " + screen.getClass().getSimpleName());
		Screens.texts(root).forEach(t -> System.out.println("  " + t));
		AlertDialog dialog = Screens.dialog();
		if (dialog != null) {
			System.out.println("== dialog");
			Screens.texts(dialog.getWindow().getDecorView()).forEach(t -> System.out.println("  " + t));
		}
		// The bitmap takes the decor view's laid-out size. createBitmap throws if that width or
		// height is zero. The NATIVE graphics mode on the class makes draw paint real pixels.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// This relative path resolves against the working directory, and opening the stream fails
		// if target/ does not exist.
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== saved " + png.getAbsolutePath());
	}
}
