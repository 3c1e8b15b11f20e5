/*
 * Checks the viewer. Two creations with position 1 chosen before start give a two-page pager
 * opened on page 1, and paging writes back to Creations' position. Clicking a page hides the
 * action bar, and the edit menu item starts EditorActivity and finishes the viewer.
 */
package com.ixvarel.graffitit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest {

	@Test
	public void theViewerPagesTogglesItsBarAndEdits() throws Exception {
		Creations.add(0);
		// The pause keeps the two creations' time-based names distinct.
		Thread.sleep(5);
		Creations.add(1);
		Creations.setPosition(1);
		Activity activity = Robolectric.buildActivity(ViewerActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewer_viewpager);

		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(0);
		assertEquals(0, Creations.getPosition());

		assertTrue(activity.getActionBar().isShowing());
		pager.getChildAt(0).performClick();
		assertFalse(activity.getActionBar().isShowing());

		shadowOf(activity).clickMenuItem(R.id.viewer_menu_edit);
		assertEquals(EditorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
