package com.ixdeto.tinytab.geoloc.projection;

import com.ixdeto.tinytab.geoloc.LatLonPoint;
import com.ixdeto.tinytab.geoloc.Projection;
import com.ixdeto.tinytab.geoloc.ProjectionPoint;

/**
 * This class calculates the RDGrid (Rijksdriehoeksstelsel) for any given
 * latitude/longitude coordinate and vice versa.
 * <p>
 * <p><b>Note that altitude is completely ignored.</b></p>
 *
 */

public class RDGrid extends Projection
{

   /**
    * Grid position in metres of the origin f0, l0 (degrees). Both conversions measure offsets from
    * this pair.
    */
   private double x0 =  155000.0;
   private double y0 =  463000.0;
   private double f0 =  52.15616056;     // 52-9-22,178
   private double l0 =  5.38763889;      // 5-23-15,500

   /**
    * cpq multiplies rPhi^p * rLambda^q for x, and dpq does the same for y. Every c term has an odd
    * power of rLambda and every d term an even one, so x - x0 changes sign across the central
    * meridian while y does not.
    */
   private double c01 =   190066.98903;
   private double d10 =   309020.31810;

   private double c11 =   -11830.85831;
   private double d02 =   3638.36193;

   private double c21 =   -114.19754;
   private double d12 =  -157.95222;

   private double c03 =   -32.38360;
   private double d20 =    72.97141;

   private double c31 =     -2.34078;
   private double d30 =     59.79734;

   private double c13 =     -0.60639;
   private double d22 =     -6.43481;

   private double c23 =      0.15774;
   private double d04 =      0.09351;

   private double c41 =     -0.04158;
   private double d32 =     -0.07379;

   private double c05 =     -0.00661;
   private double d14 =     -0.05419;

   private double d40 =     -0.03444;

   /**
    * apq multiplies dx^p * dy^q for the latitude offset, and bpq does the same for the longitude
    * offset. Both results are in arc seconds.
    */
   private double a01 =   3236.03316370;
   private double b10 =   5261.30289660;

   private double a20 =    -32.59158210;
   private double b11 =    105.97802410;

   private double a02 =     -0.24728140;
   private double b12 =      2.45764690;

   private double a21 =     -0.85013410;
   private double b30 =     -0.81921560;

   private double a03 =     -0.06552380;
   private double b31 =     -0.05600920;

   private double a22 =     -0.01711370;
   private double b13 =      0.05600890;

   private double a40 =      0.00527710;
   private double b32 =     -0.00256140;

   private double a23 =     -0.00038590;
   private double b14 =      0.00127700;

   private double a41 =      0.00033140;
   private double b50 =      0.00025740;

   private double a04 =      0.00003710;
   private double b33 =     -0.00009730;

   private double a42 =      0.00001430;
   private double b51 =      0.00002930;

   private double a24 =     -0.00000900;
   private double b15 =      0.00002910 ;

   // primary methods of projection interface

   /**
    * Converts a LatLonPoint to an RD grid point in meters.
    *
    * @param latlon    the LatLonPoint to calculate
    * @param destPoint the ProjectionPoint to fill out
    * @return result the result ProjectionPoint
    */

   @Override
   public ProjectionPoint latLonToProj(LatLonPoint latlon, ProjectionPoint destPoint)
   {
      double[] xy = LatLonToGrid(latlon.getLatitude(), latlon.getLongitude());
      destPoint.x = xy[0];
      destPoint.y = xy[1];

      return destPoint;
   }

  @Override
  public double[] latLonToProj(final double lat, final double lon, final double[] res) {
    // Fills res with {x, y} and returns it.
    double[] xy = LatLonToGrid(lat, lon);
    res[0] = xy[0];
    res[1] = xy[1];
    return res;
  }

   // primary methods of projection interface

   /**
    * Converts an RD grid point in meters to a LatLonPoint.
    *
    * @param ppt       the ProjectionPoint to calculate
    * @param destPoint the LatLonPoint to fill out
    * @return result the result LatLonPoint
    */

   @Override
   public LatLonPoint projToLatLon(ProjectionPoint ppt, LatLonPoint destPoint)
   {
      double[] latlon = GridToLatLon(ppt.getX(), ppt.getY());
      destPoint.set(latlon[0], latlon[1]);

      return destPoint;
   }

  @Override
  public double[] projToLatLon(double x, double y, final double[] res) {
    // Fills res with {lat, lon} and returns it.
    double[] latlon = GridToLatLon(x, y);
    res[0] = latlon[0];
    res[1] = latlon[1];
    return res;
  }

   /**
    * convert latLon to meters in the RD grid (dutch coordinate system)
    *
    * @param lat in degrees
    * @param lon in degrees
    * @return x and y in meters
    */
   public double[] LatLonToGrid(double lat, double lon)
   {
      // correct the WGS84 values towards the Bessel ellipsoid
      double fWgs = lat - (-96.862 - 11.714 * (lat - 52) - 0.125 * (lon - 5)) / 100000;
      // Shifts are in units of 1e-5 degrees. At 52N 5E, latitude moves by +0.00096862 and
      // longitude by +0.00037902 degrees.
      double lWgs = lon - (-37.902 + 0.329 * (lat - 52) - 14.667 * (lon - 5)) / 100000;

      // differences to the origin in units of 10000 seconds
      double rPhi = (fWgs - f0) * 0.36;
      // The factor 0.36 = 3600 / 10000 converts degrees to units of 10000 arc seconds, so one
      // degree gives 0.36.
      double rLambda = (lWgs - l0) * 0.36;

      double rPhi2 = rPhi * rPhi;
      double rPhi3 = rPhi2 * rPhi;
      double rPhi4 = rPhi3 * rPhi;
      double rLambda2 = rLambda * rLambda;
      double rLambda3 = rLambda2 * rLambda;
      double rLambda4 = rLambda3 * rLambda;

      double dx = c01 * rLambda
              + c11 * rPhi * rLambda
              + c21 * rPhi2 * rLambda
              + c03 * rLambda3;
      dx += c31 * rPhi3 * rLambda
              + c13 * rPhi * rLambda3
              + c23 * rPhi2 * rLambda3;
      dx += c41 * rPhi4 * rLambda
              + c05 * rLambda4 * rLambda;
      double x = x0 + dx;

      double dy = d10 * rPhi
              + d20 * rPhi2
              + d02 * rLambda2
              + d12 * rPhi * rLambda2;
      dy += d30 * rPhi3
              + d22 * rPhi2 * rLambda2
              + d40 * rPhi4;
      dy += d04 * rLambda4
              + d32 * rPhi3 * rLambda2
              + d14 * rPhi * rLambda4;
      double y = y0 + dy;

      double[] temp = new double[2];
      temp[0] = x;
      temp[1] = y;

      return temp;
   }

   /**
    * converts meters in the RD grid to decimal degrees lat longs
    *
    * @param x meters
    * @param y meters
    * @return lat long in degrees
    */
   public double[] GridToLatLon(double x, double y)
   {
      // Scales metres to units of 100 km: x = 255000 gives dx = 1.0.
      double dx = (x - x0) * Math.pow(10, -5);
      double dy = (y - y0) * Math.pow(10, -5);

      // precalculate powers
      double dx2 = dx * dx;
      double dx3 = dx2 * dx;
      double dx4 = dx3 * dx;
      double dy2 = dy * dy;
      double dy3 = dy2 * dy;
      double dy4 = dy3 * dy;

      // calculate dF en dL in sec
      double df = a01 * dy
              + a20 * dx2
              + a02 * dy2
              + a21 * dx2 * dy
              + a03 * dy3;

      // advanced
      df += a40 * dx4
              + a22 * dx2 * dy2
              + a04 * dy4
              + a41 * dx4 * dy;
      df += a23 * dx2 * dy3
              + a42 * dx4 * dy2
              + a24 * dx2 * dy4;

      // df is in arc seconds; dividing by 3600 gives degrees.
      double f = f0 + df / 3600.0;


      double dl = b10 * dx
              + b11 * dx * dy
              + b30 * dx3
              + b12 * dx * dy2
              + b31 * dx3 * dy;
      // advanced part
      dl += b13 * dx * dy3
              + b50 * dx4 * dx
              + b32 * dx3 * dy2
              + b14 * dx * dy4;
      dl += b51 * dx4 * dx * dy
              + b33 * dx3 * dy3
              + b15 * dx * dy4 * dy;

      double l = l0 + dl / 3600;

      // l and f values are based on the Bessel ellipsoid
      // convert to WGS84 ellipsoid

      // calculate WGS84 f
      double fWgs = f + (-96.862 - 11.714 * (f - 52) - 0.125 * (l - 5)) / 100000;

      // calculate WGS84 l
      double lWgs = l + (-37.902 + 0.329 * (f - 52) - 14.667 * (l - 5)) / 100000;

      double res[] = new double[2];

      // The shift uses the LatLonToGrid formula with the opposite sign, evaluated at the Bessel
      // values, so a round trip matches only approximately.
      res[0] = fWgs;
      res[1] = lWgs;

      return res;
   }

   // angle conversions from degrees, minutes and seconds

   /**
    * converts a sexagesimal angle (DDD.MMSS) to a decimal angle (DDD.DDDD)
    *
    * @param dms sexagesimal angle (DDD.MMSS)
    * @return decimal angle (DDD.DDDD)
    */
   public static double SexToDecAngle(double dms)
   {
      // Example: 5.2315 gives deg 5, min 23, sec 15, which returns 5.3875.
      double deg = Math.floor(dms);
      double min = Math.floor((dms - deg) * 100.0);
      double sec = (((dms - deg) * 100.0) - min) * 100.0;

      return min / 60.0 + deg + sec / 3600.0;
   }

   /**
    * converts a decimal angle (DDD.DDDD) to a sexagesimal angle (DDD.MMSS)
    *
    * @param dec decimal angle (DDD.DDDD)
    * @return sexagesimal angle (DDD.MMSS)
    */
   public static double DecToSexAngle(double dec)
   {
      // Example: 5.3875 gives 5, 23 and 15, which returns 5.2315. Minutes fill the first two
      // decimals and seconds the next two.
      int deg = (int) Math.floor(dec);
      int min = (int) Math.floor((dec - deg) * 60.0);
      double sec = ((dec - deg) * 60.0 - min) * 60.0;

      return deg + min / 100.0 + sec / 10000.0;
   }

   /**
    * converts a sexagesimal angle (DDD.MMSS) to seconds
    *
    * @param sDec sexagesimal angle (DDD.MMSS)
    * @return seconds
    */
   public static double SexAngleToSeconds(double sDec)
   {
      // Example: 5.2315 gives 5*3600 + 23*60 + 15 = 19395 seconds.
      double deg = Math.floor(sDec);
      double min = Math.floor((sDec - deg) * 100.0);
      double sec = (((sDec - deg) * 100.0) - min) * 100.0;

      return (min * 60) + sec + (deg * 3600);
   }

}
