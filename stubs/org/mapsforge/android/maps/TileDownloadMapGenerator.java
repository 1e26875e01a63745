/*
 * Stand-in for the tile download generator of the mapsforge 0.2-era org.mapsforge.android.maps (outside
 * library, not available): fetches the PNG of a tile from the host of its MapViewMode over HTTP.
 */
package org.mapsforge.android.maps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class TileDownloadMapGenerator extends MapGenerator {
	private final String urlTile;

	TileDownloadMapGenerator(MapViewMode mapViewMode) {
		super(mapViewMode);
		this.urlTile = mapViewMode.urlTile;
	}

	@Override
	boolean executeJob(MapGeneratorJob mapGeneratorJob, Bitmap bitmap) {
		Tile tile = mapGeneratorJob.getTile();
		HttpURLConnection con = null;
		try {
			URL url = new URL(String.format(java.util.Locale.US, this.urlTile, tile.zoomLevel, tile.getX(),
					tile.getY()));
			con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(20000);
			// Tile hosts refuse requests without a user agent.
			con.setRequestProperty("User-Agent", "tinytab-tiles");
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = con.getInputStream();
			Bitmap decoded;
			try {
				decoded = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
			if (decoded == null) {
				return false;
			}
			new Canvas(bitmap).drawBitmap(decoded, null, new Rect(0, 0, Tile.TILE_SIZE, Tile.TILE_SIZE), null);
			decoded.recycle();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
