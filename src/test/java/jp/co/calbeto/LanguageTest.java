package jp.co.calbeto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.widget.Spinner;

import java.io.InputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.calbeto.app.FileContentProvider;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

	@After
	public void settle() {
		Screens.settle();
	}

	@Test
	public void languageButtonSwitchesScreensApiAndLinksAndIsKept() {
		Activity english = Screens.launchAgreed();
		Screens.click(english, "Help");
		assertEquals("https://mixguide.example/en/manual/guide_man_android.pdf",
				shadowOf(english).getNextStartedActivity().getDataString());

		Screens.click(english, "日本語");
		Activity japanese = Screens.next(english);
		Screens.click(japanese, "ヘルプ");
		assertEquals("https://mixguide.example/manual/guide_man_android.pdf",
				shadowOf(japanese).getNextStartedActivity().getDataString());
		Screens.click(japanese, "カラーコードで検索");
		Activity search = Screens.next(japanese);
		Spinner types = search.findViewById(R.id.search_type_spinner);
		Screens.waitUntil(() -> types.getCount() == 4);
		assertEquals("ウレタン 573", types.getItemAtPosition(1));

		Activity restarted = Screens.launch();
		Screens.click(restarted, "English");
	}

	@Test
	public void providerHandsOutAnAssetsBytes() throws Exception {
		Uri uri = Uri.withAppendedPath(FileContentProvider.CONTENT_URI, "ok.wav");
		byte[] served;
		try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getContentResolver()
				.openAssetFileDescriptor(uri, "r"); InputStream in = fd.createInputStream()) {
			served = in.readAllBytes();
		}
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("ok.wav")) {
			assertArrayEquals(in.readAllBytes(), served);
		}
	}
}
