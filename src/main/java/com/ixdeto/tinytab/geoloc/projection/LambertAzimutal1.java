package com.ixdeto.tinytab.geoloc.projection;

import com.ixdeto.tinytab.geoloc.EarthEllipsoid;
import com.ixdeto.tinytab.geoloc.LatLonPoint;
import com.ixdeto.tinytab.geoloc.Projection;
import com.ixdeto.tinytab.geoloc.ProjectionPoint;

/**
 * Lambert azimuthal equal-area projection on the ellipsoid, oblique aspect (Snyder, "Map
 * Projections: A Working Manual", eqs 24-2 to 24-13 with the authalic latitude). Results are in
 * metres from the centre, with no false origin.
 *
 * <br>Projection parameters:
 * <ol>
 * <li>longitude of the centre in radians</li>
 * <li>latitude of the centre in radians</li>
 * </ol>
 */
public class LambertAzimutal1 extends Projection {

  private double a;
  private double e;
  private double e2;
  private double lon0;
  private double lat0;
  /** q at the pole */
  private double qp;
  /** radius of the sphere of equal area */
  private double rq;
  private double d;
  private double sinB1;
  private double cosB1;

  public LambertAzimutal1(EarthEllipsoid earth, double lon0, double lat0) {
    a = earth.getMajor();
    e = earth.getEccentricity();
    e2 = e*e;
    this.lon0 = lon0;
    this.lat0 = lat0;
    qp = qsfn(1);
    rq = a*Math.sqrt(qp/2);
    double b1 = Math.asin(qsfn(Math.sin(lat0))/qp);
    sinB1 = Math.sin(b1);
    cosB1 = Math.cos(b1);
    double sin = Math.sin(lat0);
    d = a*Math.cos(lat0)/Math.sqrt(1 - e2*sin*sin)/(rq*cosB1);
  }

  /** q of Snyder 3-12, for sin(phi). */
  private double qsfn(double sinphi) {
    double es = e*sinphi;
    return (1 - e2)*(sinphi/(1 - es*es) - Math.log((1 - es)/(1 + es))/(2*e));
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
    double lam = Math.IEEEremainder(Math.toRadians(lon) - lon0, 2*Math.PI);
    double beta = Math.asin(qsfn(Math.sin(Math.toRadians(lat)))/qp);
    double sinB = Math.sin(beta), cosB = Math.cos(beta), cosL = Math.cos(lam);
    double b = rq*Math.sqrt(2/(1 + sinB1*sinB + cosB1*cosB*cosL));
    res[0] = b*d*cosB*Math.sin(lam);
    res[1] = (b/d)*(cosB1*sinB - sinB1*cosB*cosL);
    return res;
  }

  @Override
  public double[] projToLatLon(double x, double y, double[] res) {
    double rho = Math.hypot(x/d, d*y);
    // The centre itself
    if (rho < TOLERANCE) {
      res[0] = Math.toDegrees(lat0);
      res[1] = Math.toDegrees(lon0);
      return res;
    }
    double ce = 2*Math.asin(rho/(2*rq));
    double sinC = Math.sin(ce), cosC = Math.cos(ce);
    double q = qp*(cosC*sinB1 + d*y*sinC*cosB1/rho);
    double lam = lon0 + Math.atan2(x*sinC, d*cosB1*rho*cosC - d*d*y*sinB1*sinC);

    // latitude from q by iteration (Snyder 3-16)
    double phi = Math.asin(q/2);
    for (int i = 0; i < 10; i++) {
      double sin = Math.sin(phi), w = 1 - e2*sin*sin;
      phi += w*w/(2*Math.cos(phi))*(q/(1 - e2) - sin/w + Math.log((1 - e*sin)/(1 + e*sin))/(2*e));
    }
    res[0] = Math.toDegrees(phi);
    res[1] = Math.toDegrees(lam);
    return res;
  }
}
