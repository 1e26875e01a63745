/*
 * Picks a tile downloader by the calVersion string of the MapaRaiz: 3.1 and 3.2 use
 * MapDownloaderUrl3 with options from OpsManager, 3.0 uses SQLite, 3.8 a single map file, 3.5 a
 * blank source, 3.9 MapDownloaderOsm, and any other value falls back to MapDownloaderFile2.
 */
package com.ixdeto.tinytab.mapas;

/**
 * fabrica de descargadores de mapas
 * 
 *
 */
public class MapDownloaderFactory2 {

	public static enum TIPO{SQLITE,FILE,URL}
	
	public static MapDownloaderInterface getInstance(MapaRaiz mr,String[] ops,String hs)
	{
		MapDownloaderInterface res=null;
		// equals is called on calVersion itself, so a null version throws NullPointerException
		// instead of reaching the fallback.
		if(mr.calVersion.equals("3.1")){
			res= new MapDownloaderUrl3(mr,OpsManager.getOp(mr.dirMap,ops,hs));
		}
		else
		if(mr.calVersion.equals("3.0")){
			res= new MapDownloaderSqlite2(mr);
		}
		else
  		if(mr.calVersion.equals("3.2")){
			res= new MapDownloaderUrl3(mr,OpsManager.getWmsop(mr));
		}
		else
		if(mr.calVersion.equals("3.8")){//.rmp
			res=  new MapDownloaderFileCMap(mr);
		}
		else
		if(mr.calVersion.equals("3.5")){//blanco
			res=  new MapDownloaderBlank();
		}
		else
    	if(mr.calVersion.equals("3.9")){//mapsforge
    		res=  new MapDownloaderOsm(mr);
    	}
    	else
		{
			res= new MapDownloaderFile2(mr);
		}

		return res;
	}
	
}
