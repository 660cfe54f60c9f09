package com.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import com.dorderio.ccsyzycmztjcscnadmmy.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.briviro.core.ApplicationManager;
import org.briviro.core.GraphicsManager;

/**
 * Loads bitmaps from the base path or from the drawables packaged in the
 * application, keeping loaded bitmaps in a cache.
 */
public final class ResourceUtils {
	public static final String LOG_TAG = "ResourceUtils";
	private static final HashMap<String, Bitmap> bitmapCache;
	private static String basePath;

	static {
		bitmapCache = new HashMap<String, Bitmap>();
	}

	public static void setBasePath(String path) {
		// The separator is appended once here so callers join with a bare file name.
		if (path != null)
			basePath = path + File.separator;
		else
			basePath = null;
	}
	
	public static final String getFileName(final String path) {
		  final int separatorIndex = path.lastIndexOf(File.separator);
		  // With no separator the whole path is the name.
		  return ((separatorIndex != -1) ? path.substring(separatorIndex+1) : path);
		}
	public static final String getPath( final String aFullFileName )
	{
	  final int separatorIndex = aFullFileName.lastIndexOf( java.io.File.separator );
	  // Keeps the trailing separator, so getPath plus getFileName gives back the input; returns ""
	  // when no separator exists.
	  return ( ( separatorIndex == -1 ) ? "" : aFullFileName.substring( 0,(separatorIndex + 1) ) );
	}
	public static final String getResourcePath( final String aFileName )
    {
        return ( "abresource" + File.separator + aFileName );
    }
	/**
	 * 
	 * @param name
	 * @return
	 * @throws IOException
	 */
	private static int getDrawableId(String name) throws IOException {
		int id = -1;
		try {
			id = getResourceId(R.drawable.class, name);
		} catch (Exception e) {
			throw new IOException("Fail to get resource id:"
					+ name);
		}
		return id;
	}

	public static int getRawId(String name) throws IOException {
		int id = -1;
		try {
			id = getResourceId(R.raw.class, name);
		} catch (Exception e) {
			throw new IOException("Fail to get raw id:"
					+ name);
		}
		return id;
	}

	/**
	 * Looks up a public static int field by reflection, so the name must match a generated field
	 * exactly, including case.
	 */
	private static int getResourceId(Class<?> c, String name)
			throws IllegalAccessException, NoSuchFieldException {
		return c.getField(name).getInt(null);
	}
	/**
	 * Load a bitmap from a file or a resource packaged or Bitmap Cache.
	 * @param name
	 * @return
	 * @throws IOException
	 */
	public static final Bitmap loadBitmap(String name) throws IOException {
		Bitmap bitmap = null;
		// Null and blank names both return null rather than throwing.
		if (name == null) {
			Log.e(LOG_TAG,
					"Bitmap string couldn't be null.");
		} else if (name.trim().length() == 0) {
			// Empty name: nothing to load.
		} else {
			// The cache key is the untrimmed name, so " a" and "a" are cached separately.
			if (bitmapCache.containsKey(name)) {
				String.valueOf("Wow, " + name
						+ " hit the bitmap cache.");
				bitmap = bitmapCache.get(name);
			} else {
				// With a base path set, the bitmap is read from "<basePath><name>.png"; otherwise
				// from the packaged drawables.
				if (basePath != null) {
					bitmap = GraphicsManager.createBitmap(ApplicationManager.openResource(basePath
						+ name + ".png"));
					// A null decode result is cached too, so a failed load is not retried until
					// the cache is cleared.
					bitmapCache.put(name, bitmap);
				} else {
					Resources res = ApplicationManager.getActivity().getResources();
					try {
						int resourceID = getDrawableId(name.trim());
						bitmap = BitmapFactory.decodeResource(res, resourceID);
						bitmapCache.put(name, bitmap);
					} catch (Exception e) {
						throw new IOException("Fail to load bitmap " + name
								+ ":" + e.toString());
					}
				}
			}
		}
		return bitmap;
	}

	/**
	 * Load an array of bitmaps is identied by their names or paths seperated by
	 * such ",".<br>
	 * eg: bitmapName1,bitmapName2,bitmapName3.
	 * 
	 * @param names
	 * @return
	 * @throws IOException
	 * @see #loadBitmap(String)
	 */
	public final static Bitmap[] loadBitmaps(String names) throws IOException {
		Bitmap[] bitmaps = null;
		if (names == null) {
			Log.e(LOG_TAG,
					"Bitmap string couldn't be null.");
		} else {
			final String[] parts = names.split(",");
			// split always returns at least one element, so an empty string yields a one-element
			// array holding null.
			if (parts.length > 0) {
				bitmaps = new Bitmap[parts.length];
				for (int i = 0; i < parts.length; i++)
					bitmaps[i] = loadBitmap(parts[i].trim());
			}
		}
		return bitmaps;
	}

	/**
	 * Parse a string to a rect. Simply the properpte string like this:<br>
	 * <ul>
	 * <code>
	 * rect=0,0,100,100;	
	 * </code>
	 * </ul>
	 * <p>
	 * This string can be parsed by this method to get a rect instance.
	 * 
	 * @param rectStr
	 * @return
	 */
	public final static Rect parseRect(String rectStr) {
		Rect rect = null;
		if (rectStr == null) {
			Log.w(LOG_TAG,
					"Rect string couldn't be null.");
		} else {
			// The input is x,y,width,height, not two corners: "10,20,30,40" becomes left 10, top
			// 20, right 40, bottom 60.
			final String[] parts = rectStr.split(",");
			if (parts.length != 4)
				throw new IllegalArgumentException("Invalid rect string:"
						+ rectStr);
			int x = Integer.parseInt(parts[0].trim());
			int y = Integer.parseInt(parts[1].trim());
			int w = Integer.parseInt(parts[2].trim());
			int h = Integer.parseInt(parts[3].trim());
			rect = new Rect(x, y, x + w, y + h);
		}
		return rect;
	}
	/**
	 * 清理bitmap缓存
	 */
	public static void clearBitmapCache() {
		// Bitmaps are only dropped from the cache here and are not recycled.
		bitmapCache.clear();	
	}
}
