/*
 * Contract that exposes a double distance, a float bearing-like value and a long ete, and takes
 * position updates with an error, a time and an altitude delta.
 */
package com.ixdeto.tinytab.mapas.interfaces;

import android.location.Location;

public interface Trazable {
	
	public double distanciaMeta();
	public float rumbo();
	public long ete();
	public void posicionActual(Location pos, double localErr, long time, double altDelta);

}
