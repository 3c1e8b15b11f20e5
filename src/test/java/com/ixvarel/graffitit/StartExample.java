/*
 * Starts the app's launcher activity under Robolectric and reports what it shows. The test asks
 * the package manager for the launch intent, loads the activity class that the intent names and
 * sets it up with that intent. It then renders the window's decor view into target/start.png and
 * prints the activity name, title and size, followed by the visible text and adapter views of the
 * view tree.
 */
package com.ixvarel.graffitit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

/**
 * Starts the app as the launcher would (Robolectric plays the host), writes a picture of the
 * screen to target/start.png and prints what the screen shows. Run it with:
 * mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The cast is unchecked because Class.forName returns Class<?>.
		Class<? extends Activity> start = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(start, launcher).setup().get();

		View screen = activity.getWindow().getDecorView();
		// The decor view must have a nonzero size after setup, because createBitmap throws on a
		// width or height of zero.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		picture.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/start.png"));

		System.out.println(activity.getClass().getSimpleName() + " (" + activity.getTitle() + "), "
				+ screen.getWidth() + "x" + screen.getHeight() + ", picture in target/start.png");
		print(screen, "  ");
	}

	/**
	 * Walks the tree depth first and skips any view that is not VISIBLE, together with its whole
	 * subtree. A TextView prints its text, an AdapterView prints its item count, and a ViewGroup
	 * recurses into its children. The indent is passed unchanged, so every line shares one indent.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		} else if (view instanceof AdapterView) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((AdapterView<?>) view).getCount() + " items");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
