/*
 * Static lookup of eight built-in wall images and their thumbnails, decoded from drawable
 * resources on demand. init must run before getImage or getThumbnail, since both read resources
 * through the stored context.
 */
package com.ixvarel.graffitit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Walls {

	/**
	 * Stays null until init is called, so decoding before then fails.
	 */
	private static Context										mAppContext					= null;

	private static final int[]					WALLS		= {		R.drawable.wall_0,
																R.drawable.wall_1,
																R.drawable.wall_2,
																R.drawable.wall_3,
																R.drawable.wall_4,
																R.drawable.wall_5,
																R.drawable.wall_6,
																R.drawable.wall_7,
																};

	/**
	 * Must keep the same length and order as WALLS, because getCount only measures WALLS and index
	 * i selects the matching thumbnail.
	 */
	private static final int[]					WALLS_THUMBNAILS	= {		R.drawable.wall_0_thumbnail,
																R.drawable.wall_1_thumbnail,
																R.drawable.wall_2_thumbnail,
																R.drawable.wall_3_thumbnail,
																R.drawable.wall_4_thumbnail,
																R.drawable.wall_5_thumbnail,
																R.drawable.wall_6_thumbnail,
																R.drawable.wall_7_thumbnail,
																};

	// Init
	public static void init(Context context) {
		mAppContext = context;
	}

	// Get item count
	public static int getCount() {
		return WALLS.length;
	}

	// Get image
	public static Bitmap getImage(int index) {
		// Each call decodes a new Bitmap, and an index outside 0 to getCount()-1 throws
		// ArrayIndexOutOfBoundsException.
		return BitmapFactory.decodeResource(mAppContext.getResources(), WALLS[index]);
	}

	// Get thumbnail
	public static Bitmap getThumbnail(int index) {
		return BitmapFactory.decodeResource(mAppContext.getResources(), WALLS_THUMBNAILS[index]);
	}

}
