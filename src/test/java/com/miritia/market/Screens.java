package com.miritia.market;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.miritia.market.io.element.AppData.AppInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test helpers: wait for the app's network and image work, lay out and read a screen, show it (PNG + its
 * texts), and a plain screen to host a fragment in.
 */
public final class Screens {
	private Screens() {
	}

	/** A plain screen that shows a fragment, as the screen holding it would; a screen to start others from. */
	public static class FragmentHost extends AppCompatActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			FrameLayout root = new FrameLayout(this);
			root.setId(R.id.fragment_container);
			setContentView(root);
		}

		View show(Fragment fragment) {
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitNow();
			return fragment.getView();
		}
	}

	/** Runs what is due on the paused main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the paused main looper until the condition holds (Ion and image callbacks land there). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** Measures and lays out a view at a phone's width (480) and the given height. */
	public static void layout(View view, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, height);
	}

	/** Lays the screen out at a phone's size (480 x 800), as the host draws it. */
	public static void layout(Activity activity) {
		layout(activity.getWindow().getDecorView(), 800);
	}

	/** The text of the text view with the id under root. */
	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The text of the screen's text view with the id. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The rows a list has laid out that hold a view with the id (not its headers and footer). */
	public static List<View> rowsWith(ViewGroup list, int id) {
		List<View> out = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).findViewById(id) != null) {
				out.add(list.getChildAt(i));
			}
		}
		return out;
	}

	/** The texts of the text view with the id on the rows a list has laid out. */
	public static List<String> textsOfRows(ViewGroup list, int id) {
		List<String> out = new ArrayList<String>();
		for (View row : rowsWith(list, id)) {
			out.add(text(row, id));
		}
		return out;
	}

	/** The titles of the stand-in's rows. */
	public static List<String> titles(JsonArray rows) {
		List<String> out = new ArrayList<String>();
		for (JsonElement e : rows) {
			out.add(e.getAsJsonObject().get("title").getAsString());
		}
		return out;
	}

	/** The titles of the apps of a catalogue answer (StartAppTest.catalogue). */
	public static List<String> titles(String query) throws Exception {
		return titles(StartAppTest.catalogue(query).getAsJsonArray("data"));
	}

	/** The titles of the newest version's apps. */
	public static List<String> titles(List<AppInfo> apps) {
		List<String> out = new ArrayList<String>();
		for (AppInfo app : apps) {
			out.add(app.getTitle());
		}
		return out;
	}

	/** The texts of the visible text views under a view, in layout order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString().trim();
			if (text.length() > 0) {
				out.add(text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** Draws the activity to target/screens/NAME.png and prints the texts it shows. */
	public static List<String> show(Activity activity, String name) throws Exception {
		layout(activity);
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		List<String> texts = texts(root);
		System.out.println("== " + name + ": " + texts);
		return texts;
	}
}
