package jp.co.calbeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.co.calbeto.activity.MainActivity;
import jp.co.calbeto.activity.SearchDetaActivity;
import jp.co.calbeto.activity.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@After
	public void settle() {
		Screens.settle();
	}

	@Test
	public void splashHandsOverToTheTopScreen() {
		Activity top = Screens.launchAgreed();
		assertTrue(top instanceof MainActivity);
		// Robolectric's camera has no autofocus, so the QR button does nothing.
		top.findViewById(R.id.start_qr_button).performClick();
		assertNull(Screens.next(top));

		// Back during the splash's delay leaves without the top screen.
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		splash.get().onBackPressed();
		splash.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}

	@Test
	public void titleLeadsToTheTopAndTheRightButtonShowsOnlyWhereUsed() {
		Activity top = Screens.launchAgreed();
		Screens.click(top, "Search by colour code");
		Activity search = Screens.next(top);
		assertEquals(View.INVISIBLE, search.findViewById(R.id.navigation_button_right).getVisibility());
		Screens.click(search, "Mix Guide");
		Intent title = shadowOf(search).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), title.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, title.getFlags());

		Activity recipe = Screens.recipe("AB-12-2");
		View right = recipe.findViewById(R.id.navigation_button_right);
		assertEquals(View.VISIBLE, right.getVisibility());
		right.performClick();
		assertEquals(SearchDetaActivity.class.getName(),
				shadowOf(recipe).getNextStartedActivity().getComponent().getClassName());
		Screens.click(recipe, "Back");
		assertTrue(recipe.isFinishing());
	}
}
