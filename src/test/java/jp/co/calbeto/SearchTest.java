/*
 * Drives the colour-code search from the search screen through the result list to a recipe screen,
 * with every answer coming from WebApiStub's data. Each test opens its own search screen through
 * the Screens helper, searches with a spinner position and a code, and follows the activities that
 * start. Row images, recipe rows and server messages arrive later, so the tests wait for them with
 * waitUntil instead of asserting at once. WebApiStub.apiDown is a static flag shared by the whole
 * JVM, so the test that sets it clears it again in finally.
 */
package jp.co.calbeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.co.calbeto.activity.MixTableDetaActivity;
import jp.co.calbeto.activity.searchResultListActivity;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@After
	public void settle() {
		Screens.settle();
	}

	@Test
	public void searchOpensTheResultsAndARecipe() {
		Activity search = Screens.searchScreen();
		// Position 1 is the first real paint type. Position 0 selects no type, which
		// requiredFieldsAndTooManyHitsStayOnTheScreen shows is rejected with "Select a paint
		// type.".
		assertEquals("Urethane 573",
				((Spinner) search.findViewById(R.id.search_type_spinner)).getItemAtPosition(1));
		Screens.search(search, 1, "AB-12");
		Activity list = Screens.await(search);
		assertTrue(list instanceof searchResultListActivity);
		assertEquals("Paint type: Urethane 573",
				((TextView) list.findViewById(R.id.resultTitleLabel)).getText().toString());
		// The two rows are the colours in the stub data whose code fits the pattern sent by the
		// default match mode.
		assertEquals(2, ((ListView) list.findViewById(R.id.resultListTable)).getCount());
		View first = Screens.row(list, 0);
		// Comparing the list's toString checks the row's texts and their order in a single
		// assertion.
		assertEquals("[ALPHA, Pearl White, AB-12-1, H1, Three coats two layers]",
				Screens.texts(first).toString());
		ImageView image = first.findViewById(R.id.resultImage);
		// The image fills in after the row is built, so the test waits for a drawable before
		// clicking.
		Screens.waitUntil(() -> image.getDrawable() != null);

		first.performClick();
		Activity recipe = Screens.next(list);
		assertTrue(recipe instanceof MixTableDetaActivity);
		LinearLayout rows = recipe.findViewById(R.id.mixTableBase);
		// The recipe table also fills in later, so the test waits for three child rows rather than
		// checking once.
		Screens.waitUntil(() -> rows.getChildCount() == 3);
	}

	@Test
	public void rowReusedBeforeItsImageArrivesKeepsItsOwnImage() {
		Activity search = Screens.searchScreen();
		// The part-match mode and "MANY-00" give enough rows that position 8 exists.
		search.findViewById(R.id.search_type_part).performClick();
		Screens.search(search, 1, "MANY-00");
		Activity list = Screens.await(search);
		ImageView first = Screens.row(list, 0).findViewById(R.id.resultImage);
		Screens.waitUntil(() -> first.getDrawable() != null);

		ListView table = list.findViewById(R.id.resultListTable);
		// Calling getView directly stands in for recycling. Row 8 is built first, and that same
		// view is then rebound to position 0 while row 8's image may still be pending.
		View reused = table.getAdapter().getView(8, null, table);
		table.getAdapter().getView(0, reused, table);
		Screens.settle();
		// assertSame requires the very same Bitmap object as row 0, not just an equal picture. A
		// late image for row 8 landing on the reused view would fail this check.
		assertSame(((BitmapDrawable) first.getDrawable()).getBitmap(),
				((BitmapDrawable) ((ImageView) reused.findViewById(R.id.resultImage)).getDrawable()).getBitmap());
	}

	@Test
	public void matchModesSendTheirWildcards() {
		Activity search = Screens.searchScreen();
		search.findViewById(R.id.search_type_part).performClick();
		// WebApiStub matches the whole colour code and treats only "*" as a wildcard. These hits
		// therefore show that the code reaches it with wildcards added by the part mode.
		Screens.search(search, 1, "12-2");
		Activity partial = Screens.await(search);
		assertEquals(1, ((ListView) partial.findViewById(R.id.resultListTable)).getCount());
		Screens.search(search, 1, "N 9");
		Activity spaced = Screens.await(search);
		// "N 9" finds "N 9.5", so the space inside the code survives the request.
		assertEquals("N 9.5", Screens.text(Screens.row(spaced, 0), R.id.resultColorCodeValue));

		search.findViewById(R.id.search_type_all).performClick();
		Screens.search(search, 1, "AB-12");
		// In the whole-code mode "AB-12" fits no full code. The stub answers NG, and its English
		// message is shown in a dialog.
		Screens.waitUntil(() -> Screens.message() != null);
		assertEquals("No colour matches.", Screens.message());
		Screens.ok();

		// Back on the screen the code is put back; a new search screen keeps the paint type.
		Screens.resume(search);
		EditText code = search.findViewById(R.id.search_color_code);
		assertEquals("AB-12", code.getText().toString());
		// A second search screen is opened only to read its spinner. Position 1 there shows the
		// last paint type carried over, while the first screen's fields are checked below.
		Spinner types = Screens.searchScreen().findViewById(R.id.search_type_spinner);
		assertEquals(1, types.getSelectedItemPosition());
		search.findViewById(R.id.clearbtn).performClick();
		assertEquals("", code.getText().toString());
		// Clear empties the code and also sets the spinner back to the no-type entry at 0.
		assertEquals(0, ((Spinner) search.findViewById(R.id.search_type_spinner)).getSelectedItemPosition());
	}

	@Test
	public void requiredFieldsAndTooManyHitsStayOnTheScreen() {
		Activity search = Screens.searchScreen();
		Screens.search(search, 0, "AB");
		// These first two messages are asserted without waiting, so the check happens on the
		// screen before any answer is needed.
		assertEquals("Select a paint type.", Screens.message());
		Screens.search(search, 1, "");
		assertEquals("Enter a colour code.", Screens.message());
		Screens.search(search, 1, "MANY");
		// This one waits because it depends on the hit count the stub returns. "MANY" matches more
		// than 100 colours, so the screen stays open with a message instead of opening the list.
		Screens.waitUntil(() -> "More than 100 colours match. Narrow the search.".equals(Screens.message()));
		Screens.ok();
		// After ok, no dialog remains, the screen is not finishing and no activity was started.
		assertNull(Screens.dialog());
		assertTrue(!search.isFinishing());
		assertNull(shadowOf(search).getNextStartedActivity());
	}

	@Test
	public void toneRowSearchesItsCodeAndPopupAsksFirst() {
		Activity search = Screens.searchScreen();
		Screens.search(search, 1, "TT-01");
		Activity list = Screens.await(search);
		ViewGroup under = Screens.row(list, 0).findViewById(R.id.resultUnderSpace);
		assertEquals(3, under.getChildCount());
		// The row holds three views under resultUnderSpace, and child 1 is the tone code's
		// TextView.
		View tone = under.getChildAt(1);
		assertEquals("TT-01A", ((TextView) tone).getText().toString());
		int dialogs = ShadowDialog.getShownDialogs().size();
		// The tone view is driven by raw touch events, so a down and an up are dispatched. Exactly
		// one more dialog must be shown afterwards.
		tone.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		tone.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
		ListView rows = list.findViewById(R.id.resultListTable);
		// The same list activity is refilled with the tone code's single result, so rows are read
		// from list again rather than from a new activity.
		Screens.waitUntil(() -> rows.getCount() == 1);
		assertEquals("TT-01A", ((TextView) Screens.row(list, 0).findViewById(R.id.resultColorCodeValue)).getText());

		Screens.search(search, 1, "PP-77");
		Activity popupList = Screens.await(search);
		Screens.row(popupList, 0).performClick();
		assertEquals("Three-coat colour\nCheck the sample card", Screens.message());
		// A colour with a popup shows its message first and starts nothing. The recipe screen
		// opens only after ok.
		assertNull(shadowOf(popupList).getNextStartedActivity());
		Screens.ok();
		assertTrue(Screens.next(popupList) instanceof MixTableDetaActivity);
	}

	/** Each list that a screen asks for as it opens shows its message when the API is down. */
	@Test
	public void listsThatFailWhileTheirScreenOpensShowTheirMessage() {
		// While set, the stub closes every API connection. finally clears it because the flag is
		// static and later tests need the API.
		stubs.WebApiStub.apiDown = true;
		try {
			Activity top = Screens.launchAgreed();
			Screens.click(top, "Search by colour code");
			Screens.next(top);
			Screens.waitUntil(() -> Screens.message() != null);
			assertEquals("Could not get the paint type list.", Screens.message());
			Screens.ok();

			shadowOf(top.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
			// Both the search button and the QR button lead to a screen that asks for the paint
			// type list as it opens, so each must show the same failure message.
			top = Screens.launchAgreed();
			top.findViewById(R.id.start_qr_button).performClick();
			Screens.next(top);
			Screens.waitUntil(() -> Screens.message() != null);
			assertEquals("Could not get the paint type list.", Screens.message());
			Screens.ok();
		} finally {
			stubs.WebApiStub.apiDown = false;
		}
	}
}
