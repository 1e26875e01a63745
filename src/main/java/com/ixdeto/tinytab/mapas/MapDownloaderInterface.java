/*
 * Contract for a tile source: open it, request tiles by coordinate with results posted to a
 * Handler, size or reset the tile cache, drop pending requests, fetch image bytes asynchronously
 * through a CallMe, and close it.
 */
package com.ixdeto.tinytab.mapas;

import android.os.Handler;

import com.ixdeto.tinytab.mapas.interfaces.CallMe;

import java.util.ArrayList;

public interface MapDownloaderInterface {
	
	public static int MSG_LOADED=1;
	
	public void closeSource();

	public int getCacheSize();
	
	public void setCacheSize(int cacheSize);
	
	public  void resetCache();
	/**
	 *  asynch 
	 *  
	 */	
	public void   getImageByteAsync(ArrayList<Tile> tiles,CallMe call);
	
	public void   setHandler(Handler handler);
	
	/**
	 *  asynch!!!!
	 * 
	 * @param mapa
	 * @param xy
	 * @param largo 
	 * @return
	 */
	 public Tile[]  getTile(Mapa mapa,int[][] xy,int largo);
	 
	 public boolean openSource(String path);

     public void eliminaPendientes();
     public void setCallme(CallMe call);
}
