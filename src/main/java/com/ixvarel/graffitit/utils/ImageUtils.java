package com.ixvarel.graffitit.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class ImageUtils {

	/**
	 * Swatch of the colour strip: a transparent square bitmap of side 2 * radius holding a filled
	 * circle of that colour and radius.
	 */
	public static Bitmap drawBackgroundColorSelection(int color, int radius) {
		Bitmap bitmap = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		new Canvas(bitmap).drawCircle(radius, radius, radius, paint);
		return bitmap;
	}
}
