package com.ixdeto.tinytab.geoloc;

/**
 * This class defines a longitude/latitude location point on 
 * the earth, in degrees, used for calculations and for projections.
 */
public class LatLonPoint {
    private double lon;  // degrés
    private double lat;   // degrés
    
    /**
     * Normalize a longitude to the range -180 to 180
     */
    public static double range180(double degrees) {
        // Same rule as the one-argument lonNormal.
        return lonNormal(degrees);
    }
    
    /** 
     * Normalize a longitude to within 180 degrees of the reference value
     * adjust is the reference value
     */
    public static double lonNormal(double degrees, double adjust) {
        // The result lies within 180 of adjust. Example: 350 with adjust 0 gives -10, and with
        // adjust 300 it stays 350.
        return Math.IEEEremainder(degrees-adjust, 360.0) + adjust;
    }
    
    public static double getClockwiseDistanceTo(double lon1, double lon2) {
    	double longitudeDiff = lon2 - lon1;
        // Only negative differences are wrapped. Example: lon1 10 and lon2 380 returns 370
        // unchanged.
        while (longitudeDiff < 0)
            longitudeDiff += 360;
        return longitudeDiff;
    }

    /** 
     * Keep numbers between -180 and +180
     */
    public static double lonNormal(double degrees) {
    	// Values already in -180..180 pass unchanged. Example: 190 becomes -170.
    	return (degrees<-180 || degrees >180)?Math.IEEEremainder(degrees, 360.0):degrees;
    }
           
    public static double latNormal(double degrees) {
    	// Latitude is clamped, not wrapped: 95 becomes 90.
    	if (degrees < -90)
    		degrees = -90;
    	else if (degrees > 90)
    		degrees = 90;
    	return degrees;
    }
    
    /**
     * Create a new LatLonPoint object at 0,0.
     */
    public LatLonPoint() {
        this(0., 0.);
    }

    /**
     * Create a new LatLonPoint object as a copy of another one.
     */
    public LatLonPoint(LatLonPoint c) {
        this(c.getLatitude(), c.getLongitude());
    }

    /**
     * Create a LatLonPoint object from a latitude and longitude.
     * @param lt Latitude, in DEGREES.
     * @param ln Longitude, in DEGREES.
     */
    public LatLonPoint(double lt, double ln) {
        // All setters normalize, which keeps the getters within their documented ranges.
        setLatitude(lt);
        setLongitude(ln);
    }

    /**
     * Get the longitude, from -180 to 180
     */
    public double getLongitude() {
        return lon;
    }

    /**
     * Get the latitude, from -90 to 90
     */
    public double getLatitude() {
        return lat;
    }

    
    public void set(LatLonPoint c) {
        setLongitude(c.getLongitude());
        setLatitude(c.getLatitude());
    }

    public void set(double lt, double ln) {
        setLongitude(ln);
        setLatitude(lt);
    }

    public void set(float lt, float ln) {
        setLongitude(ln);
        setLatitude(lt);
    }

    public void setLongitude(double degrees) {
        lon = lonNormal(degrees);
	}

    public void setLatitude(double degrees) {
        lat = latNormal(degrees);
	}
}
