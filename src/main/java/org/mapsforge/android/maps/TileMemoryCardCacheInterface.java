package org.mapsforge.android.maps;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * A persistent cache for map tiles.
 */
interface TileMemoryCardCacheInterface {
	/**
	 * @param mapGeneratorJob
	 *            the job that should be checked for.
	 * @return true if the cache contains a given key, false otherwise.
	 */
	boolean containsKey(MapGeneratorJob mapGeneratorJob);

	/**
	 * Destroys the cache and frees all resources which it uses. After calling this method, the cache should no longer
	 * be used.
	 * 
	 * @param persistence
	 *            whether the cached data should be persisted.
	 */
	void destroy(boolean persistence);

	/**
	 * Returns the byte buffer for the given {@link MapGeneratorJob}. This method blocks until the byte buffer has
	 * been loaded from persistent storage.
	 * 
	 * @param mapGeneratorJob
	 *            the MapGeneratorJob which should be retrieved.
	 * @param byteBuffer
	 *            this byte buffer will be used to store the retrieved data.
	 * @return true if the byte buffer was written successfully, false otherwise.
	 */
	boolean get(MapGeneratorJob mapGeneratorJob, ByteBuffer byteBuffer);

	/**
	 * Puts a new bitmap into the cache.
	 * 
	 * @param mapGeneratorJob MapGeneratorJob
	 * @param bitmap
	 *            the new bitmap for the cache.
	 */
	void put(MapGeneratorJob mapGeneratorJob, Bitmap bitmap);

	/**
	 * Sets the capacity of the cache. If the new size is smaller than the current size, the least-recently used
	 * elements are automatically removed.
	 * 
	 * @param capacity
	 *            the new capacity of the cache.
	 */
	void setCapacity(int capacity);
}
