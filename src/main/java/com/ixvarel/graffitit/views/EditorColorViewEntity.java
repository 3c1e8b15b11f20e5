/*
 * Wraps one color swatch: it keeps a color, a radius and an item view, either inflated here or
 * supplied by the caller. It draws the swatch bitmap from ImageUtils into the item's background
 * ImageView and attaches a click listener to the item's button. The EditorColorViewType passed at
 * construction decides what a tap sends to the listener: list items call onEditorColorChanged with
 * their color, and the selected item calls onEditorColorListChange(true). clearMemory later drops
 * the bitmap and the button background.
 */
package com.ixvarel.graffitit.views;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.ixvarel.graffitit.EditorColorView;
import com.ixvarel.graffitit.R;
import com.ixvarel.graffitit.utils.ImageUtils;

public class EditorColorViewEntity {
    public static final String TAG = EditorColorViewEntity.class.getSimpleName();

    private int color;
    private View view;
    /**
     * Passed with the color on every redraw; set only by the constructors.
     */
    private int radius;

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public int getColor() {
        return color;
    }

    /**
     * Needs a non-null view, since the swatch is redrawn at once with the stored radius.
     */
    public void setColor(int color) {
        this.color = color;
        ((ImageView) view.findViewById(R.id.ivEditorColorItemBg)).setImageBitmap(ImageUtils.drawBackgroundColorSelection(color, radius));
    }

    public EditorColorViewEntity(Context context, int color, final EditorColorView.OnEditorColorListener onEditorColorListener, int radius, final EditorColorViewType editorColorViewType) {
        // Inflated without a parent, so the caller has to add the returned view to a layout
        // itself.
        view = LayoutInflater.from(context).inflate(R.layout.editor_color_item_select, null);
        this.color = color;
        this.radius = radius;

        ((ImageView) view.findViewById(R.id.ivEditorColorItemBg)).setImageBitmap(ImageUtils.drawBackgroundColorSelection(color, radius));
        view.findViewById(R.id.btnEditorColorItemButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switch on an enum, so a null editorColorViewType fails with NullPointerException
                // on the first tap, not at construction.
                switch (editorColorViewType) {
                    case LIST_ITEM:
                        onEditorColorListener.onEditorColorChanged(color);
                        break;
                    case SELECTED_ITEM:
                        onEditorColorListener.onEditorColorListChange(true);
                        break;
                }
            }
        });
    }

    /**
     * Same setup as the other constructor, but on an existing view; it replaces any click listener
     * already set on the button.
     */
    public EditorColorViewEntity(Context context, View v, int color, final EditorColorView.OnEditorColorListener onEditorColorListener, int radius, final EditorColorViewType editorColorViewType) {
        view = v;
        this.color = color;
        this.radius = radius;

        ((ImageView) view.findViewById(R.id.ivEditorColorItemBg)).setImageBitmap(ImageUtils.drawBackgroundColorSelection(color, radius));
        view.findViewById(R.id.btnEditorColorItemButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (editorColorViewType) {
                    case LIST_ITEM:
                        onEditorColorListener.onEditorColorChanged(color);
                        break;
                    case SELECTED_ITEM:
                        onEditorColorListener.onEditorColorListChange(true);
                        break;
                }
            }
        });
    }

    /**
     * The view reference is kept, so a later setColor draws a new swatch into the same ImageView.
     */
    public void clearMemory() {
        try {
            if (view != null) {
                ((ImageView) view.findViewById(R.id.ivEditorColorItemBg)).setImageBitmap(null);
                view.findViewById(R.id.btnEditorColorItemButton).setBackgroundColor(0);
            }
        } catch (Exception e) {
            // Any exception from the cleanup is logged and swallowed, so callers never see it.
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
