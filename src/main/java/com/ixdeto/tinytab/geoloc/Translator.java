/*
 * Converts latitude/longitude to grid coordinates or integer map pixels, and pixels back.
 */
package com.ixdeto.tinytab.geoloc;

public interface Translator {

   public double[] LatLonToGrid(double lat, double lon, double[] result);
   public int[] LatLonToXY(double lat, double lon, int[] result);
   public double[] XYToLatLon(int x, int y, double[] result);

}
