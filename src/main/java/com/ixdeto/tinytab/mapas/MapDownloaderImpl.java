/*
 * Shared base for tile downloaders. It keeps a most-recently-used list of tiles, queues requests
 * to a HandlerThread, and each subclass handler loads a tile and posts it to handlerCallBack with
 * what 0. openSource must succeed before getTile returns tiles, and setCacheSize must be called
 * before getTile: the starting buffer is empty, so getTile would request nothing. closeSource
 * drops pending work and quits the thread.
 */
package com.ixdeto.tinytab.mapas;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.ixdeto.tinytab.mapas.interfaces.CallMe;

import java.util.ArrayList;
import java.util.LinkedList;

public abstract class MapDownloaderImpl implements MapDownloaderInterface{

	private static final Tile[] nullTile=new Tile[0];
	
	/**
	 * Upper bound on the cache list; 0 or less turns eviction off.
	 */
	protected int   cacheSize=9;
	/**
	 * The same array is returned by every getTile call, so its entries change on the next call.
	 */
	private Tile[] tileBuffer=new Tile[0];
	protected MiLinkedList<Tile> cache= new MiLinkedList<Tile>();
	
	protected MapaRaiz mapaRaiz;
	protected Handler handlerCallBack;
	protected HandlerThread recolocador; 
	protected Handler handlerRecolocador;
	protected boolean isOpen;

	public MapDownloaderImpl(MapaRaiz mr)
	{
		this.mapaRaiz=mr;
	}
	@Override
	public int getCacheSize()
	{
		return cacheSize;
	}
	@Override
	public void setCacheSize(int cacheSize)
	{
		this.cacheSize = cacheSize;
		tileBuffer=new Tile[cacheSize];
	}
	@Override
	public synchronized boolean openSource(String path) {
		// A repeat open while already open does nothing. A false result or an exception leaves
		// isOpen false, and then no thread is started.
		if(!isOpen){ 
			try{
			 isOpen=openSourceImpl(path);
			 if(isOpen){
			 recolocador=new HandlerThread("recolocadorMapDownImpl");	
 			 recolocador.start();
			 // The handler is built only after the thread starts, because it needs that thread's
			 // looper.
			 startHandler();
			 }
			}
			catch (Exception e) {
				 
			     isOpen=false;
				  
				} 
		}
		return isOpen;
	}
	
	
	protected  boolean openSourceImpl(String path) throws Exception {
		return false;
	}
	protected abstract void closeSourceImpl();
	
	@Override
	public synchronized void closeSource() {
		if(isOpen){ 
			// Runs before isOpen is cleared, because eliminaPendientes does nothing once the
			// source is closed.
			eliminaPendientes();
			isOpen=false;
			closeSourceImpl();
			Looper l=recolocador.getLooper();
			if(l!=null)
			l.quit();	
		}
	}
	@Override
	public void eliminaPendientes(){
		if(isOpen){	
		 synchronized (cache) {
			 for(Tile t:cache)
			 {
				 // Tiles that were requested or failed go back to CREATED, so the next getTile
				 // sends them again; DOWNLOADED tiles keep their image.
				 if(t.estado==Tile.ESTADO.REQUESTED ||t.estado==Tile.ESTADO.ERROR) t.estado=Tile.ESTADO.CREATED; 
			 }
		 }	
		 handlerRecolocador.removeMessages(0);
		 eliminaPendientesImpl();
		}
	}
	
	protected abstract void eliminaPendientesImpl();
	
	@Override
	public  void resetCache()
	{
		synchronized (cache) {
			for (Tile t : cache){
		        // Setting x to -1 stops later lookups from matching these tiles, so getTile
		        // creates fresh ones.
		        t.x=-1;	
			    t.image=null;
			    t.imageBytes=null;
			}
			for (Tile t : tileBuffer){
				if(t!=null)
				{t.x=-1;	
				t.image=null;
				t.imageBytes=null;
				}
			}	
		}
		System.gc();
	}
	/**
	 *  asynch , por defecto es posible q si se pide en t+1 los que se pidieron en t estos no aparezcan  
	 * 
	 * 
	 * @param xy posiciones x,y
	 * @param largo numero de posiciones a pedir
	 * @return buffer de tiles
	 */
	@Override
	public Tile[] getTile(Mapa mapa,int[][] xy,int largo)
	{
		if(isOpen)
		{
			// Limits the count to the buffer and turns it into the last index: a request for 12
			// with a buffer of 9 gives index 8.
			largo=Math.min(largo, tileBuffer.length);
			largo--;
		
			// Drops results for the previous request that have not been delivered yet.
			if(handlerCallBack!=null)
			  handlerCallBack.removeMessages(0);
			 
			int res;
			synchronized (cache) {
				 
				// Walks backwards and moves each tile to the front, so tile 0 ends at the head.
				// When a new tile arrives and the list already holds cacheSize entries, the oldest
				// entry is cleared and removed first.
				for(int i=largo;i>=0;i--){
					res = cache.getTile(xy[0][i], xy[1][i],mapa.nivelCapa);
				    if (res>-1)
				    {tileBuffer[i]=cache.get(res);
				     cache.remove(res);
				     cache.addFirst(tileBuffer[i]);	
				    }
				    else
				    {	
				    	tileBuffer[i]=new Tile(mapa,xy[0][i], xy[1][i],mapa.nivelCapa); 
				     if((cacheSize>0)&&(cache.size()>=cacheSize))
				     {
				    	 Tile t=cache.getLast(); 
				    	 t.x=-1;
				         t.image=null;
				         t.imageBytes=null;
				    	 cache.removeLast();
				     }
				    cache.addFirst(tileBuffer[i]);
				   }
				}
				// Only CREATED tiles are queued, so tiles already requested, downloading or loaded
				// are not sent twice.
				for(int i=0;i<=largo;i++){
					if(tileBuffer[i].estado==Tile.ESTADO.CREATED) 
					{ tileBuffer[i].estado=Tile.ESTADO.REQUESTED;
					  getTileAsync(tileBuffer[i]);
					}
				}
			}	
			 return tileBuffer;
		}
		else
			 
		 return nullTile;
		 
	}
	
	
	
	private void getTileAsync(Tile tile)
	{
		if(isOpen)
		{
			 Message msg = handlerRecolocador.obtainMessage();
			 msg.what = 0;
			 msg.obj  = tile;
			 handlerRecolocador.sendMessage(msg);
		}
	}
	
	
	@Override
	public void setHandler(Handler handler) {
		this.handlerCallBack= handler;
		
	}

	@Override
	abstract public void getImageByteAsync(ArrayList<Tile> tiles, CallMe call);
	
	@Override
	abstract public void setCallme(CallMe call) ;
	
	@SuppressWarnings("serial")
	protected class  MiLinkedList<T extends Tile> extends LinkedList<T> 
	{
            /**
             * Linear scan that returns the index of the first tile matching x, y and z, or -1.
             */
            public int getTile(int x,int y,int z)
            {
        		int res=-1;
        		T t;
         		int cont=size();
        		for(int i=0;i<cont;i++){
        		   	t=get(i); 
        		  	if((t.x==x)&&(t.y==y)&&(t.z ==z)) {res=i;break;}
        		  }	
        		  return res; 			
            }
	}

	protected abstract void startHandler() ;

}
