package org.mapsforge.android.maps;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * This class is a dummy implementation of the tile memory cache. All {@link #get(MapGeneratorJob, ByteBuffer)} calls
 * will return false.
 */
class DummyTileMemoryCardCache implements TileMemoryCardCacheInterface {
	@Override
	public boolean containsKey(MapGeneratorJob mapGeneratorJob) {
		return false;
	}

	@Override
	public synchronized void destroy(boolean persistence) {
		// do nothing
	}

	@Override
	public boolean get(MapGeneratorJob mapGeneratorJob, ByteBuffer byteBuffer) {
		// Always a miss, and the buffer is never written, so callers must not read it after this
		// returns.
		return false;
	}

	@Override
	public void put(MapGeneratorJob mapGeneratorJob, Bitmap bitmap) {
		// do nothing
	}

	@Override
	public synchronized void setCapacity(int capacity) {
		// do nothing
	}
}
