/*
 * A vertical slider that maps a float between min and max onto a knob's y position, with min at
 * the bottom and max at the top. onMeasure derives the knob's travel from the view's height and
 * reapplies the current value. Touches are converted back through the same linear scale and sent
 * to the listener.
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

/**
 * Herramienta de selección de tamaño de pincel, etc
 * 
 */
public class EditorSizeView extends View {
	
	private Paint mPaint;
	private int mKnobWidth;
	private int mKnobHeight;
	private Drawable mKnob;
	
	private OnEditorSizeListener mListener;
	private Rect mSliderRangeRect;
	/**
	 * Stored exactly as passed to setValue; only the knob's drawn position is clamped.
	 */
	private float mValue;
	private float mValueMin;
	private float mValueMax;
	
	
	/*
	 * Constructors
	 */

	public EditorSizeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initEditorSizeView();
	}

	public EditorSizeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initEditorSizeView();
	}

	public EditorSizeView(Context context) {
		super(context);
		initEditorSizeView();
	}

	
	private void initEditorSizeView() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		
		mKnob = getResources().getDrawable(R.drawable.editor_slider_knob_new);

		mSliderRangeRect = new Rect();

		setRange(0, 100);
		// Before the first measure, the track and knob size are zero, so this places the knob at
		// 0; onMeasure repositions it later.
		setValue(50);
	}

	
	/**
	 * Establece el listener de eventos de la herramienta
	 * 
	 * @param listener
	 */
	public void setOnToolsSizeListener(OnEditorSizeListener listener) {
		mListener = listener;
	}


	public void setRange(float min, float max) {
		mValueMin = min;
		mValueMax = max;
	}
	
	public void setValue(float value) {
		mValue = value;
		// Example: a range of 0–100, a height of 200 and a knob height of 40 give a track from 20
		// to 180. Value 50 maps to y = 50/100 × (20 − 180) + 180 = 100, so the knob spans 80–120.
		float y = scale(value, mValueMin, mValueMax, mSliderRangeRect.bottom, mSliderRangeRect.top);
		
		// Only the knob is kept on the track; mValue keeps the value as passed.
		if (y < mSliderRangeRect.top) y = mSliderRangeRect.top;
		else if (y > mSliderRangeRect.bottom) y = mSliderRangeRect.bottom;
		mKnob.setBounds(
				0,
				(int) (y - mKnobHeight / 2),					
				mKnobWidth,
				(int) (y - mKnobHeight / 2) + mKnobHeight		
		);
		invalidate();
	}
	
	public float getValue() {
		return mValue;
	}


	@Override
	protected void onMeasure(int widthMeausureSpec, int heightMeasureSpec) {
		int measureWidth = MeasureSpec.getSize(widthMeausureSpec);
		int measureHeight = MeasureSpec.getSize(heightMeasureSpec);

		// Actualiza ancho/alto del tirador, por si acaso
		mKnobWidth = getResources().getDimensionPixelSize(R.dimen.editor_size_knob_width);
		mKnobHeight = getResources().getDimensionPixelSize(R.dimen.editor_size_knob_height);
		// Actualiza el recorrido del tirador (mKnob) según el tamaño
		mSliderRangeRect.set(0, mKnobHeight / 2, measureWidth, measureHeight - mKnobHeight / 2);
		// Recoloca el tirador con el valor actual
		setValue(mValue);
		
		setMeasuredDimension(measureWidth, measureHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mKnob.draw(canvas);
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isShown()) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					// Inverse of setValue: on the example track, y = 180 gives min and y = 20
					// gives max. A touch above or below the track gives a value outside min..max.
					float y = scale(event.getY(), mSliderRangeRect.bottom, mSliderRangeRect.top, mValueMin, mValueMax);
					setValue(y);
					// The listener receives the value on every down and move event.
					if (mListener != null) mListener.onEditorSizeChanged(mValue);
					return true;
			}
		}
		
		return super.onTouchEvent(event);
	}


	// Convierte linealmente un valor del rango origen al rango destino
	private float scale(float value, float srcMin, float srcMax, float destMin, float destMax) {
		// Divides by srcMax − srcMin, so the two ends of the source range must differ. Example:
		// scale(50, 0, 100, 180, 20) = 100.
		return ((value - srcMin) / (srcMax - srcMin) * (destMax - destMin) + destMin);
	}
	
	/*
	 * Custom things
	 */

	public interface OnEditorSizeListener {
		public void onEditorSizeChanged(float size);
	}
	
}
