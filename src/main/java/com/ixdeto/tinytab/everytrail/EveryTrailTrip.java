package com.ixdeto.tinytab.everytrail;

/**
 * Respuesta a crear/cerrar un trip y a subir su GPX o una foto (tipos 1 a 4).
 */
public class EveryTrailTrip implements EveryTrailResponse {

	public int tipo;

	public boolean ok;

	public String errores;

	public long trip = -1;

	public String urlFoto;

	public int getTipo() {
		return tipo;
	}

}
