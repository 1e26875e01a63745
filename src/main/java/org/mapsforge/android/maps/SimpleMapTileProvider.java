package org.mapsforge.android.maps;

import android.graphics.Bitmap;

public abstract class SimpleMapTileProvider implements MapTileConsumerInterface {

	/**
	 * Set to true if tile coordinates should be drawn on tile bitmaps.
	 */
	private boolean drawTileCoordinates;

	/**
	 * Set to true if tile frames should be drawn on tile bitmaps.
	 */
	private boolean drawTileFrames;

	/**
	 * Set to true if water tiles should be highlighted.
	 */
	private boolean highlightWaterTiles;

	/**
	 * MapDatabase instance used to read and convert map data.
	 */
	private MapDatabase mapDatabase;

	/**
	 * The map file that is used as data source.
	 */
	private String mapFile;

	/**
	 * The MapGenerator that this MapView uses to generate map tiles.
	 */
	private MapGenerator mapGenerator;

	/**
	 * The mode that determines how map tiles are generated.
	 */
	private MapViewMode mapViewMode;

	/**
	 * The text scale that is applied to all text rendering.
	 */
	private float textScale = 1;

	/**
	 * Persistent cache for map tiles.
	 */
	private TileMemoryCardCacheInterface tileMemoryCardCache;

	/**
	 * Bitmap cache for map tiles.
	 */
	private TileRAMCacheInterface tileRAMCache;

	public SimpleMapTileProvider(MapViewMode mapViewMode) {
		super();

		this.mapViewMode = mapViewMode;
		// This runs inside the constructor, so setMapView(this) hands the generator an object
		// whose subclass fields are not yet initialized.
		setupTileProvider();
	}

	/**
	 * @return returns the MapDatabase object
	 */
	public MapDatabase getMapDatabase(){
		return this.mapDatabase;
	}
	
	/**
	 * Sets the map file to be used by this MapView.
	 * 
	 * @param mapFile
	 *            the map file.
	 * @throws UnsupportedOperationException
	 *             if the current {@link #mapViewMode} requires an Internet connection.
	 */
	public void setMapFile(String mapFile) {
		if (this.mapViewMode.requiresInternetConnection()) {
			throw new UnsupportedOperationException();
		} else if (mapFile == null || (this.mapFile != null && this.mapFile.equals(mapFile))
				|| this.mapDatabase == null) {
			// Nothing to do for a null or unchanged file, or once destroy has cleared the
			// database.
			return;
		}

		// cancel any pending tile jobs
		this.mapGenerator.pause();
		// Queued jobs still name the old file, so they are dropped before that file is closed.
		this.mapGenerator.clearJobs();
		this.mapGenerator.unpause();

		// open the new map file
		this.mapDatabase.closeFile();
		if (this.mapDatabase.openFile(mapFile)) {
			// prepare the database for execution
			this.mapDatabase.prepareExecution();
			((DatabaseMapGenerator) this.mapGenerator).onMapFileChange();
			this.mapFile = mapFile;
		} else {
			// Clearing the name on failure lets a later call with the same file retry the open.
			this.mapFile = null;
		}
	}

	public void setMapViewMode(MapViewMode mapViewMode) {

		if (this.mapViewMode != mapViewMode) {
			// The old thread is joined before the new one starts, so two generators never run at
			// once.
			stopMapGeneratorThread();
			this.mapViewMode = mapViewMode;
			startMapGeneratorThread();
		}
	}

	private void startMapGeneratorThread() {
		this.mapGenerator = MapGenerator.getMapGenerator(this.mapViewMode);

		if (this.mapViewMode == MapViewMode.CANVAS_RENDERER) {
			((DatabaseMapGenerator) this.mapGenerator).setDatabase(this.mapDatabase);
		}
		this.mapGenerator.setTileCaches(this.tileRAMCache, this.tileMemoryCardCache);
		this.mapGenerator.setMapView(this);
		this.mapGenerator.start();
	}

	private void setupTileProvider() {
		this.tileRAMCache = new DummyTileRAMCache();
		this.tileMemoryCardCache = new DummyTileMemoryCardCache();
		this.mapDatabase = new MapDatabase();

		startMapGeneratorThread();
	}

	@Override
	public abstract void putTileOnBitmap(MapGeneratorJob mapGeneratorJob, Bitmap bitmap);

	/**
	 * Requests a set of tiles to be drawn on a bitmap.
	 * 
	 * @param tiles
	 *            the array of tiles.
	 */
	public void requestTiles(Tile[] tiles) {
		synchronized (this) {
			for (Tile tempTile : tiles) {
				// Each job captures the current file and drawing settings, so later changes do not
				// affect queued tiles.
				MapGeneratorJob mapGeneratorJob = new MapGeneratorJob(tempTile, this.mapViewMode, this.mapFile,
						this.textScale, this.drawTileFrames, this.drawTileCoordinates, this.highlightWaterTiles);
				this.mapGenerator.addJob(mapGeneratorJob);
			}
		}
		// Scheduling is requested once, after the whole batch has been queued.
		this.mapGenerator.requestSchedule(false);
	}

	public void onPause() {
		if (this.mapGenerator != null) {
			this.mapGenerator.pause();
		}
	}

	public void onResume() {
		if (this.mapGenerator != null) {
			this.mapGenerator.unpause();
		}
	}

	public void destroy() {
		stopMapGeneratorThread();
		if (this.tileRAMCache != null) {
			this.tileRAMCache = null;
		}
		if (this.tileMemoryCardCache != null) {
			this.tileMemoryCardCache = null;
		}
		if (this.mapDatabase != null) {
			this.mapDatabase.closeFile();
			this.mapDatabase = null;
		}
	}

	private void stopMapGeneratorThread() {
		if (this.mapGenerator != null) {
			this.mapGenerator.interrupt();
			try {
				this.mapGenerator.join();
			} catch (InterruptedException e) {
				// Restores the interrupt flag; the reference is still cleared even if the join was
				// cut short.
				Thread.currentThread().interrupt();
			}
			this.mapGenerator = null;
		}
	}

	@Override
	public void requestMoreJobs() {

	}

	public int getMaxZoomLevel() {
		// After destroy the generator is null, so this throws NullPointerException.
		return this.mapGenerator.getMaxZoomLevel();
	}

	@Override
	public MapGeneratorJob setJobPriority(MapGeneratorJob mapGeneratorJob) {
		// Every job gets the same priority, so no tile is preferred over another.
		mapGeneratorJob.priority = 1;
		return mapGeneratorJob;
	}

	@Override
	public void workDone() {

	}
}
