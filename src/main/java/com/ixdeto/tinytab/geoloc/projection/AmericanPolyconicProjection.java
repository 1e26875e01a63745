package com.ixdeto.tinytab.geoloc.projection;

import com.ixdeto.tinytab.geoloc.EarthEllipsoid;
import com.ixdeto.tinytab.geoloc.LatLonPoint;
import com.ixdeto.tinytab.geoloc.Projection;
import com.ixdeto.tinytab.geoloc.ProjectionPoint;

/**
 * American polyconic projection on the ellipsoid (Snyder, "Map Projections: A Working Manual",
 * eqs 18-1 to 18-25, with the iterative inverse). Results are in metres.
 *
 * <br>Projection parameters:
 * <ol>
 * <li>central meridian in radians</li>
 * <li>latitude of origin in radians</li>
 * <li>false easting and false northing in metres</li>
 * </ol>
 */
public class AmericanPolyconicProjection extends Projection {

  private double a;
  private double e2;
  private double lon0;
  private double falseEasting;
  private double falseNorthing;
  /** meridional distance from the equator to the latitude of origin */
  private double m0;

  public AmericanPolyconicProjection(EarthEllipsoid earth, double lon0, double lat0,
      double false_easting, double false_northing) {
    a = earth.getMajor();
    e2 = earth.getEccentricity()*earth.getEccentricity();
    this.lon0 = lon0;
    this.falseEasting = false_easting;
    this.falseNorthing = false_northing;
    m0 = TransverseMercatorProjection.mlfn(a, e2, lat0);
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
    double phi = Math.toRadians(lat);
    double lam = Math.IEEEremainder(Math.toRadians(lon) - lon0, 2*Math.PI);
    if (Math.abs(phi) < 1e-10) {
      // the equator is a straight line
      res[0] = a*lam;
      res[1] = -m0;
    } else {
      double sin = Math.sin(phi);
      // N cot(phi): radius of the parallel's cone
      double ncot = a/Math.sqrt(1 - e2*sin*sin)/Math.tan(phi);
      double E = lam*sin;
      res[0] = ncot*Math.sin(E);
      res[1] = TransverseMercatorProjection.mlfn(a, e2, phi) - m0 + ncot*(1 - Math.cos(E));
    }
    res[0] += falseEasting;
    res[1] += falseNorthing;
    return res;
  }

  @Override
  public double[] projToLatLon(double x, double y, double[] res) {
    x -= falseEasting;
    y -= falseNorthing;
    double A = (m0 + y)/a;
    if (Math.abs(A) < 1e-10) {
      res[0] = 0;
      res[1] = Math.toDegrees(x/a + lon0);
      return res;
    }
    double B = x*x/(a*a) + A*A;
    double phi = A, c = 0;
    // Newton-Raphson on the latitude (Snyder 18-25)
    for (int i = 0; i < 20; i++) {
      double sin = Math.sin(phi), w = 1 - e2*sin*sin;
      c = Math.sqrt(w)*Math.tan(phi);
      double mn = TransverseMercatorProjection.mlfn(a, e2, phi)/a;
      double mpn = (1 - e2)/(w*Math.sqrt(w));
      double s2 = Math.sin(2*phi);
      double dphi = (A*(c*mn + 1) - mn - 0.5*(mn*mn + B)*c)
          / (e2*s2*(mn*mn + B - 2*A*mn)/(4*c) + (A - mn)*(c*mpn - 2/s2) - mpn);
      phi -= dphi;
      if (Math.abs(dphi) < 1e-12)
        break;
    }
    c = Math.sqrt(1 - e2*Math.sin(phi)*Math.sin(phi))*Math.tan(phi);
    res[0] = Math.toDegrees(phi);
    res[1] = Math.toDegrees(Math.asin(x*c/a)/Math.sin(phi) + lon0);
    return res;
  }
}
