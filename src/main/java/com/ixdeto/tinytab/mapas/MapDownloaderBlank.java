/*
 * Map tile source that needs no data: every requested tile is the same white 256x256 bitmap.
 * Opening, caching and pending-work calls do nothing, and the asynchronous methods throw.
 */
package com.ixdeto.tinytab.mapas;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;

import com.ixdeto.tinytab.mapas.interfaces.CallMe;

import java.util.ArrayList;

public class MapDownloaderBlank implements MapDownloaderInterface {

	private Bitmap bm;
	private Tile tile;
	private Tile[] tileBuffer;

	public MapDownloaderBlank() {
		super();
		tile = new Tile(null, 0, 0, 0);
		tileBuffer = new Tile[64];

		bm = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.WHITE);
	}

	public void closeSource() {
	}

	public void eliminaPendientes() {
	}

	public int getCacheSize() {
		return 1;
	}
	
	/**
	 * Fills the first amount slots of one reused 64-entry array with a single shared Tile. amount
	 * must not exceed 64, every slot holds the same object, and mapa and xy are ignored.
	 */
	public Tile[] getTile(Mapa mapa, int[][] xy, int amount){
		for (int i = 0; i < amount; i++) {
			tileBuffer[i] = tile;
			tileBuffer[i].image = bm;			
		}
		return tileBuffer;
	}	
	

	public boolean openSource(String nombre) {
		return true;
	}

	public void resetCache() {
	}

	public void setCacheSize(int hashSize) {
	}

	@Override
	public void setHandler(Handler hanlder) {
	}

	@Override
	public void getImageByteAsync(ArrayList<Tile> tiles, CallMe call) {
		throw new RuntimeException("no implementado");		
	}

	@Override
	public void setCallme(CallMe call) {
		throw new RuntimeException("no implementado");		
	}
	
}
