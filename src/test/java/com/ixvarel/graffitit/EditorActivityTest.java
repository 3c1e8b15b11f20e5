/*
 * Drives the editor screen under Robolectric with synthetic touches and clicks, then checks pixels
 * of the Creations foreground bitmap and of the saved PNGs, the spray panel's size, tool and
 * opacity controls, EditorView's clamping and EditorColorView's picking. Most tests first call
 * Creations.add(0) so the activity opens on a new creation. stroke draws a horizontal line at y =
 * 100, so (120, 100) lies on it and (120, 300) does not, and assertColor compares colours with a
 * small tolerance.
 */
package com.ixvarel.graffitit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {

	/**
	 * The colour the saved image must show exactly at a wall-0 pixel that the stroke does not
	 * reach.
	 */
	private static final int WALL_0 = Color.rgb(158, 58, 46);
	/**
	 * The palette entry that pickRed selects through the third colour button.
	 */
	private static final int RED = EditorView.COLORS[2];

	/**
	 * Builds a single-pointer event in view coordinates, dispatches it straight to the view, then
	 * recycles it back into the event pool.
	 */
	private static void touch(View view, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A stroke from (100, 100) to (150, 100), or a rub of moves at its start when rub is set. */
	private static void stroke(View view, boolean rub) {
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		// Forty moves. Without rub, x steps from 101 to 140 one pixel at a time, because Math.min
		// never caps while i stays at or below 40. With rub, every move stays at 120, so the
		// eraser passes over the same span from 100 to 120 again and again.
		for (int i = 1; i <= 40; i++) {
			touch(view, MotionEvent.ACTION_MOVE, rub ? 120 : 100 + Math.min(i, 50), 100);
		}
		touch(view, MotionEvent.ACTION_MOVE, rub ? 120 : 150, 100);
		touch(view, MotionEvent.ACTION_UP, rub ? 120 : 150, 100);
	}

	/**
	 * Accepts a nearly opaque pixel (alpha above 200) whose channels each lie within 9 of the
	 * expected colour, which allows for antialiasing. The pixel in hex is used as the failure
	 * message.
	 */
	private static void assertColor(int expected, int pixel) {
		assertTrue(Integer.toHexString(pixel), Color.alpha(pixel) > 200);
		assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(expected) - Color.red(pixel)) < 10
				&& Math.abs(Color.green(expected) - Color.green(pixel)) < 10 && Math.abs(Color.blue(expected) - Color.blue(pixel)) < 10);
	}

	/**
	 * Adds a wall-0 creation, then builds and fully sets up EditorActivity so that it opens on
	 * that new creation.
	 */
	private static Activity openOnANewCreation() {
		Creations.add(0);
		return Robolectric.buildActivity(EditorActivity.class).setup().get();
	}

	/**
	 * Clicks the button inside the third child of the colour list; the tests take that button to
	 * be COLORS[2].
	 */
	private static void pickRed(Activity activity) {
		LinearLayout colors = (LinearLayout) activity.findViewById(R.id.layoutEditorListColorsContainer);
		colors.getChildAt(2).findViewById(R.id.btnEditorColorItemButton).performClick();
	}

	@Test
	public void aStrokePaintsInTheChosenColourTheEraserClearsItAndUndoBringsItBack() {
		Creations.add(0);
		ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class).setup();
		Activity activity = controller.get();
		View editor = activity.findViewById(R.id.editor_view);
		pickRed(activity);

		stroke(editor, false);
		// (120, 100) is on the stroke, while (120, 300) is off it and stays fully transparent in
		// the foreground layer.
		assertColor(RED, Creations.getForeground().getPixel(120, 100));
		assertEquals(0, Creations.getForeground().getPixel(120, 300));

		activity.findViewById(R.id.editor_eraser).performClick();
		stroke(editor, true);
		// The eraser rub over 100..120 leaves alpha below 10 at (120, 100).
		assertTrue(Color.alpha(Creations.getForeground().getPixel(120, 100)) < 10);

		activity.findViewById(R.id.editor_undo).performClick();
		// Undo restores the red that the eraser removed.
		assertColor(RED, Creations.getForeground().getPixel(120, 100));

		// Undo works again after a pause and resume.
		controller.pause().resume();
		stroke(editor, true);
		activity.findViewById(R.id.editor_undo).performClick();
		assertColor(RED, Creations.getForeground().getPixel(120, 100));
	}

	@Test
	public void okSavesTheStrokeOverTheWall() throws Exception {
		final Activity activity = openOnANewCreation();
		pickRed(activity);
		stroke(activity.findViewById(R.id.editor_view), false);

		activity.findViewById(R.id.editor_ok).performClick();
		// TestWait idles the main looper and polls until OK's save has finished the activity,
		// failing after ten seconds.
		TestWait.until(() -> activity.isFinishing());

		// The newest list item is the edited creation. Its path has no extension, so adding .png
		// gives the flattened image and adding _foreground.png gives the stroke layer.
		Bitmap image = BitmapFactory.decodeFile(Creations.getItemFromList(0) + ".png");
		assertColor(RED, image.getPixel(120, 100));
		// Away from the stroke, the saved image shows the exact wall colour, so the foreground was
		// drawn over the wall.
		assertEquals(WALL_0, image.getPixel(120, 300));
		assertColor(RED, BitmapFactory.decodeFile(Creations.getItemFromList(0) + "_foreground.png").getPixel(120, 100));
		assertFalse(Creations.isNew());
	}

	@Test
	public void cancelDeletesANewCreationAndOnlyANewOne() {
		Creations.add(0);
		// Saving turns this first creation into an existing one, which is no longer new.
		Creations.save();
		String existing = Creations.getItemFromList(0);
		// Opening the editor adds a second creation, which becomes item 0 because it is the
		// newest.
		Activity activity = openOnANewCreation();
		String created = Creations.getItemFromList(0);

		activity.findViewById(R.id.editor_cancel).performClick();
		assertTrue(activity.isFinishing());
		assertFalse(new File(created + ".png").exists());
		// Cancel deleted the new creation's image, and the list is back to the single saved
		// creation.
		assertEquals(1, Creations.getCount());

		Creations.recycle();
		// This time the editor opens without a fresh add, so cancel must keep the saved creation's
		// file.
		activity = Robolectric.buildActivity(EditorActivity.class).setup().get();
		activity.findViewById(R.id.editor_cancel).performClick();
		assertTrue(new File(existing + ".png").exists());
		assertEquals(1, Creations.getCount());
	}

	@Test
	public void theSprayPanelSetsSizeToolAndOpacity() {
		Creations.add(0);
		ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class).setup();
		Activity activity = controller.get();
		EditorView editor = (EditorView) activity.findViewById(R.id.editor_view);

		activity.findViewById(R.id.editor_button_spray).performClick();
		// Idling runs the work posted when the panel opened, so the slider has a laid-out height
		// before it is touched.
		shadowOf(Looper.getMainLooper()).idle();
		View size = activity.findViewById(R.id.editor_size);
		int knob = activity.getResources().getDimensionPixelSize(R.dimen.editor_size_knob_height);
		// The slider maps from top to bottom onto size 80 down to 40. Half a knob height from the
		// top gives 80, the middle gives about 60, and 50 px below the bottom clamps to 40.
		touch(size, MotionEvent.ACTION_DOWN, 5, knob / 2);
		assertEquals(80, editor.getSize(), 0.01);
		touch(size, MotionEvent.ACTION_MOVE, 5, (size.getHeight()) / 2);
		assertEquals(60, editor.getSize(), 0.5);
		touch(size, MotionEvent.ACTION_MOVE, 5, size.getHeight() + 50);
		assertEquals(40, editor.getSize(), 0.01);

		View tool = activity.findViewById(R.id.editor_tool);
		int button = activity.getResources().getDimensionPixelSize(R.dimen.editor_button_small);
		// Slot 0 at the right edge opens the row; slot 2, left of slot 1, is tool 1.
		touch(tool, MotionEvent.ACTION_DOWN, tool.getWidth() - button / 2, button / 2);
		touch(tool, MotionEvent.ACTION_UP, tool.getWidth() - button / 2, button / 2);
		touch(tool, MotionEvent.ACTION_DOWN, tool.getWidth() - 5 * button / 2, button / 2);
		touch(tool, MotionEvent.ACTION_UP, tool.getWidth() - 5 * button / 2, button / 2);

		((SeekBar) activity.findViewById(R.id.editor_options_opacity)).setProgress(0);
		// Seek-bar progress 0 gives opacity 1, and the label shows that same value.
		assertEquals(1, editor.getOpacity());
		assertEquals("Opacity: 1", ((TextView) activity.findViewById(R.id.editor_options_opacity_label)).getText().toString());

		controller.pause();
		// Pausing stores the chosen tool in the TOOL preference; -1 is only the fallback for a
		// missing value.
		assertEquals(1, App.getPreference("TOOL", -1));
	}

	@Test
	public void editorViewClampsItsSettings() {
		EditorView editor = (EditorView) openOnANewCreation().findViewById(R.id.editor_view);

		// Size 10 is raised to MIN_SIZE, size 100 is lowered to MAX_SIZE and opacity 300 is capped
		// at MAX_OPACITY. The half-transparent red 0x7fff0000 is not taken: getColor returns
		// WHITE.
		editor.setSize(10);
		assertEquals(EditorView.MIN_SIZE, editor.getSize(), 0);
		editor.setSize(100);
		assertEquals(EditorView.MAX_SIZE, editor.getSize(), 0);
		editor.setOpacity(300);
		assertEquals(EditorView.MAX_OPACITY, editor.getOpacity());
		editor.setColor(0x7fff0000);
		assertEquals(Color.WHITE, editor.getColor());
	}

	@Test
	public void editorColorViewDrawsAndReportsAPickedColour() {
		// A bare Activity hosts the colour view alone. Idling the looper lets the view be
		// measured, so its width is known.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EditorColorView colors = new EditorColorView(activity);
		// A one-element array lets the anonymous listener hand back the picked colour.
		final int[] picked = { 0 };
		colors.setOnToolsColorListener(new EditorColorView.OnEditorColorListener() {
			@Override
			public void onEditorColorChanged(int color) {
				picked[0] = color;
			}

			@Override
			public void onEditorColorListChange(boolean selected) {
			}
		});
		activity.setContentView(colors);
		shadowOf(Looper.getMainLooper()).idle();
		int button = activity.getResources().getDimensionPixelSize(R.dimen.editor_button_small);
		// Centre x of the rightmost slot.
		int right = colors.getWidth() - button / 2;

		// Slot 0 at the right edge is the header; the palette follows it, COLORS[0] first.
		touch(colors, MotionEvent.ACTION_DOWN, right, button / 2);
		touch(colors, MotionEvent.ACTION_UP, right, button / 2);
		// Slot 3, three buttons left of the header, is COLORS[2], since COLORS[0] sits in slot 1.
		// The pick is already reported on ACTION_DOWN, before the up.
		touch(colors, MotionEvent.ACTION_DOWN, right - 3 * button, button / 2);
		assertEquals(EditorView.COLORS[2], picked[0]);
		touch(colors, MotionEvent.ACTION_UP, right - 3 * button, button / 2);
		touch(colors, MotionEvent.ACTION_DOWN, right, button / 2);
		touch(colors, MotionEvent.ACTION_UP, right, button / 2);
		// After reopening the palette, slot 1 right beside the header picks COLORS[0].
		touch(colors, MotionEvent.ACTION_DOWN, right - button, button / 2);
		assertEquals(EditorView.COLORS[0], picked[0]);

		Bitmap drawn = Bitmap.createBitmap(colors.getWidth(), colors.getHeight(), Bitmap.Config.ARGB_8888);
		colors.draw(new Canvas(drawn));
		// Rendered into a bitmap, the header slot is painted in the last picked colour.
		assertEquals(EditorView.COLORS[0], drawn.getPixel(right, button / 2));
	}
}
