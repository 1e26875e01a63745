/*
 * Converts display rotation to degrees, and listens to raw NMEA sentences until one usable GGA fix
 * supplies an altitude correction. That value is stored in AppStatus and the listener is then
 * removed.
 */
package com.ixdeto.tinytab.utilidades;

import android.content.Context;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.util.Log;
import android.view.Display;

import com.ixdeto.tinytab.actividades.AppStatus;

public class VersionWrapper {
	
	private static GpsStatus.NmeaListener nmea;
	
    public static int displayRotation (Display dis) {
        // getRotation returns 0 to 3 quarter turns, so ROTATION_270 (3) gives 270.
        return dis.getRotation() * 90;
    }
    
    public static void addNMEAListener() {
        if (nmea == null) {
            nmea = new GpsStatus.NmeaListener() {
                public void onNmeaReceived(long timestamp, String nmea) {
                	if (nmea != null && nmea.startsWith("$GPGGA")) {
                		String valores[] = nmea.split(",");
                		// A full GGA sentence splits into 15 fields, and latitude (2), longitude
                		// (4) and altitude (9) must be present. Field 11, the geoid separation, is
                		// negated and stored only if it is below 200. The listener is removed once
                		// any number parses.
                		if (valores.length== 15 && valores[2].length() > 0 && valores[4].length() > 0 && valores[9].length() > 0) {
                			try {
	                			if (valores[11].length() > 0) {
	                				double val = -Double.parseDouble(valores[11]);
	                				if (Math.abs(val) < 200)
	                					AppStatus.getInstance().gpsAltCorrection =  val; 
	                				Log.i("oruxmaps-->","correccion alt: "+val);
	                				removeNMEAListener();
	                			}
                			} catch (Exception e) {
                				Log.i("oruxmaps-->","correccion alt: error; "+nmea );
                			}
                		}
                	}
                }
            };
            
            ((LocationManager) AppStatus.getInstance().getSystemService(Context.LOCATION_SERVICE)).addNmeaListener(nmea);
        	
        }
    	
    }
    
    public static void removeNMEAListener() {
    	if (nmea != null) {
    		((LocationManager) AppStatus.getInstance().getSystemService(Context.LOCATION_SERVICE)).removeNmeaListener(nmea);
    		nmea = null;
    	}
    }
	
}
