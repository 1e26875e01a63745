package com.ixdeto.tinytab.geoloc.projection;

import com.ixdeto.tinytab.geoloc.LatLonPoint;
import com.ixdeto.tinytab.geoloc.Projection;
import com.ixdeto.tinytab.geoloc.ProjectionPoint;
import com.ixdeto.tinytab.geoloc.TranslatorSwissMercator;

/**
 * Swiss grid LV03 from WGS84 and back, with the approximate formulas of TranslatorSwissMercator.
 * Projected points are east (Swiss y, about 600000) then north (Swiss x, about 200000), in metres.
 */
public class SwissGrid extends Projection {

  @Override
  public ProjectionPoint latLonToProj(LatLonPoint latlon, ProjectionPoint result) {
    double[] xy = latLonToProj(latlon.getLatitude(), latlon.getLongitude(), new double[2]);
    result.setLocation(xy[0], xy[1]);
    return result;
  }

  @Override
  public LatLonPoint projToLatLon(ProjectionPoint world, LatLonPoint result) {
    result.set(CHtoWGSlat(world.getX(), world.getY()), CHtoWGSlng(world.getX(), world.getY()));
    return result;
  }

  @Override
  public double[] latLonToProj(double lat, double lon, double[] res) {
    return TranslatorSwissMercator.WGS84toLV03(lat, lon, res);
  }

  @Override
  public double[] projToLatLon(double x, double y, double[] res) {
    res[0] = CHtoWGSlat(x, y);
    res[1] = CHtoWGSlng(x, y);
    return res;
  }

  /**
   * Swiss y/x (east, north) to WGS84 latitude.
   */
  private static double CHtoWGSlat(double y, double x) {
    // auxiliary values, in units of 1000 km
    y = (y - 600000) / 1000000;
    x = (x - 200000) / 1000000;
    // latitude in units of 10000"
    double lat = 16.9023892 + 3.238272 * x - 0.270978 * Math.pow(y, 2) - 0.002528 * Math.pow(x, 2) - 0.0447 * Math.pow(y, 2) * x - 0.0140 * Math.pow(x, 3);
    // to degrees
    return 100 * lat / 36;
  }

  /**
   * Swiss y/x (east, north) to WGS84 longitude.
   */
  private static double CHtoWGSlng(double y, double x) {
    y = (y - 600000) / 1000000;
    x = (x - 200000) / 1000000;
    // longitude in units of 10000"
    double lng = 2.6779094 + 4.728982 * y + 0.791484 * y * x + 0.1306 * y * Math.pow(x, 2) - 0.0436 * Math.pow(y, 3);
    return 100 * lng / 36;
  }
}
