/*
 * Keeps drawings as PNG files in the app's external files folder, and tracks one current creation
 * among them. Each creation is a base path named by creation time in milliseconds plus four files:
 * the main image and its thumbnail, background and foreground companions. init must run first: it
 * takes all sizes from the screen and scans the folder into mList, newest first, and mIndex picks
 * the creation that add, save, delete, share and the layer getters work on. add writes the
 * companions for a newly written image, the editor draws on the cached layers, save composites
 * them back into the main image and thumbnail, and delete removes all four files and rescans.
 */
package com.ixvarel.graffitit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class Creations {

	public static final int ADD_FROM_INTERNAL = 0;
	public static final int ADD_FROM_EXTERNAL = 1;

	private static final String EXT_IMAGE = ".png";
	/**
	 * Every suffix ends in EXT_IMAGE, which is why scan has to exclude the three companion
	 * suffixes to keep only main images.
	 */
	private static final String EXT_THUMBNAIL = "_thumbnail" + EXT_IMAGE;
	private static final String EXT_BACKGROUND = "_background" + EXT_IMAGE;
	private static final String EXT_FOREGROUND = "_foreground" + EXT_IMAGE;

	private static final String TAG = Creations.class.getSimpleName();

	private static Context mContext;

	private static File mPath;
	private static ArrayList<String> mList;

	private static Bitmap mBackground;
	private static Bitmap mForeground;
	/**
	 * Set to a quarter of the screen size in init.
	 */
	private static int mThumbnailWidth, mThumbnailHeight;
	private static int mImageWidth, mImageHeight;
	private static int mImageAspectX, mImageAspectY;
	private static int mImageQuality;
	/**
	 * Set by add and cleared by save and delete, whether or not they succeed.
	 */
	private static boolean mNew;
	private static boolean mSaved;
	/**
	 * Position in mList of the current creation; each scan resets it to 0, the newest.
	 */
	private static int mIndex;

	public static void init(Context context) {
		App.log("init");
		mContext = context;
		mPath = mContext.getExternalFilesDir(mContext.getString(R.string.app_name));
		mList = new ArrayList<String>();

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		mImageWidth = size.x;
		mImageHeight = size.y;

		// Reduces the screen size to its aspect ratio, e.g. 1080x1920 has divisor 120, giving
		// 9:16.
		int gcd = getGreatestCommonDivisor(mImageWidth, mImageHeight);
		mImageAspectX = mImageWidth / gcd;
		mImageAspectY = mImageHeight / gcd;
		mImageQuality = 100;

		// Integer division, e.g. a 1080x1920 screen gives 270x480 thumbnails.
		mThumbnailWidth = mImageWidth / 4;
		mThumbnailHeight = mImageHeight / 4;

		App.log("screen: " + mImageWidth + "x" + mImageHeight + " (" + mImageAspectX + ":" + mImageAspectY + ")");

		mNew = false;
		mSaved = false;

		scan();
	}

	public static int getImageWidth() {
		return mImageWidth;
	}

	public static int getImageHeight() {
		return mImageHeight;
	}

	public static int getImageAspectX() {
		return mImageAspectX;
	}

	public static int getImageAspectY() {
		return mImageAspectY;
	}

	public static int getThumbnailWidth() {
		return mThumbnailWidth;
	}

	public static int getThumbnailHeight() {
		return mThumbnailHeight;
	}

	private static void scan() {
		App.log("scan");

		// Only the main images, newest first; none without external storage
		File[] files = (mPath == null) ? null : mPath.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return (name.endsWith(EXT_IMAGE) &&
						!name.endsWith(EXT_THUMBNAIL) &&
						!name.endsWith(EXT_BACKGROUND) &&
						!name.endsWith(EXT_FOREGROUND)
						);
			}
		});
		if (files == null) files = new File[0];
		// File order compares path names, and the names are millisecond timestamps of equal
		// length, so reverse order puts the newest first.
		Arrays.sort(files, Collections.reverseOrder());

		mList.clear();
		for (File file : files) {
			// Stores the base path without the extension, e.g. ".../12345.png" becomes
			// ".../12345", and the other methods append the suffix they need.
			mList.add(file.getAbsolutePath().replace(EXT_IMAGE, ""));
		}
		mIndex = 0;
	}

	public static String create() {
		App.log("create");
		// Only builds a new timestamped path; the file enters mList at the next scan.
		return mPath.getAbsolutePath() + "/" + System.currentTimeMillis() + EXT_IMAGE;
	}

	public static boolean add(int wallIndex) {
		App.log("add: wall: " + wallIndex);

		boolean ret = false;
		try {
			Bitmap image = Walls.getImage(wallIndex);
			FileOutputStream out = new FileOutputStream(create());
			image.compress(Bitmap.CompressFormat.PNG, mImageQuality, out);
			out.close();
			image.recycle();
			// The file just written has the newest timestamp, so the rescan inside add() finds it
			// at index 0.
			ret = add();
		} catch (IOException e) {
			App.log("ERROR: add wall: (" + wallIndex + ") : " + e.getMessage());
		}

		return ret;
	}

	public static boolean add() {
		App.log("add");

		boolean ret = true;
		mNew = true;

		// Resets mIndex to 0, which makes the newest file, the one just written, the current
		// creation.
		scan();

		try {
			// With an empty list the path is just ".png", decoding gives null and the scaling
			// below throws, so the catch returns false.
			String filename = getItemFromList(mIndex) + EXT_IMAGE;

			// Create Image
			Bitmap image = BitmapFactory.decodeFile(filename);

			// Thumbnail
			App.log("add thumbnail");
			Bitmap thumbnail = Bitmap.createScaledBitmap(image, mThumbnailWidth, mThumbnailHeight, true);
			FileOutputStream out = new FileOutputStream(new File(getItemFromList(mIndex) + EXT_THUMBNAIL));
			thumbnail.compress(Bitmap.CompressFormat.PNG, mImageQuality, out);
			out.close();
			thumbnail.recycle();

			// Background
			App.log("add background");
			// The background is the main image stretched to full screen size, the base layer for
			// editing.
			Bitmap background = Bitmap.createScaledBitmap(image, mImageWidth, mImageHeight, true);
			out = new FileOutputStream(new File(getItemFromList(mIndex) + EXT_BACKGROUND));
			background.compress(Bitmap.CompressFormat.PNG, mImageQuality, out);
			out.close();
			background.recycle();
			// The source is recycled only after both scaled copies have been written.
			image.recycle();

			// Foreground
			App.log("add foreground");
			// A new ARGB_8888 bitmap starts fully transparent, so the foreground begins as an
			// empty layer.
			Bitmap foreground = Bitmap.createBitmap(mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);
			out = new FileOutputStream(new File(getItemFromList(mIndex) + EXT_FOREGROUND));
			foreground.compress(Bitmap.CompressFormat.PNG, mImageQuality, out);
			out.close();
			foreground.recycle();
		} catch (Exception e) {
			// Files already written before a failure stay on disk.
			Log.e(TAG, e.getMessage(), e);
			App.log("ERROR: add: " +  e.getMessage());
			ret = false;
		}

		return ret;
	}

	public static boolean isNew() {
		return mNew;
	}

	public static boolean isSaved() {
		return mSaved;
	}

	public static void setSaved(boolean state) {
		mSaved = state;
	}

	public static boolean save() {
		App.log("save");

		// Cleared first, so a failed save also ends the new state.
		mNew = false;
		try {
			// Init
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);

			// Create Image
			App.log("save image - create bitmap and canvas");
			Bitmap image = Bitmap.createBitmap(mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(image);

			// Draw Background
			App.log("save image - draw background");
			Bitmap background = getBackground();
			// Both layers are screen-sized and drawn at the origin, foreground over background, so
			// they line up in the composite.
			canvas.drawBitmap(background, 0, 0, paint);

			// Draw Foreground
			App.log("save image - draw foreground");
			Bitmap foreground = getForeground();
			// With no usable foreground the composite is the background alone and the foreground
			// file is left as it was.
			if (foreground != null && !foreground.isRecycled()) {
				canvas.drawBitmap(foreground, 0, 0, paint);

				// Foreground
				FileOutputStream out = new FileOutputStream(new File(getItemFromList(mIndex) + EXT_FOREGROUND));
				foreground.compress(Bitmap.CompressFormat.PNG, mImageQuality, out);
				out.close();
			}

			// Thumbnail
			App.log("save thumbnail");
			// The thumbnail is scaled from the composite, so it shows both layers.
			Bitmap thumbnail = Bitmap.createScaledBitmap(image, mThumbnailWidth, mThumbnailHeight, true);
			FileOutputStream out = new FileOutputStream(new File(getItemFromList(mIndex) + EXT_THUMBNAIL));
			thumbnail.compress(Bitmap.CompressFormat.PNG, mImageQuality, out);
			out.close();
			thumbnail.recycle();

			// Image
			App.log("save image");
			out = new FileOutputStream(new File(getItemFromList(mIndex) + EXT_IMAGE));
			image.compress(Bitmap.CompressFormat.PNG, mImageQuality, out);
			out.close();

			// A copy also goes to the system media store; the bitmap is recycled only after this
			// insert.
			MediaStore.Images.Media.insertImage(mContext.getContentResolver(), image, "Title", "Description");
			image.recycle();

			// Asks the media scanner to index the saved main image; the callback only logs the
			// result.
			mediaScanner();

			mSaved = true;
		} catch (Exception e) {
			App.log("ERROR: save: " + e.toString());
			// Any exception in the steps above makes save return false.
			mSaved = false;
		}

		return mSaved;
	}

	public static void recycle() {
		App.log("Creations.recycle()");
		// Recycling forces getBackground and getForeground to load the layers from disk again, so
		// foreground drawing not yet saved is lost.
		if (mBackground != null && !mBackground.isRecycled()) {
			App.log("Creations.recycle(): mBackground");
			mBackground.recycle();
		}

		if (mForeground != null && !mForeground.isRecycled()) {
			App.log("Creations.recycle(): mForeground");
			mForeground.recycle();
		}
	}

	/**
	 * Each failed file deletion is only logged. The rescan moves the position back to the newest
	 * creation, which is no longer a new one.
	 */
	public static void delete() {
		mNew = false;
		try {
			App.log("delete");
			boolean ret;

			File file;

			// Image file
			file = new File(getItemFromList(mIndex) + EXT_IMAGE);
			// Each of the four deletions runs even if an earlier one fails.
			ret = file.delete();
			if (!ret) {
				App.log("ERROR: delete image: " + getItemFromList(mIndex) + EXT_IMAGE);
			}

			// Thumbnail file
			file = new File(getItemFromList(mIndex) + EXT_THUMBNAIL);
			ret = file.delete();
			if (!ret) {
				App.log("ERROR: delete thumbnail: " + getItemFromList(mIndex) + EXT_THUMBNAIL);
			}

			// Background file
			file = new File(getItemFromList(mIndex) + EXT_BACKGROUND);
			ret = file.delete();
			if (!ret) {
				App.log("ERROR: delete background: " + getItemFromList(mIndex) + EXT_BACKGROUND);
			}

			// Foreground file
			file = new File(getItemFromList(mIndex) + EXT_FOREGROUND);
			ret = file.delete();
			if (!ret) {
				App.log("ERROR: delete foreground: " + getItemFromList(mIndex) + EXT_FOREGROUND);
			}

			scan();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	public static int getCount() {
		return mList.size();
	}

	/**
	 * The cached layers are not dropped here, so the getters keep returning the old creation's
	 * bitmaps until recycle() is called.
	 */
	public static void setPosition(int index) {
		mIndex = index;
	}

	public static int getPosition() {
		return mIndex;
	}

	public static Bitmap getImage(int index) {
		Bitmap image = null;

		try {
			image = BitmapFactory.decodeFile(getItemFromList(index) + EXT_IMAGE);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

		return image;
	}

	public static Bitmap getImageScaled(int index, int width, int height) {
		// options
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();

		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(getItemFromList(index) + EXT_IMAGE, bmOptions);
		bmOptions.inJustDecodeBounds = false;
		// Decodes at an integer fraction of full size, e.g. 1080x1920 into 270x480 gives min(4, 4)
		// = 4; BitmapFactory treats values below 1 as 1, and width or height 0 divides by zero.
		bmOptions.inSampleSize = Math.min(bmOptions.outWidth / width, bmOptions.outHeight / height);
		bmOptions.inPurgeable = true;

		return BitmapFactory.decodeFile(getItemFromList(index) + EXT_IMAGE, bmOptions);
	}

	public static Bitmap getThumbnail(int index) {
		return BitmapFactory.decodeFile(getItemFromList(index) + EXT_THUMBNAIL);
	}

	public static Bitmap getBackground() {
		// The cached layer is returned whatever mIndex is now; it is reloaded only when it is
		// missing or recycled.
		if (mBackground == null || mBackground.isRecycled()) {
			mBackground = BitmapFactory.decodeFile(getItemFromList(mIndex) + EXT_BACKGROUND);
		}

		return mBackground;
	}

	public static Bitmap getForeground() {
		try {
			if (mForeground == null || mForeground.isRecycled()) {
				Bitmap temp = BitmapFactory.decodeFile(getItemFromList(mIndex) + EXT_FOREGROUND);
				if (temp != null) {
					// decodeFile gives an immutable bitmap, so a mutable ARGB_8888 copy is kept
					// for drawing and the decoded one is freed.
					mForeground = temp.copy(Bitmap.Config.ARGB_8888, true);
					temp.recycle();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

		return mForeground;
	}

	public static void share(final Activity activity) {
		String[] paths = new String[] { getItemFromList(mIndex) + EXT_IMAGE };
		// The file is scanned first so that the callback gets a content Uri to attach as
		// EXTRA_STREAM.
		MediaScannerConnection.scanFile(activity, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
			public void onScanCompleted(String path, Uri uri) {
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("image/png");
				sharingIntent.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.share_title));
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.share_subject));
				sharingIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text));
				sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
				activity.startActivity(Intent.createChooser(sharingIntent, activity.getString(R.string.share_action)));
			}
		});
	}

	private static void mediaScanner() {
		String[] paths = new String[] { getItemFromList(mIndex) + EXT_IMAGE };
		MediaScannerConnection.scanFile(mContext, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
			public void onScanCompleted(String path, Uri uri) {
				App.log("mediaScanner: " + uri);
			}
		});
	}

	private static int getGreatestCommonDivisor(int a, int b) {
		// Euclid's algorithm, e.g. (1080, 1920) → (1920, 1080) → (1080, 840) → (840, 240) → (240,
		// 120) → (120, 0) gives 120.
		return ((b == 0) ? a : getGreatestCommonDivisor(b, a % b));
	}

	public static String getItemFromList(int position) {
		// An index past the end, or no list yet, gives "", so callers get a bare suffix as the
		// path.
		return mList != null && position < mList.size() ? mList.get(position) : "";
	}
}
