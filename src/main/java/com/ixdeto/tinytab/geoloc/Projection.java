package com.ixdeto.tinytab.geoloc;

/** 
 * Abstract class that allow to use a calculator to make projections of a
 * LatLonPoint (to a ProjectionPoint) or reverse.
 */

public abstract class Projection {
    /**
     * Shared tolerance available to subclasses.
     */
    protected static final double TOLERANCE = 1.e-6;
    
    /**
     * The one-argument forms create a new result object on every call and pass it as the second
     * argument.
     */
    public ProjectionPoint latLonToProj(LatLonPoint latlon) {
        return latLonToProj(latlon, new ProjectionPoint());
    }
    
    /** Conversor a lat/lon */
    public LatLonPoint projToLatLon(ProjectionPoint r) {
        return projToLatLon(r, new LatLonPoint());
    }
    
    /**
     * These are the forms the convenience overloads above delegate to.
     */
    public abstract ProjectionPoint latLonToProj(LatLonPoint ll, ProjectionPoint r);
    public abstract LatLonPoint projToLatLon(ProjectionPoint r, LatLonPoint ll);

    /**
     * Convert lat/lon to map coords on a projection (given its parameters)
     */
	public abstract double[] latLonToProj(double lat, double lon, double [] res);
    /** Convert map coords to lat/lon (given its parameters)*/
    public abstract double[] projToLatLon(double x, double y, double [] res);   
}
