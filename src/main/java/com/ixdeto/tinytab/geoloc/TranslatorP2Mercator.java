package com.ixdeto.tinytab.geoloc;

/**
 * Translator between Latitude,Longitude coordinates to Mercator XY 
 * using tile map coordinates. 
 */
public class TranslatorP2Mercator implements Translator {
	/**
	 * Clamping keeps sinLat below 1 in magnitude, so the log in latToY stays finite.
	 */
	protected static final double MIN_LAT = -85.05112877980659;
	protected static final double MAX_LAT = 85.05112877980659;
	
	//TODO mejorar forma construccion
	private static Translator[] translators;
	protected final double radius;
	protected final int falseNorth;
	
	//size of the world in pixels (tiles of 256 pixels)
	protected final int worldSize;
	protected int zoom;
	
	static{
		// One cached instance per zoom, 0 to 21. getTranslatorP2Mercator throws
		// ArrayIndexOutOfBoundsException for any other zoom.
		translators = new TranslatorP2Mercator[22];
		for(int i =0;i<22;i++){
			translators[i] = new TranslatorP2Mercator(i);
		}
	}
	
	/**
	 * return a translator for the zoom level of the tile map
	 * @param zoom
	 * @return
	 */
	public static Translator getTranslatorP2Mercator(int zoom){
		return translators[zoom];
	}
	
	/**
	 * @param zoom
	 */
	protected TranslatorP2Mercator(final int zoom) {
		super();
		this.zoom = zoom;
		// worldSize is 256 * 2^zoom, so zoom 0 gives 256 and zoom 3 gives 2048.
		worldSize = (1 << zoom) * 256;
		falseNorth = (-1 * worldSize) / 2;
		// falseNorth recentres y on the equator and radius scales it; yToLat uses both.
		radius = worldSize / (2 * Math.PI);
	}

	
	@Override
	public double[] LatLonToGrid(double lat, double lon,double[] res) {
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
	     // Latitude 0 gives sinLat 0 and log 0, so y = worldSize/2 (128 at zoom 0). North is
	     // toward y = 0.
	     double sinLat = Math.sin(Math.toRadians(Math.max(MIN_LAT, Math.min(MAX_LAT, lat))));
	     int y =
	        (int) (worldSize *
	           (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)));
	     // The south clamp can still round to worldSize, so cap it at the last pixel.
	     return Math.min(y, worldSize -1);
	}

	protected int lonToX(final double lon) {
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
		final double latitude =
			(Math.PI / 2) - (2 * Math.atan(Math.exp((y + falseNorth) * -1 / radius)));
		// y = worldSize/2 gives exp(0) = 1, atan = PI/4 and latitude 0. The negation makes y = 0
		// come out at the northern limit.
		return Math.toDegrees(latitude) * (-1D);
	}
}
