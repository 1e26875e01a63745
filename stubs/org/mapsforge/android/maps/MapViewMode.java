/*
 * Stand-in for the mapsforge 0.2-era org.mapsforge.android.maps.MapViewMode (outside library, not
 * available), with the modes the app names. The download modes fetch standard z/x/y PNG tiles from the
 * OSM-style host that their name says; CANVAS_RENDERER draws from a local .map file (see MapDatabase).
 * The highest zoom of each mode is the one the app gives its map entries (MapaUrlManager2, MapaReader).
 */
package org.mapsforge.android.maps;

public enum MapViewMode {
	CANVAS_RENDERER(null, 20),
	MAPNIK_TILE_DOWNLOAD("https://tile.openstreetmap.org/%d/%d/%d.png", 18),
	OSMARENDER_TILE_DOWNLOAD("http://tah.openstreetmap.org/Tiles/tile/%d/%d/%d.png", 17),
	OPENCYCLEMAP_TILE_DOWNLOAD("http://tile.opencyclemap.org/cycle/%d/%d/%d.png", 17);

	/**
	 * URL pattern of a tile, filled with zoom, x and y; null when tiles are drawn locally.
	 */
	final String urlTile;

	final byte maxZoom;

	private MapViewMode(String urlTile, int maxZoom) {
		this.urlTile = urlTile;
		this.maxZoom = (byte) maxZoom;
	}

	/**
	 * @return true if this mode downloads its tiles from the Internet.
	 */
	public boolean requiresInternetConnection() {
		return this.urlTile != null;
	}
}
