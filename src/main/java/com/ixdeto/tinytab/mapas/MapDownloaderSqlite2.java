/*
 * Serves map tile bitmaps from a local SQLite database at mr.dirMap, with no network access.
 * openSourceImpl opens the adapter. The handler built in startHandler looks up each requested tile
 * on the recolocador looper. closeSourceImpl closes the adapter.
 */
package com.ixdeto.tinytab.mapas;

import android.os.Handler;
import android.os.Message;

import com.ixdeto.tinytab.mapas.interfaces.CallMe;
import com.ixdeto.tinytab.utilidades.MapasImagenDBAdapter;

import java.util.ArrayList;

public class MapDownloaderSqlite2 extends MapDownloaderImpl {
	
	private MapasImagenDBAdapter source;
 	
	public MapDownloaderSqlite2(MapaRaiz mr) {
		super(mr);
		source = new MapasImagenDBAdapter(mr.dirMap);
	}

	
	@Override
	protected boolean openSourceImpl(String pattern) throws Exception {
		source.open();
		return true;
	}

	@Override
	protected void startHandler() {
		// Each message carries a Tile in obj. If the image is found, the tile is marked DOWNLOADED
		// and forwarded to handlerCallBack when one is set. If it is missing, the tile is marked
		// ERROR and is not retried.
		handlerRecolocador = new Handler(recolocador.getLooper()) {
			public void handleMessage(Message msg) {
				Tile tileCaller = (Tile) msg.obj;
				msg.obj=null;
				tileCaller.image = source.getImagen(tileCaller.x, tileCaller.y, tileCaller.z);
				
				if (tileCaller.image!=null) {
					tileCaller.estado = Tile.ESTADO.DOWNLOADED;
					final Handler h = handlerCallBack;
					if (h!=null) {
						final Message msg2 = h.obtainMessage();
						msg2.what = 0;
						msg2.obj = tileCaller;
						h.sendMessage(msg2);
					}
				} else {
					tileCaller.estado = Tile.ESTADO.ERROR;
				}
			}
		};
	}

	@Override
	protected void closeSourceImpl() {
		source.close();
	}



	@Override
	public void getImageByteAsync(ArrayList<Tile> tiles, CallMe call) {
		throw new RuntimeException ("no implementado");
	}



	@Override
	public void setCallme(CallMe call) {
		throw new RuntimeException ("no implementado");
		
	}



	@Override
	protected void eliminaPendientesImpl() {
		//no se puede hacer nada
		
	}


}
