package com.ixdeto.tinytab.geoloc.projection;

import com.ixdeto.tinytab.geoloc.Datum;
import com.ixdeto.tinytab.geoloc.DatumFactory;
import com.ixdeto.tinytab.geoloc.EarthEllipsoid;
import com.ixdeto.tinytab.geoloc.LatLonPoint;
import com.ixdeto.tinytab.geoloc.Projection;
import com.ixdeto.tinytab.geoloc.ProjectionPoint;
import com.ixdeto.tinytab.utilidades.StringUtilities;

public class UtmProjection extends Projection {

    private GdcToUtmConverter convert2latlon;

    /**
     * @return the convert2latlon
     */
    public GdcToUtmConverter getConvert2latlon() {
        return convert2latlon;
    }

    public UtmProjection() {
        this(5, true);
    }

    /**
     * Create a UTM projection for a specified zone
     *
     * @param zone  new zone
     * @param north true for north latitude
     */
    public UtmProjection(int zone, boolean north) {
        convert2latlon = new GdcToUtmConverter(
                zone, north);
    }

    /**
     * Create a UTM projection for a specified zone
     *
     * @param a     the a parameter for the desired ellipsoid (crs)
     * @param f     the f parameter for the desired ellipsoid (crs)
     * @param zone  new zone
     * @param north true for north latitude
     */
    public UtmProjection(double a, double f, int zone, boolean north) {
        convert2latlon = new GdcToUtmConverter(
                a, f, zone, north);
    }

    /**
     * Returns current zone
     *
     * @return zone
     */
    public int getZone() {
        return convert2latlon.getZone();
    }

    /**
     * Sets the zone
     *
     * @param newZone new zone
     */
    public void setZone(int newZone) {
        convert2latlon = new GdcToUtmConverter(
                convert2latlon.getA(),
                1.0/ convert2latlon.getF(),
                newZone, convert2latlon.isNorth());
    }

    /**
     * Returns true if north
     *
     * @return true for north
     */
    public boolean isNorth() {
        return convert2latlon.isNorth();
    }

    /**
     * Sets is North
     *
     * @param newNorth true for north
     */
    public void setNorth(boolean newNorth) {
        convert2latlon = new GdcToUtmConverter(
                convert2latlon.getA(),
                1.0/ convert2latlon.getF(),
                convert2latlon.getZone(), newNorth);
    }

    public void setNorthZone(boolean newNorth, int newZone) {
        convert2latlon = new GdcToUtmConverter(
                convert2latlon.getA(),
                1.0/ convert2latlon.getF(),
                newZone, newNorth);
    }

    @Override
    public ProjectionPoint latLonToProj(LatLonPoint latLon,
                                        ProjectionPoint result) {
        double fromLat = latLon.getLatitude();
        double fromLon = latLon.getLongitude();
        return convert2latlon.latLonToProj(fromLat, fromLon, result);
    }

    @Override
    public LatLonPoint projToLatLon(ProjectionPoint world, LatLonPoint result) {
        return convert2latlon.projToLatLon(world.getX(), world.getY(), result);
    }

    /**
     * Convert a lat/lon point to a projection point in this UTM
     * projection.
     *
     * @param fromLat lat coordinate (decimal degrees)
     * @param fromLon lon coordinate (decimal degrees)
     * @return easting and northing coordinate values in meters
     */
    @Override
    public double[] latLonToProj(double fromLat, double fromLon, double[] res) {
        return convert2latlon.latLonToProj(fromLat, fromLon, res);
    }

    /**
     * Convert x, y easting/northing coordinates in meters to
     * a lat/lon.
     *
     * @param easting  easting coordinate in meters
     * @param northing northing coordinate in meters
     */
    @Override
    public double[] projToLatLon(double easting, double northing, double[] res){
        return convert2latlon.projToLatLon(easting, northing, res);
    }

    public static char
    latitudeToUtmLetter(double latitude) {

        if (latitude >  84.0 || latitude < -80.0)
            return('Z'); /* if latitude is outside interval return Z */

        return( latitude >= 72.0 ? 'X' :
        (latitude <  72.0 && latitude >= 64.0 ? 'W' :
        (latitude <  64.0 && latitude >= 56.0 ? 'V' :
        (latitude <  56.0 && latitude >= 48.0 ? 'U' :
        (latitude <  48.0 && latitude >= 40.0 ? 'T' :
        (latitude <  40.0 && latitude >= 32.0 ? 'S' :
        (latitude <  32.0 && latitude >= 24.0 ? 'R' :
        (latitude <  24.0 && latitude >= 16.0 ? 'Q' :
        (latitude <  16.0 && latitude >=  8.0 ? 'P' :
        (latitude <   8.0 && latitude >=  0.0 ? 'N' :
        (latitude <   0.0 && latitude >= -8.0 ? 'M' :
        (latitude <  -8.0 && latitude >= -16.0 ? 'L' :
        (latitude < -16.0 && latitude >= -24.0 ? 'K' :
        (latitude < -24.0 && latitude >= -32.0 ? 'J' :
        (latitude < -32.0 && latitude >= -40.0 ? 'H' :
        (latitude < -40.0 && latitude >= -48.0 ? 'G' :
        (latitude < -48.0 && latitude >= -56.0 ? 'F' :
        (latitude < -56.0 && latitude >= -64.0 ? 'E' :
        (latitude < -64.0 && latitude >= -72.0 ? 'D' :
        (latitude < -72.0 ? 'C' :
                'Z'))))))))))))))))))));


    }

    /**
     * Check MGRS letter to see if it is the northern or southern hemisphere
     *
     * @param let MGRS letter
     * @return <code>true</code> for northern hemisphere
     */
    public static boolean isLetterNorth(char let) {
        return (let >= 'N') && (let != 'Z');
    }

    private static final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private static final int LETTER_A = 0;
    private static final int LETTER_H = 7;
    private static final int LETTER_J = 9;
    private static final int LETTER_N = 13;
    private static final int LETTER_S = 18;
    private static final int MGRS_LETTERS = 3;
    private static final double ONEHT = 100000.0;
    private static final double TWOMIL = 2000000.0;




    /**
     * Convert UTM coordinates to MGRS coordinate string
     *
     * @param zone      UTM 6 degree zone,
     * @param letter    UTM UPS letter designator
     * @param lat       UTM Lat value
     * @param easting   UTM easting
     * @param northing  UTM northing
     * @param precision number of trailing digits dropped from the
     *                  5-digit easting and northing
     * @return MGRS coordinate string, empty if it can't be built
     */
    public String convertUTMToMGRS(int zone, char letter, double lat,
                                   double easting,
                                   double northing, int precision) {

        int[] mgrsLetters = new int[MGRS_LETTERS];
        long set_number;
        long aa_pattern = 1;
        int east_100k;
        int north_100k;
        int ltr2_low_value = 0;
        double false_northing;
        double grid_northing;     /* Northing with 100,000 meter grid height constant */

        double grid_easting;    /* Easting with 100,000 meter grid width constant */

    /*
     * UTM zones are grouped, starting at 1, into sets of 6.
     */
        set_number = zone % 6;/* Compute zone pattern set */
        if (set_number == 0)
            set_number = 6;

    /* Compute the offset in the alphabet for the second letter */
        switch ((int) set_number) {
            case 1:
                ltr2_low_value = LETTER_A;/*if (set_number) a-h */
                break;

            case 2:
                ltr2_low_value = LETTER_J;/*if (set_number) j-r */
                break;

            case 3:
                ltr2_low_value = LETTER_S;/*if (set_number) s-z */
                break;

            case 4:
                ltr2_low_value = LETTER_A;/*if (set_number) a-h */
                break;

            case 5:
                ltr2_low_value = LETTER_J;/* if (set_number) j-r */
                break;

            case 6:
                ltr2_low_value =  LETTER_S;/*if (set_number) s-z */
                break;
        }

        /* Compute the false northing for the northing letter */

        if (aa_pattern == 1) {
            if (set_number % 2 == 0) {
                false_northing = 1500000.0;
            } else {
                false_northing = 0.0;
            }
        } else {
            if (set_number % 2 == 0) {
                false_northing = 500000.0;
            } else {
                false_northing = 1000000.0;
            }
        }

        /* Compute the grid northing */
        grid_northing = northing;

        if (grid_northing == 10000000)
            grid_northing = grid_northing - 1;

        while (grid_northing >= ONEHT * 20)
            grid_northing -= TWOMIL;

        grid_northing = grid_northing - false_northing;
        if (grid_northing < 0.0)
            grid_northing += TWOMIL;

        north_100k = (int) (grid_northing / ONEHT);
        if (north_100k > LETTER_H)
            north_100k++;

        if (north_100k > LETTER_N)
            north_100k++;

        /* Compute the grid easting */
        grid_easting = easting;

        if ((letter == 'V') && (zone == 31))if (grid_easting == 500000.0)
            grid_easting = grid_easting - 1;

        east_100k = (int) (grid_easting / ONEHT) - 1 + ltr2_low_value;
        if ((ltr2_low_value == LETTER_J) && (east_100k > LETTER_N))
            east_100k++;

        mgrsLetters[1] = east_100k;
        mgrsLetters[2] = north_100k;

        String e = String.valueOf((int)easting);;
        String n = String.valueOf((int)northing);

        String s = "";
        try{
            s = String.valueOf(zone) + letter + alphabet.charAt(mgrsLetters[1])
                    + alphabet.charAt(mgrsLetters[2]) +
                    e.substring(e.length()-5,e.length()-precision) + " "
                    + n.substring(n.length()-5,n.length()-precision) ;
        } catch(Exception ex){

        }

        return s;
    }

    private TransverseMercatorProjection tmp;
    private Datum dat;
    private double[] latlon = {0,0};
    private double[] res = {0,0};

    public String geospatialToOSGB (double lat, double lon)
    {
        if (tmp==null){
            tmp = new TransverseMercatorProjection(
                    EarthEllipsoid.getType("Airy 1830"),
                    Math.toRadians(-2), Math.toRadians(49), 0.9996012717, 400000, -100000);
            dat = DatumFactory.busca("Ordnance Survey Great Britain 1936","7 PARAM");
        }

        latlon[0] = lat;
        latlon[1] = lon;
        dat.fromWGS84(latlon, res);
        tmp.latLonToProj(res[0],res[1], latlon);

        return toSixFigureString(latlon[0], latlon[1]);
    }



    public String toSixFigureString(double easting, double northing)
    {
        int hundredkmE = (int)Math.floor(easting / 100000);
        int hundredkmN = (int)Math.floor(northing / 100000);

        String firstLetter;
        if (hundredkmN < 5) {
            if (hundredkmE < 5) {
                firstLetter = "S";
            } else {
                firstLetter = "T";
            }
        } else if (hundredkmN < 10) {
            if (hundredkmE < 5) {
                firstLetter = "N";
            } else {
                firstLetter = "O";
            }
        } else {
            firstLetter = "H";
        }

        // second letter of the 5x5 grid, skipping 'I'
        int index = 65 + ((4- hundredkmN%5)*5) + (hundredkmE % 5);
        if (index >= 73){
            index++;
        }
        String secondLetter = Character.toString((char)index);

        int e = (int)Math.floor(easting - ((100000)*hundredkmE));
        int n = (int)Math.floor(northing - ((100000)*hundredkmN));

        return firstLetter + secondLetter + " "+
                StringUtilities.formatter00000.format(e) + " " +
                StringUtilities.formatter00000.format(n);



    }

}
