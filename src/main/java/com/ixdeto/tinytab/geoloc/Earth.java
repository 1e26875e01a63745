/*
 * Models an ellipsoid by major axis a, minor axis b, squared eccentricity e2 and flattening f,
 * built either from both axes or from a and f.
 */
package com.ixdeto.tinytab.geoloc;

/**
 *Clase que representa un elipsoide. 
 */
public class Earth {
    private static final double N = 6371229.0;  
    
    protected double a, b, e2, f;
    
    Earth(double a, double b) {
        this.a = a;
        this.b = b;
        e2 = 1.0 - (b*b)/(a*a);
        f = 1. - (b/a);
    }
    
    Earth(double a, double f, boolean l) {
        this.a = a;
        this.f = f;
        // With f = 0, b equals a and e2 becomes 0, giving a sphere.
        b=a*(1.0-f);
        e2=1.0 - (b*b)/(a*a);
    }

	public double getEccentricity() { return Math.sqrt(e2); }
    public double getFlattening() { return f; }
    public double getMajor() { return a; }
    public double getMinor() { return b; }
    
    public static double getRadius() { return N; }
    
}
