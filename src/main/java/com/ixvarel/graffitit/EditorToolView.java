/*
 * Draws a row of round brush buttons anchored at the right edge and turns taps on them into tool
 * changes. Button 0 mirrors the current tool: it starts from the stored "TOOL" preference and
 * takes the id and bitmap of any button that is tapped. While the row is collapsed, only button 0
 * is drawn and hit-tested. A tap on button 0 expands the row; the next tap on a button picks a
 * tool, reports its id to the listener and collapses the row again. onMeasure fills the button
 * rectangles that onDraw and onTouchEvent both read.
 */
package com.ixvarel.graffitit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class EditorToolView extends View {
    /**
     * Entry 0 only seeds the display button; entries 1 to 5 become tool ids 0 to 4, so the first
     * dab image appears twice.
     */
    private static final int[] BRUSHES = { R.drawable.brush_dab_0, R.drawable.brush_dab_0, R.drawable.brush_dab_1,
            R.drawable.brush_dab_2, R.drawable.brush_dab_3, R.drawable.brush_dab_4, };

    /**
     * rect is the full square cell used for hit tests and the frame drawable; brushRect is that
     * cell inset by a quarter of the button size on each side, giving a centred square half as
     * wide.
     */
    private class Button {
        private Rect rect;
        private Rect brushRect;
        private int centerX;
        private int centerY;
        private int radius;
        private boolean selected;
        private int id;
        private Bitmap bitmap;
    }

    public interface OnEditorToolListener {
        void onEditorToolChanged(int id);
    }

    private ArrayList<Button> mButtons;
    private ColorFilter mPaintColorFilter;
    private Paint mPaint;
    private int mButtonSize;
    private Drawable mButtonPressed;
    private Drawable mButtonNormal;
    /**
     * Source rectangle for every button bitmap, taken from the size of the first decoded bitmap.
     */
    private Rect mBitmapRect;
    private boolean mCollapsed;
    private OnEditorToolListener mListener;

    public EditorToolView(final Context context) {
        super(context);

        initEditorToolView();
    }

    public EditorToolView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        initEditorToolView();
    }

    public EditorToolView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        initEditorToolView();
    }

    public void initEditorToolView() {
        mCollapsed = true;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setColor(Color.WHITE);
        mPaintColorFilter = new LightingColorFilter(Color.BLACK, Color.BLACK);

        mButtonSize = getResources().getDimensionPixelSize(R.dimen.editor_button_small);
        mButtonNormal = getResources().getDrawable(R.drawable.editor_color_normal);
        mButtonPressed = getResources().getDrawable(R.drawable.editor_color_pressed);

        // the first button shows the currently selected tool
        mButtons = new ArrayList<Button>();
        int i = 0;
        for (final int brush : BRUSHES) {
            final Button button = new Button();
            button.selected = false;
            button.rect = new Rect();
            button.brushRect = new Rect();
            button.bitmap = BitmapFactory.decodeResource(getResources(), brush);
            if (i == 0) {
                button.id = 0;
                mBitmapRect = new Rect(0, 0, button.bitmap.getWidth(), button.bitmap.getHeight());
            } else {
                // Tool ids are offset by one from the list position because position 0 is the
                // display button.
                button.id = i - 1;
            }
            mButtons.add(button);
            i++;
        }

        // A stored tool of 0 gives index 1 and id 0; the stored value must lie in 0 to 4 for get
        // to stay in range.
        final int index = App.getPreference("TOOL", 0) + 1;
        mButtons.get(0).id = mButtons.get(index).id;
        mButtons.get(0).bitmap = mButtons.get(index).bitmap;
    }

    public void setOnToolsBrushListener(final OnEditorToolListener onEditorToolListener) {
        mListener = onEditorToolListener;
    }

    public void setCollapsed(final boolean state) {
        mCollapsed = state;
        // An expanded row shows button 0 with the pressed frame.
        mButtons.get(0).selected = !mCollapsed;

        invalidate();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Height is always one button size, whatever the height spec asks.
        final int measuredHeight = mButtonSize;

        int i = 1;
        for (final Button button : mButtons) {
            // Buttons run right to left from the view's right edge: with width 500 and size 60,
            // button 0 spans 440 to 500 and button 1 spans 380 to 440.
            button.rect.left = measuredWidth - mButtonSize * i;
            button.rect.top = 0;
            button.rect.right = button.rect.left + mButtonSize;
            button.rect.bottom = mButtonSize;
            button.brushRect.set(button.rect.left + mButtonSize / 4, button.rect.top + mButtonSize / 4,
                    button.rect.right - mButtonSize / 4, button.rect.bottom - mButtonSize / 4);
            button.centerX = button.rect.centerX();
            button.centerY = button.rect.centerY();
            button.radius = mButtonSize / 3;
            i++;
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        for (final Button button : mButtons) {
            // The white backing circle is drawn unfiltered. The lighting filter then scales RGB by
            // zero and adds zero, so the brush bitmap lands as a black silhouette that keeps its
            // alpha.
            mPaint.setColorFilter(null);
            canvas.drawCircle(button.centerX, button.centerY, button.radius, mPaint);

            mPaint.setColorFilter(mPaintColorFilter);
            canvas.drawBitmap(button.bitmap, mBitmapRect, button.brushRect, mPaint);

            if (button.selected) {
                mButtonPressed.setBounds(button.rect);
                mButtonPressed.draw(canvas);
            } else {
                mButtonNormal.setBounds(button.rect);
                mButtonNormal.draw(canvas);
            }
            // When collapsed, drawing stops after button 0.
            if (mCollapsed) {
                break;
            }
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (isShown()) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                for (final Button button : mButtons) {
                    // When collapsed, only button 0 is tested, because the loop breaks after its
                    // first pass.
                    if (button.rect.contains((int) event.getX(), (int) event.getY())) {
                        button.selected = true;
                        // Copying the id and bitmap into button 0 makes the collapsed row show the
                        // chosen tool; tapping button 0 itself re-reports the current id.
                        mButtons.get(0).id = button.id;
                        mButtons.get(0).bitmap = button.bitmap;
                        if (mListener != null) {
                            mListener.onEditorToolChanged(button.id);
                        }
                        invalidate();
                        return true;
                    }
                    if (mCollapsed) {
                        break;
                    }
                }
                return super.onTouchEvent(event);

            case MotionEvent.ACTION_UP:
                // Collapsed with button 0 pressed gives false, so the row opens. Expanded gives
                // true whatever was pressed. Collapsed with nothing pressed stays true.
                mCollapsed = !mButtons.get(0).selected || !mCollapsed;

                for (final Button button : mButtons) {
                    button.selected = false;
                }
                // Lifting clears all pressed marks and leaves only button 0 marked, and only while
                // the row is expanded.
                mButtons.get(0).selected = !mCollapsed;

                invalidate();

                return true;

            default:
                break;
            }
        }
        return super.onTouchEvent(event);
    }

}
