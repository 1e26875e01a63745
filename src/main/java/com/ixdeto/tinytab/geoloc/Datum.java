package com.ixdeto.tinytab.geoloc;

/**
 * Seven-parameter datum shift (three translations, three small rotations, one scale) applied
 * through geocentric X/Y/Z. The default constructor gives the WGS84 ellipsoid with all parameters
 * zero.
 */
public class Datum {
    /** Reference ellipsoid */
    public EarthEllipsoid ell;
    /** Reference region (useful for determine datum) */
    public String region;
    /** Reference name */
    public String datum;
    /** Empiric X offset in meters */
    public double dX;
    /** Empiric Y offset in meters */
    public double dY;
    /** Empiric Z offset in meters */
    public double dZ;
    /** Rotation in radians around X axis */
    public double Rx;
    /** Rotation in radians around Y axis */
    public double Ry;
    /** Rotation in radians around Z axis */
    public double Rz;
    /** Scale correction */
    public double e;
    
    // Radio ecuatorial mayor en metros = 6378137
    static final double WGSa   =  6378137.0;
    // Radio menor en metros  wgs84 6356752.31424517889212478315
    static final double WGSb   =  6356752.31424517889212478315; 

    /** A no datum transform for WGS84 */
    static public class DummyDatum extends Datum {
         
        /**
         * Identity datum for WGS84. DatumFactory puts it in place of the database entry with the
         * same name and region.
         */
        public DummyDatum() {
            datum="WGS 1984";
            region="Global Definition";
        }
        @Override
        public double[] fromWGS84(double[] latlon, double[] res) { res[0]=latlon[0]; res[1]=latlon[1]; return res; }
        @Override
        public double[] toWGS84(double[] latlon, double[] res) { res[0]=latlon[0]; res[1]=latlon[1]; return res; }
   }
    
    @Override
    public String toString() {
        return datum+":"+region;
    }
    
    public Datum() {
        ell = EarthEllipsoid.WGS84;
    }
    
    /** Create a new datum given the parameters of an empirical transform :
     *      dX : X transalation in meters
     *      dY : Y transalation in meters
     *      dZ : Z transalation in meters
     *      Rx : Rotation around X axis in rads
     *      Ry : Rotation around Y arxis in rad
     *      Rz: Rotation around Z axis in rad
     *      e:  Scale correction
     * */
    public Datum(String ell, double dX, double dY, double dZ, double Rx, double Ry, double Rz, double e) {
        this.Rx = Rx;
        this.Ry = Ry;
        this.Rz = Rz;
        this.dX = dX;
        this.dY = dY;
        this.dZ = dZ;
        this.e= e;
        this.ell = EarthEllipsoid.getType(ell);
        if (this.ell==null)
            this.ell= EarthEllipsoid.WGS84;
    }

    /** transform a WGS84 cooord to this datum */
    public double[] fromWGS84(double[] latlon, double[] res) {
        if (res==null)
            res=new double[2];
        // Inverts toWGS84 by negating all seven parameters. With small-angle rotations this is an
        // approximate inverse, not an exact one.
        return transform(latlon, WGSa, WGSb, ell.getMajor(), ell.getMinor(), -dX, -dY, -dZ, -Rx, -Ry, -Rz, -e, res);
    }

    public double[] toWGS84(double[] latlon, double[] res) {
        if (res==null)
            res=new double[2];
        return transform(latlon, ell.getMajor(), ell.getMinor(), WGSa, WGSb, dX, dY, dZ, Rx, Ry, Rz, e, res);
    }

    private static double[] transform(double[] latlon, double a0, double b0, double a1, double b1, double dx, double dy, double dz, double Rx, double Ry, double Rz, double e, double[] res) {
        if (res==null)
            res=new double[2];

        // latlon is in degrees, [0] = latitude and [1] = longitude. Height is taken as zero.
        double lat = (latlon[0] * Math.PI / 180.0);
        double lon = (latlon[1] * Math.PI / 180.0);

        // a and b hold the squared semi-axes from here on, so N below is a²/sqrt(a²cos²φ +
        // b²sin²φ) and Z uses b²/a².
        double a = a0 * a0;         //  A = A * A
        double b = b0 * b0;  //  B = B * B

        double coslat = Math.cos(lat);
        double coslon = Math.cos(lon);
        double sinlat = Math.sin(lat);
        double sinlon = Math.sin(lon);

        double N = a / Math.sqrt((a * coslat * coslat)  +  (b * sinlat * sinlat));
        double X = N * coslat * coslon;
        double Y = N * coslat * sinlon;
        double Z = (b / a) * N * sinlat;

        // Small-angle rotation matrix, then scale by (1 + e), then translation.
        double xx = dx  +  ((1.0 + e) *  (X + (Y * Rz) - (Z * Ry)));
        double yy = dy  +  ((1.0 + e) *  (-(X * Rz) + Y + (Z * Rx)));
        double zz = dz  +  ((1.0 + e) *  ((X * Ry) - (Y * Rx) + Z));

        double p = Math.sqrt(xx * xx + yy * yy);
        double e_2 = ((a1 * a1) - (b1 * b1)) / (b1 * b1);
        double E_2 = ((a1 * a1) - (b1 * b1)) / (a1 * a1);
        // Single-pass latitude through the parametric angle th, with no iteration. The result
        // depends on the target axes a1 and b1.
        double th  = Math.atan((zz * a1) / (p * b1));
        double sinth = Math.sin(th);
        double costh = Math.cos(th);

        res[0] = Math.atan(((zz  +  (e_2 * b1 * sinth * sinth * sinth)) / (p - (E_2 * a1 * costh * costh * costh))));
        // atan only returns -90..90, so the input longitude picks the half. Example: input 170
        // gives xx < 0 and yy > 0, atan returns about -10, and adding 180 yields 170.
        res[1] = Math.atan((yy / xx));

        res[0] = (180.0 / Math.PI) * res[0];
        res[1] = (180.0 / Math.PI) * res[1];

        if((res[1] < 0) && (latlon[1] > 45))
            res[1] += 180;
        else if((res[1] > 0) && (latlon[1] < -45))
            res[1] -= 180;

        return res;
    }
}
