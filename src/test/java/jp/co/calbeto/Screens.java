package jp.co.calbeto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.calbeto.app.WebApi;

/** Drives the app's screens in Robolectric as Android would: starts, follows intents, waits. */
public final class Screens {
	private Screens() {}

	private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS =
			new IdentityHashMap<>();

	/** Starts the stand-in hosts, launches the app and follows the splash to the top screen. */
	public static Activity launch() {
		try {
			stubs.WebApiStub.start();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		Activity splash = start(new Intent(Intent.ACTION_MAIN).setClassName("jp.co.calbeto",
				"jp.co.calbeto.activity.SplashActivity"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		return next(splash);
	}

	/** Launches the app with the terms already agreed to, so the top screen stays in front. */
	public static Activity launchAgreed() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("TermsAgreeDate", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()))
				.commit();
		return launch();
	}

	/** Waits until the screen has asked for another one, then starts that one. */
	public static Activity await(Activity from) {
		waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		return next(from);
	}

	public static Activity start(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls =
					(Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
			CONTROLLERS.put(controller.get(), controller);
			return controller.setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the activity that the given one asked for last, or null when it asked for none. */
	public static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return intent == null ? null : start(intent);
	}

	/** Opens the search screen from the top screen and waits for both lists. */
	public static Activity searchScreen() {
		Activity top = launchAgreed();
		click(top, "Search by colour code");
		Activity search = next(top);
		Spinner makers = search.findViewById(R.id.search_maker_spinner);
		waitUntil(() -> makers.getCount() == 5);
		return search;
	}

	public static void search(Activity search, int paintType, String code) {
		((Spinner) search.findViewById(R.id.search_type_spinner)).setSelection(paintType);
		((EditText) search.findViewById(R.id.search_color_code)).setText(code);
		search.findViewById(R.id.searchbtn).performClick();
	}

	public static View row(Activity list, int position) {
		ListView rows = list.findViewById(R.id.resultListTable);
		return rows.getAdapter().getView(position, null, rows);
	}

	/** Searches one colour code exactly and opens the recipe screen of its first result. */
	public static Activity recipe(String code) {
		Activity search = searchScreen();
		search.findViewById(R.id.search_type_all).performClick();
		search(search, 1, code);
		Activity list = await(search);
		row(list, 0).performClick();
		return next(list);
	}

	/** The screen comes back to the front, as when the one above it has finished. */
	public static void resume(Activity activity) {
		CONTROLLERS.get(activity).pause().resume();
	}

	/** Destroys and rebuilds the screen as a configuration change does, and returns the new one. */
	public static Activity recreate(Activity activity) {
		ActivityController<? extends Activity> controller = CONTROLLERS.remove(activity).recreate();
		CONTROLLERS.put(controller.get(), controller);
		return controller.get();
	}

	/** Follows every screen that each screen starts, and returns the last. */
	public static Activity follow(Activity from) {
		for (Activity next = next(from); next != null; next = next(from)) {
			from = next;
		}
		return from;
	}

	/** Runs the main looper until the condition holds, letting the app's threads answer. */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lets the app's requests that are still under way end and runs what they posted, so that none
	 * of it reaches the main looper while Robolectric sets up the next test.
	 */
	public static void settle() {
		waitUntil(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(frame -> frame.getClassName().startsWith(WebApi.class.getName())));
	}

	/** Taps the visible view of the screen that shows the text. */
	public static void click(Activity activity, String text) {
		for (View v : activity.getWindow().getDecorView().getTouchables()) {
			if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
				v.performClick();
				return;
			}
		}
		throw new AssertionError("no " + text);
	}

	/** The message of the dialog on top, or null when none is showing. */
	public static String message() {
		AlertDialog d = dialog();
		return d == null ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	/** The alert on top, if one is showing. */
	public static AlertDialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** Answers the alert on top with OK. */
	public static void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The rows of a table as "column column; ", from the TextViews with the given ids. */
	public static String rows(ViewGroup table, int... columns) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < table.getChildCount(); i++) {
			for (int c = 0; c < columns.length; c++) {
				out.append(c == 0 ? "" : " ").append(text(table.getChildAt(i), columns[c]));
			}
			out.append("; ");
		}
		return out.toString();
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Texts of the visible TextViews (buttons included) under the view, in layout order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}
}
