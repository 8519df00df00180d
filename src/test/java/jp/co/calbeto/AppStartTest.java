package jp.co.calbeto;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.calbeto.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void splashHandsOverToTheTopScreen() {
		Activity top = Screens.launchAgreed();
		assertTrue(top instanceof MainActivity);
		// Robolectric's camera has no autofocus, so the QR button does nothing.
		top.findViewById(R.id.start_qr_button).performClick();
		assertNull(Screens.next(top));
	}
}
