package org.mapsforge.android.maps;

import android.graphics.Bitmap;

/**
 * A interface that defines a Map Tile RAM cache.
 */
public interface TileRAMCacheInterface {
	/**
	 * @param mapGeneratorJob
	 *            the job that should be checked for.
	 * @return true if the cache contains a given key, false otherwise.
	 */
	boolean containsKey(MapGeneratorJob mapGeneratorJob);

	/**
	 * Destroys the cache and the Bitmaps and frees all resources which it uses. After calling this method, the cache
	 * should no longer be used.
	 */
	void destroy();

	/**
	 * Returns the Bitmap for the given {@link MapGeneratorJob}.
	 * 
	 * @param mapGeneratorJob
	 *            the MapGeneratorJob which should be retrieved.
	 * @return the Bitmap for the given {@link MapGeneratorJob}.
	 */
	Bitmap get(MapGeneratorJob mapGeneratorJob);

	/**
	 * Puts a given MapTile and its Bitmap to the cache.
	 * 
	 * @param mapGeneratorJob
	 *            the MapGeneratorJob.
	 * @param bitmap
	 *            the Bitmap of the MapTile.
	 */
	void put(MapGeneratorJob mapGeneratorJob, Bitmap bitmap);

}
