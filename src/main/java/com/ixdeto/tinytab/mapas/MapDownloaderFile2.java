/*
 * Loads tiles from image files on local storage, on the worker thread that MapDownloaderImpl
 * starts. The constructor builds a path prefix once, for either per-level folders or a flat
 * folder. The handler then adds the tile coordinates and extension to that prefix, decodes an
 * RGB_565 bitmap and posts the tile to handlerCallBack.
 */
package com.ixdeto.tinytab.mapas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.ixdeto.tinytab.mapas.interfaces.CallMe;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class MapDownloaderFile2 extends MapDownloaderImpl {

	
	private static final String set="set"+File.separator;
	private static final DecimalFormat df = new DecimalFormat("00");
	private static final BitmapFactory.Options bmopt = new BitmapFactory.Options();
	
	private String baseFile;
	private String baseName;
	private String ext;
	
	private int   baseLevel;
	private boolean tieneCapas;
	
	
	public MapDownloaderFile2(MapaRaiz mr)
	{
		super(mr);
		String sep=" ";
		// For layered maps the separator is a space unless the folder for the first layer is
		// missing; then it is a hyphen. For example, with capaInicio 2 and first nivelCapa 3 it
		// checks for mapName plus " 05", and if that is absent it switches to "-". The same
		// separator also ends baseName.
		if(mr.tieneCapas)
		 {tieneCapas=true;
		  baseFile=mr.dirMap+mr.mapName+" ";
		  baseLevel=mr.capaInicio;
		  if(!new File(baseFile+df.format(baseLevel+mr.capasMapa[0].nivelCapa)).exists() )
		  {
		  sep="-";
		  baseFile=mr.dirMap+mr.mapName+sep;
		  }
		 }
		else
		if((new File(mr.dirMap+"set")).exists())	
			baseFile=mr.dirMap+set+mr.mapName;
		else baseFile=mr.dirMap+mr.mapName;
		this.baseName=File.separator+set+mr.mapName+sep;
		ext = mr.extensionFicheroImagen;	
		bmopt.inPreferredConfig=Bitmap.Config.RGB_565;
		
	}
		
	
	@Override
	protected void startHandler() {
		
		this.handlerRecolocador=new Handler( recolocador.getLooper() ) {
  			  public void handleMessage(Message msg) {
  				  
  				Tile tile = (Tile)msg.obj;
  				msg.obj=null;
  		   			
  				Bitmap bm=null;
  				
                if (tieneCapas) {
                	// The level is always two digits. Tile z 3 with baseLevel 2 gives "05", so the
                	// path becomes baseFile + "05" + "/set/" + mapName + sep + "05_x_y" + ext.
                	String zz=df.format(tile.z+baseLevel);
                	bm =  BitmapFactory.decodeFile(baseFile+zz+baseName+zz+"_"+tile.x+"_"+tile.y+ext,bmopt); 
                 } else   {
                	// The flat layout ignores tile.z, so every zoom level reads the same x_y file.
                	bm =  BitmapFactory.decodeFile(baseFile+"_"+tile.x+"_"+tile.y+ext,bmopt); 
                }
                tile.image=bm;
                // A missing or undecodable file gives a null bitmap, so the tile is marked ERROR
                // and no message is sent; eliminaPendientes later resets ERROR to CREATED so the
                // tile can be requested again.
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
		
		 // path is ignored; the source counts as open whenever external storage is readable.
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
