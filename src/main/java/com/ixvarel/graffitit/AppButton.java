/*
 * Button drawn in the typeface that App.onCreate loads from the assets.
 */
package com.ixvarel.graffitit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class AppButton extends Button {

	public AppButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		setTypeface(App.typeface);
	}
}
