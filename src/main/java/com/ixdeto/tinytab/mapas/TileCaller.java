/*
 * Callback base that holds a tile; subclasses receive a tile through callMe.
 */
package com.ixdeto.tinytab.mapas;

public abstract class TileCaller {

	public TileCaller(Tile tile) {
		super();
		this.tile = tile;
	}
	
	private Tile tile;
	
	public abstract void callMe(Tile tile);

	public Tile getTile(){
		return tile;
	}

}
