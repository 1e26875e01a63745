package org.mapsforge.android.maps;

import android.graphics.Bitmap;

/**
 * The MapTileConsumerInterface handles connection between the MapView and MapGenerator and assigns priorities to
 * jobs.
 */
public interface MapTileConsumerInterface {
	/**
	 * Puts the tile of the given job on the given bitmap.
	 * 
	 * @param mapGeneratorJob
	 *            Tile definition
	 * @param bitmap
	 *            Bitmap to be filled
	 */
	void putTileOnBitmap(MapGeneratorJob mapGeneratorJob, Bitmap bitmap);

	/**
	 * Request tiles.
	 * 
	 * @see MapGenerator
	 */
	void requestMoreJobs();

	/**
	 * Calculate a priority for the job
	 * 
	 * @param mapGeneratorJob
	 *            the job
	 * @return job with priority set
	 */
	MapGeneratorJob setJobPriority(MapGeneratorJob mapGeneratorJob);

	/**
	 * Inform MapView about new work done.
	 */
	void workDone();
}
