/*
 * Stand-in for the mapsforge 0.2-era org.mapsforge.android.maps.MapGeneratorJob (outside library, not
 * available), written from SimpleMapTileProvider and MapDownloaderOsm: one tile to draw, with the mode,
 * map file and drawing settings it was requested with, and the priority its consumer gives it.
 */
package org.mapsforge.android.maps;

public class MapGeneratorJob {
	final Tile tile;
	final MapViewMode mapViewMode;
	final String mapFile;
	final float textScale;
	final boolean drawTileFrames;
	final boolean drawTileCoordinates;
	final boolean highlightWater;

	/**
	 * Order in the generator's queue: lower values are drawn first (set by
	 * MapTileConsumerInterface.setJobPriority).
	 */
	public int priority;

	public MapGeneratorJob(Tile tile, MapViewMode mapViewMode, String mapFile, float textScale,
			boolean drawTileFrames, boolean drawTileCoordinates, boolean highlightWater) {
		this.tile = tile;
		this.mapViewMode = mapViewMode;
		this.mapFile = mapFile;
		this.textScale = textScale;
		this.drawTileFrames = drawTileFrames;
		this.drawTileCoordinates = drawTileCoordinates;
		this.highlightWater = highlightWater;
	}

	public Tile getTile() {
		return this.tile;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MapGeneratorJob)) {
			return false;
		}
		MapGeneratorJob j = (MapGeneratorJob) o;
		return j.tile.equals(this.tile) && j.mapViewMode == this.mapViewMode
				&& (j.mapFile == null ? this.mapFile == null : j.mapFile.equals(this.mapFile))
				&& j.textScale == this.textScale && j.drawTileFrames == this.drawTileFrames
				&& j.drawTileCoordinates == this.drawTileCoordinates && j.highlightWater == this.highlightWater;
	}

	@Override
	public int hashCode() {
		return this.tile.hashCode() * 31 + (this.mapFile == null ? 0 : this.mapFile.hashCode());
	}
}
