package jp.co.calbeto;

import static org.junit.Assert.assertNotNull;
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
		Activity top = Screens.launch();
		assertTrue(top instanceof MainActivity);
		assertNotNull(top.findViewById(R.id.start_qr_button));
	}
}
