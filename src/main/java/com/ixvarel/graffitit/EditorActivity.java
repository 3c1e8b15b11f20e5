/*
 * Runs the drawing editor screen. onCreate looks up every control, and the activity then passes
 * brush, color, size, tool and option changes to the EditorView and shows the editor's state in
 * button backgrounds and seekbar labels. The editor reports undo availability through
 * onEditorUndo, and the size slider, tool picker and color entities report through the other
 * listener methods, so every control talks to the editor through this activity. Leaving depends on
 * the static Creations state: an unsaved creation is saved by SaveTask on a background thread
 * behind a non-cancelable progress dialog, and the activity finishes only if that save reports
 * success.
 */
package com.ixvarel.graffitit;

import android.app.Activity;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixvarel.graffitit.views.EditorColorViewEntity;
import com.ixvarel.graffitit.views.EditorColorViewType;

import java.util.ArrayList;
import java.util.List;

/**
 * Actividad dedicada al editor
 * 
 */
public class EditorActivity extends Activity implements View.OnClickListener, View.OnLongClickListener, SeekBar.OnSeekBarChangeListener,
		EditorSizeView.OnEditorSizeListener, EditorColorView.OnEditorColorListener, EditorToolView.OnEditorToolListener, EditorView.OnEditorListener {
	
	/**
	 * Log tag for exceptions thrown while SaveTask handles its result.
	 */
	private static final String TAG = EditorActivity.class.getSimpleName();
	
	/**
	 * Drawing surface that holds the actual brush settings; the controls below only show or change
	 * them.
	 */
	private EditorView mEditor;
	
	private Button mButtonMenuToggle;
	private Button mButtonOk;
	private Button mButtonCancel;
	private Button mButtonUndo;
	private Button mButtonEraser;
	private Button mButtonSpray;
	
	// Menu
	private RelativeLayout mMenuLayout;
	private Button mSound;
	
	private EditorDialogProgress mDialogProgress;
	
	private EditorSizeView mEditorSize;
	private EditorToolView mEditorTool;
	private LinearLayout mEditorSprayLayout;
	
	/**
	 * Header entity showing the current color; it starts from the saved "COLOR" preference and is
	 * always the first element of listEditorColorViewEntities.
	 */
	private EditorColorViewEntity editorColorViewSelected;
	/**
	 * Holds the header followed by one entity per palette color, so that onDestroy can call
	 * clearMemory on each of them.
	 */
	private List<EditorColorViewEntity> listEditorColorViewEntities;
	
	// Options
	private LinearLayout mOptionsLayout;
	private TextView mOptionsOpacityLabel;
	private SeekBar mOptionsOpacity;
	private TextView mOptionsJitterLabel;
	private SeekBar mOptionsJitter;
	private TextView mOptionsAngleLabel;
	private SeekBar mOptionsAngle;

	// ListColors a la derecha
	private LinearLayout mLayoutColorList;
	
	/** Called when the activity is first created. */
    @Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// No ahorrar energía, para evitar el "screen off"
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The layout must be set before any findViewById below, otherwise those lookups find
		// nothing.
		setContentView(R.layout.editor);

		// Editor
		mEditor = (EditorView) findViewById(R.id.editor_view);
		// Through this listener the editor reports whether an undo step is available.
		mEditor.setOnEditorListener(this);

		// Menu
		mButtonMenuToggle = (Button) findViewById(R.id.editor_menu_toggle);
		mButtonMenuToggle.setOnClickListener(this);
		mMenuLayout = (RelativeLayout) findViewById(R.id.editor_menu);
		mSound = (Button) findViewById(R.id.editor_sound_toggle);
		mSound.setOnClickListener(this);
		// Si está activo el sonido o no
		if (App.getPreferenceBoolean("PREFERENCES_EXTRA_SOUND_KEY", true)) {
			// Sound counts as on when the preference has never been stored; later toggles read the
			// editor's own flag instead.
			mSound.setBackgroundResource(R.drawable.editor_sound_icon);
		} else {
			mSound.setBackgroundResource(R.drawable.editor_mute_icon);
		}
		mButtonOk = (Button) findViewById(R.id.editor_ok);
		mButtonOk.setOnClickListener(this);
		mButtonCancel = (Button) findViewById(R.id.editor_cancel);
		mButtonCancel.setOnClickListener(this);
		mButtonUndo = (Button) findViewById(R.id.editor_undo);
		mButtonUndo.setOnClickListener(this);
		mButtonEraser = (Button) findViewById(R.id.editor_eraser);
		mButtonEraser.setOnClickListener(this);
		mButtonSpray = (Button) findViewById(R.id.editor_button_spray);
		mButtonSpray.setOnClickListener(this);
		// The spray button handles both a tap and a long press; onClick and onLongClick differ in
		// how they switch modes.
		mButtonSpray.setOnLongClickListener(this);

		// EditorTools
		mEditorSprayLayout = (LinearLayout) findViewById(R.id.editor_spray_layout);
		mEditorSize = (EditorSizeView) findViewById(R.id.editor_size);
		// The slider uses the editor's own size limits, so its value can go straight to setSize.
		mEditorSize.setRange(EditorView.MIN_SIZE, EditorView.MAX_SIZE);
		mEditorSize.setOnToolsSizeListener(this);
		mEditorTool = (EditorToolView) findViewById(R.id.editor_tool);
		mEditorTool.setOnToolsBrushListener(this);

		// Options
		mOptionsLayout = (LinearLayout) findViewById(R.id.editor_options_layout);
		mOptionsOpacityLabel = (TextView) findViewById(R.id.editor_options_opacity_label);
		mOptionsOpacity = (SeekBar) findViewById(R.id.editor_options_opacity);
		mOptionsOpacity.setOnSeekBarChangeListener(this);
		mOptionsJitterLabel = (TextView) findViewById(R.id.editor_options_jitter_label);
		mOptionsJitter = (SeekBar) findViewById(R.id.editor_options_jitter);
		mOptionsJitter.setOnSeekBarChangeListener(this);
		mOptionsAngleLabel = (TextView) findViewById(R.id.editor_options_angle_label);
		mOptionsAngle = (SeekBar) findViewById(R.id.editor_options_angle);
		mOptionsAngle.setOnSeekBarChangeListener(this);

		mLayoutColorList = (LinearLayout) findViewById(R.id.layoutEditorListColorsContainer);
		// Must stay after the mLayoutColorList lookup, because createListColors adds its children
		// to that layout.
		createListColors();
		
		// Progress
		mDialogProgress = new EditorDialogProgress(EditorActivity.this);
	}
    
    
	/**
	 * Builds the color picker: one header entity bound to a view already in the layout, then one
	 * list entity per EditorView color appended to mLayoutColorList. All entities share the same
	 * dot radius and use this activity as their listener.
	 */
	private void createListColors() {
		//Comprobamos si ya hay elementos creados
		if (listEditorColorViewEntities == null) {
			// A second call reuses the existing list instead of allocating a new one.
			listEditorColorViewEntities = new ArrayList<EditorColorViewEntity>();
		} else {
			listEditorColorViewEntities.clear();
		}
		// Radio de cada EditorColorViewEntity
		final int radius = getResources().getDimensionPixelSize(R.dimen.editor_button_small) / 3;
		// Item superior
		final View colorViewSelected =  findViewById(R.id.editorColorItemSelectedCurrently);
		// The dot radius is a third of the small button size, so 60 px gives 20 px. The header
		// starts with the saved color, or with the first palette color if none is stored.
		editorColorViewSelected = new EditorColorViewEntity(getBaseContext(), colorViewSelected, App.getPreference(
				"COLOR", EditorView.COLORS[0]), EditorActivity.this, radius, EditorColorViewType.SELECTED_ITEM);		
		
		// The header is added first, so the list order is the header and then COLORS in order.
		listEditorColorViewEntities.add(editorColorViewSelected);
		//Añadimos los elementos al Layout
		for(final int color : EditorView.COLORS){
			final EditorColorViewEntity editorColorViewEntity = new EditorColorViewEntity(getBaseContext(), color, EditorActivity.this, radius, EditorColorViewType.LIST_ITEM);
			mLayoutColorList.addView(editorColorViewEntity.getView());
			listEditorColorViewEntities.add(editorColorViewEntity);
		}
		// Invalidating and requesting layout gets the new children measured before the posted
		// scroll runs.
		mLayoutColorList.invalidate();
		mLayoutColorList.requestLayout();
		final HorizontalScrollView scrollColorsParent = (HorizontalScrollView)findViewById(R.id.horizontalScrollViewListColors);
		// The list has its width only after the layout pass, so the scroll waits for it.
		scrollColorsParent.post(new Runnable() {
			public void run() {
				// Scrolling by the list's full width shows its right end, because
				// HorizontalScrollView clamps scrollTo to the farthest position it can reach.
				scrollColorsParent.scrollTo(mLayoutColorList.getWidth(), 0);
			}
		});
	}


	/*
	 * Activity
	 */

	@Override
	protected void onResume() {
		super.onResume();
		// The editor resumes before its mode and options are read back below.
		mEditor.onResume();

		// Buttons
		if (mEditor.isModeEraser()) {
			// The eraser and spray backgrounds are always set as a pair, so exactly one of the two
			// buttons looks pressed.
			mButtonEraser.setBackgroundResource(R.drawable.editor_eraser_pressed);
			mButtonSpray.setBackgroundResource(R.drawable.editor_spray_background);
		} else {
			mButtonEraser.setBackgroundResource(R.drawable.editor_eraser_background);
			mButtonSpray.setBackgroundResource(R.drawable.editor_spray_pressed);
		}
		// Options
		mOptionsOpacity.setProgress(mEditor.getOpacity());
		// As with the opacity bar above, setProgress fires onProgressChanged whenever it changes
		// the value. That callback writes the value back to the editor and refreshes the bar's
		// label.
		mOptionsJitter.setProgress(mEditor.getJitter());
		mOptionsAngle.setProgress(mEditor.getAngle());

		// Muestra los cambios de volumen
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	// Inicia
	@Override
	protected void onStart() {
		// Analytics start and stop are skipped when EasyTracker returns no instance.
		if(EasyTracker.getInstance() != null){
		// Parte del informe de analytics
        EasyTracker.getInstance().activityStart(this);}
		super.onStart();
	}

	// Finaliza
	@Override
	protected void onStop() {
		// Parte del informe de analytics
		if(EasyTracker.getInstance() != null){
        EasyTracker.getInstance().activityStop(this);}
		super.onStop();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with mEditor.onResume in onResume.
		mEditor.onPause();
	}
	
	
	@Override
	protected void onDestroy() {
		// Calls clearMemory on every entity before the list is dropped; a null or empty list skips
		// this step.
		if(listEditorColorViewEntities != null	&& !listEditorColorViewEntities.isEmpty()){
			for (final EditorColorViewEntity editorColorViewEntity : listEditorColorViewEntities) {
				editorColorViewEntity.clearMemory();
			}
			listEditorColorViewEntities.clear();
			listEditorColorViewEntities = null;
		}
		super.onDestroy();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back key: an unsaved creation starts SaveTask and consumes the key. A saved creation
		// that is new is deleted and the activity closes. A saved existing creation falls through
		// to the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!Creations.isSaved()) {
				new SaveTask().execute("");
				return true;
			} else if (Creations.isNew()) { // Cancelado sin guardar
				Creations.delete();
				finish();
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key is consumed, so it does nothing on this screen.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}


	/*
	 * Listeners
	 */

	@Override
	public void onClick(View v) {
		// Clicks are matched by view identity against the stored buttons; any other view is
		// ignored.
		if (v.equals(mButtonMenuToggle)) {
			// isShown is also false when an ancestor is hidden. The sound button then copies
			// whatever visibility the menu has just received.
			mMenuLayout.setVisibility(!mMenuLayout.isShown() ? View.VISIBLE : View.GONE);
			mSound.setVisibility(mMenuLayout.getVisibility());
		}  
		else if (v.equals(mButtonOk)) {
			// Same first two cases as the back key; a saved creation that is not new simply
			// finishes here.
			if (!Creations.isSaved()) {
				new SaveTask().execute("");
			} else if (Creations.isNew()) {
				Creations.delete();
				finish();
			} else {
				finish();
			}
		} 
		else if (v.equals(mButtonCancel)) {
			// Cancelado sin guardar
			if (Creations.isNew()) Creations.delete();
			finish();
		} 
		else if (v.equals(mButtonUndo)) {
			mEditor.undo();
		} 
		else if (v.equals(mButtonEraser)) {
			mEditor.setModeEraser();
			mButtonEraser.setBackgroundResource(R.drawable.editor_eraser_pressed);
			mButtonSpray.setBackgroundResource(R.drawable.editor_spray_background);
			// Choosing the eraser also closes the spray panel.
			mEditorSprayLayout.setVisibility(View.GONE);
		} 
		else if (v.equals(mButtonSpray)) {
			// A tap while erasing only switches back to spray. A tap while already spraying opens
			// or closes the spray panel, and the button background shows which state it is in.
			if (mEditor.isModeEraser()) {
				mEditor.setModeSpray();
				mButtonEraser.setBackgroundResource(R.drawable.editor_eraser_background);
				mButtonSpray.setBackgroundResource(R.drawable.editor_spray_pressed);
			} else {
				if (mEditorSprayLayout.isShown()) {
					mEditorSprayLayout.setVisibility(View.GONE);
					mButtonSpray.setBackgroundResource(R.drawable.editor_spray_pressed);
				} else {
					mEditorSprayLayout.setVisibility(View.VISIBLE);
					mButtonSpray.setBackgroundResource(R.drawable.editor_spray_expanded);
					// The slider is synced to the editor's current size each time the panel opens.
					mEditorSize.setValue(mEditor.getSize());
				}
			}
		} 
		else if (v.equals(mSound)) {
			// The icon reads the flag back after the toggle, so it always matches the editor's
			// state.
			mEditor.setWithSound(!mEditor.isWithSound());
			if (mEditor.isWithSound()) {
				mSound.setBackgroundResource(R.drawable.editor_sound_icon);
			} else {
				mSound.setBackgroundResource(R.drawable.editor_mute_icon);
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// A long press switches to spray and toggles the panel in one step, without the tap's
		// separate eraser-to-spray step. Returning true stops the click from also firing.
		if (v.equals(mButtonSpray)) {
			mEditor.setModeSpray();
			mButtonEraser.setBackgroundResource(R.drawable.editor_eraser_background);
			if (mEditorSprayLayout.isShown()) {
				mEditorSprayLayout.setVisibility(View.GONE);
				mButtonSpray.setBackgroundResource(R.drawable.editor_spray_pressed);
			} else {
				mEditorSprayLayout.setVisibility(View.VISIBLE);
				mButtonSpray.setBackgroundResource(R.drawable.editor_spray_expanded);
				mEditorSize.setValue(mEditor.getSize());
			}
			return true;
		}
		// Long presses on other views are left to default handling.
		return false;
	}

	/*
	 * EditorView Listener Implementation
	 */

	@Override
	public void onEditorUndo(boolean have) {
		// INVISIBLE, unlike GONE, keeps the undo button's space in the layout.
		mButtonUndo.setVisibility(have ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onEditorSizeChanged(float size) {
		// The size slider calls this on each touch down and move.
		mEditor.setSize(size);
	}
	

	/*
	 * Tools Listener Implementation
	 */

	@Override
	public void onEditorColorChanged(int color) {
		// The header entity, when present, is recolored before the editor receives the color; the
		// color list is then toggled.
		if(editorColorViewSelected != null)
			editorColorViewSelected.setColor(color);
		mEditor.setColor(color);
		// Passing false hides the list if it is showing and shows it if it is hidden, so a pick
		// from the open list closes it.
		onEditorColorListChange(false);
	}

	@Override
	public void onEditorColorListChange(final boolean selected){
		if(mLayoutColorList != null){
			// For VISIBLE and GONE both branches flip the state. They differ only for INVISIBLE,
			// which true turns VISIBLE and false turns GONE. Nothing happens until
			// mLayoutColorList has been looked up.
			if(selected){
				if(mLayoutColorList.getVisibility() != View.VISIBLE){
					mLayoutColorList.setVisibility(View.VISIBLE);
				}else{
					mLayoutColorList.setVisibility(View.GONE);
				}
			}else{
				if(mLayoutColorList.getVisibility() != View.GONE){
					mLayoutColorList.setVisibility(View.GONE);
				}else{
					mLayoutColorList.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onEditorToolChanged(int id) {
		// The tool id is passed through unchanged.
		mEditor.setTool(id);
	}

	/*
	 * SeekBar Listener Implementation
	 */

	@Override
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
		// Each label shows the editor's getter result after the set, not the raw progress value.
		if (seekbar.equals(mOptionsOpacity)) {
			mEditor.setOpacity(progress);
			mOptionsOpacityLabel.setText(getString(R.string.editor_options_opacity) 
					+ ": " + mEditor.getOpacity());
		} else if (seekbar.equals(mOptionsJitter)) {
			mEditor.setJitter(progress);
			mOptionsJitterLabel.setText(getString(R.string.editor_options_jitter) 
					+ ": " + mEditor.getJitter());
		} else if (seekbar.equals(mOptionsAngle)) {
			mEditor.setAngle(progress);
			mOptionsAngleLabel.setText(getString(R.string.editor_options_angle) 
					+ ": " + mEditor.getAngle());
		}
	}

	/**
	 * Start and stop of a drag need no handling, because changes apply live in onProgressChanged.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekbar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekbar) {}


	/*
	 * Tareas asíncronas
	 */

	/**
	 * Clase asíncrona que guarda la creación sin congelar la UI
	 * 
	 */
	private class SaveTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the save, so the dialog is showing before
			// doInBackground starts.
			mDialogProgress.setMessage(getString(R.string.editor_dialog_progress_message_saving));
			mDialogProgress.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Runs off the UI thread; the string argument given to execute is never read.
			return Creations.save();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					mDialogProgress.setMessage(getString(R.string.editor_dialog_progress_message_ok));
					mDialogProgress.dismiss();
					// The activity closes only after a successful save. On failure the dialog is
					// dismissed, a toast tells of it and editing continues.
					finish();
				} else {
					// The error text is set before the dialog is dismissed, and the same text is
					// then shown as a toast.
					mDialogProgress.setMessage(getString(R.string.editor_dialog_progress_message_error));
					mDialogProgress.dismiss();
					App.toast(getString(R.string.editor_dialog_progress_message_error));
				}
			} catch (Exception e) {
				// Any exception thrown here, including from unboxing a null result, is logged and
				// not rethrown.
				Log.e(EditorActivity.TAG, e.getMessage(), e);
			}
		}
	}

}
