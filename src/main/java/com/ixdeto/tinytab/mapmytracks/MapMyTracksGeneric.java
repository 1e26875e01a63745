/*
 * Response with a settable type code and an optional message; toString gives the message, or an
 * empty string when it is null.
 */
package com.ixdeto.tinytab.mapmytracks;

public class MapMyTracksGeneric implements MapMyTracksResponse {

	public String msg;
	
	public int tipo;

	public int getTipo() {
		return tipo;
	}

	public void setTipo(int tipo) {
		this.tipo = tipo;
	}
	
	public String toString() {
		return (msg == null?"":msg);
	}
	
}
