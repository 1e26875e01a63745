package com.ixdeto.tinytab.geoloc.projection;

import com.ixdeto.tinytab.geoloc.EarthEllipsoid;
import com.ixdeto.tinytab.geoloc.LatLonPoint;
import com.ixdeto.tinytab.geoloc.Projection;
import com.ixdeto.tinytab.geoloc.ProjectionPoint;

/**
 * Lambert conformal conic projection.  This class contains methods
 * that convert a LatLonPoint to ProjectionPoint and vice versa.
 *
 * <br>Projection parameters:
 * <ol>
 * <li>latitudeOfOrigin in decimal degrees</li>
 * <li>centerMeridian in decimal degrees</li>
 * <li>standardParallel 1 in decimal degrees</li>
 * <li>standardParallel 2 in decimal degrees</li>
 * <li>false easting</li>
 * <li>false northing</li>
 * </ol>
 */
public class LambertConformalProjection extends Projection {

  private final static double TWOPI = Math.PI*2;
  /**
   * Angles within 1e-6 rad of each other count as equal. This tolerance picks the tangent or
   * secant cone and drives the pole tests.
   */
  private final static double EPSILON = 1.e-6;
  private final static double ITERATION_TOLERANCE = 1.0E-10;
  /**
   * cphi2 stops after this many steps and throws.
   */
  private final static int MAXIMUM_ITERATIONS = 15;

  private final static double RTD = 180.0/Math.PI;

  private final double PI_2 = Math.PI/2;

  private double falseEasting;
  private double falseNorthing;
  private double phi1;
  private double phi2;
  private double latitudeOfOrigin;
  private double longitudeOfOrigin;
  private double excentricity;
  private double excentricitySquared;
  private double totalScale;
  private double n;
  private double F;
  private double rho0;

  /** Constructor. */
  public LambertConformalProjection(EarthEllipsoid earth, double lat0, double lon0, double  par1, double par2,
      double false_easting, double false_northing)
  {
    this.falseEasting = false_easting;
    this.falseNorthing = false_northing;

    phi1 = (Math.PI*par1)/180.0;
    phi2 = Math.PI*par2/ 180.0;
    latitudeOfOrigin = Math.PI*lat0/180.0;

    if (!Double.isInfinite(lon0) && !Double.isNaN(lon0))
      longitudeOfOrigin = Math.PI*lon0/180.0;

    excentricity = earth.getEccentricity();
    excentricitySquared = excentricity * excentricity;
    // Unit-sphere results are multiplied by earth.getMajor() and then offset by the false easting
    // and northing.
    totalScale = earth.getMajor();

    double cosphi1 = Math.cos(phi1);
    double sinphi1 = Math.sin(phi1);

    // With a single standard parallel, the log-ratio formula below would be 0/0. The tangent case
    // therefore uses n = sin(phi1).
    boolean secant = Math.abs(phi1 - phi2) > EPSILON;
    double m1 = msfn(sinphi1, cosphi1);
    double t1 = tsfn(phi1, sinphi1);

    if (secant) {
      double sinphi2 = Math.sin(phi2);
      double m2 = msfn(sinphi2, Math.cos(phi2));
      double t2 = tsfn(phi2, sinphi2);
      n = Math.log(m1/m2)/Math.log(t1/t2);
    } else {
      n = sinphi1;
    }

    // F is chosen so that rho at the first standard parallel equals m1/n.
    F = m1*Math.pow(t1, -n)/n;

    // At a pole tsfn is 0 or unbounded, so rho0 is set to 0 and the origin lies on the cone apex.
    if (Math.abs(Math.abs(latitudeOfOrigin) - PI_2) >= EPSILON)
      rho0 = F*Math.pow(tsfn(latitudeOfOrigin, Math.sin(latitudeOfOrigin)),n);
    else
      rho0 = 0.0;
  }

  /**
   * Returns cos(phi)/sqrt(1 - e^2 sin^2 phi). With e = 0 this is just cos(phi).
   */
  final double msfn(double s, double c)
  {
    return c/Math.sqrt(1.0 - s*s*excentricitySquared);
  }

  /**
   * Returns tan(pi/4 - phi/2) times an eccentricity term. It is 0 at the north pole and grows
   * without bound toward the south pole.
   */
  final double tsfn(double phi, double sinphi)
  {
    sinphi *= excentricity;
    return Math.tan(.5 * (PI_2-phi)) /
      Math.pow((1.0-sinphi)/(1.0+sinphi), .5*excentricity);
  }

  /**
   * From a point on the earth, calculate the point in the plane.
   *
   * @param lat latitude in degrees.
   * @param lon longitude in degrees.
   * @param res the result point, or null if the projection is infinite.
   */
  @Override
  public double[] latLonToProj(double lat, double lon, double[] res) {
    // res is scratch space: it needs at least two elements and is overwritten even when null is
    // returned.
    res[1] = Math.PI*lat/180.0;
    res[0] = Math.PI*lon/180.0;
    double rho;

    double alam = res[0];
    if (longitudeOfOrigin != 0.0)
      res[0] = normalizeLongitudeRadians(alam - longitudeOfOrigin);

    // A pole on the apex side of the cone maps to rho 0. The opposite pole maps to infinity, so
    // null is returned instead of the array.
    if (Math.abs(Math.abs(res[1]) - PI_2) < EPSILON) {
      if ((res[1]*n) <= 0.) {
        // projection infinite
        res = null;
        return res;
      } else {
        rho = 0;
      }
    } else {
      rho = F*Math.pow(tsfn(res[1], Math.sin(res[1])),n);
    }

    res[0] *= n;
    // This line must run before res[0] is overwritten on the next line, since both read the scaled
    // angle held in res[0].
    res[1] = rho0 - Math.cos(res[0]) * rho;
    res[0] = Math.sin(res[0])*rho;
    res[0] = totalScale*res[0] + falseEasting;
    res[1] = totalScale*res[1] + falseNorthing;
    return res;
  }

  @Override
  public double[] projToLatLon(double x, double y, final double[] res)
  {
    // Compute the original latitude-longitude from the x-y values.
    // Take off false easting and northing, and normalize.

    x = (x-falseEasting)/ totalScale;
    y = (y-falseNorthing)/ totalScale;
    // y becomes the offset from the apex, so t below is rho.
    y = rho0 - y;
    double t = Math.hypot(x, y);
    double lon = 0., lat;
    if (t > EPSILON) {
      // When the cone opens the other way (n < 0), all signs are flipped so atan2 and the power
      // below see a positive rho.
      if (n < 0.) {
        t = -t;
        x = -x;
        y = -y;
      }
      lon = Math.atan2(x, y)/n;
      lat = 0.;
      try {
        // (t/F)^(1/n) recovers the tsfn value. If cphi2 throws, latitude stays 0.
        lat = cphi2(Math.pow(t/F, 1./n));
      } catch (Exception e) {}
    } else {
      // Within EPSILON of the apex the point is the pole on the apex side, and longitude is taken
      // as 0.
      lat = n < 0.0 ? -PI_2 : PI_2;
    }

    // Adjust longitude to -180 to 180.
    if (lon < -Math.PI)
      lon = -Math.PI;
    else if (lon > Math.PI)
      lon =  Math.PI;

    // Longitude was clamped to ±PI, not wrapped, before the origin is added. The sum is then
    // wrapped back into range.
    if (longitudeOfOrigin != 0.)
      lon = normalizeLongitudeRadians(longitudeOfOrigin+lon);

    // Unlike latLonToProj, the array is filled latitude first: res[0] = lat, res[1] = lon, in
    // degrees.
    res[1] = lon*RTD;
    res[0] = lat*RTD;
    return res;
  }

  @Override
  public ProjectionPoint latLonToProj(LatLonPoint latlon, ProjectionPoint result) {
    double lat = latlon.getLatitude()*Math.PI/180.0;
    double lon = latlon.getLongitude()*Math.PI/180.0;
    double rho;

    double alam = lon;
    if (longitudeOfOrigin != 0.0)
      alam = normalizeLongitudeRadians(alam - longitudeOfOrigin);

    // Same pole rule as the array version: null for the pole opposite the apex.
    if (Math.abs(Math.abs(lat) - PI_2) < EPSILON) {
      if ((n*lat) <= 0.) { // projection infinite
        result = null;
        return result;
      } else {
        rho = 0;
      }
    } else {
      rho = F*Math.pow(tsfn(lat, Math.sin(lat)),n);
    }

    alam *= n;

    double x = rho*Math.sin(alam);
    double y = rho0 - rho*Math.cos(alam);

    // A null result gets a new point; otherwise the given point is filled in and returned.
    if (result != null) {
      result.x = totalScale*x + falseEasting;
      result.y = totalScale*y + falseNorthing;

    } else
      result = new ProjectionPoint(totalScale*x + falseEasting,
          totalScale*y + falseNorthing);

    return result;
  }

  @Override
  public LatLonPoint projToLatLon(ProjectionPoint world, LatLonPoint result)
  {
    double lat, lon;
    double t;

    // Compute the original latitude-longitude from the x-y values.
    // Take off false easting and northing, and normalize.
    double x = (world.getX()-falseEasting)/ totalScale;
    double y = (world.getY()-falseNorthing)/ totalScale;
    y = rho0 - y;
    t = Math.hypot(x, y);
    if (t > EPSILON) {
      if (n < 0.) {
        t = -t;
        x = -x;
        y = -y;
      }
      lon = Math.atan2(x, y)/n;
      lat= 0.;
      try {
        lat = cphi2(Math.pow(t/F, 1./n));
      } catch (Exception e) {}
    } else {
      lon = 0.;
      lat = n < 0.0 ? -PI_2 : PI_2;
    }

    // Adjust longitude to -180 to 180.
    if (lon < -Math.PI)
      lon = -Math.PI;
    else if (lon > Math.PI)
      lon =  Math.PI;

    if (longitudeOfOrigin != 0.)
      lon = normalizeLongitudeRadians(longitudeOfOrigin+lon);

    lon *= RTD;
    lat *= RTD;

    if (result != null)
      result.set(lat, lon);
    else
      result = new LatLonPoint(lat, lon);

    return result;
  }


  /**
   * Iteratively computes the latitude from the projection value ts.
   * Used only by the inverse projection routines.
   *
   * @param ts    value to invert
   * @return latitude in radians
   * @throws Exception if the iteration does not converge
   */
  final double cphi2(final double ts) throws Exception {
    int i;
    double eccnth = .5*excentricity;
    double con;
    double dphi;

    // Starts from the spherical inverse and repeats fixed-point steps until a step is at most
    // 1e-10 rad.
    double phi = PI_2 - 2.*Math.atan(ts);
    for (i = 0; i < MAXIMUM_ITERATIONS; i++) {
      con = excentricity*Math.sin(phi);
      dphi = PI_2 - 2.*Math.atan(ts*Math.pow((1.-con)/(1.+con), eccnth)) - phi;
      phi += dphi;
      if (Math.abs(dphi) <= ITERATION_TOLERANCE)
        return phi;
    }
    // Reached only after MAXIMUM_ITERATIONS steps without converging.
    throw new Exception();
  }

/**
 * Normalize a longitude value to lie within -PI to PI inclusive.
 *
 * @param angle Longitude angle in radians to be normalized
 * @return Normalized longitude value in radians
 * @throws IllegalArgumentException if angle is NaN or infinite.
 */
  public static double normalizeLongitudeRadians(double angle) {
    // Values exactly at ±PI are left as they are. Example: 3*PI/2 becomes -PI/2. Each whole turn
    // costs one loop pass.
    if (Double.isInfinite(angle) || Double.isNaN(angle))
      throw new IllegalArgumentException("Infinite longitude");
    while ( angle >  Math.PI ) angle -= TWOPI;
    while ( angle < -Math.PI ) angle += TWOPI;
    return angle;
  }
}
