/*
 * Paints spray dabs, drips and eraser dabs onto a foreground bitmap that sits over a background,
 * both taken from Creations, with a one-step undo and optional sounds. Touches flow through
 * onTouchEvent into onTouchDown, onTouchMove and onTouchUp. These snapshot the foreground into the
 * undo layer, stamp the current Tool's brush drawable along the path and drive looping SoundPool
 * streams. Tool, colour, size and mode are set from outside and read by every dab. After any
 * onPause, onResume must run before drawing again so the undo snapshot exists; onPause stores tool
 * and colour in preferences.
 */
package com.ixvarel.graffitit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

public class EditorView extends View {
    /**
     * A bitmap, a canvas that draws into it, and the alpha used when the bitmap is composited;
     * with a null or recycled bitmap the canvas is bound to no bitmap.
     */
    private class Layer {
        private Bitmap bitmap;
        private Canvas canvas;
        private int alpha;

        private Layer(final Bitmap bitmap) {
            this.bitmap = bitmap;
            if (this.bitmap != null && !this.bitmap.isRecycled()) {
                canvas = new Canvas(this.bitmap);
            } else {
                canvas = new Canvas();
            }
            alpha = 255;
        }

        private Layer(final int width, final int height, final int alpha) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            if (bitmap != null && !bitmap.isRecycled()) {
                canvas = new Canvas(bitmap);
            } else {
                canvas = new Canvas();
            }
            this.alpha = alpha;
        }
    }

    /**
     * One preset: a brush drawable tinted by multiplying with the current colour, its opacity as
     * drawable alpha, jitter in pixels, an upper bound for random drawable levels, and whether
     * strokes drip; size is recomputed for each dab.
     */
    private class Tool {
        private int index;
        private int size;
        private Drawable brush;
        private int opacity;
        private int jitter;
        private int angle;
        private boolean drips;

        private Tool(final int index, final int opacity, final int jitter, final int angle, final boolean drips) {
            this.index = index;
            // This reads mToolColor, so tools must be created after that field is set, as
            // initEditorView does.
            brush = getResources().getDrawable(BRUSHES[index]);
            brush.setFilterBitmap(true);
            brush.setColorFilter(mToolColor, PorterDuff.Mode.MULTIPLY);
            brush.setAlpha(opacity);
            this.opacity = opacity;
            this.jitter = jitter;
            this.angle = angle;
            this.drips = drips;
        }
    }

    public interface OnEditorListener {
        void onEditorUndo(boolean enable);
    }

    private boolean      withSound;

    public static final int    MIN_OPACITY  = 1;
    public static final int    MAX_OPACITY  = 255;
    public static final int    MIN_JITTER   = 0;
    public static final int    MAX_JITTER   = 100;
    public static final int    MIN_ANGLE    = 0;
    /**
     * Matches the top of the 0 to 10000 range of Drawable levels, from which drawBrush picks at
     * random.
     */
    public static final int    MAX_ANGLE    = 10000;
    public static final int    MIN_SIZE     = 40;
    public static final int    MAX_SIZE     = 80;
    public static final int    MIN_DRIP_Y   = 0;
    /**
     * Drip lengths are in pixels; a drip is drawn only while its length is above MIN_DRIP_Y and
     * below MAX_DRIP_Y, and MAX_DRIP_X is the sideways drift that starts a new drip column.
     */
    public static final int    MAX_DRIP_Y   = 140;
    public static final int    MAX_DRIP_X   = 10;

    private static final int   MODE_ERASER  = 0;
    private static final int   MODE_SPRAY   = 1;

    public static final int[]  COLORS       = { Color.BLACK, Color.WHITE, Color.rgb(204, 51, 51),
            Color.rgb(255, 153, 51), Color.rgb(255, 255, 51), Color.rgb(153, 255, 51), Color.rgb(51, 204, 51),
            Color.rgb(51, 204, 204), Color.rgb(51, 153, 204), Color.rgb(51, 51, 204), Color.rgb(153, 51, 204), Color.rgb(204, 51, 204), Color.rgb(204, 51, 102) };

    private static final int[] BRUSHES     = { R.drawable.editor_tools_brush_0, R.drawable.editor_tools_brush_1,
            R.drawable.editor_tools_brush_2, R.drawable.editor_tools_brush_3, R.drawable.editor_tools_brush_4 };

    private int                mMode        = MODE_SPRAY;
    private boolean            mEraserOverlay;
    private Bitmap             mBackground;
    private Layer              mForeground;
    private Layer              mUndoLayer;
    private Paint              mPaint;
    private int                mEraserSize;
    private Paint              mEraserPaint;
    private float              mToolSize;
    private int                mToolColor;
    private ArrayList<Tool>    mTools;
    private Tool               mTool;

    private Random             mRandom;

    private float              mTouchX;
    private float              mTouchY;
    private float              mTouchP;
    private float              mDripX;
    private float              mDripY;
    private float              mTouchDistance;
    private float              mSoundRattleVolumeMax;
    private float              mSoundRattleVolume;
    private SoundPool          mSoundPool;
    private int                mSoundSprayOn;
    private int                mSoundSprayOff;
    private int                mSoundRattle0;
    private int                mSoundRattle1;
    private int                mSoundSprayStream;
    private int                mSoundRattleStream;

    private OnEditorListener   mListener;

    public EditorView(final Context context) {
        super(context);

        initEditorView();
    }

    public EditorView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        initEditorView();
    }

    public EditorView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        initEditorView();
    }

    private void initEditorView() {
        mRandom = new Random();

        mBackground = Creations.getBackground();
        // The foreground layer wraps the bitmap Creations hands out, so every stroke edits that
        // bitmap directly.
        mForeground = new Layer(Creations.getForeground());

        // The undo snapshot matches the image size, not the view size.
        mUndoLayer = new Layer(Creations.getImageWidth(), Creations.getImageHeight(), 255);

        mPaint = new Paint();
        mPaint.setFilterBitmap(false);
        mPaint.setAntiAlias(true);
        // Stroke style with round caps serves the drip lines.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        mEraserSize = 50;
        mEraserPaint = new Paint();
        mEraserPaint.setAntiAlias(true);
        // DST_IN keeps the foreground only to the extent of the eraser's own alpha, so a dab
        // scales the alpha of existing pixels rather than painting.
        mEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        mToolSize = 64;

        mToolColor = COLORS[0];
        mTools = new ArrayList<EditorView.Tool>();
        // Every preset starts at opacity 48 with no jitter and with drips; only the last spins its
        // brush through random levels, and it is the default.
        mTools.add(new Tool(0, 48, 0, 0, true));
        mTools.add(new Tool(1, 48, 0, 0, true));
        mTools.add(new Tool(2, 48, 0, 0, true));
        mTools.add(new Tool(3, 48, 0, 0, true));
        mTools.add(new Tool(4, 48, 0, MAX_ANGLE, true));
        mTool = mTools.get(4);

        withSound = App.getPreferenceBoolean("PREFERENCES_EXTRA_SOUND_KEY", true);
    }

    public void setOnEditorListener(final OnEditorListener onEditorListener) {
        mListener = onEditorListener;
    }

    public void onResume() {
        // Two streams cover the looping spray and the rattle.
        mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        mSoundSprayOn = mSoundPool.load(getContext(), R.raw.snd_spray_on, 1);
        mSoundSprayOff = mSoundPool.load(getContext(), R.raw.snd_spray_off, 1);
        mSoundRattle0 = mSoundPool.load(getContext(), R.raw.snd_rattle_0, 1);
        mSoundRattle1 = mSoundPool.load(getContext(), R.raw.snd_rattle_1, 1);
        // Rattle volume per pixel moved; see onTouchMove.
        mSoundRattleVolumeMax = 0.05f;

        // These calls run after the pool exists, so a changed tool or colour plays the rattle
        // sound.
        setTool(App.getPreference("TOOL", 4));
        setColor(App.getPreference("COLOR", COLORS[0]));

        // onPause recycles the undo snapshot; the new one holds the foreground as it stands.
        if (mUndoLayer.bitmap.isRecycled()) {
            mUndoLayer = new Layer(mForeground.bitmap.copy(Bitmap.Config.ARGB_8888, true));
        }
    }

    public void onPause() {
        if (mSoundPool != null) {
            // Looping streams are stopped before the sounds are unloaded and the pool released;
            // the field is nulled, and each sound call checks it.
            mSoundPool.stop(mSoundRattleStream);
            mSoundPool.stop(mSoundSprayStream);
            mSoundPool.unload(mSoundSprayOn);
            mSoundPool.unload(mSoundSprayOff);
            mSoundPool.unload(mSoundRattle0);
            mSoundPool.unload(mSoundRattle1);
            mSoundPool.release();
            mSoundPool = null;
        }
        // onResume makes a new snapshot.
        mUndoLayer.bitmap.recycle();

        // Tool index and colour are kept for the next onResume.
        App.setPreference("TOOL", mTool.index);
        App.setPreference("COLOR", mToolColor);
    }

    public void setModeEraser() {
        mMode = MODE_ERASER;
    }

    public void setModeSpray() {
        mMode = MODE_SPRAY;
    }

    public boolean isModeEraser() {
        return mMode == MODE_ERASER;
    }

    public void undo() {
        // Restores the foreground to the snapshot taken at the last touch down, then reports undo
        // as disabled because only one step is kept; the listener must be set before this runs.
        if (mUndoLayer != null && mUndoLayer.bitmap != null && !mUndoLayer.bitmap.isRecycled()) {
            mForeground.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            mPaint.setAlpha(mForeground.alpha);
            mForeground.canvas.drawBitmap(mUndoLayer.bitmap, 0, 0, mPaint);

            mListener.onEditorUndo(false);

            invalidate();
        }
    }

    public void setTool(int index) {
        // Out-of-range indexes clamp: -3 gives 0 and 9 gives 4.
        if (index < 0) {
            index = 0;
        } else if (index >= mTools.size()) {
            index = mTools.size() - 1;
        }

        if (mTool.index != index && withSound && mSoundPool != null) {
            mSoundPool.play(mSoundRattle0, 1, 1, 1, 0, 1 + mRandom.nextFloat() * 0.2f);
        }

        mTool = mTools.get(index);
        // setColor tints only the active brush, so the newly chosen brush is retinted here.
        mTool.brush.setColorFilter(mToolColor, PorterDuff.Mode.MULTIPLY);
    }

    public void setSize(final float value) {
        float size = value;
        // Size clamps to 40 to 80; drawBrush then uses size times pressure over 2 as the dab
        // half-width.
        if (size < MIN_SIZE) {
            size = MIN_SIZE;
        } else if (size > MAX_SIZE) {
            size = MAX_SIZE;
        }

        mToolSize = size;
    }

    public float getSize() {
        return mToolSize;
    }

    public void setColor(int color) {
        // colors with an alpha below 0x80 are non-negative and fall back to white
        if (color >= 0) {
            color = Color.WHITE;
        }

        if (mToolColor != color && withSound && mSoundPool != null) {
            mSoundPool.play(mSoundRattle0, 1, 1, 1, 0, 1 + (mRandom.nextFloat() * 0.2f));
        }

        mToolColor = color;
        mTool.brush.setColorFilter(mToolColor, PorterDuff.Mode.MULTIPLY);
    }

    public int getColor() {
        return mToolColor;
    }

    public void setOpacity(int value) {
        if (value < MIN_OPACITY) {
            value = MIN_OPACITY;
        } else if (value > MAX_OPACITY) {
            value = MAX_OPACITY;
        }

        // Opacity is held per tool and clamps to 1 to 255.
        mTool.brush.setAlpha(value);
        mTool.opacity = value;
    }

    public int getOpacity() {
        return mTool.opacity;
    }

    /**
     * Jitter and angle are stored unclamped; drawBrush uses them only when they exceed zero.
     */
    public void setJitter(final int value) {
        mTool.jitter = value;
    }

    public int getJitter() {
        return mTool.jitter;
    }

    public void setAngle(final int value) {
        mTool.angle = value;
    }

    public int getAngle() {
        return mTool.angle;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Nothing is drawn once either bitmap has been recycled.
        if (mBackground.isRecycled() || mForeground == null || mForeground.bitmap == null
                || mForeground.bitmap.isRecycled()) {
            return;
        }

        // mPaint is shared with undo, snapshots and drips, so style and alpha are reset before
        // each use.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAlpha(255);
        canvas.drawBitmap(mBackground, 0, 0, mPaint);

        mPaint.setAlpha(mForeground.alpha);
        canvas.drawBitmap(mForeground.bitmap, 0, 0, mPaint);

        // Two half-transparent rings, white just inside black, keep the eraser outline visible on
        // light and dark paint.
        if (mEraserOverlay) {
            mPaint.setStrokeWidth(2);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(Color.WHITE);
            mPaint.setAlpha(128);
            canvas.drawCircle(mTouchX, mTouchY, mEraserSize - 2, mPaint);

            mPaint.setColor(Color.BLACK);
            mPaint.setAlpha(128);
            canvas.drawCircle(mTouchX, mTouchY, mEraserSize, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            onTouchDown(event.getX(), event.getY(), event.getPressure());
            break;

        case MotionEvent.ACTION_MOVE:
            // Batched historical samples are replayed in order before the current point, so fast
            // moves still leave a continuous stroke.
            for (int i = 0; i < event.getHistorySize(); i++) {
                onTouchMove(event.getHistoricalX(i), event.getHistoricalY(i), event.getHistoricalPressure(i));
            }
            onTouchMove(event.getX(), event.getY(), event.getPressure());
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_OUTSIDE:
        case MotionEvent.ACTION_CANCEL:
            onTouchUp(event.getX(), event.getY(), event.getPressure());
            break;

        default:
            break;
        }
        // Returning true for every event keeps the rest of the gesture coming to this view.
        return true;
    }

    private void onTouchDown(final float touchX, final float touchY, final float touchP) {
        Creations.setSaved(false);

        // The snapshot is taken before the first dab, so undo removes the whole stroke that
        // follows; the listener must be set.
        mUndoLayer.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        mPaint.setAlpha(mUndoLayer.alpha);
        mUndoLayer.canvas.drawBitmap(mForeground.bitmap, 0, 0, mPaint);

        mListener.onEditorUndo(true);

        if (mMode == MODE_ERASER) {
            mEraserOverlay = true;
            drawEraser(touchX, touchY, touchP);
        } else if (mMode == MODE_SPRAY) {
            mEraserOverlay = false;
            if (withSound && mSoundPool != null) {
                // The spray loops with pressure as its volume and 0.5 plus pressure as its rate;
                // the rattle loops silently until movement raises its volume.
                mSoundSprayStream = mSoundPool.play(mSoundSprayOn, touchP, touchP, 2, -1, 0.5f + touchP);
                mSoundRattleStream = mSoundPool.play(mSoundRattle1, 0.0f, 0.0f, 1, -1, 1);
            }
            // The drip starts at the touch with length 0, so no drip shows until a later sample.
            mDripX = (int) touchX;
            mDripY = 0;
            drawBrush(touchX, touchY, touchP);
        }
        mTouchX = touchX;
        mTouchY = touchY;
        mTouchP = touchP;

        invalidate();
    }

    private void onTouchMove(final float touchX, final float touchY, final float touchP) {
        if (mMode == MODE_ERASER) {
            mEraserOverlay = true;
            drawEraser(touchX, touchY, touchP);
        } else if (mMode == MODE_SPRAY) {
            mEraserOverlay = false;
            // Distance from the previous sample drives the rattle, the drip reset and the dab
            // count.
            mTouchDistance = (float) (Math.sqrt((touchX - mTouchX) * (touchX - mTouchX) + (touchY - mTouchY) * (touchY - mTouchY)));
            if (withSound && mSoundPool != null) {
                mSoundPool.setVolume(mSoundSprayStream, touchP, touchP);
                mSoundPool.setRate(mSoundSprayStream, 1 + touchP);
                // At 10 pixels or less the rattle is silent; at 20 pixels its volume is 0.05 times
                // 20, which is 1.0.
                mSoundRattleVolume = mTouchDistance > 10 ? mSoundRattleVolumeMax * mTouchDistance : 0;
                mSoundPool.setVolume(mSoundRattleStream, mSoundRattleVolume, mSoundRattleVolume);
                mSoundPool.setRate(mSoundRattleStream, 1 + mTouchDistance * 0.005f);
            }
            // Drips run before this move's dabs, so they use the tool size from the previous dab.
            if (mTool.drips) {
                drawDrip(touchX, touchY, touchP);
            }
            // Dabs fill the gap at even fractions strictly between the two points: a distance of 3
            // gives steps 0.25, 0.5 and 0.75. A step that truncates onto the end point is skipped
            // because the end dab follows.
            for (int i = 0; i < mTouchDistance; i++) {
                final float step = (i + 1) * (1f / (mTouchDistance + 1f));
                final int sx = (int) (mTouchX + (touchX - mTouchX) * step);
                final int sy = (int) (mTouchY + (touchY - mTouchY) * step);
                final float sp = mTouchP + (touchP - mTouchP) * step;
                if (sx != touchX || sy != touchY) {
                    drawBrush(sx, sy, sp);
                }
            }
            drawBrush(touchX, touchY, touchP);
        }
        mTouchX = touchX;
        mTouchY = touchY;
        mTouchP = touchP;

        invalidate();
    }

    private void onTouchUp(final float touchX, final float touchY, final float touchP) {
        mEraserOverlay = false;

        // Loops are stopped even with sound off; only the closing rattle depends on the setting.
        if (mMode == MODE_SPRAY && mSoundPool != null) {
            mSoundPool.stop(mSoundRattleStream);
            mSoundPool.stop(mSoundSprayStream);
            if (withSound) {
                mSoundPool.play(mSoundRattle1, 0.5f, 0.5f, 1, 0, 1);
            }
        }

        invalidate();
    }

    private void drawEraser(final float touchX, final float touchY, final float touchP) {
        // Pressure 1 gives alpha 223, so one dab keeps about 87 percent of the foreground alpha
        // inside the circle; pressure 0 leaves it unchanged.
        mEraserPaint.setAlpha(255 - (int) (32 * touchP));
        mForeground.canvas.drawCircle(touchX, touchY, mEraserSize, mEraserPaint);
    }

    private void drawDrip(final float touchX, final float touchY, final float touchP) {
        // A move of more than 5 pixels, or a drift of more than 10 pixels from the drip column,
        // restarts the drip at the touch x plus 0 to 4 pixels.
        if (mTouchDistance > 5 || Math.abs(touchX - mDripX) > MAX_DRIP_X) {
            mDripX = (int) touchX + mRandom.nextInt(5);
            mDripY = 0;
        }
        if (mDripY > MIN_DRIP_Y && mDripY < MAX_DRIP_Y) {
            // With size 32 and pressure 1 the line is 16 pixels wide at half alpha and hangs
            // mDripY pixels below the touch.
            mPaint.setStrokeWidth(mTool.size * (touchP / 2));
            mPaint.setColor(mToolColor);
            mPaint.setAlpha(128);
            mForeground.canvas.drawLine(mDripX, touchY, mDripX, touchY + mDripY, mPaint);
        }
        // In the same example the drip grows by about 2.13 pixels per sample, so it stops drawing
        // after roughly 66 samples without a reset.
        mDripY += mTool.size * touchP / 15;
    }

    private void drawBrush(final float touchX, final float touchY, final float touchP) {
        float x = touchX;
        float y = touchY;
        if (mTool.angle > MIN_ANGLE) {
            // nextInt needs a positive bound, which the check above guarantees.
            mTool.brush.setLevel(mRandom.nextInt(mTool.angle));
        }
        if (mTool.jitter > MIN_JITTER) {
            // Half the jitter, using integer division, minus a random fraction of the jitter:
            // jitter 10 moves the dab by more than -5 and up to 5 pixels on each axis.
            x += (mTool.jitter / 2 - (mRandom.nextFloat() * mTool.jitter));
            y += (mTool.jitter / 2 - (mRandom.nextFloat() * mTool.jitter));
        }
        // This is the half-width of the dab square: size 64 at pressure 1 gives 32, a 64-pixel
        // square, and pressure 0 gives an empty square.
        mTool.size = (int) (mToolSize * touchP / 2);
        mTool.brush.setBounds((int) x - mTool.size, (int) y - mTool.size, (int) x + mTool.size, (int) y + mTool.size);
        mTool.brush.draw(mForeground.canvas);
    }

    public boolean isWithSound() {
        return withSound;
    }

    public void setWithSound(final boolean withSound) {
        this.withSound = withSound;
        // The setting is also stored, so the next initEditorView starts with it.
        App.setPreferenceBoolean("PREFERENCES_EXTRA_SOUND_KEY", withSound);
    }
}
