package com.ixdeto.tinytab.geoloc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
* Classe que define un elipsoide terrrestre.  
*/
public final class EarthEllipsoid extends Earth { 
    private static final double GRA2RAD = (Math.PI/180.0); 
    
    /** Hash of all defined earth types */
    private static Map<String, EarthEllipsoid> hash=null;
    
    /** Name of this ellipsoid */
    private String name;
    
    /** Name of this ellipsoid */
    public String getName() {
        return name;
    }
    
    /** Build a new ellipsoid with given name, (ecuatorial) 
     * radio and flattening, and register it by name */ 
    protected EarthEllipsoid(String name, double a, double f) {
        super(a, f, true);
        this.name = name;
        if (hash == null)
            hash = new java.util.LinkedHashMap<String, EarthEllipsoid>();
        // Registration is by exact name, and a later one replaces an earlier one. Lookups of
        // "Modified Airy" therefore get the entry at 327, while the ModifiedAiry field is a
        // separate object with the same parameters.
        hash.put(name, this);
    }
    
    @Override
    public String toString() {
        return name;
    }
    
    /** Retreive (if is defined) an ellipsoid given its name */
    public static EarthEllipsoid getType(String name) {
		// A null or unknown name returns null. Datum falls back to WGS84 in that case.
		if(name == null) return null;
	
	    if (hash == null)
	        hash = new java.util.LinkedHashMap<String, EarthEllipsoid>();
    	
	    return  hash.get(name);
    }
    
    public static final EarthEllipsoid WGS84 = new EarthEllipsoid("WGS 84",          6378137.0,     1.0/298.257223563);
    public static final EarthEllipsoid ModifiedAiry = new EarthEllipsoid("Modified Airy",   6377340.189,  0.0033408506314519227);
    
    // Ellipsoids registered only by name
    static {
        new EarthEllipsoid("Airy 1830",                            6377563.396,      0.0033408506414970775);
        new EarthEllipsoid("Australian National",                  6378160.0,        0.0033528918995903035);
        new EarthEllipsoid("Bessel 1841",                          6377397.155,      0.003342773178822566);
        new EarthEllipsoid("Bessel 1841 (Namibia)",                6377484.0,        0.003342773182174806);
        new EarthEllipsoid("Clarke 1866",                          6378206.4,        0.0033900753040885176);
        new EarthEllipsoid("Clarke 1880",                          6378249.145,      0.003407561378699334);
        new EarthEllipsoid("Everest 1830 (India)",                 6377276.345,      0.003324449296662885);
        // The trailing space is part of this key, so lookups must include it.
        new EarthEllipsoid("Fischer 1960 (Mercury) ",              6378166.0,        0.003352329869259135);
        new EarthEllipsoid("Fischer 1968",                         6378150.0,        0.003352329869259135);
        new EarthEllipsoid("GRS 1967",                             6378160.0,        0.0033529237132999506);
        new EarthEllipsoid("GRS 80",                               6378137.0,        0.003352810681182319);
        new EarthEllipsoid("Helmert 1906",                         6378200.0,        0.003352329869259135);

        new EarthEllipsoid("Hough 1960",                           6378270.0,        0.003367003367003367);
        new EarthEllipsoid("International 1924",                   6378388.0,        0.003367003367003367);
        new EarthEllipsoid("Krassovsky 1940",                      6378245.0,        0.003352329869259135);
        new EarthEllipsoid("Modified Airy",                        6377340.189,      0.0033408506314519227);
        new EarthEllipsoid("Everest 1964 (Malaysia, Singapore)",   6377304.0,        0.003324449296662885);
        new EarthEllipsoid("Modified Fischer 1960",                6378155.0,        0.003352329869259135);
        new EarthEllipsoid("South American 1969",                  6378160.0,        0.003352891869237217);
        new EarthEllipsoid("WGS 60",                               6378165.0,        0.003352329869259135);
        new EarthEllipsoid("WGS 66",                               6378145.0,        0.003352891890596796);
        new EarthEllipsoid("WGS 72",                               6378135.0,        0.003352779469905087);
        new EarthEllipsoid("Everest 1856 (India)",                 6377301.243,      0.003324449354383378);
        new EarthEllipsoid("Everest (Pakistan)",                   6377309.613,      0.0033242924189823926);
        new EarthEllipsoid("Indonesian 1974",                      6378160.0,        0.003352925608639525);
        
        new EarthEllipsoid("Everest 1830 (1967 Definition)",       6377298.556,      0.003324449296662885);
    }
    
    /** 
     * Calculate distance between 2 points in an elipsoidal earth 
     * parameteres are given in degrees  
     * Vincenty algoritm
     * */
    public double distVincenty(double lat1, double lon1, double lat2, double lon2) {
    	// Inputs are in degrees and the result is in meters on this ellipsoid. Returns 0 for
    	// coincident points and NaN when lambda has not settled to 1e-12 within 100 iterations.
    	double L = lon2 * (Math.PI/180) - lon1*(Math.PI/180);
    	double U1 = Math.atan((1 - f) * Math.tan(lat1* (Math.PI/180)));
    	double U2 = Math.atan((1 - f) * Math.tan(lat2* (Math.PI/180)));

    	double sinU1 = Math.sin(U1), cosU1 = Math.cos(U1);
    	double sinU2 = Math.sin(U2), cosU2 = Math.cos(U2);
    	
    	double lambda = L, lambdaP, iterLimit = 100;
    	double sinLambda, cosLambda, sinSigma, cosSigma, sigma, sinAlpha, cosSqAlpha, cos2SigmaM, C;
    	do {
        	sinLambda = Math.sin(lambda); 
        	cosLambda = Math.cos(lambda);
     		sinSigma = Math.sqrt((cosU2*sinLambda) * (cosU2*sinLambda) + 
    	          (cosU1*sinU2-sinU1*cosU2*cosLambda) * (cosU1*sinU2-sinU1*cosU2*cosLambda));
    		if (sinSigma==0)
    			return 0;  // co-incident points
    		cosSigma = sinU1*sinU2 + cosU1*cosU2*cosLambda;
    		sigma = Math.atan2(sinSigma, cosSigma);
    		sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
    		cosSqAlpha = 1 - sinAlpha*sinAlpha;
    		cos2SigmaM = cosSigma - 2*sinU1*sinU2/cosSqAlpha;
    		// On an equatorial line cosSqAlpha is 0 and the division gives NaN, so 0 is used
    		// instead.
    		if (Double.isNaN(cos2SigmaM)) 
    			cos2SigmaM = 0;  // equatorial line: cosSqAlpha=0
    		C = (f/16)*cosSqAlpha*(4+f*(4-3*cosSqAlpha));
    		lambdaP = lambda;
    		lambda = L + (1-C) * f * sinAlpha *
    		    		   (sigma + C*sinSigma*(cos2SigmaM+C*cosSigma*(-1+2*cos2SigmaM*cos2SigmaM)));
    	} while (Math.abs(lambda-lambdaP) > 1e-12 && --iterLimit>0);
    	if (iterLimit==0) return Double.NaN;  // formula failed to converge

    	// Series coefficients A and B depend on the second eccentricity squared scaled by cos²α.
    	double uSq = cosSqAlpha * (a*a - b*b) / (b*b);
    	double A = 1 + uSq/16384*(4096+uSq*(-768+uSq*(320-175*uSq)));
    	double B = uSq/1024 * (256+uSq*(-128+uSq*(74-47*uSq)));
    	double deltaSigma = B*sinSigma*(cos2SigmaM+B/4*(cosSigma*(-1+2*cos2SigmaM*cos2SigmaM)-
    		    (B/6*cos2SigmaM*(-3+4*sinSigma*sinSigma)*(-3+4*cos2SigmaM*cos2SigmaM)))); 
    	double s = b*A*(sigma-deltaSigma);

    	return s;
    }
    
    /*
     * Calculate destination point (on an elipsoidal earth) given starting lat/lon, initial bearing and distance 
     * Vincenty algoritm
     * */
    public double[] destVincenty(double lat1, double lon1, double brng, double s)  {
    	// These locals shadow the fields and are set from this ellipsoid's own axes and
    	// flattening.
    	double f, phi1, lambda2, a, b, alpha1;
  	
    	double lambda1 = lon1 * (Math.PI/180); 
   
    	double sinU1, cosU1, sigmaP, sigma, cos2SigmaM = 0.0, cosSigma = 0.0, sinSigma = 0.0, deltaSigma;
 
		a= this.a; b= this.b; f= this.f;
	   
    	// brng is in degrees clockwise from north, and s is in meters.
    	alpha1 = brng * (Math.PI/180);

    	double sinAlpha1 = Math.sin(alpha1);
    	double cosAlpha1 = Math.cos(alpha1);

    	double tanU1 = (1-f) * Math.tan(lat1*(Math.PI/180));
    	cosU1 = 1 / Math.sqrt((1 + tanU1*tanU1)); 
    	sinU1 = tanU1 * cosU1;

       	double sigma1 = Math.atan2(tanU1, cosAlpha1);
    	double sinAlpha = cosU1 * sinAlpha1;
    	double cosSqAlpha = 1 - sinAlpha*sinAlpha;
    	double uSq = cosSqAlpha * (a*a - b*b) / (b*b);
    	double A = 1 + uSq/16384*(4096+uSq*(-768+uSq*(320-175*uSq)));
    	double B = uSq/1024 * (256+uSq*(-128+uSq*(74-47*uSq)));
    	sigma = s / (b*A);
    	// Starting sigmaP at 2π makes the loop body run at least once. The loop ends only when
    	// sigma changes by 1e-12 or less.
    	sigmaP = 2*Math.PI;
    	
    	
    	while (Math.abs(sigma-sigmaP) > 1e-12) { 
    		cos2SigmaM = Math.cos(2*sigma1 + sigma);
    		sinSigma = Math.sin(sigma);
    		cosSigma = Math.cos(sigma);
        	deltaSigma = B*sinSigma*(cos2SigmaM+B/4*(cosSigma*(-1+2*cos2SigmaM*cos2SigmaM)-
    		    (B/6*cos2SigmaM*(-3+4*sinSigma*sinSigma)*(-3+4*cos2SigmaM*cos2SigmaM))));
    		sigmaP = sigma;
    		sigma = s / (b*A) + deltaSigma;   
       	}

    	double x = sinU1*sinSigma - cosU1*cosSigma*cosAlpha1;
    	phi1 = Math.atan2(sinU1*cosSigma + cosU1*sinSigma*cosAlpha1,  (1-f)*Math.sqrt(sinAlpha*sinAlpha + x*x)); 

    	double lamda = Math.atan2(sinSigma*sinAlpha1, cosU1*cosSigma - sinU1*sinSigma*cosAlpha1);
    	double C = f/16*cosSqAlpha*(4+f*(4-3*cosSqAlpha));
    	double L = lamda - (1-C) * f * sinAlpha * (sigma + C*sinSigma*(cos2SigmaM+C*cosSigma*(-1+2*cos2SigmaM*cos2SigmaM))); //final val of L

    	lambda2 = lambda1 + L;
    	// The longitude is not normalized and can fall outside -180..180.
    	double []res={phi1/(Math.PI/180), lambda2/(Math.PI/180)}; //final lat/long is in rads, convert back to degrees

    	return res; 
    }

	/**
	 * Bearing from one coordinate to another calculator.
	 *
	 * @param lat1 latitude decimal from
	 * @param lon1 longitude decimal from
	 * @param lat2 latitude decimal to
	 * @param lon2 longitude decimal to
	 * @return bearing - in degrees
	 */
    public static double bearing(double lat1, double lon1, double lat2, double lon2) {
	    // Spherical formula, so it is static and uses no ellipsoid. Inputs are in degrees.
	    lat1 = Math.toRadians(lat1);
	    lat2 = Math.toRadians(lat2);
	    lon1 = Math.toRadians(lon1);
	    lon2 = Math.toRadians(lon2);

	    double res = Math.atan2((Math.sin(lon2-lon1) * Math.cos(lat2)), (Math.cos(lat1) * Math.sin(lat2) -
	    						Math.sin(lat1) * Math.cos(lat2) * Math.cos(lon2-lon1)));
	    // atan2 gives -180..180, and the normalization maps this to 0..360. Example: -90 gives
	    // 270.
	    res = Math.toDegrees(res);
	    //normalise
	    return (360 + res) % 360;
    }

}
