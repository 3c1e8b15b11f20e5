/*
 * Checks the static Creations store under Robolectric: a created path is a 13-digit name plus .png
 * in the external Graffitit folder, added creations are listed newest first without their layer
 * files, an unreadable image makes add fail and stay new, and a context without external storage
 * gives an empty list.
 */
package com.ixvarel.graffitit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CreationsTest {

	@Test
	public void creationsAreNamedByTimeAndListedNewestFirstWithoutTheirLayers() throws Exception {
		File folder = RuntimeEnvironment.getApplication().getExternalFilesDir("Graffitit");
		String created = Creations.create();
		assertTrue(created, created.matches(folder.getAbsolutePath() + "/\\d{13}\\.png"));

		// The 5 ms pause between adds keeps the time-based names distinct, so the strict ordering
		// checks below can hold.
		for (int wall = 0; wall < 3; wall++) {
			Creations.add(wall);
			Thread.sleep(5);
		}

		// The folder holds twelve files but the list counts three, so the extra files kept per
		// creation are not listed.
		assertEquals(12, folder.list().length);
		assertEquals(3, Creations.getCount());
		assertTrue(Creations.getItemFromList(0).compareTo(Creations.getItemFromList(1)) > 0);
		assertTrue(Creations.getItemFromList(1).compareTo(Creations.getItemFromList(2)) > 0);
		// An index past the end gives an empty string instead of throwing.
		assertEquals("", Creations.getItemFromList(3));
	}

	@Test
	public void addFailsOnAnUnreadableImageAndKeepsItNew() throws Exception {
		FileOutputStream out = new FileOutputStream(Creations.create());
		out.write("not an image".getBytes());
		out.close();

		assertFalse(Creations.add());
		assertTrue(Creations.isNew());
	}

	@Test
	public void withoutExternalStorageTheListIsEmpty() {
		// A context whose getExternalFilesDir returns null models absent external storage.
		Creations.init(new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public File getExternalFilesDir(String type) {
				return null;
			}
		});
		assertEquals(0, Creations.getCount());
	}
}
