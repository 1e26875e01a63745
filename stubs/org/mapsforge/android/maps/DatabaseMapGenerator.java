/*
 * Stand-in for the mapsforge 0.2-era org.mapsforge.android.maps.DatabaseMapGenerator (outside library,
 * not available). The .map renderer is not rebuilt: a tile is filled plain, light where it overlaps the
 * boundary of the open map file and grey elsewhere, with its frame and coordinates when the job asks for
 * them.
 */
package org.mapsforge.android.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class DatabaseMapGenerator extends MapGenerator {
	private MapDatabase mapDatabase;
	private Rect limites;
	private final Paint paint = new Paint();

	DatabaseMapGenerator() {
		super(MapViewMode.CANVAS_RENDERER);
	}

	public void setDatabase(MapDatabase mapDatabase) {
		this.mapDatabase = mapDatabase;
		onMapFileChange();
	}

	/**
	 * Takes the boundary of the newly opened map file.
	 */
	public void onMapFileChange() {
		MapDatabase db = this.mapDatabase;
		this.limites = db == null ? null : db.getMapBoundary();
	}

	@Override
	boolean executeJob(MapGeneratorJob mapGeneratorJob, Bitmap bitmap) {
		Tile tile = mapGeneratorJob.getTile();
		double n = Math.pow(2, tile.zoomLevel & 0xff);
		// Tile corners in micro-degrees (spherical Mercator of the OSM tile grid).
		int lonW = (int) ((tile.getX() / n * 360 - 180) * 1E6);
		int lonE = (int) (((tile.getX() + 1) / n * 360 - 180) * 1E6);
		int latN = (int) (Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * tile.getY() / n)))) * 1E6);
		int latS = (int) (Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (tile.getY() + 1) / n)))) * 1E6);
		Rect l = this.limites;
		boolean dentro = l != null && lonW <= l.right && lonE >= l.left && latS <= l.bottom && latN >= l.top;

		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(dentro ? Color.rgb(242, 239, 233) : Color.rgb(200, 200, 200));
		this.paint.setColor(Color.DKGRAY);
		this.paint.setStyle(Paint.Style.STROKE);
		if (mapGeneratorJob.drawTileFrames) {
			canvas.drawRect(0, 0, Tile.TILE_SIZE - 1, Tile.TILE_SIZE - 1, this.paint);
		}
		if (mapGeneratorJob.drawTileCoordinates) {
			this.paint.setStyle(Paint.Style.FILL);
			this.paint.setTextSize(14 * (mapGeneratorJob.textScale > 0 ? mapGeneratorJob.textScale : 1));
			canvas.drawText(tile.zoomLevel + "/" + tile.getX() + "/" + tile.getY(), 8, 20, this.paint);
		}
		return true;
	}
}
