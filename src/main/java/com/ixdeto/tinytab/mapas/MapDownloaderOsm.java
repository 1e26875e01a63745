/*
 * Supplies mapsforge tiles. Unless tipoMapa is CANVAS_RENDERER, each tile is first looked up in
 * the MapasImagenCacheDBAdapter database. A miss goes to a shared SimpleMapTileProvider, which
 * calls back through putTileOnBitmap. sendImage then finds the tile in the cache, stores a copy of
 * the bitmap, notifies handlerCallBack and saves a PNG to the database. getImageByteAsync runs a
 * separate provider on its own thread to build PNG bytes for a list of tiles.
 */
package com.ixdeto.tinytab.mapas;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.ixdeto.tinytab.mapas.interfaces.Reseteable;
import com.ixdeto.tinytab.utilidades.MapasImagenCacheDBAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.mapsforge.android.maps.MapGeneratorJob;
import org.mapsforge.android.maps.MapViewMode;
import org.mapsforge.android.maps.SimpleMapTileProvider;

public class MapDownloaderOsm extends MapDownloaderImpl implements Reseteable{

	private MapasImagenCacheDBAdapter db;
	private SimpleMapTileProvider mtp;
	private com.ixdeto.tinytab.mapas.interfaces.CallMe cmAsync;
	private boolean dabaBaseOn;

	public boolean doCache=true;
	public MapDownloaderOsm(MapaRaiz mr) {
		super(mr);

	}
	@Override
	protected void closeSourceImpl() {

		if(dabaBaseOn){
			try{db.close();    	      db=null; }
			catch(Exception i) {} 
		}
	}

	@Override
	protected boolean openSourceImpl(String path) throws Exception{
		// valueOf throws for an unknown tipoMapa; openSource catches this and reports the source
		// as not open.
		MapViewMode tipo=MapViewMode.valueOf(mapaRaiz.tipoMapa);
		// Only non-canvas modes use the database cache; canvas mode renders from the map file at
		// dirMap.
		dabaBaseOn= tipo!= MapViewMode.CANVAS_RENDERER;

		if(dabaBaseOn){
			db=MapasImagenCacheDBAdapter.getMapasImagenCacheDBAdapter();
			// Open errors are ignored. getImage then catches its own failure and returns null, so
			// the tile is rendered instead.
			try{db.open();}
			catch(Exception i){}
		}
		// The provider is one static instance. Each open resets its view mode and callback, so
		// only the most recently opened instance receives rendered tiles.
		mtp=MapDownloaderOsmDirector.getMapDownloaderOsmDirector(cm,tipo);
		if(tipo==MapViewMode.CANVAS_RENDERER)
			mtp.setMapFile(mapaRaiz.dirMap);
		return true;
	}


	@Override
	protected void startHandler() {
		this.handlerRecolocador=new Handler( recolocador.getLooper() ) {

			public void handleMessage(Message msg) {

				Tile tile = (Tile)msg.obj;
				msg.obj=null;

				// Without the database no lookup happens, so a tile with no image goes straight to
				// the renderer.
				if(dabaBaseOn) tile.image=getImage(tile.x,tile.y,tile.z);

				if(tile.image!=null)
				{tile.estado=Tile.ESTADO.DOWNLOADED;
				Handler h=handlerCallBack;
				if(h!=null)
				{Message msg2 = h.obtainMessage();
				msg2.what = 0;
				msg2.obj  = tile;
				h.sendMessage(msg2);	
				}
				}else
				{
					// DOWNLOADING is not reset by eliminaPendientes, and getTile queues only
					// CREATED tiles, so this tile is not requested again while it stays cached.
					tile.estado=Tile.ESTADO.DOWNLOADING;		
					mtp.requestTiles(new org.mapsforge.android.maps.Tile[]{ new org.mapsforge.android.maps.Tile(tile.x,tile.y, (byte) tile.z)});
				}

			}

		};	
	}

	private android.graphics.Bitmap getImage(int x, int y, int z) {

		android.graphics.Bitmap bm=null;
		if(db!=null)
		{try{ bm=db.getImagen(mapaRaiz.urlSource,x,y,z);}
		catch(Exception i){}
		}
		return bm;
	}
	private MapDownloaderOsmDirector.CallMe cm=new  MapDownloaderOsmDirector.CallMe() {
		@Override
		public void putTileOnBitmap(MapGeneratorJob mapGeneratorJob,Bitmap bitmap) {
			sendImage(mapGeneratorJob,bitmap);

		}
	};

	public static class MapDownloaderOsmDirector {
		private MapDownloaderOsmDirector(){}
		private static MyMapTileProvider mtp=null;

		public static MyMapTileProvider getMapDownloaderOsmDirector(CallMe cm,MapViewMode mapViewMode){

			if(mtp==null)
				mtp=new MyMapTileProvider(mapViewMode);
			else
				mtp.setMapViewMode(mapViewMode);
			mtp.setCallMe(cm);
			return mtp;
		}


		public interface CallMe{
			public void putTileOnBitmap(MapGeneratorJob mapGeneratorJob,Bitmap bitmap);
		}

		public static class MyMapTileProvider extends SimpleMapTileProvider {
			private CallMe cm;

			public MyMapTileProvider(MapViewMode mapViewMode) {
				super(mapViewMode);
			}

			public void setCallMe(CallMe cm){
				this.cm=cm;
			}

			/**
			 * Synchronized so callbacks arrive one at a time; jobs without a tile are dropped.
			 */
			public  synchronized void putTileOnBitmap(MapGeneratorJob mapGeneratorJob,Bitmap bitmap)
			{
				if(cm!=null){
					if(mapGeneratorJob.getTile()!=null)	
						cm.putTileOnBitmap(mapGeneratorJob, bitmap);
				}
			}

		}
	}

	private void sendImage(MapGeneratorJob mapGeneratorJob,android.graphics.Bitmap bitmap) {

		org.mapsforge.android.maps.Tile tt = mapGeneratorJob.getTile();
		// The zoom byte is masked so it reads as 0 to 255.
		int z= (tt.zoomLevel & 0xff);
		Mapa mapa=null;
		// The result is kept only if some layer has nivelCapa equal to the zoom; otherwise it is
		// discarded.
		for(Mapa m1:mapaRaiz.capasMapa)
		{
			if(m1.nivelCapa==z)
			{mapa=m1;
			break;	
			}
		}
		if(mapa!=null)
		{
			Tile t=null;
			synchronized (cache) {

				// Only tiles still in the cache get the image; evicted tiles have x -1 and do not
				// match.
				int i=cache.getTile((int)tt.getX(), (int)tt.getY(),z);
				if (i>-1)
				{   t=cache.get(i);
				t.image=bitmap.copy(Bitmap.Config.RGB_565, false);
				}

			}
			android.os.Handler h=handlerCallBack;
			if(h!=null &&t!=null)
			{t.estado= Tile.ESTADO.DOWNLOADED;
			Message msg2 = h.obtainMessage();
			msg2.what = 0;
			msg2.obj  = t;
			h.sendMessage(msg2);	
			}	

			if(t!=null && db!=null){
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument of 0 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
				byte[] bitmapdata = bos.toByteArray();
				if(dabaBaseOn)
				{try {
					// The current time is stored with each tile.
					db.insertTile(mapaRaiz.urlSource, t.x,t.y,t.z,System.currentTimeMillis(),bitmapdata);
					bos.close();
				}catch(Exception i) {}
				}
			}

		}

	}
	@Override
	public void getImageByteAsync(final ArrayList<Tile> tiles,com.ixdeto.tinytab.mapas.interfaces.CallMe call) {
		cmAsync=call;
		// The thread checks every 400 ms until setCallme(null) clears cmAsync or the thread is
		// interrupted, then destroys its private provider.
		new Thread()
		{public void run(){
			MapViewMode tipo=MapViewMode.valueOf(mapaRaiz.tipoMapa);
			SimpleMapTileProvider mtpTemp=new SimpleMapTileProvider(tipo){	
				public  synchronized void putTileOnBitmap(MapGeneratorJob mapGeneratorJob,Bitmap bitmap)
				{
					com.ixdeto.tinytab.mapas.interfaces.CallMe  cm = cmAsync;
					if(cm!=null)
					{	
						org.mapsforge.android.maps.Tile tt = mapGeneratorJob.getTile();
						for( Tile t:tiles)
						{
							// On the first match, only the PNG bytes are passed to the callback;
							// the copied bitmap is cleared again before callMe.
							if( (t.x==tt.getX())&&(t.y==tt.getY())&&(t.z==tt.zoomLevel)) {
								t.image=bitmap.copy(Bitmap.Config.RGB_565, false);
								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
								byte[] bitmapdata = bos.toByteArray();
								try{ bos.close(); }
								catch (IOException e) {};
								t.imageBytes=bitmapdata;
								t.image=null;
								cm.callMe(t);
								return;
							}
						}
					}
				}	
			}
			;
			org.mapsforge.android.maps.Tile[] mftiles=new org.mapsforge.android.maps.Tile[tiles.size()];
			int cont=0;
			for( Tile t:tiles)
				mftiles[cont++]=new org.mapsforge.android.maps.Tile(t.x,t.y, (byte) t.z);
			mtpTemp.requestTiles(mftiles);
			boolean loop=true;
			do
			{try {
				Thread.sleep(400);
				loop = (cmAsync!=null);
			} catch (InterruptedException e) {
				loop=false;
			}	
			}while(loop);
			mtpTemp.destroy();
		}
		}.start();					
	}
	@Override
	public int deleteTiles(int s, int x, int y, int z,
			int r) {
		// Returns 0 when the database is not used or was never opened.
		return (dabaBaseOn && db!=null) ? db.deleteTiles(s, x, y, z, r) : 0  ;
	}
	@Override
	public void setCallme(com.ixdeto.tinytab.mapas.interfaces.CallMe call) {

		cmAsync=call;

	}

	@Override
	protected void eliminaPendientesImpl() {

	}

}
