/*
 * Translator that converts nothing: every method returns the caller's result array untouched,
 * whatever the coordinates.
 */
package com.ixdeto.tinytab.geoloc;

public class TranslatorDummy implements Translator {

	@Override
	public double[] LatLonToGrid(double lat, double lon, double[] result) {
		return result;
	}

	@Override
	public int[] LatLonToXY(double lat, double lon, int[] result) {
		return result;
	}

	@Override
	public double[] XYToLatLon(int x, int y, double[] result) {
		return result;

	}


}
