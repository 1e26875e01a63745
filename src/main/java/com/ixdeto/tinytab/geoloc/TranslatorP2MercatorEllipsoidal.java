package com.ixdeto.tinytab.geoloc;

/**
 * Translator between Latitude,Longitude coordinates to Mercator XY 
 * using tile map coordinates, for tile sources that use the
 * ellipsoidal (WGS84) Mercator. Only the y axis differs from
 * TranslatorP2Mercator.
 */
public class TranslatorP2MercatorEllipsoidal extends TranslatorP2Mercator {
	/** WGS84 eccentricity */
	private static final double E = 0.0818191908426;
	
	private static Translator[] translators;
	
	static{
		// One cached instance per zoom, 0 to 21, as in TranslatorP2Mercator.
		translators = new TranslatorP2MercatorEllipsoidal[22];
		for(int i =0;i<22;i++){
			translators[i] = new TranslatorP2MercatorEllipsoidal(i);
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
	
	protected TranslatorP2MercatorEllipsoidal(final int zoom) {
		super(zoom);
	}
	
	@Override
	protected int latToY(final double lat) {
		double phi = Math.toRadians(Math.max(MIN_LAT, Math.min(MAX_LAT, lat)));
		double es = E * Math.sin(phi);
		// ln(tan(pi/4 + phi/2) * ((1 - e sin phi)/(1 + e sin phi))^(e/2)) is the ellipsoidal
		// Mercator ordinate on the unit sphere.
		int y = (int) (worldSize *
				(0.5 - Math.log(Math.tan(Math.PI / 4 + phi / 2) * Math.pow((1 - es) / (1 + es), E / 2)) / (2 * Math.PI)));
		return Math.min(y, worldSize -1);
	}
	
	@Override
	protected double yToLat(final int y) {
		// Same sign convention as TranslatorP2Mercator.yToLat; the latitude is found by
		// iteration from the spherical value.
		double t = Math.exp((y + falseNorth) / radius);
		double phi = (Math.PI / 2) - 2 * Math.atan(t);
		// Each step gains a factor of about e^2, so 10 steps are far below a pixel.
		for (int i = 0; i < 10; i++) {
			double es = E * Math.sin(phi);
			phi = (Math.PI / 2) - 2 * Math.atan(t * Math.pow((1 - es) / (1 + es), E / 2));
		}
		return Math.toDegrees(phi);
	}
}
