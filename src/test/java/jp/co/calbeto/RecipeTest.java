package jp.co.calbeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.calbeto.activity.MixAmountSetActivity;
import jp.co.calbeto.model.FixedColor;

@RunWith(RobolectricTestRunner.class)
public class RecipeTest {

	/** Each shown row as "colour no, name, ratio, amount". */
	private static String rows(Activity recipe) {
		return Screens.rows(recipe.findViewById(R.id.mixTableBase), R.id.mixTableListColorNo,
				R.id.mixTableListColorName, R.id.mixTableListRatio, R.id.mixTableListAmount);
	}

	private static void waitForRows(Activity recipe, String expected) {
		Screens.waitUntil(() -> rows(recipe).equals(expected));
	}

	private static final String PEARL_WHITE = "573L 010 White 60.00 600.0; 573L 020 Pearl 30.00 300.0; "
			+ "573L 030 Yellow Oxide 10.00 100.0; ";

	private static final String SUBSTITUTED = "573L 011 Bright White 36.00 360.0; 573L 012 Soft White 24.00 240.0; "
			+ "573L 020 Pearl 30.00 300.0; 573L 030 Yellow Oxide 10.00 100.0; ";

	@After
	public void settle() {
		Screens.settle();
	}

	@Test
	public void recipeShowsItsRowsAndGoesOnToTheAmount() {
		Activity recipe = Screens.recipe("AB-12-1");
		waitForRows(recipe, PEARL_WHITE);
		View screen = recipe.getWindow().getDecorView();
		assertEquals("ALPHA", Screens.text(screen, R.id.mixMakerValue));
		assertEquals("Pearl White", Screens.text(screen, R.id.mixColorNameValue));
		assertEquals("Three coats two layers", Screens.text(screen, R.id.mixCommentValue));
		assertEquals("3 colours", Screens.text(screen, R.id.TableListNum));
		assertEquals("100.00", Screens.text(screen, R.id.mixTableTotalRatio));
		assertEquals("1000.0", Screens.text(screen, R.id.mixTableTotal));

		Screens.click(recipe, "Required amount");
		Intent amount = shadowOf(recipe).getNextStartedActivity();
		assertEquals(MixAmountSetActivity.class.getName(), amount.getComponent().getClassName());
		Parcelable[] fixList = amount.getParcelableArrayExtra("fixList");
		FixedColor white = (FixedColor) fixList[0];
		assertEquals(3, fixList.length);
		assertEquals("573L 010", white.getColorNo());
		assertEquals(60.0, white.mRatioVal, 1e-9);
		assertEquals(1.20, white.mDensityVal, 1e-9);

		// A row with six substitutes loads too.
		waitForRows(Screens.recipe("N 9.5"), "573L 010 White 100.00 1000.0; ");
	}

	@Test
	public void tablesPageAndBranchesLoadTheirRecipes() {
		Activity recipe = Screens.recipe("AB-12-1");
		waitForRows(recipe, PEARL_WHITE);
		assertEquals(View.INVISIBLE, recipe.findViewById(R.id.mixButtonUp).getVisibility());
		recipe.findViewById(R.id.mixButtonDown).performClick();
		assertEquals("573L 020 Pearl 80.00 800.0; 573L 040 Clear Binder 20.00 200.0; ", rows(recipe));
		recipe.findViewById(R.id.mixButtonUp).performClick();
		assertEquals(PEARL_WHITE, rows(recipe));

		View next = recipe.findViewById(R.id.mixButtonRight);
		Screens.waitUntil(() -> next.getVisibility() == View.VISIBLE);
		next.performClick();
		waitForRows(recipe, "573L 010 White 70.00 700.0; 573L 050 Black 30.00 300.0; ");
		assertEquals("AB-12-2", Screens.text(recipe.getWindow().getDecorView(), R.id.mixColorCodeValue));
		assertEquals(View.INVISIBLE, next.getVisibility());
		recipe.findViewById(R.id.mixButtonLeft).performClick();
		waitForRows(recipe, PEARL_WHITE);
	}

	@Test
	public void twoToneColourPagesThroughItsTones() {
		Activity recipe = Screens.recipe("TT-01");
		waitForRows(recipe, "573L 080 Silver 90.00 900.0; 573L 050 Black 10.00 100.0; ");
		recipe.findViewById(R.id.mixButtonDown).performClick();
		waitForRows(recipe, "573L 050 Black 95.00 950.0; 573L 070 Blue 5.00 50.0; ");
	}

	@Test
	public void lineSpinnerConvertsAndRestores() {
		Activity recipe = Screens.recipe("AB-12-1");
		waitForRows(recipe, PEARL_WHITE);
		Spinner lines = recipe.findViewById(R.id.mix_table_spinner);
		Screens.waitUntil(() -> lines.getCount() == 4);
		assertEquals("073L → Acrylic 282", lines.getItemAtPosition(1));
		assertEquals("073L → Waterborne 777", lines.getItemAtPosition(2));

		lines.setSelection(2);
		waitForRows(recipe, "777L 710 White W 61.22 612.2; 777L 720 Pearl W 27.55 275.5; "
				+ "777L 730 Yellow W 11.22 112.2; ");
		recipe.findViewById(R.id.mixButtonDown).performClick();
		lines.setSelection(3);
		waitForRows(recipe, PEARL_WHITE);
		assertEquals(View.INVISIBLE, recipe.findViewById(R.id.mixButtonUp).getVisibility());
		LinearLayout base = recipe.findViewById(R.id.mixTableBase);
		base.getChildAt(0).findViewById(R.id.mixTableListLeftView).performClick();
		assertEquals(SUBSTITUTED, rows(recipe));
		base.getChildAt(0).findViewById(R.id.mixTableListLeftView).performClick();
		lines.setSelection(1);
		waitForRows(recipe, "282L 210 Acrylic White 65.00 650.0; 282L 220 Acrylic Pearl 35.00 350.0; ");
		lines.setSelection(3);
		waitForRows(recipe, PEARL_WHITE);
	}

	@Test
	public void lineWithTwoCandidatesForARowIsRefused() {
		Activity recipe = Screens.recipe("LE-01");
		waitForRows(recipe, "573L 060 Lemon 100.00 1000.0; ");
		Spinner lines = recipe.findViewById(R.id.mix_table_spinner);
		Screens.waitUntil(() -> lines.getCount() == 3);
		lines.setSelection(1);
		Screens.waitUntil(() -> Screens.message() != null);
		assertEquals("This recipe has a colour with no counterpart in that line.", Screens.message());
		assertEquals("573L 060 Lemon 100.00 1000.0; ", rows(recipe));
	}

	@Test
	public void substituteReplacesARowAndTapsBack() {
		Activity recipe = Screens.recipe("AB-12-1");
		waitForRows(recipe, PEARL_WHITE);
		LinearLayout base = recipe.findViewById(R.id.mixTableBase);
		base.getChildAt(0).findViewById(R.id.mixTableListLeftView).performClick();
		assertEquals(SUBSTITUTED, rows(recipe));
		assertEquals(View.INVISIBLE,
				base.getChildAt(2).findViewById(R.id.mixTableListOkikae).getVisibility());
		base.getChildAt(1).findViewById(R.id.mixTableListLeftView).performClick();
		assertEquals(PEARL_WHITE, rows(recipe));
	}

	@Test
	public void detailsPdfAndAFailedLoad() {
		Activity recipe = Screens.recipe("AB-12-1");
		View details = recipe.findViewById(R.id.dialog_color_detail_area);
		Screens.click(recipe, "Details");
		assertEquals(View.VISIBLE, details.getVisibility());
		assertEquals("2019", Screens.text(details, R.id.mixDetailYearValue));
		Screens.click(recipe, "Close");
		assertEquals(View.GONE, details.getVisibility());
		Screens.click(recipe, "Line conversion (PDF)");
		assertEquals("https://mixguide.example/en/manual/line_conversion.pdf",
				shadowOf(recipe).getNextStartedActivity().getDataString());

		Activity none = Screens.recipe("MANY-001");
		Screens.waitUntil(() -> Screens.message() != null);
		assertEquals("No recipe for this colour.", Screens.message());
		Screens.ok();
		assertTrue(none.isFinishing());
	}
}
