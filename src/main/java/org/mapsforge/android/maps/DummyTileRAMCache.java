package org.mapsforge.android.maps;

import android.graphics.Bitmap;

/**
 * This class is a dummy implementation of the tile ram cache. All {@link #get(MapGeneratorJob)} calls will return null.
 */
public class DummyTileRAMCache implements TileRAMCacheInterface {
	@Override
	public boolean containsKey(MapGeneratorJob mapGeneratorJob) {
		return false;
	}

	@Override
	public void destroy() {
		// do nothing
	}

	@Override
	public Bitmap get(MapGeneratorJob mapGeneratorJob) {
		// Null signals a miss for every job, which matches put discarding every bitmap.
		return null;
	}

	@Override
	public void put(MapGeneratorJob mapGeneratorJob, Bitmap bitmap) {
		// do nothing
	}
}
