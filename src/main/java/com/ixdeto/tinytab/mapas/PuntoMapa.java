package com.ixdeto.tinytab.mapas;

/**
 * A point on a map: pixel x, y with its geographic coordinates in degrees and its altitude.
 * x = y = 0 means the pixel is not set.
 */
public class PuntoMapa {
	public int x, y;
	public double lat, lon;
	public float alt;

	public PuntoMapa() {
	}

	/**
	 * Longitude goes before latitude.
	 */
	public PuntoMapa(int x, int y, double lon, double lat, float alt) {
		this.x = x;
		this.y = y;
		this.lon = lon;
		this.lat = lat;
		this.alt = alt;
	}
}
