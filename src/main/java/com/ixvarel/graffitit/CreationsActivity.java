/*
 * Lists the stored creations as thumbnails in a grid and offers ways to add, view, edit, share and
 * delete them through four dialogs built once in onCreate. A tap or long press stores the grid
 * position in Creations, and the viewer, the actions dialog, share, edit and delete all act on
 * that stored position. Camera, gallery and wall additions each end in AddTask, which builds the
 * new creation off the UI thread and then opens the editor. One adapter class feeds both the
 * creations grid and the walls grid.
 */
package com.ixvarel.graffitit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * The launcher: the grid of creations, newest first, and the ways to add, view, edit, share and
 * delete them.
 */
public class CreationsActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	/**
	 * An unset preference reads as true, so sound is on until the menu item is first used.
	 */
	private static final String PREFERENCES_EXTRA_SOUND_KEY = "PREFERENCES_EXTRA_SOUND_KEY";

	private Context mContext;
	private GridView mGrid;
	private GridAdapter mGridAdapter;

	private Dialog mDialogAdd;
	private Dialog mDialogWalls;
	private Dialog mDialogActions;
	private Dialog mDialogProgress;
	/**
	 * Kept from the camera click to onActivityResult so that a cancelled capture can delete the
	 * file made for it.
	 */
	private String mCameraPath;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Set context
		mContext = this;

		// Set content view
		setContentView(R.layout.creations);

		// Setup grid
		mGridAdapter = new GridAdapter(false);
		mGrid = (GridView) findViewById(R.id.creations_grid);
		// The empty view shows whenever the adapter counts no creations.
		mGrid.setEmptyView(findViewById(R.id.creations_empty));
		mGrid.setAdapter(mGridAdapter);
		mGrid.setOnItemClickListener(this);
		mGrid.setOnItemLongClickListener(this);

		// Setup dialogs
		mDialogAdd = createDialog(R.layout.creations_dialog_add);
		mDialogAdd.findViewById(R.id.creations_dialog_add_camera).setOnClickListener(this);
		mDialogAdd.findViewById(R.id.creations_dialog_add_gallery).setOnClickListener(this);
		mDialogAdd.findViewById(R.id.creations_dialog_add_wall).setOnClickListener(this);

		mDialogWalls = createDialog(R.layout.creations_dialog_walls);
		GridView walls = (GridView) mDialogWalls.findViewById(R.id.creations_dialog_walls_grid);
		walls.setAdapter(new GridAdapter(true));
		// This activity also listens to the walls grid; onItemClick tells the two grids apart by
		// their parent.
		walls.setOnItemClickListener(this);

		mDialogActions = createDialog(R.layout.creations_dialog_actions);
		mDialogActions.findViewById(R.id.creations_dialog_actions_share).setOnClickListener(this);
		mDialogActions.findViewById(R.id.creations_dialog_actions_edit).setOnClickListener(this);
		mDialogActions.findViewById(R.id.creations_dialog_actions_delete).setOnClickListener(this);

		mDialogProgress = createDialog(R.layout.creations_dialog_progress);
		// Stays showing while AddTask runs; AddTask makes it cancelable only so that a failure
		// message can be dismissed.
		mDialogProgress.setCancelable(false);
	}

	private Dialog createDialog(int layout) {
		Dialog dialog = new Dialog(mContext, R.style.Theme_Dialog);
		dialog.setContentView(layout);
		return dialog;
	}

	@Override
	protected void onStart() {
		if (EasyTracker.getInstance() != null) {
			EasyTracker.getInstance().activityStart(this);
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		if (EasyTracker.getInstance() != null) {
			EasyTracker.getInstance().activityStop(this);
		}
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The editor may have left the layers of another creation cached.
		Creations.recycle();
		// Update grid
		mGridAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.creations, menu);
		setSoundIcon(menu.findItem(R.id.creations_menu_sound));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.creations_menu_add:
				mDialogAdd.show();
				break;

			case R.id.creations_menu_sound:
				// Reads with the same default of true and writes the opposite, so the first tap on
				// a fresh install stores false.
				App.setPreferenceBoolean(PREFERENCES_EXTRA_SOUND_KEY, !App.getPreferenceBoolean(PREFERENCES_EXTRA_SOUND_KEY, true));
				setSoundIcon(item);
				break;

			case R.id.creations_menu_about:
				Dialog about = createDialog(R.layout.creations_dialog_about);
				((TextView) about.findViewById(R.id.creations_dialog_about_version)).setText(getString(R.string.creations_dialog_about_version)
						+ " " + App.getVersion());
				about.show();
				break;

			default:
				result = false;
				break;
		}
		return result;
	}

	private void setSoundIcon(MenuItem item) {
		item.setIcon(App.getPreferenceBoolean(PREFERENCES_EXTRA_SOUND_KEY, true) ? R.drawable.menu_action_sound : R.drawable.menu_action_mute);
	}

	@Override
	public void onClick(View v) {
		// Both dialogs are closed first, since this one listener serves the buttons of each.
		mDialogAdd.dismiss();
		mDialogActions.dismiss();
		switch (v.getId()) {
			case R.id.creations_dialog_add_camera:
				// The camera writes straight into a new creation file.
				Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Creations.create() names a new file; the camera writes the photo there, and
				// AddTask later builds the creation from it without an index.
				mCameraPath = Creations.create();
				camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraPath)));
				startActivityForResult(camera, Creations.ADD_FROM_INTERNAL);
				break;

			case R.id.creations_dialog_add_gallery:
				startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), Creations.ADD_FROM_EXTERNAL);
				break;

			case R.id.creations_dialog_add_wall:
				mDialogWalls.show();
				break;

			case R.id.creations_dialog_actions_share:
				Creations.share(this);
				break;

			case R.id.creations_dialog_actions_edit:
				startActivity(new Intent(mContext, EditorActivity.class));
				break;

			case R.id.creations_dialog_actions_delete:
				Creations.delete();
				mGridAdapter.notifyDataSetChanged();
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Any other parent is the walls grid, whose position is the wall index that AddTask
		// receives.
		if (parent.equals(mGrid)) {
			Creations.setPosition(position);
			startActivity(new Intent(mContext, ViewerActivity.class));
		} else {
			// A wall of the walls dialog
			mDialogWalls.dismiss();
			new AddTask().execute(position);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Creations.setPosition(position);
		mDialogActions.show();
		// Returning true consumes the long press, so onItemClick does not also open the viewer.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			// The platform may have made the camera's file already; a cancel leaves no creation.
			if (requestCode == Creations.ADD_FROM_INTERNAL) {
				new File(mCameraPath).delete();
			}
			return;
		}
		// A camera result skips this block: its file is already written, so it goes straight to
		// AddTask.
		if (requestCode == Creations.ADD_FROM_EXTERNAL) {
			// The picked image is copied into a new creation file.
			try {
				InputStream in = getContentResolver().openInputStream(data.getData());
				Bitmap image = BitmapFactory.decodeStream(in);
				in.close();
				// decodeStream gives null for data that is not an image; the creation file is only
				// made after this check, so a failed pick leaves no file behind.
				if (image == null) throw new Exception("not an image");
				FileOutputStream out = new FileOutputStream(Creations.create());
				// PNG is lossless, so the quality value of 100 is ignored.
				image.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				image.recycle();
			} catch (Exception e) {
				App.log("ERROR: add from gallery: " + e.getMessage());
				App.toast(getString(R.string.creations_dialog_progress_message_error));
				return;
			}
		}
		// Reached after a camera OK or a successful gallery copy; with no argument, AddTask builds
		// from the file just written.
		new AddTask().execute();
	}

	/**
	 * Serves the main grid when mWalls is false and the walls dialog when it is true, reading
	 * counts and thumbnails by position from Walls or Creations.
	 */
	private class GridAdapter extends BaseAdapter {

		private final boolean mWalls;

		private GridAdapter(boolean walls) {
			mWalls = walls;
		}

		@Override
		public int getCount() {
			return mWalls ? Walls.getCount() : Creations.getCount();
		}

		@Override
		public Object getItem(int position) {
			// No item objects are needed: the views and the clicks work by position alone.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell is one this adapter made, so the cast holds.
			ImageView imageView = (convertView != null) ? (ImageView) convertView : new ImageView(mContext);
			imageView.setAdjustViewBounds(true);
			imageView.setImageBitmap(mWalls ? Walls.getThumbnail(position) : Creations.getThumbnail(position));
			return imageView;
		}
	}

	/**
	 * Builds the layers of a new creation behind the progress dialog, from a wall when given its
	 * index, else from the image just written at a Creations.create() path; then opens the editor.
	 */
	private class AddTask extends AsyncTask<Integer, Void, Boolean> {

		/**
		 * Looked up when the task is constructed, which needs the progress dialog that onCreate
		 * made.
		 */
		private TextView mMessage = (TextView) mDialogProgress.findViewById(R.id.creations_dialog_progress_message);

		@Override
		protected void onPreExecute() {
			mMessage.setText(getString(R.string.creations_dialog_progress_message_loading));
			mDialogProgress.show();
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			// execute(position) builds from that wall; execute() with no arguments builds from the
			// file just written.
			return (params.length > 0) ? Creations.add(params[0]) : Creations.add();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The grid is refreshed whether or not the add worked.
			mGridAdapter.notifyDataSetChanged();
			if (result) {
				mMessage.setText(getString(R.string.creations_dialog_progress_message_ok));
				mDialogProgress.dismiss();
				startActivity(new Intent(mContext, EditorActivity.class));
			} else {
				mMessage.setText(getString(R.string.creations_dialog_progress_message_error));
				// On failure the dialog stays up showing the error and becomes cancelable, and the
				// editor is not opened.
				mDialogProgress.setCancelable(true);
			}
		}
	}
}
