package com.ixdeto.tinytab.geoloc.projection;

import com.ixdeto.tinytab.geoloc.EarthEllipsoid;
import com.ixdeto.tinytab.geoloc.LatLonPoint;
import com.ixdeto.tinytab.geoloc.Projection;
import com.ixdeto.tinytab.geoloc.ProjectionPoint;

/**
 * Transverse Mercator projection on the ellipsoid, with the series of Snyder
 * ("Map Projections: A Working Manual", eqs 8-9 to 8-25). Results are in metres.
 *
 * <br>Projection parameters:
 * <ol>
 * <li>central meridian in radians</li>
 * <li>latitude of origin in radians</li>
 * <li>scale factor on the central meridian</li>
 * <li>false easting and false northing in metres</li>
 * </ol>
 */
public class TransverseMercatorProjection extends Projection {

  private double a;
  private double e2;
  /** second eccentricity squared */
  private double ep2;
  private double lon0;
  private double k0;
  private double falseEasting;
  private double falseNorthing;
  /** meridional distance from the equator to the latitude of origin */
  private double m0;

  public TransverseMercatorProjection(EarthEllipsoid earth, double lon0, double lat0, double k0,
      double false_easting, double false_northing) {
    this(earth.getMajor(), earth.getFlattening(), lon0, lat0, k0, false_easting, false_northing);
  }

  /** Same, from the semi-major axis (metres) and the flattening; used by GdcToUtmConverter. */
  TransverseMercatorProjection(double a, double f, double lon0, double lat0, double k0,
      double false_easting, double false_northing) {
    this.a = a;
    e2 = f*(2 - f);
    ep2 = e2/(1 - e2);
    this.lon0 = lon0;
    this.k0 = k0;
    this.falseEasting = false_easting;
    this.falseNorthing = false_northing;
    m0 = mlfn(a, e2, lat0);
  }

  /** Meridional distance in metres from the equator to latitude phi (radians), Snyder 3-21. */
  static double mlfn(double a, double e2, double phi) {
    double e4 = e2*e2, e6 = e4*e2;
    return a*((1 - e2/4 - 3*e4/64 - 5*e6/256)*phi
        - (3*e2/8 + 3*e4/32 + 45*e6/1024)*Math.sin(2*phi)
        + (15*e4/256 + 45*e6/1024)*Math.sin(4*phi)
        - (35*e6/3072)*Math.sin(6*phi));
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
    double sin = Math.sin(phi), cos = Math.cos(phi), tan = Math.tan(phi);
    double n = a/Math.sqrt(1 - e2*sin*sin);
    double t = tan*tan;
    double c = ep2*cos*cos;
    double A = Math.IEEEremainder(Math.toRadians(lon) - lon0, 2*Math.PI)*cos;
    double A2 = A*A;

    res[0] = falseEasting + k0*n*(A + (1 - t + c)*A2*A/6
        + (5 - 18*t + t*t + 72*c - 58*ep2)*A2*A2*A/120);
    res[1] = falseNorthing + k0*(mlfn(a, e2, phi) - m0 + n*tan*(A2/2
        + (5 - t + 9*c + 4*c*c)*A2*A2/24
        + (61 - 58*t + t*t + 600*c - 330*ep2)*A2*A2*A2/720));
    return res;
  }

  @Override
  public double[] projToLatLon(double x, double y, double[] res) {
    // footpoint latitude from the meridional distance
    double mu = (m0 + (y - falseNorthing)/k0)/(a*(1 - e2/4 - 3*e2*e2/64 - 5*e2*e2*e2/256));
    double e1 = (1 - Math.sqrt(1 - e2))/(1 + Math.sqrt(1 - e2));
    double phi1 = mu + (3*e1/2 - 27*e1*e1*e1/32)*Math.sin(2*mu)
        + (21*e1*e1/16 - 55*e1*e1*e1*e1/32)*Math.sin(4*mu)
        + (151*e1*e1*e1/96)*Math.sin(6*mu)
        + (1097*e1*e1*e1*e1/512)*Math.sin(8*mu);

    double sin = Math.sin(phi1), cos = Math.cos(phi1), tan = Math.tan(phi1);
    double c1 = ep2*cos*cos;
    double t1 = tan*tan;
    double w = 1 - e2*sin*sin;
    double n1 = a/Math.sqrt(w);
    double r1 = a*(1 - e2)/(w*Math.sqrt(w));
    double d = (x - falseEasting)/(n1*k0);
    double d2 = d*d;

    double phi = phi1 - (n1*tan/r1)*(d2/2
        - (5 + 3*t1 + 10*c1 - 4*c1*c1 - 9*ep2)*d2*d2/24
        + (61 + 90*t1 + 298*c1 + 45*t1*t1 - 252*ep2 - 3*c1*c1)*d2*d2*d2/720);
    double lam = lon0 + (d - (1 + 2*t1 + c1)*d2*d/6
        + (5 - 2*c1 + 28*t1 - 3*c1*c1 + 8*ep2 + 24*t1*t1)*d2*d2*d/120)/cos;

    res[0] = Math.toDegrees(phi);
    res[1] = Math.toDegrees(lam);
    return res;
  }
}
