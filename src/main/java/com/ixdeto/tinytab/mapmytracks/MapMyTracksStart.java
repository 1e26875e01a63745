/*
 * Start response that carries the activity id parsed from the reply, and -1 until it is set.
 */
package com.ixdeto.tinytab.mapmytracks;

public class MapMyTracksStart implements MapMyTracksResponse {

	public long id = -1;
	
	public int getTipo() {
		return ET_START;
	}

	public String toString() {
		return "" + id;
	}
	
}
