package com.ixdeto.tinytab.geoloc.projection;

import com.ixdeto.tinytab.geoloc.Earth;
import com.ixdeto.tinytab.geoloc.LatLonPoint;
import com.ixdeto.tinytab.geoloc.Projection;
import com.ixdeto.tinytab.geoloc.ProjectionPoint;

/**
 * Flat earth projection: distances on a sphere of radius Earth.getRadius() (in km) from an
 * origin, east along the parallel and north along the meridian, then turned so that the
 * bearing rot points along +y.
 *
 * <br>Projection parameters:
 * <ol>
 * <li>latitude of origin in decimal degrees</li>
 * <li>longitude of origin in decimal degrees</li>
 * <li>rotation (bearing of +y) in decimal degrees</li>
 * </ol>
 */
public class FlatEarthProjection extends Projection {

  /** radius in km */
  private double radius = Earth.getRadius()*.001;
  private double lat0;
  private double lon0;
  private double cosRot;
  private double sinRot;

  /** Constructor. Origin 0,0 and no rotation. */
  public FlatEarthProjection() {
    this(0, 0, 0);
  }

  public FlatEarthProjection(double lat0, double lon0, double rot) {
    this.lat0 = lat0;
    this.lon0 = lon0;
    cosRot = Math.cos(Math.toRadians(rot));
    sinRot = Math.sin(Math.toRadians(rot));
  }

  @Override
  public ProjectionPoint latLonToProj(LatLonPoint latlon, ProjectionPoint result) {
    double[] xy = latLonToProj(latlon.getLatitude(), latlon.getLongitude(), new double[2]);
    result.setLocation(xy[0], xy[1]);
    return result;
  }

  @Override
  public LatLonPoint projToLatLon(ProjectionPoint world, LatLonPoint result) {
    double[] ll = projToLatLon(world.getX(), world.getY(), new double[2]);
    result.set(ll[0], ll[1]);
    return result;
  }

  @Override
  public double[] latLonToProj(double lat, double lon, double[] res) {
    double dx = radius*Math.cos(Math.toRadians(lat))*Math.toRadians(LatLonPoint.range180(lon - lon0));
    double dy = radius*Math.toRadians(lat - lat0);
    res[0] = cosRot*dx - sinRot*dy;
    res[1] = sinRot*dx + cosRot*dy;
    return res;
  }

  @Override
  public double[] projToLatLon(double x, double y, double[] res) {
    double dx = cosRot*x + sinRot*y;
    double dy = -sinRot*x + cosRot*y;
    res[0] = lat0 + Math.toDegrees(dy/radius);
    res[1] = lon0 + Math.toDegrees(dx/(radius*Math.cos(Math.toRadians(res[0]))));
    return res;
  }
}
