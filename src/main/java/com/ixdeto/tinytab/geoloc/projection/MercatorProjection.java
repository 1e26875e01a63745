package com.ixdeto.tinytab.geoloc.projection;

import com.ixdeto.tinytab.geoloc.Earth;
import com.ixdeto.tinytab.geoloc.LatLonPoint;
import com.ixdeto.tinytab.geoloc.Projection;
import com.ixdeto.tinytab.geoloc.ProjectionPoint;

/**
 * Mercator projection.  This class contains methods
 * that convert a LatLonPoint to ProjectionPoint and vice versa.
 *
 * <br>Projection parameters:
 * <ol>
 * <li>longitudeOfOrigin in decimal degrees</li>
 * <li>Parallel in decimal degrees</li>
 * <li>false easting (optional, default = 0.0)</li>
 * <li>false northing (optional, default = 0.0)</li>
 * </ol>
 *
 */
public class MercatorProjection extends Projection {

  private double falseEasting = 0;
  private double falseNorthing = 0;

  /** radians parallel of latitude at which projection is true */
  private double par_r;

  /** coordinate system origin */
  private LatLonPoint origin;
  /** lon of coordinate system origin in decimal degrees */
  private double lon0;

  /** parallel of latitude at which projection is true in decimal degrees */
  private double par;

  /** precomputed internal */
  private double A;

  /**
   * Constructor. Default origin and parallel.
   */
  public MercatorProjection() {
    this(-105., 20.0);
  }

  public MercatorProjection(double lon0, double par) {
    this(lon0, par, 0, 0);
  }

  public MercatorProjection(double lon0, double par, double false_easting, double false_northing) {
    this.origin = new LatLonPoint(0.0, lon0);
    this.lon0 = lon0;
    this.par = par;
    this.falseEasting = false_easting;
    this.falseNorthing = false_northing;

    this.par_r = Math.toRadians(par);

    precalculate();
  }

  private void precalculate() {
    // A is the scale at the true parallel: Earth.getRadius() * 0.001 * cos(par). At par = 60 the
    // cosine halves it.
    A = Earth.getRadius()*.001 * Math.cos(par_r);
  }

  /** Get the line of latitude along which this projection has true
   * scale. (decimal degrees) */
  public double getParallel() {
    return par;
  }

  /** Set the line of latitude along which this projection has true
   * scale. (decimal degrees) */
  public void setParallel(double par) {
    // par_r must be set before precalculate, because A is derived from it.
    this.par = par;
    this.par_r = Math.toRadians(par);
    precalculate();
  }

  /** Get the line of longitude at which this projection is centered. (decimal degrees) */
  public double getOriginLon() {
     return origin.getLongitude();
  }

  /** Set the line of longitude at which this projection is centered. (decimal degrees) */
  public void setOriginLon(double lon) {
    // origin and lon0 must stay in step: getOriginLon reads origin, while the projection math
    // reads lon0.
    origin.setLongitude(lon);
    this.lon0 = lon;
    precalculate();
  }

  public double getFalseEasting() {
    return falseEasting;
  }

  /** Set the false easting */
  public void setFalseEasting(double falseEasting) {
    this.falseEasting = falseEasting;
  }

  public double getFalseNorthing() {
    return falseNorthing;
  }

  /** Set the false northing */
  public void setFalseNorthing(double falseNorthing) {
    this.falseNorthing = falseNorthing;
  }

  @Override
  public ProjectionPoint latLonToProj(final LatLonPoint latLon, ProjectionPoint result)
  {
    double fromLat = latLon.getLatitude();
    double fromLon = latLon.getLongitude();
    double toX, toY;

    double fromLat_r = Math.toRadians(fromLat);

    // Within 1e-6 degrees of either pole, both coordinates become positive infinity, the south
    // pole included. The false offsets are still added.
    if ( Math.abs ( 90. - Math.abs( fromLat) ) < 1.e-6 ) {
      toX = Double.POSITIVE_INFINITY;
      toY = Double.POSITIVE_INFINITY;
    } else {
      toX = A * Math.toRadians( LatLonPoint.range180(fromLon-lon0));
      // atanh(sin(lat)) equals ln(tan(pi/4 + lat/2)), the Mercator ordinate.
      toY = A * atanh(Math.sin(fromLat_r));
    }

    result.setLocation(falseEasting+toX, falseNorthing+toY);
    return result;
  }

  @Override
  public LatLonPoint projToLatLon(final ProjectionPoint world, LatLonPoint result)
  {
    double fromX = world.getX() - falseEasting;
    double fromY = world.getY() - falseNorthing;
    // The longitude is not wrapped here, so it can fall outside ±180.
    double toLon = Math.toDegrees(fromX/A) + lon0;
    // This inverts the ordinate: lat = pi/2 - 2*atan(exp(-y/A)).
    double toLat = Math.toDegrees( Math.PI/2 - 2 * Math.atan(Math.exp(-fromY/A)));

    result.setLatitude(toLat);
    result.setLongitude(toLon);
    return result;
  }

  @Override
  public double[] latLonToProj(double fromLat, double fromLon, final double[] res)
  {
    double fromLat_r = Math.toRadians(fromLat);

    if ( Math.abs ( 90. - Math.abs( fromLat) ) < 1.e-6 ) {
      res[0] = Double.POSITIVE_INFINITY;
      res[1] = Double.POSITIVE_INFINITY;
    } else {
      res[0] = A * Math.toRadians( LatLonPoint.range180(fromLon-lon0));
      res[1] = A * atanh(Math.sin(fromLat_r));
    }

    res[0] += falseEasting;
    res[1] += falseNorthing;

    return res;
  }

  @Override
  public double[] projToLatLon(double x, double y, final double[] res)
  {
    double fromX = x - falseEasting;
    double fromY = y - falseNorthing;
    res[1] = Math.toDegrees(fromX/A) + lon0;
    // The array is filled latitude first: res[0] = lat, res[1] = lon.
    res[0] = Math.toDegrees( Math.PI/2 - 2 * Math.atan(Math.exp(-fromY/A)));
    return res;
  }

  /**
   * Calculates the inverse trigonometric hyperbolic tangent function.
   * @param x  Value of which the inverse tanh to take
   * @throws ArithmeticException if range exception
   * @return Inverse tanh(alpha)
   */
  private double atanh(final double x) throws ArithmeticException {
    // The log diverges at ±1. The pole test in the callers keeps polar latitudes away from here.
    if (x > 1. || x < -1.) {
      throw new ArithmeticException("range exception");
    }
    return .5 * Math.log((1. + x) / (1. - x));
  }

}
