/*
 * Exercises helper classes on Robolectric with native graphics, so drawn and decoded bitmaps have
 * real pixels and sizes. It covers FileIO and AppImage storage, BitmapUtil and AppImage scaling,
 * EXIF rotation, SwitchView drawing, HorScrollView dragging and TapLimiter. Before each test,
 * storageHasRoom registers StatFs figures for the data directory, so any free-space query there
 * sees blocks available. Each test builds its own helpers on the application context.
 */
package org.zenbeno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import jp.co.calbeto.app.AppImage;
import jp.co.calbeto.view.HorScrollView;
import org.zenbeno.android.io.FileIO;
import org.zenbeno.android.util.BitmapUtil;
import org.zenbeno.android.util.TapLimiter;
import org.zenbeno.android.view.SwitchView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpersTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void storageHasRoom() {
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
	}

	/**
	 * Encodes a blank ARGB bitmap of the given size as PNG bytes, so the image helpers get real
	 * encoded input with known dimensions.
	 */
	private static byte[] png(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void filesImagesAndViewsWorkAsTheReadmeUsesThem() {
		FileIO io = new FileIO(context);
		io.write("note", "first\nsecond");
		// readString drops line breaks: "first\nsecond" reads back joined. A missing file gives an
		// empty string from readString but null from readByteArray.
		assertEquals("firstsecond", io.readString("note"));
		assertEquals("", io.readString("missing"));
		assertNull(io.readByteArray("missing"));

		AppImage.write(context, png(40, 20), "photo");
		// AppImage.write saves under the name prefixed with "img_", which FileIO can then find.
		assertNotNull(io.getFile("img_photo"));
		Bitmap back = AppImage.read(context, "photo");
		assertEquals(40, back.getWidth());
		assertEquals(20, back.getHeight());

		SwitchView toggle = new SwitchView(context);
		toggle.setText("On");
		toggle.layout(0, 0, 80, 40);
		Bitmap drawn = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
		toggle.draw(new Canvas(drawn));
		// The pixel at (4, 4) must be black. The white text is then searched for along row 20 from
		// x 20 to 59, rather than at one pixel.
		assertEquals(Color.BLACK, drawn.getPixel(4, 4));
		boolean whiteText = false;
		for (int x = 20; x < 60; x++) {
			whiteText |= drawn.getPixel(x, 20) == Color.WHITE;
		}
		assertTrue(whiteText);
	}

	@Test
	public void imagesShrinkToFitAndTurnUpright() throws Exception {
		// A 400×300 bitmap comes out 200×150: the width lands on the given 200 and the aspect
		// ratio is kept.
		Bitmap resized = BitmapUtil.resize(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), 200f);
		assertEquals(200, resized.getWidth());
		assertEquals(150, resized.getHeight());

		Bitmap small = AppImage.create(context, png(400, 300), 100, 100);
		assertTrue(small.getWidth() <= 100 && small.getHeight() <= 100);
		// Both sides fit the 100 by 100 box, and 4·height = 3·width keeps the 4:3 ratio exactly,
		// for example 100×75.
		assertEquals(4 * small.getHeight(), 3 * small.getWidth());

		File photo = new File(context.getCacheDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(photo.getPath());
		// A 90-degree EXIF orientation means the decoded image must swap its sides, so 40×20 comes
		// back as 20×40.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		Bitmap upright = AppImage.getImageFromPath(photo.getPath());
		assertEquals(20, upright.getWidth());
		assertEquals(40, upright.getHeight());
	}

	@Test
	public void scrollViewFollowsADrag() {
		HorScrollView scroll = new HorScrollView(context);
		View tall = new View(context);
		tall.setMinimumHeight(1000);
		scroll.addView(tall);
		scroll.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		scroll.layout(0, 0, 100, 200);
		// A drag from y 150 up to y 50 over a 1000-tall child in a 200-high view. Only a positive
		// scrollY is required, not the full 100.
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 150}, {MotionEvent.ACTION_MOVE, 100},
				{MotionEvent.ACTION_MOVE, 50}, {MotionEvent.ACTION_UP, 50}}) {
			scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 50, e[1], 0));
		}
		assertTrue(scroll.getScrollY() > 0);
	}

	@Test
	public void tapLimiterIgnoresTapsInsideItsWindow() throws Exception {
		AtomicInteger taps = new AtomicInteger();
		View button = new View(context);
		// The second click comes at once and is dropped. The 400 ms sleep must outlast the window
		// of 100 given here before the third click counts.
		TapLimiter.setOnClickListener(button, 100, v -> taps.incrementAndGet());
		button.performClick();
		button.performClick();
		assertEquals(1, taps.get());
		Thread.sleep(400);
		button.performClick();
		assertEquals(2, taps.get());
	}
}
