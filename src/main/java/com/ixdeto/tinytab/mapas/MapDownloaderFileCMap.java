/*
 * Serves JPEG tiles from one map file read through CMapDownloader.RmapFile, indexed by zoom level
 * and fetched by x and y. The file is opened in the constructor, opened again in openSourceImpl if
 * that failed, and released in closeSourceImpl. The worker-thread handler turns the tile zoom into
 * a zoomLevels index.
 */
package com.ixdeto.tinytab.mapas;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.ixdeto.tinytab.mapas.interfaces.CallMe;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class MapDownloaderFileCMap extends MapDownloaderImpl{

	private CMapDownloader.RmapFile md;
	
	public MapDownloaderFileCMap(MapaRaiz mr) {
		super(mr);
		// Open failures leave md null; openSourceImpl then reports the source as not open.
		try {
			md=new CMapDownloader.RmapFile(new File(mr.dirMap));
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	@Override
	protected void startHandler() {

		this.handlerRecolocador=new Handler( recolocador.getLooper() ) {
			public void handleMessage(Message msg) {

				Tile tile = (Tile)msg.obj;
				msg.obj=null;
	 			Bitmap bm=null;
   	
	 			// The index counts down from the last layer as tile.z rises. With 5 layers, first
	 			// nivelCapa 10, capaInicio 0 and tile.z 11, it gives 5-1-1 = 3.
	 			int z=mapaRaiz.capasMapa.length-1-(tile.z-mapaRaiz.capasMapa[0].nivelCapa-mapaRaiz.capaInicio);
                 
				// Any failure, including an index out of range, leaves bm null, so the tile ends
				// as ERROR.
				try {bm = md.zoomLevels[z].loadJpegAtOffset(tile.x, tile.y);} catch (Exception e) {}
 				
 				tile.image=bm;
 				if(tile.image!=null)
 				{tile.estado=Tile.ESTADO.DOWNLOADED;
 				Handler h=handlerCallBack;
 				if(h!=null)
 				{Message msg2 = h.obtainMessage();
 				msg2.what = 0;
 				msg2.obj  = tile;
 				h.sendMessage(msg2);	
 				}
 				}
 				else tile.estado=Tile.ESTADO.ERROR;
 				
			}
		}; 
	}

	@Override
	protected boolean openSourceImpl(String path) {
		 // Opens the file again if the constructor failed or an earlier close cleared md.
		 if(md==null) try {
			 md=new CMapDownloader.RmapFile(new File(mapaRaiz.dirMap));
		 } catch (IOException e) {
		 }
		 if(md==null) return false;
		 File sdcard = Environment.getExternalStorageDirectory();
		 try{
			 if(sdcard.canRead()) return true;
		 }
		 catch(SecurityException i)
		 {
			 return false;
		 }

		return false;
	}

	@Override
	protected void closeSourceImpl() {
		// Errors from close are ignored; md is cleared afterwards so the next open reopens the
		// file.
		try {
			md.close();
		} catch (Exception e) {
		}
		md=null;
	}

	@Override
	protected void eliminaPendientesImpl() {
		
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
