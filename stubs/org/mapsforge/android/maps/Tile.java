/*
 * Stand-in for the mapsforge 0.2-era org.mapsforge.android.maps.Tile (outside library, not available),
 * written from the calls in SimpleMapTileProvider and MapDownloaderOsm: a map tile of 256x256 pixels
 * at x/y in the OSM tile grid of its zoom level.
 */
package org.mapsforge.android.maps;

public class Tile {
	/**
	 * Width and height of a tile in pixels.
	 */
	static final int TILE_SIZE = 256;

	private final long x;
	private final long y;

	/**
	 * The zoom level of the tile.
	 */
	public final byte zoomLevel;

	public Tile(long x, long y, byte zoomLevel) {
		this.x = x;
		this.y = y;
		this.zoomLevel = zoomLevel;
	}

	public long getX() {
		return this.x;
	}

	public long getY() {
		return this.y;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Tile)) {
			return false;
		}
		Tile t = (Tile) o;
		return t.x == this.x && t.y == this.y && t.zoomLevel == this.zoomLevel;
	}

	@Override
	public int hashCode() {
		return (int) (this.x * 31 + this.y) * 31 + this.zoomLevel;
	}

	@Override
	public String toString() {
		return "Tile " + this.zoomLevel + "/" + this.x + "/" + this.y;
	}
}
