/*
 * Shows the images supplied by Creations as full-screen, swipeable pages and keeps the position
 * stored in Creations in step with the page in view. onCreate wires the adapter and page listener,
 * then hides the action bar after two seconds, and tapping any image toggles it. onResume rebinds
 * the adapter and jumps to Creations.getPosition(). onPageSelected writes each newly selected page
 * back. Menu items hand off to Creations.share or open the editor and close this screen.
 */
package com.ixvarel.graffitit;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.google.analytics.tracking.android.EasyTracker;

public class ViewerActivity extends Activity implements OnPageChangeListener {

	private ActionBar mActionBar;
	private ViewPager mViewPager;
	private ViewPagerAdapter mViewPagerAdapter;
	private Context mContext;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Set context
		mContext = this;

		// Set window state
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Set content view
		setContentView(R.layout.viewer);

		// Setup action bar
		mActionBar = getActionBar();
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		// Setup view pager adapter
		mViewPagerAdapter = new ViewPagerAdapter();

		// Setup view pager
		mViewPager = (ViewPager) findViewById(R.id.viewer_viewpager);
		mViewPager.setAdapter(mViewPagerAdapter);
		// Registering the activity as listener is what lets onPageSelected store each page change
		// in Creations.
		mViewPager.setOnPageChangeListener(this);

		// Hide action bar
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mActionBar.hide();
			}
		}, 2000);
	}

	@Override
	protected void onStart() {
		// getInstance is checked for null before use, and each activityStart here is matched by
		// activityStop in onStop.
		if (EasyTracker.getInstance() != null) {
			EasyTracker.getInstance().activityStart(this);
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		if (EasyTracker.getInstance() != null) {
			EasyTracker.getInstance().activityStop(this);
		}
		super.onStop();
	}

	@Override
	protected void onResume() {
		// Update view pager
		super.onResume();
		// Setting the adapter again makes the pager rebuild its pages from Creations' current
		// count and images instead of reusing views from the previous run.
		mViewPager.setAdapter(mViewPagerAdapter);
		// Returns to the page last recorded in Creations, for example page 3 if the user had
		// swiped there before leaving.
		mViewPager.setCurrentItem(Creations.getPosition());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.viewer, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unknown item ids yield false so the framework can handle them.
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.viewer_menu_share:
				Creations.share(this);
				break;

			case R.id.viewer_menu_edit:
				startActivity(new Intent(this, EditorActivity.class));
				// Finishing removes the viewer from the back stack once the editor is opened.
				finish();
				break;

			default:
				result = false;
				break;
		}
		return result;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Do nothing!
	}

	@Override
	public void onPageSelected(int position) {
		// This is the only place in this activity that updates the stored position.
		Creations.setPosition(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		switch (state) {
			case ViewPager.SCROLL_STATE_IDLE:
				break;
		}
	}

	private class ViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// The count is read from Creations on every call, so it follows any change there after
			// the adapter is set again.
			return Creations.getCount();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Init image
			ImageView imageViewCreation = new ImageView(mContext);
			imageViewCreation.setBackgroundColor(Color.WHITE);
			imageViewCreation.setScaleType(ScaleType.FIT_CENTER);
			// A fresh bitmap is decoded each time a page is created; nothing is cached between
			// pages.
			imageViewCreation.setImageBitmap(Creations.getImage(position));

			// Set click listener
			imageViewCreation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mActionBar.isShowing()) {
						mActionBar.hide();
					} else {
						mActionBar.show();
					}
				}
			});

			// Add image
			container.addView(imageViewCreation, 0);
			return imageViewCreation;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((ImageView) object);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			// Do nothing
		}

		@Override
		public void startUpdate(ViewGroup container) {
			// Do nothing
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

}
