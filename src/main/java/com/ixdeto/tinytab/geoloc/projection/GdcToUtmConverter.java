package com.ixdeto.tinytab.geoloc.projection;

import com.ixdeto.tinytab.geoloc.EarthEllipsoid;
import com.ixdeto.tinytab.geoloc.LatLonPoint;
import com.ixdeto.tinytab.geoloc.ProjectionPoint;

/**
 * Converts geodetic coordinates (lat/lon in decimal degrees) to UTM easting/northing in metres
 * and back. UTM is the Transverse Mercator with scale 0.9996 on the central meridian
 * 6*zone-183, false easting 500000 m and false northing 0 (north) or 10000000 m (south).
 */
public class GdcToUtmConverter {

  private double a;
  private double f;
  private int zone;
  private boolean north;
  private TransverseMercatorProjection tm;

  /** UTM on the WGS84 ellipsoid. */
  public GdcToUtmConverter(int zone, boolean north) {
    this(EarthEllipsoid.WGS84.getMajor(), EarthEllipsoid.WGS84.getFlattening(), zone, north);
  }

  /**
   * @param a     semi-major axis in metres
   * @param f     flattening (getF returns its inverse)
   * @param zone  UTM zone, 1 to 60
   * @param north true for the northern hemisphere
   */
  public GdcToUtmConverter(double a, double f, int zone, boolean north) {
    this.a = a;
    this.f = f;
    this.zone = zone;
    this.north = north;
    tm = new TransverseMercatorProjection(a, f, Math.toRadians(6*zone - 183), 0, 0.9996,
        500000, north ? 0 : 10000000);
  }

  public int getZone() {
    return zone;
  }

  public double getA() {
    return a;
  }

  /** Inverse flattening: UtmProjection passes 1.0/getF() back to the constructor. */
  public double getF() {
    return 1.0/f;
  }

  public boolean isNorth() {
    return north;
  }

  public ProjectionPoint latLonToProj(double lat, double lon, ProjectionPoint result) {
    double[] en = tm.latLonToProj(lat, lon, new double[2]);
    result.setLocation(en[0], en[1]);
    return result;
  }

  /** Fills res with {easting, northing} in metres. */
  public double[] latLonToProj(double lat, double lon, double[] res) {
    return tm.latLonToProj(lat, lon, res);
  }

  public LatLonPoint projToLatLon(double easting, double northing, LatLonPoint result) {
    double[] ll = tm.projToLatLon(easting, northing, new double[2]);
    result.set(ll[0], ll[1]);
    return result;
  }

  /** Fills res with {lat, lon} in decimal degrees. */
  public double[] projToLatLon(double easting, double northing, double[] res) {
    return tm.projToLatLon(easting, northing, res);
  }

  /** UTM zone of a longitude in degrees, kept within 1..60. */
  public static int recalculaZona(double lon) {
    int zona = (int) Math.floor((lon + 180)/6) + 1;
    return Math.max(1, Math.min(60, zona));
  }

  /** True for the southern hemisphere; callers negate it into the north flag. */
  public static boolean recalculaHem(double lat) {
    return lat < 0;
  }
}
