/*
 * Text view drawn in the typeface that App.onCreate loads from the assets.
 */
package com.ixvarel.graffitit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AppTextView extends TextView {

	public AppTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setTypeface(App.typeface);
	}
}
