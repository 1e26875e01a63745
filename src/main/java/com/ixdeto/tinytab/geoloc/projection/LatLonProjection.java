package com.ixdeto.tinytab.geoloc.projection;

import com.ixdeto.tinytab.geoloc.LatLonPoint;
import com.ixdeto.tinytab.geoloc.Projection;
import com.ixdeto.tinytab.geoloc.ProjectionPoint;

/**
 * Project Longitude/Latitude coordinates linearly as (x,y) coordinates,
 *  with an optional linear scaling to keep it in better perspective.
 *
 */
public class LatLonProjection extends Projection {

  private double centerLon = 0.0;
  private double cosFactor = 1.0;

  /** Create a Lat/Lon projection. */
  public LatLonProjection() {}

  /**
   * Create a Lat/Lon projection.
   * @param std_paralell  the scaling factor is the cos(standard Parallell)
   */
  public LatLonProjection(double std_paralell)
  {
    // Longitudes are multiplied by the cosine of the parallel. At 60 degrees the factor is 0.5, so
    // 10 degrees of longitude gives x = 5.
    cosFactor = Math.cos(Math.toRadians(std_paralell));
  }

  @Override
  public ProjectionPoint latLonToProj(LatLonPoint latlon, ProjectionPoint result) {
    result.setLocation(LatLonPoint.lonNormal(latlon.getLongitude(), centerLon) * cosFactor, latlon.getLatitude());
    return result;
  }

  @Override
  public LatLonPoint projToLatLon(ProjectionPoint world, LatLonPoint result) {
    // The inverse divides by cosFactor, which is close to zero for a parallel of ±90.
    result.setLongitude(world.getX() / cosFactor);
    result.setLatitude(world.getY());
    return result;
  }

  @Override
  public double[] latLonToProj(double lat, double lon, final double[] res) {
    res[0] = LatLonPoint.lonNormal(lon, centerLon)*cosFactor;
    res[1] = lat;
    return res;
  }

  @Override
  public double[] projToLatLon(double x, double y, final double[] res) {
    // Returned as res[0] = lat, res[1] = lon, the reverse of the x, y order from latLonToProj.
    res[0] = y;
    res[1] = x / cosFactor;
    return res;
  }

}
