/*
 * Checks the terms-of-use gate that the top screen opens. On first start TermsActivity keeps the
 * agree button disabled until the tick box is ticked. Agreeing stores TermsAgreeDate in the
 * default shared preferences, and an older stored date brings the terms back. Refusing, or a terms
 * host that drops connections, ends the app. WebApiStub.termsDown is static, so the test that sets
 * it clears it in finally.
 */
package jp.co.calbeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.calbeto.activity.TermsActivity;

@RunWith(RobolectricTestRunner.class)
public class TermsTest {

	@After
	public void settle() {
		Screens.settle();
	}

	@Test
	public void firstStartAsksForAgreementOnce() {
		Activity top = Screens.launch();
		Activity terms = Screens.next(top);
		assertTrue(terms instanceof TermsActivity);
		assertTrue(((TextView) terms.findViewById(R.id.textView6)).getText().toString()
				.startsWith("Terms of use (stand-in)"));
		Button agree = terms.findViewById(R.id.btnAgree);
		View tick = terms.findViewById(R.id.chkPrivacyPolicy);
		assertFalse(agree.isEnabled());
		tick.performClick();
		assertTrue(agree.isEnabled());
		// The tick box toggles. The second click disables agree again, and the third re-ticks it
		// before agreeing.
		tick.performClick();
		assertFalse(agree.isEnabled());
		tick.performClick();
		agree.performClick();
		assertTrue(terms.isFinishing());
		// Only that some date was stored is checked, not its format.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(top)
				.getString("TermsAgreeDate", "").isEmpty());

		Screens.resume(top);
		// Once the terms are agreed, neither resuming the top screen nor a fresh launch starts the
		// terms screen again.
		assertNull(Screens.next(top));
		assertNull(Screens.next(Screens.launch()));

		// The top screen's terms button shows the text to close, and the policy link opens.
		Screens.click(top, "Terms of use");
		Activity view = Screens.next(top);
		// The same activity opens in read-only form: the agree button reads Close and the tick box
		// is invisible.
		assertEquals("Close", ((Button) view.findViewById(R.id.btnAgree)).getText().toString());
		assertEquals(View.INVISIBLE, view.findViewById(R.id.chkPrivacyPolicy).getVisibility());
		view.findViewById(R.id.textPrivacyPolicy).performClick();
		// The policy link is expected as an ACTION_VIEW intent; only its action and data are
		// checked.
		Intent link = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://mixguide.example/en/privacy/", link.getDataString());
	}

	@Test
	public void refusalClosesTheApp() {
		Activity top = Screens.launch();
		Activity terms = Screens.next(top);
		Screens.click(terms, "Do not agree");
		assertTrue(terms.isFinishing());
		Screens.resume(top);
		assertTrue(top.isFinishing());
		assertNull(Screens.next(top));
	}

	@Test
	public void newerTermsAskAgain() {
		Activity top = Screens.launch();
		// The stored date is older than the Last-Modified date WebApiStub sends for the terms
		// file, so the next launch asks again with agree disabled.
		PreferenceManager.getDefaultSharedPreferences(top).edit()
				.putString("TermsAgreeDate", "2000/01/01 00:00:00").commit();
		Activity again = Screens.next(Screens.launch());
		assertTrue(again instanceof TermsActivity);
		assertFalse(again.findViewById(R.id.btnAgree).isEnabled());
	}

	@Test
	public void termsHostDownOnFirstStartCloses() {
		stubs.WebApiStub.termsDown = true;
		try {
			Activity top = Screens.launch();
			// The message is asserted without waiting, and no terms screen starts. The app
			// finishes only after ok is pressed.
			assertEquals("The terms of use could not be loaded. Check the network connection and start again.",
					Screens.message());
			assertNull(Screens.next(top));
			Screens.ok();
			Screens.waitUntil(top::isFinishing);
		} finally {
			stubs.WebApiStub.termsDown = false;
		}
	}
}
