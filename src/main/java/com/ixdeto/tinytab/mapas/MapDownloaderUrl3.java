/*
 * Fetches map tiles from a SQLite cache first and from HTTP otherwise, along two paths. For
 * bitmaps, the recolocador handler tries the cache and then queues misses on tareas. Pool workers
 * download and decode them, report them through handlerCallBack, and cache the bytes. For raw
 * bytes, getImageByteAsync replaces the tareasBytes batch and starts workers that report each tile
 * to a CallMe, retrying failures until a limit. openSourceImpl must run first, because it creates
 * the database handle, the queueing thread and the executor. lock1 guards both queues and the
 * failure counter.
 */
package com.ixdeto.tinytab.mapas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.ixdeto.tinytab.mapas.interfaces.CallMe;
import com.ixdeto.tinytab.mapas.interfaces.Reseteable;
import com.ixdeto.tinytab.utilidades.MapasImagenCacheDBAdapter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Descargador desde URL
 * Descargador de imagenes del servidor
 */
public class MapDownloaderUrl3 extends MapDownloaderImpl implements Reseteable{
	/**
	 * Its looper runs every enqueue posted by getImageAsync and getImageByteAsync one at a time.
	 * It is started in openSourceImpl and quit in closeSourceImpl.
	 */
	private HandlerThread descargadorImagenes;
	protected Handler hiloDescargador;
	private Object lock1=new Object();
	private CallMe callme;
	/**
	 * Failed byte downloads in the current batch. getImageByteAsync resets it, and it is compared
	 * against margenError under lock1.
	 */
	private int fallos;
	private int margenError;

	
	
	
	private static final int IO_BUFFER_SIZE = 8 * 1024;
	
	
	private OpsManager.Op operator;
	private MapasImagenCacheDBAdapter db;
	/**
	 * Tile source id taken from mr.urlSource, used as part of the cache key for every lookup and
	 * insert.
	 */
	private int source;
	protected Formatter f;
	/**
	 * When false, tiles downloaded on the bitmap path are not inserted into the cache.
	 */
	public boolean doCache=true;
 	
	
	public MapDownloaderUrl3(MapaRaiz mr, OpsManager.Op op) {
		super(mr);
		f = new Formatter();
		pattern = mr.dirMap;
		source = mr.urlSource;
		operator = op;
		
	}

	protected String pattern;
	
	
	/**
	 * Caps how many runTiles tasks getImageAsync submits, and how many runBytes workers each byte
	 * batch gets. It equals the pool size fixed in openSourceImpl.
	 */
	private final int threadPoolSize = 4;
	private final LinkedList<Tile> tareas = new LinkedList<Tile>();
	private final LinkedList<Tile> tareasBytes = new LinkedList<Tile>();
	private ThreadPoolExecutor executor;


	@Override
	protected void startHandler() {
		
		// On a cache miss, the tile is queued for download unless mapaRaiz.lockDownloads is set,
		// in which case it becomes ERROR immediately.
		handlerRecolocador = new Handler(recolocador.getLooper()) {
			public void handleMessage(Message msg) {
				Tile tileCaller = (Tile) msg.obj;
				msg.obj=null;
				tileCaller.image = getImage(tileCaller.x, tileCaller.y, tileCaller.z);
				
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
					if (!mapaRaiz.lockDownloads)
						getImageAsync(tileCaller);
					else
						tileCaller.estado = Tile.ESTADO.ERROR;
				}
			}
		};
	}

	/**
	 * Returns null when the database is closed or the lookup throws, so a failed lookup is treated
	 * the same as a cache miss.
	 */
	private Bitmap getImage(int x, int y, int z) {
		Bitmap bm = null;
		if (db!=null) try {bm = db.getImagen(source, x, y, z);} catch (Exception e) {}
		return bm;
	}
	
	private byte[] getImageByte(int x, int y, int z) {
		byte[] bm = null;
		if (db!=null) try {bm = db.getImagenByte(source, x, y, z);} catch (Exception e) {}
		return bm;
	}
	

	
	/**
	 * Enqueueing happens on hiloDescargador, so the caller is not blocked on lock1. A new worker
	 * is submitted only while the pool reports fewer than threadPoolSize active threads; running
	 * workers drain the queue anyway. If the source is not open, the tile is dropped with its
	 * state unchanged. The result arrives through handlerCallBack, never as the return value.
	 */
	private Bitmap getImageAsync (final Tile tileCaller) {
		if (isOpen)
			hiloDescargador.post(new Runnable(){
					@Override
					public void run() {
						synchronized (lock1) {
							tareas.addLast(tileCaller);
							if (!executor.isShutdown()			
									&& executor.getActiveCount() < threadPoolSize) {
								executor.execute(runTiles);
							}
						}
					}
			});
		
		return null;
		
	}
	
	@Override
	public void setCallme(CallMe callme) {
		this.callme = callme;		
	}

	@Override
	public void getImageByteAsync(final ArrayList<Tile> tileCaller, CallMe call) {
		callme = call;
		fallos = 0;
		if (isOpen)
			hiloDescargador.post(new Runnable(){
					@Override
					public void run() {
						synchronized (lock1) {
							tareasBytes.clear();
							tareasBytes.addAll(tileCaller);
							margenError = tareasBytes.size()/10 +1;
							// Each worker drains the same shared queue and exits when it finds it
							// empty.
							for (int i=0; i<threadPoolSize; i++) 			
								if (!executor.isShutdown())
									executor.execute(runBytes);
							
						}
					}
			});
		
	}
	
	@Override
	public int deleteTiles(int source, final int x, final int y, final int zoom,final  int depth) {
		return db.deleteTiles(source, x, y, zoom, depth);
	}
	
	private Runnable runTiles = new Runnable(){
			@Override
			public void run() {
				downloadTiles();
			}
	};
	
	/**
	 * Worker loop; it exits when the queue is empty. The cache is tried before the network. A
	 * thrown error is logged and the tile is marked ERROR.
	 */
	private void downloadTiles() {
		// A worker loop over tareas: it takes one tile at a time under lock1, processes it without
		// the lock, and stops when the queue is empty.
		InputStream in = null;
		OutputStream out = null;

		while (true) {
			Tile t=null;
			synchronized (lock1) {
				if (!tareas.isEmpty())
					t=tareas.removeFirst();
			}
			if (t!=null) {
				t.estado = Tile.ESTADO.DOWNLOADING;
				HttpClient client = null;
				try {
					t.image = getImage(t.x, t.y, t.z);

					if (t.image == null) {
						final String tileURLString = operator.getUrl(t.x, t.y, t.z);	
						client = new DefaultHttpClient();
						HttpGet request = new HttpGet(tileURLString);
						HttpResponse response = client.execute(request);
						final HttpEntity entity = response.getEntity();
						in = new BufferedInputStream(entity.getContent(), IO_BUFFER_SIZE);
		
						final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
						out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
						copy(in, out);
						out.flush();
		
						final byte[] data = dataStream.toByteArray();
						// An empty body leaves image null, so the tile becomes ERROR.
						if (data.length>0) {
							t.image = BitmapFactory.decodeByteArray(data, 0, data.length);								
						}
						if (t.image!=null) {
							t.estado = Tile.ESTADO.DOWNLOADED;
							// The tile is delivered before the cache write, so the caller does not
							// wait on the database. The stored timestamp is in epoch milliseconds.
							sendTile(t);
							if (doCache && db!=null) db.insertTile(source, t.x, t.y, t.z, System.currentTimeMillis(), data);
						} else
							t.estado= Tile.ESTADO.ERROR;
						dataStream.close();
					} else {
						t.estado = Tile.ESTADO.DOWNLOADED;
						sendTile(t);
					}
				} catch (final Throwable e) {
					t.estado = Tile.ESTADO.ERROR;
					final String m = (e.getMessage()==null?"":e.getMessage());
					Log.d("oruxmaps-->", m);
				} finally {
					closeStream(in);
					closeStream(out);
					// A new client is built for every network fetch, so its connection manager is
					// shut down per tile.
					if (client!=null) client.getConnectionManager().shutdown();
				}
			} else
				break;
		}
	}






	/**
	 * Reads handlerCallBack once into a local variable, so the null check and the send use the
	 * same handler.
	 */
	private void sendTile(Tile t) {
		final Handler h = handlerCallBack;
		if (h!=null) {
			final Message msg2 = h.obtainMessage();
			msg2.what = 0;
			msg2.obj = t;
			h.sendMessage(msg2);
		}
	}
	
	private Runnable runBytes = new Runnable(){
		@Override
		public void run() {
			downloadByteTiles();
		}
	};	
	
	
	/**
	 * A worker loop over tareasBytes. Cached bytes are used when present. Otherwise the tile is
	 * fetched over HTTP, and downloaded bytes are not written to the cache.
	 */
	private void downloadByteTiles() {
		while (true) {
			Tile t=null;
			synchronized (lock1) {
				if (!tareasBytes.isEmpty())
					t=tareasBytes.removeFirst();
			}
			if (t==null)
				break;
			InputStream in = null;
			OutputStream out = null;
			HttpClient client = null;
			try {
				final byte[] b = getImageByte(t.x, t.y, t.z);
				
				// An empty cached array is treated as a miss and fetched again.
				if (b==null || b.length<=0) {
					final String tileURLString = operator.getUrl(t.x, t.y, t.z);	
					client = new DefaultHttpClient();
					HttpGet request = new HttpGet(tileURLString);
					HttpResponse response = client.execute(request);
					final HttpEntity entity = response.getEntity();
					in = new BufferedInputStream(entity.getContent(), IO_BUFFER_SIZE);
	
					final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
					out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
					copy(in, out);
					out.flush();
	
					final byte[] data = dataStream.toByteArray();
					// Only a non-empty body with status 200 is accepted. Any other status leaves
					// imageBytes null, which counts as a failure below.
					if (data.length>0 && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						t.imageBytes= data;	
						//we currently do not put the tiles in the cache
					}
					dataStream.close();
					client.getConnectionManager().shutdown();
				} else {
					//we already have the image
					t.imageBytes = b;
				}
			} catch (final Throwable e) {
				// a failed tile is reported or queued again below
			}
			// Without a CallMe the worker stops, leaving the current tile unreported and the rest
			// still queued.
			final CallMe callme = this.callme;
			if (callme==null)
				break;
			// Successes are reported at once. A failure is appended to the back of the queue for
			// another worker pass, until fallos passes margenError.
			if (t.imageBytes!=null) callme.callMe(t); else {
					final boolean agotado;
					synchronized (lock1) {agotado = ++fallos>margenError;}
					if (agotado) {
						callme.callMe(t);
					} else
						synchronized (lock1) {tareasBytes.add(t);}	
			}
			closeStream(in);
			closeStream(out);
			if (client!=null) client.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Copies in chunks of IO_BUFFER_SIZE until read returns -1, meaning end of stream.
	 */
	private static void copy(final InputStream in, final OutputStream out) throws IOException {
		final byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}


	/**
	 * Clears only the bitmap queue. The byte batch and the tiles workers have already taken are
	 * not affected.
	 */
	@Override
	protected void eliminaPendientesImpl() {
		synchronized (lock1) {
			if (!tareas.isEmpty()) 
				tareas.clear();
		}
	}

	
	/**
	 * A close failure is not propagated; instead it requests garbage collection and sleeps 100 ms.
	 */
	private static void closeStream(final Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (final Throwable e) {
				System.gc();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
				}
			}
		}
	}

	@Override
	protected void closeSourceImpl() {
		// Quitting the looper stops pending enqueue posts. Setting db to null makes later lookups
		// return null. Shutting down the executor under lock1 makes the isShutdown checks skip
		// further submissions, while already running tasks finish.
		try {
			descargadorImagenes.getLooper().quit();
		} catch(Exception e) { }
		try {
			db.close();db = null;
		} catch(Exception e) { }
		synchronized (lock1) {
			tareasBytes.clear();
			executor.shutdown();
		}
	}

	@Override
	protected boolean openSourceImpl(String pattern) {
		
		 
		// A failure to open is ignored. Lookups then fail inside getImage and getImageByte and are
		// treated as misses.
		db = MapasImagenCacheDBAdapter.getMapasImagenCacheDBAdapter();
		descargadorImagenes = new HandlerThread("recolocadorMapDownUrl3");
		descargadorImagenes.start();
		hiloDescargador = new Handler(descargadorImagenes.getLooper());
		
		try {db.open();} catch(Exception e) {
		}
		
		// Cast to ThreadPoolExecutor so getImageAsync can read getActiveCount.
		executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(4);
		
		return true;
	}

	

}
