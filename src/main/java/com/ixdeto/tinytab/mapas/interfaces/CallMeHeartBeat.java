/*
 * Abstract callback that takes an int value, a long timestamp, a count, a duration and a limit.
 */
package com.ixdeto.tinytab.mapas.interfaces;

public abstract class CallMeHeartBeat {

	public abstract void callMe(int valor, long fecha, int count, int duracion, int limite);
	
}
