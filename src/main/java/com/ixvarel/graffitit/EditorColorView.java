/*
 * Draws a row of color dots from right to left. Slot 0 is a header holding the current color,
 * followed by one slot per EditorView color. While collapsed, only the header is drawn and only it
 * reacts to touch: tapping it expands the row. While expanded, a tap on any dot copies that dot's
 * color into the header, reports it to the listener and collapses the row again. onMeasure
 * computes each button's rect and circle, and onDraw and onTouchEvent both rely on those values.
 */
package com.ixvarel.graffitit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Herramienta de selección de color
 * 
 */
public class EditorColorView extends View {
	
	private OnEditorColorListener mListener;
	private Paint mPaint;
	private int mButtonSize;
	private Drawable mButtonNormal;
	private Drawable mButtonPressed;
	/**
	 * The header sits at index 0, followed by COLORS in order, so the size is COLORS.length + 1.
	 */
	private ArrayList<Button> mButtons;
	
	/**
	 * When true, only the header is drawn and hit-tested.
	 */
	private boolean mCollapsed;
	
	/*
	 * Constructors
	 */

	public EditorColorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initEditorColorView();
	}

	public EditorColorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initEditorColorView();
	}

	public EditorColorView(Context context) {
		super(context);
		initEditorColorView();
	}

	
	private void initEditorColorView() {
		mCollapsed = true;
		
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		
		mButtonSize = getResources().getDimensionPixelSize(R.dimen.editor_button_small);
		mButtonNormal = getResources().getDrawable(R.drawable.editor_color_normal);
		mButtonPressed = getResources().getDrawable(R.drawable.editor_color_pressed);
		
		mButtons = new ArrayList<Button>();
		for (int color: EditorView.COLORS) {
			Button button = new Button();
			button.selected = false;
			button.color = color;
			button.rect = new Rect();
			mButtons.add(button);
		}

		// Slot 0 is a header with the saved color in front of the palette, so every color of
		// COLORS keeps its own button.
		Button header = new Button();
		header.rect = new Rect();
		mButtons.add(0, header);
		// The header color starts from the saved "COLOR" preference, falling back to the first
		// palette color.
		mButtons.get(0).color = App.getPreference("COLOR", EditorView.COLORS[0]);
	}

	
	/**
	 * Establece el listener de eventos de la herramienta
	 * 
	 * @param listener
	 */
	public void setOnToolsColorListener(OnEditorColorListener listener) {
		mListener = listener;
	}

	public void setCollapsed(boolean state) {
		mCollapsed = state;
		// The header stays selected while the row is expanded. ACTION_UP relies on this to
		// collapse the row on the next tap.
		mButtons.get(0).selected = !mCollapsed;
		invalidate();
	}
	
	/*
	 * Overrides
	 */

	@Override
	protected void onMeasure(int widthMeausureSpec, int heightMeasureSpec) {
		int measureWidth = MeasureSpec.getSize(widthMeausureSpec);
		int measureHeight = mButtonSize;
		
		// Slots fill from the right edge. With a width of 480 and a size of 60, slot 0 spans
		// 420–480, slot 1 spans 360–420, and so on; slots beyond the left edge get negative
		// coordinates.
		int i = 1;
		for (Button button: mButtons) {
			button.rect.left = measureWidth - mButtonSize * i;
			button.rect.top = 0;
			button.rect.right = button.rect.left + mButtonSize;
			button.rect.bottom = mButtonSize;
			
			button.centerX = button.rect.centerX();
			button.centerY = button.rect.centerY();
			button.radius = mButtonSize / 3;

			i++;
		}
		
		setMeasuredDimension(measureWidth, measureHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		for (Button button: mButtons) {
			mPaint.setColor(button.color);
			canvas.drawCircle(button.centerX, button.centerY, button.radius, mPaint);
	
			if (button.selected) {
				mButtonPressed.setBounds(button.rect);
				mButtonPressed.draw(canvas);
			} else {
				mButtonNormal.setBounds(button.rect);
				mButtonNormal.draw(canvas);
			}
			
			// When collapsed, drawing stops after the header.
			if (mCollapsed) break;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isShown()) {
			Rect rect;
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					for (Button button: mButtons) {
						rect = button.rect;
						// When collapsed, the loop tests only the header, and a touch outside it
						// goes to default handling.
						if (rect.contains((int)event.getX(), (int)event.getY())) {
							button.selected = true;
							// The picked color is copied into the header before the listener is
							// notified, so the header always shows the last pick.
							mButtons.get(0).color = button.color;
							
							if (mListener != null) {
								mListener.onEditorColorChanged(button.color);
							}
							
							invalidate();
							return true;
						} else if (mCollapsed) break;
					}
					return super.onTouchEvent(event);
				case MotionEvent.ACTION_UP:
					// Trace: collapsed with the header tapped, header.selected is true, so
					// mCollapsed = false || false = false and the row expands. While expanded, the
					// header is still selected from the previous ACTION_UP, so any tap gives !true
					// || !false = true and the row collapses.
					mCollapsed = !mButtons.get(0).selected || !mCollapsed;
					for (Button button: mButtons) {
						button.selected = false;
					}
					mButtons.get(0).selected = !mCollapsed;
					
					invalidate();
					return true;
			}
		}
		return super.onTouchEvent(event);
	}
	
	/*
	 * Custom things
	 */
	
	private class Button {
		private boolean selected;
		private int color;
		private Rect rect;
		
		/**
		 * Set by onMeasure; they stay zero until the first measure pass.
		 */
		private int radius;
		private int centerX;
		private int centerY;
	}

	public interface OnEditorColorListener {
		public void onEditorColorChanged(int color);
		public void onEditorColorListChange(final boolean selected);
	}
	
}
