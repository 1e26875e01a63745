/*
 * Stand-in for the mapsforge 0.2-era org.mapsforge.android.maps.MapGenerator (outside library, not
 * available), written from SimpleMapTileProvider: a thread with a queue of tile jobs. For each job it
 * looks in the tile caches, else draws the tile (executeJob of the subclass), and hands the bitmap to
 * its MapTileConsumerInterface with putTileOnBitmap.
 */
package org.mapsforge.android.maps;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public abstract class MapGenerator extends Thread {

	/**
	 * @return a new generator for the given mode: the .map renderer for CANVAS_RENDERER, a tile
	 *         downloader for the others.
	 */
	public static MapGenerator getMapGenerator(MapViewMode mapViewMode) {
		if (mapViewMode == MapViewMode.CANVAS_RENDERER) {
			return new DatabaseMapGenerator();
		}
		return new TileDownloadMapGenerator(mapViewMode);
	}

	private final ArrayList<MapGeneratorJob> jobs = new ArrayList<MapGeneratorJob>();
	private final MapViewMode mapViewMode;
	private MapTileConsumerInterface mapView;
	private TileRAMCacheInterface tileRAMCache;
	private TileMemoryCardCacheInterface tileMemoryCardCache;
	private boolean pause;
	private Bitmap tileBitmap;
	private ByteBuffer tileBuffer;

	MapGenerator(MapViewMode mapViewMode) {
		super("MapGenerator");
		this.mapViewMode = mapViewMode;
	}

	/**
	 * Draws the tile of the job on the bitmap.
	 * 
	 * @return true if the bitmap holds the tile, false if it could not be made.
	 */
	abstract boolean executeJob(MapGeneratorJob mapGeneratorJob, Bitmap bitmap);

	public byte getMaxZoomLevel() {
		return this.mapViewMode.maxZoom;
	}

	public void setTileCaches(TileRAMCacheInterface tileRAMCache, TileMemoryCardCacheInterface tileMemoryCardCache) {
		this.tileRAMCache = tileRAMCache;
		this.tileMemoryCardCache = tileMemoryCardCache;
	}

	public void setMapView(MapTileConsumerInterface mapView) {
		this.mapView = mapView;
	}

	/**
	 * Queues a job, unless the same job is already waiting.
	 */
	public synchronized void addJob(MapGeneratorJob mapGeneratorJob) {
		if (!this.jobs.contains(mapGeneratorJob)) {
			this.jobs.add(mapGeneratorJob);
		}
	}

	public synchronized void clearJobs() {
		this.jobs.clear();
	}

	public synchronized void pause() {
		this.pause = true;
	}

	public synchronized void unpause() {
		this.pause = false;
		notify();
	}

	/**
	 * Lets the consumer set the priority of every queued job, sorts the queue by it and wakes the thread.
	 * 
	 * @param askForMoreJobs
	 *            whether the consumer is asked for more jobs first.
	 */
	public void requestSchedule(boolean askForMoreJobs) {
		MapTileConsumerInterface mv = this.mapView;
		if (askForMoreJobs && mv != null) {
			mv.requestMoreJobs();
		}
		synchronized (this) {
			if (mv != null) {
				for (int i = 0; i < this.jobs.size(); i++) {
					this.jobs.set(i, mv.setJobPriority(this.jobs.get(i)));
				}
			}
			// A stable sort, so jobs of equal priority keep their order of arrival.
			Collections.sort(this.jobs, new Comparator<MapGeneratorJob>() {
				@Override
				public int compare(MapGeneratorJob a, MapGeneratorJob b) {
					return a.priority < b.priority ? -1 : (a.priority == b.priority ? 0 : 1);
				}
			});
			notify();
		}
	}

	@Override
	public void run() {
		this.tileBitmap = Bitmap.createBitmap(Tile.TILE_SIZE, Tile.TILE_SIZE, Bitmap.Config.RGB_565);
		while (!isInterrupted()) {
			MapGeneratorJob job;
			synchronized (this) {
				try {
					while (this.pause || this.jobs.isEmpty()) {
						wait();
					}
				} catch (InterruptedException e) {
					break;
				}
				job = this.jobs.remove(0);
			}
			Bitmap bitmap = generaTile(job);
			MapTileConsumerInterface mv = this.mapView;
			if (bitmap != null && mv != null && !isInterrupted()) {
				mv.putTileOnBitmap(job, bitmap);
			}
			boolean vacia;
			synchronized (this) {
				vacia = this.jobs.isEmpty();
			}
			if (vacia && mv != null) {
				mv.workDone();
			}
		}
		this.tileBitmap.recycle();
	}

	/**
	 * @return the tile of the job from the caches, or newly drawn (and then cached); null on failure.
	 */
	private Bitmap generaTile(MapGeneratorJob job) {
		TileRAMCacheInterface ram = this.tileRAMCache;
		TileMemoryCardCacheInterface card = this.tileMemoryCardCache;
		if (ram != null && ram.containsKey(job)) {
			Bitmap cached = ram.get(job);
			if (cached != null) {
				return cached;
			}
		}
		if (card != null && card.containsKey(job)) {
			if (this.tileBuffer == null) {
				this.tileBuffer = ByteBuffer.allocate(this.tileBitmap.getRowBytes() * Tile.TILE_SIZE);
			}
			this.tileBuffer.rewind();
			if (card.get(job, this.tileBuffer)) {
				this.tileBuffer.rewind();
				this.tileBitmap.copyPixelsFromBuffer(this.tileBuffer);
				if (ram != null) {
					ram.put(job, this.tileBitmap);
				}
				return this.tileBitmap;
			}
		}
		if (!executeJob(job, this.tileBitmap)) {
			return null;
		}
		if (ram != null) {
			ram.put(job, this.tileBitmap);
		}
		if (card != null) {
			card.put(job, this.tileBitmap);
		}
		return this.tileBitmap;
	}
}
