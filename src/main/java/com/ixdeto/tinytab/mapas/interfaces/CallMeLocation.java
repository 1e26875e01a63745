/*
 * Abstract callback that receives one Android Location per call.
 */
package com.ixdeto.tinytab.mapas.interfaces;

import android.location.Location;

public abstract class CallMeLocation {

	public abstract void callMe(Location localizacion);
	
}
