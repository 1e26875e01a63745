/*
 * Callback contract that receives one Tile object per call.
 */
package com.ixdeto.tinytab.mapas.interfaces;

import com.ixdeto.tinytab.mapas.Tile;

public interface CallMe {

	public void callMe(Tile tile);
	
}
