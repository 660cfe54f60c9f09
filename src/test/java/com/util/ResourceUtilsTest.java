/*
 * Tests ResourceUtils: bitmap loading from a base path or from packaged drawables, the bitmap
 * cache, rectangle parsing and path splitting. Each test starts AppActivity first, as loading
 * reads the app's resources, then clears the cache so no bitmap carries over from an earlier test.
 */
package com.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.dorderio.ccsyzycmztjcscnadmmy.AppActivity;

import java.io.IOException;

import org.briviro.core.MidpTestRunner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResourceUtilsTest {

	@Before
	public void start() {
		Robolectric.buildActivity(AppActivity.class).setup();
		ResourceUtils.clearBitmapCache();
	}

	/**
	 * Passes only when loading throws IOException; a returned bitmap, even null, fails the test.
	 */
	private static void assertMissing(String name) {
		try {
			ResourceUtils.loadBitmap(name);
			fail(name + " loaded");
		} catch (IOException expected) {
		}
	}

	@Test
	public void loadsFromTheBasePathAndCachesUntilCleared() throws IOException {
		ResourceUtils.setBasePath("abresource");
		final Bitmap icon = ResourceUtils.loadBitmap("icon");
		assertEquals(48, icon.getWidth());
		// The cache returns the same object for a name until clearBitmapCache, after which a new
		// bitmap is decoded.
		assertSame(icon, ResourceUtils.loadBitmap("icon"));
		ResourceUtils.clearBitmapCache();
		assertNotSame(icon, ResourceUtils.loadBitmap("icon"));
		assertMissing("missing");
	}

	@Test
	public void loadsPackagedDrawablesByName() throws IOException {
		// With no base path, names are looked up among the packaged drawables.
		ResourceUtils.setBasePath(null);
		// The names are split at commas with their spaces dropped; a repeated name still gives one
		// bitmap per entry.
		final Bitmap[] bitmaps = ResourceUtils.loadBitmaps("icon, icon");
		assertEquals(2, bitmaps.length);
		assertEquals(48, bitmaps[1].getHeight());
		// A blank name or a null list gives null rather than an exception.
		assertNull(ResourceUtils.loadBitmap(" "));
		assertNull(ResourceUtils.loadBitmaps(null));
		assertMissing("missing");
		assertEquals(0x7f040000, ResourceUtils.getRawId("device"));
	}

	@Test
	public void parsesRectsAndSplitsPaths() {
		// The four numbers are x, y, width and height: 10 + 30 = 40 on the right and 20 + 40 = 60
		// at the bottom.
		assertEquals(new Rect(10, 20, 40, 60), ResourceUtils.parseRect("10, 20, 30, 40"));
		try {
			// Fewer than four numbers is rejected.
			ResourceUtils.parseRect("1,2,3");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// The path keeps its trailing slash; a name with no slash has an empty path.
		assertEquals("a/b/", ResourceUtils.getPath("a/b/c.png"));
		assertEquals("c.png", ResourceUtils.getFileName("a/b/c.png"));
		assertEquals("", ResourceUtils.getPath("c.png"));
		assertEquals("c.png", ResourceUtils.getFileName("c.png"));
	}
}
