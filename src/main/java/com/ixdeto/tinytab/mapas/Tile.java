/*
 * Holds one map tile by x, y and zoom with its Mapa, its downloaded bytes and decoded bitmap, and
 * a download state that starts as CREATED. The second constructor also records source coordinates.
 */
package com.ixdeto.tinytab.mapas;

import android.graphics.Bitmap;

public class Tile {

	public enum ESTADO{CREATED, REQUESTED, DOWNLOADING, DOWNLOADED, ERROR}
	
	public Tile(Mapa mapa, int x, int y, int z) {
		super();
		this.s=mapa;
		this.x = x;
		this.y = y;
		this.z=z;
		this.estado=ESTADO.CREATED;
	}
	
	public Tile(Mapa mapa, int x, int y, int z, int xSource, int ySource) {
		super();
		this.s=mapa;
		this.x = x;
		this.y = y;
		this.z=z;
		this.xSource=xSource;
		this.ySource=ySource;
		this.estado=ESTADO.CREATED;
	}
	
	public int x;
	public int y;
	public int z;
	public int xSource;
	public int ySource;
	public ESTADO estado;
	
	public byte[] imageBytes;
	public Bitmap image;
	public Mapa s;
}
