/*
 * Contract to delete tiles at one zoom level inside an x/y start-to-end range, returning an int.
 */
package com.ixdeto.tinytab.mapas.interfaces;

public interface Reseteable {

	public int deleteTiles(int zoomCurrent, int xIni, int yIni, int xEnd, int yEnd);
	
}
