/*
 * Common type of every parsed server reply. getTipo returns one of these codes, which callers
 * check before casting.
 */
package com.ixdeto.tinytab.everytrail;

public interface EveryTrailResponse {

	public final static int ET_ACTIVIDADES = 0;
	public final static int ET_TRIP_CREADO = 1;
	public final static int ET_TRIP_CERRADO = 2;
	public final static int ET_GPX_SUBIDO = 3;
	public final static int ET_MEDIA_SUBIDO = 4;
	public final static int ET_LOGIN = 5;
	public final static int ET_TRIPS = 6;
	public final static int ET_TRIP_DATA = 7;

	public int getTipo();

}
