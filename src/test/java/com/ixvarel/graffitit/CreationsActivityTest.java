/*
 * Drives CreationsActivity under Robolectric through its menu, dialogs and grid, then checks
 * Creations' files and counts and the activities it starts. Creations holds shared static state,
 * so tests that need existing creations add them with Creations.add before start(). Adding runs in
 * AddTask off the UI thread, so the add tests wait for the editor to start before checking.
 * Shadows supply the media store and scanner answers that the camera and share flows need.
 */
package com.ixvarel.graffitit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CreationsActivityTest {

	/**
	 * The expected pixel colour of walls 0, 1 and 2, matched by index in the tests.
	 */
	private static final int[] WALL_COLORS = { Color.rgb(158, 58, 46), Color.rgb(120, 120, 120), Color.rgb(190, 160, 110) };

	private Activity start() {
		// setup takes the activity through create, start and resume, so the grid and dialogs
		// exist.
		return Robolectric.buildActivity(CreationsActivity.class).setup().get();
	}

	private static GridView grid(Activity activity) {
		return (GridView) activity.findViewById(R.id.creations_grid);
	}

	private static void click(int id) {
		// Clicks a button in the dialog shown most recently, so a test must open the right dialog
		// first.
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	private static void waitForEditor(final Activity activity) throws Exception {
		// Each check consumes one started activity, so any activities started earlier are skipped
		// until the editor appears.
		TestWait.until(() -> {
			Intent started = shadowOf(activity).getNextStartedActivity();
			return started != null && started.getComponent() != null
					&& started.getComponent().getClassName().equals(EditorActivity.class.getName());
		});
	}

	static void writeImage(String path, int color) throws Exception {
		// A solid 60 by 80 PNG, used as the camera's photo or the gallery's pick.
		Bitmap image = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
		image.eraseColor(color);
		image.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(path));
	}

	@Test
	public void startOnAnEmptyStoreShowsTheEmptyView() {
		Activity activity = start();

		assertEquals(0, grid(activity).getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.creations_empty).getVisibility());
	}

	@Test
	public void startShowsTheThumbnailsNewestFirstAndATapOpensTheViewer() throws Exception {
		Creations.add(0);
		// Keeps the two additions apart in time; the one added last must come first.
		Thread.sleep(5);
		Creations.add(1);
		Activity activity = start();
		GridView grid = grid(activity);

		assertEquals(2, grid.getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.creations_empty).getVisibility());
		Bitmap first = ((BitmapDrawable) ((ImageView) grid.getAdapter().getView(0, null, grid)).getDrawable()).getBitmap();
		assertEquals(Creations.getThumbnailWidth(), first.getWidth());
		// Cell 0 shows wall 1, the creation added last, at thumbnail width.
		assertEquals(WALL_COLORS[1], first.getPixel(5, 5));

		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertEquals(ViewerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The tap stores position 1 for the viewer.
		assertEquals(1, Creations.getPosition());
	}

	@Test
	public void addFromAWallOpensTheEditorOnIt() throws Exception {
		Activity activity = start();

		shadowOf(activity).clickMenuItem(R.id.creations_menu_add);
		click(R.id.creations_dialog_add_wall);
		GridView walls = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.creations_dialog_walls_grid);
		assertEquals(Walls.getCount(), walls.getCount());
		// Tapping wall 2 runs AddTask with index 2.
		walls.performItemClick(walls.getChildAt(2), 2, 2);

		waitForEditor(activity);
		assertEquals(1, grid(activity).getCount());
		Bitmap background = Creations.getBackground();
		assertEquals(Creations.getImageWidth(), background.getWidth());
		assertEquals(Creations.getImageHeight(), background.getHeight());
		// The background has the full image size and the colour of wall 2.
		assertEquals(WALL_COLORS[2], background.getPixel(100, 100));
	}

	/** Plays the media provider, which Robolectric lacks: a scanned file keeps its own Uri. */
	@Implements(MediaStore.class)
	public static class ScanningMediaStore {
		@Implementation
		protected static Uri scanFile(ContentResolver resolver, File file) {
			return Uri.fromFile(file);
		}
	}

	@Test
	@Config(shadows = ScanningMediaStore.class)
	public void addFromTheCameraTakesTheImageItWrote() throws Exception {
		Activity activity = start();

		shadowOf(activity).clickMenuItem(R.id.creations_menu_add);
		click(R.id.creations_dialog_add_camera);
		// The capture intent and its request code are read back as the camera would receive them.
		ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		assertEquals(Creations.ADD_FROM_INTERNAL, capture.requestCode);
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test writes where the camera would, at the path from EXTRA_OUTPUT, then returns OK
		// with no data, which the camera branch never reads.
		writeImage(output.getPath(), Color.BLUE);
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);

		waitForEditor(activity);
		// There is one creation, and its background has the photo's colour.
		assertEquals(1, Creations.getCount());
		assertEquals(Color.BLUE, Creations.getBackground().getPixel(10, 10));
	}

	@Test
	@Config(shadows = ScanningMediaStore.class)
	public void aCancelledCameraAddsNothing() {
		Activity activity = start();

		shadowOf(activity).clickMenuItem(R.id.creations_menu_add);
		click(R.id.creations_dialog_add_camera);
		ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);

		assertEquals(0, grid(activity).getCount());
		// The file made for the capture is deleted, leaving the creations folder empty.
		assertEquals(0, activity.getExternalFilesDir(activity.getString(R.string.app_name)).list().length);
	}

	@Test
	public void addFromTheGalleryCopiesThePickedImage() throws Exception {
		Activity activity = start();
		// The picked image lives outside the creations folder, in the cache directory.
		File picked = new File(activity.getCacheDir(), "picked.png");
		writeImage(picked.getPath(), Color.GREEN);

		shadowOf(activity).clickMenuItem(R.id.creations_menu_add);
		click(R.id.creations_dialog_add_gallery);
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(Creations.ADD_FROM_EXTERNAL, pick.requestCode);
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		waitForEditor(activity);
		assertEquals(1, Creations.getCount());
		assertEquals(Color.GREEN, Creations.getBackground().getPixel(10, 10));
		// The pick is copied, not moved: the source file remains.
		assertTrue(picked.exists());
	}

	@Test
	public void aGalleryPickThatIsNoImageLeavesNoFile() throws Exception {
		Activity activity = start();
		File picked = new File(activity.getCacheDir(), "notes.png");
		FileOutputStream out = new FileOutputStream(picked);
		out.write("not an image".getBytes());
		out.close();

		shadowOf(activity).clickMenuItem(R.id.creations_menu_add);
		click(R.id.creations_dialog_add_gallery);
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		// The error toast shows, and the only started activity is the pick itself: no editor opens
		// and no file is made.
		assertEquals(activity.getString(R.string.creations_dialog_progress_message_error), ShadowToast.getTextOfLatestToast());
		assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivity().getAction());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(0, activity.getExternalFilesDir(activity.getString(R.string.app_name)).list().length);

		// A wall add afterwards still works, so the failed pick left the activity usable.
		shadowOf(activity).clickMenuItem(R.id.creations_menu_add);
		click(R.id.creations_dialog_add_wall);
		GridView walls = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.creations_dialog_walls_grid);
		walls.performItemClick(walls.getChildAt(0), 0, 0);
		waitForEditor(activity);
		assertEquals(1, grid(activity).getCount());
	}

	@Test
	public void deleteFromTheActionsDialogRemovesTheFourFiles() throws Exception {
		Creations.add(0);
		Activity activity = start();
		// The base path, to which each of the four suffixes below is appended.
		String base = Creations.getItemFromList(0);

		GridView grid = grid(activity);
		// Calling the listener directly stores position 0 and shows the actions dialog.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		click(R.id.creations_dialog_actions_delete);

		for (String suffix : new String[] { ".png", "_thumbnail.png", "_background.png", "_foreground.png" }) {
			assertFalse(suffix, new File(base + suffix).exists());
		}
		assertEquals(0, grid.getAdapter().getCount());
	}

	/** Plays the media scanner, which Robolectric's never answers: the file's own Uri comes back. */
	@Implements(MediaScannerConnection.class)
	public static class AnsweringMediaScanner {
		@Implementation
		protected static void scanFile(android.content.Context context, String[] paths, String[] mimeTypes,
				MediaScannerConnection.OnScanCompletedListener callback) {
			// Answers at once for the first path only, so share can go on within the same call.
			callback.onScanCompleted(paths[0], Uri.fromFile(new File(paths[0])));
		}
	}

	@Test
	@Config(shadows = AnsweringMediaScanner.class)
	public void shareStartsAChooserWithTheImage() throws Exception {
		Creations.add(0);
		Activity activity = start();
		GridView grid = grid(activity);

		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		click(R.id.creations_dialog_actions_share);

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The chooser wraps a SEND intent whose stream is the creation's full PNG.
		assertEquals(Uri.fromFile(new File(Creations.getItemFromList(0) + ".png")), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void theSoundItemFlipsTheEditorsPreference() {
		Activity activity = start();

		shadowOf(activity).clickMenuItem(R.id.creations_menu_sound);
		assertFalse(App.getPreferenceBoolean("PREFERENCES_EXTRA_SOUND_KEY", true));
		shadowOf(activity).clickMenuItem(R.id.creations_menu_sound);
		// Reading with false as the default shows that true was stored, not just missing.
		assertTrue(App.getPreferenceBoolean("PREFERENCES_EXTRA_SOUND_KEY", false));
	}

	@Test
	public void aboutShowsTheVersion() {
		Activity activity = start();

		shadowOf(activity).clickMenuItem(R.id.creations_menu_about);
		Dialog about = ShadowDialog.getLatestDialog();

		assertTrue(about.isShowing());
		// The about text joins the version label and App.getVersion() with a space.
		assertEquals("version 1.0", ((TextView) about.findViewById(R.id.creations_dialog_about_version)).getText().toString());
	}
}
