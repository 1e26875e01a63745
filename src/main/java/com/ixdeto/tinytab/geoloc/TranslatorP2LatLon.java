package com.ixdeto.tinytab.geoloc;

public class TranslatorP2LatLon implements Translator {
	protected static final double MIN_LAT = -90;
	protected static final double MAX_LAT = 90;
	
	protected final double radius;
	protected final int falseNorth;
	
	//size of the world in pixels (tiles of 256 pixels)
	protected final int worldSize;
	protected int zoom;
	/**
	 * @param zoom
	 */
	public TranslatorP2LatLon(final int zoom) {
		super();
		this.zoom = zoom;
		// worldSize is 256 * 2^zoom, so zoom 0 gives 256 and zoom 3 gives 2048. Above zoom 22 the
		// int product overflows.
		worldSize = (1 << zoom) * 256;
		falseNorth = (-1 * worldSize) / 2;
		radius = worldSize / (2 * Math.PI);
	}

	
	@Override
	public double[] LatLonToGrid(double lat, double lon,double[] res) {
		// Grid puts the latitude-derived value first, the reverse of LatLonToXY's order.
		res[0] = latToY(lat);
		res[1] = lonToX(lon);
		return res;
	}
	
	@Override
	public int[] LatLonToXY(double lat, double lon,int[] res) {
		res[1] = latToY(lat);
		res[0] = lonToX(lon);
		return res;
	}
	
	@Override
	public double[] XYToLatLon(int x, int y,double[] res) {
		res[0] = yToLat(y);
		res[1] = xToLon(x);
		return res;
	}
	
	
	protected int latToY(final double lat) {
	     int y =
	        (int) (((MAX_LAT - Math.max(MIN_LAT, Math.min(MAX_LAT, lat))) * (worldSize -1))/180);
	     return Math.min(y, worldSize -1);
	}

	protected int lonToX(final double lon) {
	    // Longitude 180 would give worldSize, so it is clamped to worldSize-1. At zoom 0,
	    // longitude 0 gives 128.
	    int x = (int) (worldSize * (180 + lon) /360);
	    return Math.min(x, worldSize -1);
	}    

	/**
	 * Converts map pixel (x,y) coordinates to the longitude
	 *
	 * @param x
	 *            the x pixel coordinate
	 * @return longitude in degrees
	 */
	protected double xToLon(final int x) {
		return (360D * x / worldSize) - 180;
	}

	/**
	 * Converts map pixel (x,y) coordinates to the latitude
	 *
	 * @param y
	 *            the y pixel coordinate
	 * @return latitude in degrees
	 */
	protected double yToLat(final int y) {
		// Inverse of latToY before truncation, so a round trip can lose up to one pixel.
		return (-y * 180D / (worldSize -1)) + 90;
	}
}
