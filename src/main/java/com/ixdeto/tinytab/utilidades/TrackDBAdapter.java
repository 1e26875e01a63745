/*
 * Stores GPS tracks, their segments and track points, waypoints with extensions, and heart-rate
 * samples in one SQLite file on external storage, through a single process-wide instance. Every
 * public operation brackets its work between open() and close(), which share a reference count, so
 * nested calls reuse the same connection and only the outermost close() shuts it. Write methods
 * turn in-memory Track, TrackSeg and PuntoInteresMapa objects into rows and copy the generated ids
 * back onto them. Read methods rebuild those objects track by track: segments first, then points,
 * heart log and waypoints. Tables are linked only through plain id columns, with no foreign keys,
 * so deletes and merges must update each child table by hand.
 */
package com.ixdeto.tinytab.utilidades;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.ixdeto.tinytab.actividades.AppStatus;
import com.ixdeto.tinytab.mapas.Geocache;
import com.ixdeto.tinytab.mapas.HeartLogger.HeartBeatLog;
import com.ixdeto.tinytab.mapas.PuntoInteresMapa;
import com.ixdeto.tinytab.mapas.PuntoTrack;
import com.ixdeto.tinytab.mapas.Track;
import com.ixdeto.tinytab.mapas.Track.TrackSeg;
import com.ixdeto.tinytab.mapas.Track2;
import com.ixdeto.tinytab.mapas.WaypointExtension;

import java.util.ArrayList;
import java.util.Date;

public class TrackDBAdapter {
	
	// Tablas
	private static final String DATABASE_NAME = "oruxmapstracks.db";  
    /**
     * Compared in the constructor with the version recorded in AppStatus; a mismatch runs
     * updateDB() and then records this value.
     */
    public static final int VERSION = 2;
    
	private static final String DATABASE_TABLE_TRACKS = "tracks";
	
	// Campos comunes
	public static final String KEY_ID = "_id";
		
	// Tabla tracks	
	public static final String KEY_TRACKNAME = "trackname";
	public static final String KEY_TRACKDESCR = "trackdescr";
	public static final String KEY_TRACKFECHAINI = "trackfechaini";
	public static final String KEY_TRACKESTADO = "trackestado";
	public static final String KEY_TRACKTIPO = "tracktipo";
	
	/**
	 * The COL_ constants are positions inside the query projections below, not table positions;
	 * index 0 is always KEY_ID, so the order of each projection must match these numbers.
	 */
	public static final int COL_TRACKNAME = 1;
	public static final int COL_TRACKDESCR = 2;
	public static final int COL_TRACKFECHAINI = 3;
	public static final int COL_TRACKESTADO = 4;
	public static final int COL_TRACKTIPO = 5;
	
	// Tabla segments
	private static final String DATABASE_TABLE_SEGMENTS = "segments";
	public static final String KEY_SEGNAME = "segname";
	public static final String KEY_SEGDESCR = "segdescr";
	public static final String KEY_SEGFECHAINI = "segfechaini";
	public static final String KEY_SEGFECHAFIN = "segfechafin";
	public static final String KEY_SEGTIMEUP = "segtimeup";
	public static final String KEY_SEGTIMEDOWN = "segtimedown";
	public static final String KEY_SEGMAXALT = "segmaxalt";
	public static final String KEY_SEGMINALT = "segminalt";
	public static final String KEY_SEGAVGSPEED = "segavgspeed";
	public static final String KEY_SEGUPALT = "segupalt";
	public static final String KEY_SEGDOWNALT = "segdownalt";
	public static final String KEY_SEGDIST = "segdist";
	public static final String KEY_SEGTIMEMOV = "segtimemov";
	public static final String KEY_SEGTRACK = "segtrack";
	public static final String KEY_SEGMAXSPEED = "segmaxspeed";
	
	public static final int COL_SEGNAME = 1;
	public static final int COL_SEGDESCR = 2;
	public static final int COL_SEGFECHAINI = 3;
	public static final int COL_SEGFECHAFIN = 4;
	public static final int COL_SEGTIMEUP = 5;
	public static final int COL_SEGTIMEDOWN = 6;
	public static final int COL_SEGMAXALT = 7;
	public static final int COL_SEGMINALT = 8;
	public static final int COL_SEGAVGSPEED = 9;
	public static final int COL_SEGUPALT = 10;
	public static final int COL_SEGDOWNALT = 11;
	public static final int COL_SEGDIST = 12;
	public static final int COL_SEGTIMEMOV = 13;
	public static final int COL_SEGTRACK = 14;
	public static final int COL_SEGMAXSPEED = 15;
	
	// Tabla trackpoints
	private static final String DATABASE_TABLE_TRACKPOINTS = "trackpoints";
	public static final String KEY_TRKPTLAT = "trkptlat";
	public static final String KEY_TRKPTLON = "trkptlon";
	public static final String KEY_TRKPTALT = "trkptalt";
	public static final String KEY_TRKPTTIME = "trkpttime";
	public static final String KEY_TRKPTTRACK = "trkpttrack";
	public static final String KEY_TRKPTSEG = "trkptseg";
	
	public static final int COL_TRKPTLAT = 1;
	public static final int COL_TRKPTLON =  2;
	public static final int COL_TRKPTALT =  3;
	public static final int COL_TRKPTTIME =  4;
	public static final int COL_TRKPTTRACK =  5;
	public static final int COL_TRKPTSEG =  6;
	
	// Tabla poin interest
	private static final String DATABASE_TABLE_POIS = "pois";
	
	public static final String KEY_POINAME = "poiname";
	public static final String KEY_POIDESCR = "poidescr";
	public static final String KEY_POILAT = "poilat";
	public static final String KEY_POILON = "poilon";
	public static final String KEY_POIALT = "poialt";
	public static final String KEY_POITIME = "poitime";
	public static final String KEY_POITIPO = "poitipo";
	public static final String KEY_POIURI = "poiuri";
	public static final String KEY_POITRACK = "poitrack";
	public static final String KEY_POICACHE = "poicache";
	public static final String KEY_POIFOUNDDATE = "poifounddate";
	public static final String KEY_POINOTES = "poinotes";
	public static final String KEY_POIURL = "poiurl";
	public static final String KEY_POIURLNAME = "poiurlname";
	
		
	public static final int COL_POINAME = 1;
	public static final int COL_POIDESCR = 2;
	public static final int COL_POILAT =  3;
	public static final int COL_POILON =  4;
	public static final int COL_POIALT =  5;
	public static final int COL_POITIME =  6;
	public static final int COL_POITIPO =  7;
	public static final int COL_POIURI =  8;
	public static final int COL_POITRACK =  9;	
	public static final int COL_POICACHE=  10;
	public static final int COL_POIFOUNDDATE=  11;
	public static final int COL_POINOTES=  12;
	public static final int COL_POIURL=  13;
	public static final int COL_POIURLNAME=  14;
	
	// Tabla extensiones
	private static final String DATABASE_TABLE_EXT = "ext";
	
	public static final String KEY_EXTPOI = "extpoi";
	public static final String KEY_EXTTIPO = "exttipo";
	public static final String KEY_EXTSUBTIPO = "extsubtipo";
	public static final String KEY_EXTDATA = "extdata";
	public static final String KEY_EXTTRACK = "exttrack";
	
	public static final int COL_EXTPOI = 1;
	public static final int COL_EXTTIPO = 2;
	public static final int COL_EXTSUBTIPO = 3;
	public static final int COL_EXTDATA = 4;
	public static final int COL_EXTTRACK = 5;
	
	// Tabla hr
	private static final String DATABASE_TABLE_HEART = "heart";
	
	public static final String KEY_HEARTTRACK = "hrtrack";
	public static final String KEY_HEARTBPM = "hrbpm";
	public static final String KEY_HEARTPOS = "hrposi";
	public static final String KEY_HEARTRES = "hrresp";
	public static final String KEY_HEARTTEM = "hrtemp";
	public static final String KEY_HEARTTIME = "hrdate";
	
	public static final int COL_HEARTTRACK = 2;
	public static final int COL_HEARTBPM = 3;
	public static final int COL_HEARTPOS = 4;
	public static final int COL_HEARTRES = 5;
	public static final int COL_HEARTTEM = 6;	
	public static final int COL_HEARTTIME = 7;

	/**
	 * Start dates are stored as epoch milliseconds from Date.getTime(), and every write in this
	 * class stores 0 in the estado column.
	 */
	private static final String DATABASE_CREATETRACKS =
		"create table " + DATABASE_TABLE_TRACKS + " (" + KEY_ID
				+ " integer primary key autoincrement, " + KEY_TRACKNAME
				+ " text, " + KEY_TRACKDESCR 
				+ " text, " + KEY_TRACKFECHAINI 
				+ " integer, " + KEY_TRACKESTADO 
				+ " integer, " + KEY_TRACKTIPO 
				+" integer );";
	
	/**
	 * The end-time column holds timeStart + timeElapse, and reading subtracts the start again:
	 * start 1000 and elapse 500 store 1500, and 1500 - 1000 gives back 500.
	 */
	private static final String DATABASE_CREATESEGMENTS =
		"create table " + DATABASE_TABLE_SEGMENTS + " (" + KEY_ID
				+ " integer primary key autoincrement, " + KEY_SEGNAME
				+ " text, " + KEY_SEGDESCR 
				+ " text, " + KEY_SEGFECHAINI 
				+ " integer, " + KEY_SEGFECHAFIN 
				+ " integer, " + KEY_SEGTIMEUP 
				+ " integer, " + KEY_SEGTIMEDOWN 
				+ " integer, " + KEY_SEGMAXALT 
				+ " real, " + KEY_SEGMINALT
				+ " real, " + KEY_SEGAVGSPEED
				+ " real, " + KEY_SEGUPALT
				+ " real, " + KEY_SEGDOWNALT 
				+ " real, " + KEY_SEGDIST
				+ " real, " + KEY_SEGTIMEMOV
				+ " integer, " + KEY_SEGTRACK
				+ " integer, " + KEY_SEGMAXSPEED 
				+ " real );";
	
	/**
	 * Points link to their segment through the seg column; the writes in this class fill that
	 * column but not the track column.
	 */
	private static final String DATABASE_CREATETRKPT =
		"create table " + DATABASE_TABLE_TRACKPOINTS + " (" + KEY_ID
				+ " integer primary key autoincrement, " + KEY_TRKPTLAT
				+ " real, " + KEY_TRKPTLON 
				+ " real, " + KEY_TRKPTALT 
				+ " real, " + KEY_TRKPTTIME 
				+ " integer, " + KEY_TRKPTTRACK 
				+ " integer, " + KEY_TRKPTSEG 
				+" integer );";
	
	/**
	 * The cache, found-date, notes, url and url-name columns are filled only for type 2 waypoints
	 * that are Geocache objects.
	 */
	private static final String DATABASE_CREATEPOIS =
		"create table " + DATABASE_TABLE_POIS + " (" + KEY_ID
				+ " integer primary key autoincrement, " + KEY_POINAME
				+ " text, " + KEY_POIDESCR 
				+ " text, " + KEY_POILAT 
				+ " real, " + KEY_POILON 
				+ " real, " + KEY_POIALT 
				+ " real, " + KEY_POITIME 
				+ " integer, " + KEY_POITIPO 
				+ " integer, " + KEY_POIURI 
				+ " text, " + KEY_POITRACK 
				+ " integer, " + KEY_POICACHE 
				+ " text, " + KEY_POIFOUNDDATE 
				+ " integer, " + KEY_POINOTES 
				+ " text, " + KEY_POIURL 
				+ " text, " + KEY_POIURLNAME 
				+ " text );";
	
	/**
	 * exttipo holds the ordinal of WaypointExtension.TIPO and is read back through
	 * values()[ordinal], so reordering that enum changes the meaning of rows already stored.
	 */
	private static final String DATABASE_CREATEEXT =
		"create table " + DATABASE_TABLE_EXT + " (" + KEY_ID
				+ " integer primary key autoincrement, " + KEY_EXTPOI
				+ " integer, " + KEY_EXTTIPO 
				+ " integer, " + KEY_EXTSUBTIPO 
				+ " integer, " + KEY_EXTDATA 
				+ " text ," + KEY_EXTTRACK 
				+ " integer );";
	
	/**
	 * One row per heart-rate sample; insertHeartLog fills only the track, bpm and date columns.
	 */
	private static final String DATABASE_CREATEHEART =
		"create table " + DATABASE_TABLE_HEART + " (" + KEY_ID
				+ " integer primary key autoincrement, " + KEY_HEARTTRACK
				+ " integer, " + KEY_HEARTBPM 
				+ " integer, " + KEY_HEARTPOS 
				+ " integer, " + KEY_HEARTRES 
				+ " integer, " + KEY_HEARTTEM 
				+ " integer, " + KEY_HEARTTIME 
				+ " integer );";
	
	/**
	 * Lazily created in getTrackDBAdapter() and kept for the life of the process.
	 */
	private static TrackDBAdapter instance;
	/**
	 * Shared connection; it is reopened by open() whenever it is null or has been closed.
	 */
	private SQLiteDatabase db;
	/**
	 * Nesting depth of open() calls; the connection is closed only when this count drops back to
	 * 0.
	 */
	private int openeds;
	private String path;
	/**
	 * Supplies the storage root for the database path and the last recorded schema version.
	 */
	private AppStatus status = AppStatus.getInstance();
	private static final String TAG = "oruxmaps--" + TrackDBAdapter.class.getSimpleName() + "-->";

	/**
	 * If the upgrade throws, the new version is not saved, so the upgrade is tried again the next
	 * time an adapter is built.
	 */
	private TrackDBAdapter() {
		path = status.sdcard + "/tinytab/tracklogs/" + DATABASE_NAME;
		// Si cambio la version
		if (VERSION != status.tracksDBVersion) {
			try {
				updateDB();
				PrefManager.saveTracksDBVersion(VERSION);
			} catch (Exception e) {
				// no hacemos nada
			}
		}
	}

	/**
	 * Synchronized on the class so that concurrent first calls cannot create two adapters.
	 */
	public static synchronized TrackDBAdapter getTrackDBAdapter() {
		if (instance == null)
			instance = new TrackDBAdapter();
		return instance;
	}

	/**
	 * Extra close() calls never push the count below zero; with the count at 0, they only close
	 * the connection again.
	 */
	public synchronized void close() {
		if (openeds > 0)
			openeds--;
		if (openeds == 0)
			if (db != null)
				db.close();
	}
	
	/**
	 * The count goes up even when the connection is already open, so each open() must be paired
	 * with exactly one close().
	 */
	public synchronized void open() throws SQLiteException {
		if (db == null || !db.isOpen())
			try {
				// Opens an existing file read-write; a failure here, such as a missing file, falls
				// through to creating the schema from scratch.
				db = SQLiteDatabase.openDatabase(path, null,SQLiteDatabase.OPEN_READWRITE);
			} catch (SQLiteException ex) {
				try {
					// Creates the file if it is missing, then drops and recreates all six tables,
					// so any data in a file that failed to open is discarded.
					db = SQLiteDatabase.openOrCreateDatabase(status.sdcard + "/tinytab/tracklogs/" + DATABASE_NAME, null);
  
	                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_TRACKS);
	                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_SEGMENTS);
	                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_TRACKPOINTS);
	                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_POIS);
	                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_EXT);
	                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_HEART);
	                
	                db.execSQL(DATABASE_CREATETRACKS);
	                db.execSQL(DATABASE_CREATESEGMENTS);
	                db.execSQL(DATABASE_CREATETRKPT);
	                db.execSQL(DATABASE_CREATEPOIS);
	                db.execSQL(DATABASE_CREATEEXT);
	                db.execSQL(DATABASE_CREATEHEART);
				} catch (SQLiteException ex2) {
					// Clears the handle so the next open() retries from the start instead of using
					// a half-built connection.
					db = null;
					throw new SQLiteException();
				}
			}	
		// Reached only after a connection is available, so a failed open leaves the count
		// unchanged.
		openeds++;
	}


	/**
	 * Brings an older file up to the current schema in two idempotent steps: it creates the heart
	 * table if it is missing, then adds the max-speed column to segments, both in the main file
	 * and in a ".backup" file next to it.
	 */
	public void updateDB() throws Exception {
		Cursor cursorConsulta = null;
		try {
			open();
			// verificamos si existe la tabla hr
			cursorConsulta = db.rawQuery("SELECT name FROM sqlite_master WHERE name=?", new String[]{DATABASE_TABLE_HEART});
			if (cursorConsulta.getCount() == 0) {
				// no existe
				db.execSQL(DATABASE_CREATEHEART);
			}
			// versiones intermedia in-bd
			try {
				// This ALTER throws when the column already exists, which skips the backup step as
				// well; the error is only logged, so running it again does no harm.
				db.execSQL("ALTER TABLE " + DATABASE_TABLE_SEGMENTS
						+ " ADD COLUMN " + KEY_SEGMAXSPEED);
				// copiamos
				SQLiteDatabase dbback = SQLiteDatabase.openDatabase(path + ".backup", null,
						SQLiteDatabase.OPEN_READWRITE);
				dbback.execSQL("ALTER TABLE " + DATABASE_TABLE_SEGMENTS
						+ " ADD COLUMN " + KEY_SEGMAXSPEED);
				dbback.close();
			} catch (Exception ex1) {
				// ya existe
				Log.e(TAG, "error insertando columna");
			}
	    } catch (SQLiteException e) {
	        // An SQLiteException from open() or the lookup reaches the constructor as a plain
	        // Exception, which leaves the stored version unchanged.
	        throw new Exception();   
	    } finally {
	    	close();	
	    	if (cursorConsulta != null)
	    		cursorConsulta.close();
	    }
	}
	
	
	/**
	 * Appends only samples not yet stored, in one transaction, and does nothing for a track that
	 * has no row yet (id -1). For example, lastBpmInDB 10 and 15 samples insert indices 10 to 14
	 * and move the marker to 15, so repeated calls never duplicate rows.
	 */
	public synchronized void insertHeartLog(HeartBeatLog hr) {
		if (hr.trackId != -1) {
			open();
			try {
				ContentValues initialValues = new ContentValues();
				db.beginTransaction();				
				for (int i = hr.lastBpmInDB; i < hr.bpm.size(); i++) {					
					initialValues.put(KEY_HEARTTRACK, hr.trackId);	
					initialValues.put(KEY_HEARTBPM, hr.bpm.get(i));
					initialValues.put(KEY_HEARTTIME, hr.bpmTime.get(i));					
					db.insert(DATABASE_TABLE_HEART, null, initialValues);			
					// The same ContentValues is reused for every row, so it must be emptied
					// between inserts.
					initialValues.clear();
				}
				db.setTransactionSuccessful();
				db.endTransaction();
				hr.lastBpmInDB = hr.bpm.size();
			} finally {
				close();
			}			
		}
	}
      
	/**
	 * Reads every sample stored for the track into a new HeartBeatLog and computes the maximum,
	 * minimum and average in the same pass.
	 */
	public synchronized HeartBeatLog getHeartLog(long trackId, boolean close) {
		HeartBeatLog resultado = new HeartBeatLog();
		resultado.trackId = trackId;
		open();
		try {
			Cursor result = db.query(DATABASE_TABLE_HEART, new String []{KEY_HEARTBPM, KEY_HEARTTIME}, KEY_HEARTTRACK + "=" + trackId, null, null, null, null);
			int count = result.getCount();
			int hrbpm;
			long hrtime;
			// A fresh cursor sits before the first row, so moveToNext() at the top of each pass
			// lands on row j.
			for (int j=0;j<count;j++){
				result.moveToNext();
				hrbpm = result.getInt(0);
				hrtime = result.getLong(1);
				resultado.bpm.add(hrbpm);
				resultado.bpmTime.add(hrtime);
				if (hrbpm > resultado.maxBpm)
					resultado.maxBpm = hrbpm;
				if (hrbpm < resultado.minBpm)
					resultado.minBpm = hrbpm;
				// mediaBpm holds the running sum until the loop ends: samples 60, 70 and 80 sum to
				// 210, which is divided by 3 below; with no rows, no division is done.
				resultado.mediaBpm += hrbpm;			
			}
			if (count > 0)
				resultado.mediaBpm = resultado.mediaBpm/count;
			result.close();		
			return resultado;
		} finally {
			close();
		}		
	}
	
	// actualiza los campos trackLog, NO actualiza los segmentos
	public synchronized void updateTrackSolo(Track tl) throws SQLException {
		// Rewrites name, description and type and resets estado to 0, leaving the start date,
		// segments, points and waypoints as they are.
		open();
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_TRACKNAME, tl.nombre);
			initialValues.put(KEY_TRACKDESCR, tl.descripcion);
			initialValues.put(KEY_TRACKTIPO, tl.tipo);
			initialValues.put(KEY_TRACKESTADO, 0);
			db.update(DATABASE_TABLE_TRACKS, initialValues, KEY_ID + "=" + tl.id, null);
		} finally {
			close();
		}
	}
		

	/**
	 * Actualiza el registro completo
	 * @param _trackLog
	 * @throws SQLException
	 */
	public synchronized int updateTrackCompleto(Track _trackLog) throws SQLException {
		// Saves a track in one transaction. It inserts the track row if the track has none yet,
		// then writes every segment through updateSegment (insert or update, plus any unsaved
		// points), then moves any waypoint whose idTrack differs onto this track through
		// updateWpt. The method always returns 0.
		open();
        int res = 0;
        long tiempoInicio = System.currentTimeMillis();
		ContentValues newTaskValues = new ContentValues();     
        try {
        	db.beginTransaction();
	        if (_trackLog.id == -1){
	        	// no existe el registro todavia
	        	if (_trackLog.nombre != null)
					newTaskValues.put(KEY_TRACKNAME, _trackLog.nombre);
				if (_trackLog.descripcion != null)
					newTaskValues.put(KEY_TRACKDESCR, _trackLog.descripcion);
				if (_trackLog.fechaInicio != null)
					newTaskValues.put(KEY_TRACKFECHAINI, _trackLog.fechaInicio.getTime());
				newTaskValues.put(KEY_TRACKESTADO, 0);
				newTaskValues.put(KEY_TRACKTIPO, _trackLog.tipo);
				// On an insert failure the id stays -1, so the segment step below is skipped.
				_trackLog.id = db.insert(DATABASE_TABLE_TRACKS, null, newTaskValues);
				// A heart log attached before the track had its row gets the new id too.
				if (_trackLog.getCurrentHeartLog() != null) _trackLog.getCurrentHeartLog().trackId = _trackLog.id;
	        } 
	        
			// Segments are written only when the track has a row and a current segment.
			if ((_trackLog.id != -1) && (_trackLog.trkActual != null)){
				try {
					// The read lock on cierreSegementos is held while the segment list is
					// iterated, and updateSegment takes it again for each segment's points.
					_trackLog.cierreSegementos.readLock().lock();
					for (TrackSeg ts:_trackLog.segmentos) {
						updateSegment(_trackLog, ts, db);
					}
				} finally {
					_trackLog.cierreSegementos.readLock().unlock();
				}
			}

			try {
				_trackLog.cierreWpts.readLock().lock();
				for (PuntoInteresMapa poi: _trackLog.wayPoints){
					// Waypoints already linked to this id are skipped; for example, a waypoint
					// still holding -1 from before the track insert gets the new id here.
					if (poi.idTrack != _trackLog.id) {
						poi.idTrack = _trackLog.id;
						// The nested open() only raises the reference count, and its close() does
						// not shut the connection, so this update runs inside the surrounding
						// transaction.
						updateWpt(poi, false);
					}
				}
			} finally {
				_trackLog.cierreWpts.readLock().unlock();
			}
			
			db.setTransactionSuccessful();
		} finally {
			// In the finally block, endTransaction() commits only if setTransactionSuccessful()
			// was reached; an exception anywhere above rolls back the track, segment, point and
			// waypoint writes together.
			db.endTransaction();
			close();
		}  
        
        return res;
	}
	
	/**
	 * Writes one segment incrementally. Empty segments are skipped entirely. Otherwise the
	 * statistics row is inserted (the new id is stored on the segment) or updated by id, and then
	 * only points from ultimoPuntoGuardado onward are appended. The caller must already hold an
	 * open connection.
	 */
	private void updateSegment(Track _trackLog, TrackSeg tl, SQLiteDatabase db) {
		ContentValues newTaskValues;
		TrackSeg ts;
		ts = tl;
		if (ts.trackPoints.size() > 0){
			newTaskValues = new ContentValues();
			newTaskValues.clear();
			if (ts.name != null)
				newTaskValues.put(KEY_SEGNAME, ts.name);
			if (ts.desc != null)
				newTaskValues.put(KEY_SEGDESCR, ts.desc);
			newTaskValues.put(KEY_SEGFECHAINI, ts.timeStart);
			newTaskValues.put(KEY_SEGFECHAFIN, ts.timeStart + ts.timeElapse);
			newTaskValues.put(KEY_SEGTIMEUP, ts.timeUp);
			newTaskValues.put(KEY_SEGTIMEDOWN, ts.timeDown);
			newTaskValues.put(KEY_SEGMAXALT, ts.maxAlt);
			newTaskValues.put(KEY_SEGMINALT, ts.minAlt);
			newTaskValues.put(KEY_SEGAVGSPEED, ts.avgSpeed);
			newTaskValues.put(KEY_SEGUPALT, ts.upAlt);
			newTaskValues.put(KEY_SEGDOWNALT, ts.downAlt);
			newTaskValues.put(KEY_SEGDIST, ts.distance);
			// The movement-time column is filled from timeNoMov, and extractTrackFromCursor reads
			// it back into the same field.
			newTaskValues.put(KEY_SEGTIMEMOV, ts.timeNoMov);
			newTaskValues.put(KEY_SEGTRACK, _trackLog.id);
			newTaskValues.put(KEY_SEGMAXSPEED, ts.maxSpeed);
			if (ts.id == -1)
				ts.id = db.insert(DATABASE_TABLE_SEGMENTS, null, newTaskValues);
			else
				 db.update(DATABASE_TABLE_SEGMENTS, newTaskValues,KEY_ID + "="  + ts.id, null);
			try {
				_trackLog.cierreSegementos.readLock().lock();
				PuntoTrack ptm;
				int cont = ts.trackPoints.size(); 
				long timeAnt = 0;
				// The saved-point counter can exceed the list size, for example after a loaded
				// track was thinned; clamping stops the loop from indexing past the end. A counter
				// of 10 with 8 points becomes 8, and nothing is appended.
				if (ts.ultimoPuntoGuardado > cont) {
					Log.e(TAG, "error puntos de más!");
					ts.ultimoPuntoGuardado = cont;
				}
				// Seeds the ordering check with the last stored point's time, so the first new
				// point is compared against what is already in the database.
				if (ts.ultimoPuntoGuardado > 0) {
					timeAnt = ts.trackPoints.get(ts.ultimoPuntoGuardado - 1).time;
				}
				for (int i=ts.ultimoPuntoGuardado; i<cont;i++) {
					ptm = ts.trackPoints.get(i);
					// A point older than the one before it is removed from the in-memory list and
					// never stored. Decrementing cont and i makes the loop look at the element
					// that moved into slot i: with cont 10 and a removal at i=6, cont becomes 9
					// and i returns to 6.
					if (ptm.time < timeAnt) {
						// error arreglamos ordenación
						ts.trackPoints.remove(ptm);
						cont--;
						i--;
					} else {
						timeAnt = ptm.time;
						newTaskValues.clear();
						newTaskValues.put(KEY_TRKPTLAT, ptm.lat);
						newTaskValues.put(KEY_TRKPTLON, ptm.lon);
						newTaskValues.put(KEY_TRKPTALT, ptm.alt);
						// A time of 0 leaves the time column empty instead of storing 0.
						if (ptm.time != 0)
							newTaskValues.put(KEY_TRKPTTIME, ptm.time);
						newTaskValues.put(KEY_TRKPTSEG, ts.id);
						db.insert(DATABASE_TABLE_TRACKPOINTS, null, newTaskValues);						
						// Advances once per stored point, so the next save resumes right after it.
						ts.ultimoPuntoGuardado++;
					}
				}    
			} finally { 
				_trackLog.cierreSegementos.readLock().unlock(); 
			}
		}
	}
	
	
	/*
	 * Inserta un registro completo
	 */
	public synchronized long insertTrack(Track _trackLog) throws SQLException {
		open();
		ContentValues newTaskValues = new ContentValues();
		if (_trackLog.nombre != null)
			newTaskValues.put(KEY_TRACKNAME, _trackLog.nombre);
		if (_trackLog.descripcion != null)
			newTaskValues.put(KEY_TRACKDESCR, _trackLog.descripcion);
		if (_trackLog.fechaInicio != null)
			newTaskValues.put(KEY_TRACKFECHAINI, _trackLog.fechaInicio.getTime());
		newTaskValues.put(KEY_TRACKESTADO, 0);
		newTaskValues.put(KEY_TRACKTIPO, _trackLog.tipo);
		try {
			db.beginTransaction();						
			_trackLog.id = db.insert(DATABASE_TABLE_TRACKS, null, newTaskValues);  			
			// If the track insert fails, the transaction ends without being marked successful, so
			// nothing is committed, and -1 is returned; the finally block still calls close().
			if (_trackLog.id == -1) { db.endTransaction(); return _trackLog.id; }
			try {
				_trackLog.cierreSegementos.readLock().lock();
				for (TrackSeg ts:_trackLog.segmentos) {
					// Empty segments get no row and keep their previous id.
					if (ts.trackPoints.size() != 0){
						newTaskValues.clear();
						if (ts.name != null)
							newTaskValues.put(KEY_SEGNAME, ts.name);
						if (ts.desc != null)
							newTaskValues.put(KEY_SEGDESCR, ts.desc);
						newTaskValues.put(KEY_SEGFECHAINI, ts.timeStart);
						newTaskValues.put(KEY_SEGFECHAFIN, ts.timeStart + ts.timeElapse);
						newTaskValues.put(KEY_SEGTIMEUP, ts.timeUp);
						newTaskValues.put(KEY_SEGTIMEDOWN, ts.timeDown);
						newTaskValues.put(KEY_SEGMAXALT, ts.maxAlt);
						newTaskValues.put(KEY_SEGMINALT, ts.minAlt);
						newTaskValues.put(KEY_SEGAVGSPEED, ts.avgSpeed);
						newTaskValues.put(KEY_SEGUPALT, ts.upAlt);
						newTaskValues.put(KEY_SEGDOWNALT, ts.downAlt);
						newTaskValues.put(KEY_SEGDIST, ts.distance);
						newTaskValues.put(KEY_SEGTIMEMOV, ts.timeNoMov);						
						newTaskValues.put(KEY_SEGTRACK, _trackLog.id);
						newTaskValues.put(KEY_SEGMAXSPEED, ts.maxSpeed);
						ts.id = db.insert(DATABASE_TABLE_SEGMENTS, null, newTaskValues);
						for (PuntoTrack ptm:ts.trackPoints) {
							newTaskValues.clear();
							newTaskValues.put(KEY_TRKPTLAT, ptm.lat);
							newTaskValues.put(KEY_TRKPTLON, ptm.lon);
							newTaskValues.put(KEY_TRKPTALT, ptm.alt);
							if (ptm.time != 0)
								newTaskValues.put(KEY_TRKPTTIME, ptm.time);
							newTaskValues.put(KEY_TRKPTSEG, ts.id);
							db.insert(DATABASE_TABLE_TRACKPOINTS, null, newTaskValues);						
						}
						// Marks every point as saved, so a later updateTrackCompleto appends only
						// points added after this call.
						ts.ultimoPuntoGuardado = ts.trackPoints.size();
					}
				}
			} finally { 
				_trackLog.cierreSegementos.readLock().unlock(); 
			}
			try {
				_trackLog.cierreWpts.readLock().lock();
				// we add the waypoints
				for (PuntoInteresMapa poi: _trackLog.wayPoints){
					newTaskValues.clear();
					if (poi.nombre != null)
						newTaskValues.put(KEY_POINAME, poi.nombre);
					if (poi.descripcion != null)
						newTaskValues.put(KEY_POIDESCR, poi.descripcion);
					newTaskValues.put(KEY_POILAT, poi.lat);
					newTaskValues.put(KEY_POILON, poi.lon);
					newTaskValues.put(KEY_POIALT, poi.alt);
					if (poi.time != null)
						newTaskValues.put(KEY_POITIME, poi.time.getTime());
					newTaskValues.put(KEY_POITIPO, poi.tipo);
					// Every waypoint is moved onto the new track id before its row is written, and
					// its extensions record the same track id.
					poi.idTrack = _trackLog.id;
					newTaskValues.put(KEY_POITRACK, poi.idTrack);
					poi.id = db.insert(DATABASE_TABLE_POIS, null, newTaskValues);  				
					if (poi.extensiones.size() > 0) {
						for (WaypointExtension wptExt:poi.extensiones) {
							newTaskValues.clear();
							newTaskValues.put(KEY_EXTPOI, poi.id);
							newTaskValues.put(KEY_EXTDATA, wptExt.getData());
							newTaskValues.put(KEY_EXTTIPO, wptExt.tipo.ordinal());
							newTaskValues.put(KEY_EXTSUBTIPO, wptExt.getSubtipo());
							newTaskValues.put(KEY_EXTTRACK, poi.idTrack);
							db.insert(DATABASE_TABLE_EXT, null, newTaskValues);  		
						}
					}
				}
			} finally {
				_trackLog.cierreWpts.readLock().unlock();
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} finally {
			close();
		}
		return _trackLog.id;     
	}

	
	/**
	 * Eliminar un track
	 * @param _rowIndex
	 * @return
	 * @throws SQLException
	 */
	public synchronized boolean removeTrack(long _rowIndex, boolean wptTambien) throws SQLException {
		// Deletes a single track outside any transaction; returns true only when the track row
		// itself was deleted.
		int removed = 0;
		open();
		try {
			if (removeTrackInt(_rowIndex, wptTambien))
				removed = 1;
		} finally {
			close();
		}
		return removed > 0;
	}
	
	/**
	 * Expects the caller to have opened the connection. When wptTambien is false, waypoints keep
	 * their poitrack value even though that track no longer exists.
	 */
	private synchronized boolean removeTrackInt(long _rowIndex, boolean wptTambien) throws SQLException {
		if (wptTambien){
			db.delete(DATABASE_TABLE_POIS, KEY_POITRACK + "=" + _rowIndex, null);
			db.delete(DATABASE_TABLE_EXT, KEY_EXTTRACK + "=" + _rowIndex, null);
		}
		// Points are found through their segments' track id, so they must be deleted before the
		// segment rows; in the reverse order the subquery would match nothing and leave orphaned
		// points.
		db.delete(DATABASE_TABLE_TRACKPOINTS, KEY_TRKPTSEG + " in (select " + KEY_ID + " from " + DATABASE_TABLE_SEGMENTS + " where " + KEY_SEGTRACK + "=?)", new String[] { String.valueOf(_rowIndex) });
		db.delete(DATABASE_TABLE_SEGMENTS, KEY_SEGTRACK + "=" + _rowIndex, null);
		db.delete(DATABASE_TABLE_HEART, KEY_HEARTTRACK + "=" + _rowIndex, null);
		// The track row is deleted last, and its count alone decides the return value.
		return db.delete(DATABASE_TABLE_TRACKS, KEY_ID + "=" + _rowIndex, null) > 0;
	}

	/**
	 * Obtiene todos los tracks (pero con puntos de track vacíos).
	 * @return
	 * @throws SQLException
	 */
	public synchronized ArrayList<Track> getAllTracks(ArrayList<Track> resultado, int tipo) throws SQLException {
		// Appends every stored track to the caller's list without points or heart samples, but
		// with segment statistics and waypoints; tipo 0 builds Track objects and any other value
		// builds Track2.
		open();
		try {
			Cursor result = db.query(DATABASE_TABLE_TRACKS, new String []{KEY_ID, KEY_TRACKNAME, KEY_TRACKDESCR, KEY_TRACKFECHAINI, KEY_TRACKESTADO, KEY_TRACKTIPO}, null, null, null, null, null);
			int count = result.getCount();
			Track tl;
			for (int j=0;j<count;j++){
				result.moveToNext();
				tl = extractTrackFromCursor(result, false, false, tipo);			
				resultado.add(tl);
			}	
			result.close();
			return resultado;
		} finally {
			close();
		}
	}
	
	/**
	 * Obtiene los puntos de track y los HR.
	 * @param reducida si es true, reduce el número de puntos de track a 4000
	 * @return
	 * @throws SQLException
	 */
	public synchronized Track getTrack(long _id, boolean reducida, int tipo) throws SQLException {	
		// Returns null when no track row has this id; otherwise the track comes back fully loaded
		// with points, heart log and waypoints.
		Track tl = null;
		open();
		try {
			Cursor result = db.query(true, DATABASE_TABLE_TRACKS, new String []{KEY_ID, KEY_TRACKNAME, KEY_TRACKDESCR, KEY_TRACKFECHAINI, KEY_TRACKESTADO, KEY_TRACKTIPO}, KEY_ID + "=" + _id, null, null, null, null, null);
			int count = result.getCount();
			if (count > 0){
				result.moveToNext();			
				tl = extractTrackFromCursor(result, true, reducida, tipo);
			}
			result.close();
		} finally {
			close();
		}
		return tl;
	}

	/**
	 * @param result
	 * @param cargaPuntos carga el array de puntos y los hr (false->solo carga lo basico, true -> carga tracpoints y hr)
	 * @param reducida si es true, reduce el número de puntos de track a 4000
	 * @return
	 */
	private synchronized Track extractTrackFromCursor(Cursor result, boolean cargaPuntos, boolean reducida, int tipo){
		// Builds a track from the cursor's current row and runs further queries for its segments,
		// points, heart log and waypoints, so the caller must already hold the connection open.
		// With tipo 1, segments are added through anyadeSegmento, tagged with their name, and the
		// first becomes trkActual. With any other tipo, a plain TrackSeg is appended for each row
		// and trkActual ends on the last one.
		Track tl;
		TrackSeg ts;
		if (tipo == 0)
			tl = new Track();
		else tl = new Track2();
		int count;
		tl.id = result.getLong(0);
		tl.nombre = result.getString(COL_TRACKNAME);
		tl.descripcion = result.getString(COL_TRACKDESCR);
		tl.fechaInicio = new Date(result.getLong(COL_TRACKFECHAINI));
		tl.tipo = result.getInt(COL_TRACKTIPO);		
		Cursor cursorSeg = db.query(true, DATABASE_TABLE_SEGMENTS, new String []{KEY_ID, 
				KEY_SEGNAME, KEY_SEGDESCR, 
				KEY_SEGFECHAINI, KEY_SEGFECHAFIN, 
				KEY_SEGTIMEUP, KEY_SEGTIMEDOWN, 
				KEY_SEGMAXALT, KEY_SEGMINALT, KEY_SEGAVGSPEED, 
				KEY_SEGUPALT, KEY_SEGDOWNALT, KEY_SEGDIST, KEY_SEGTIMEMOV,KEY_SEGTRACK, KEY_SEGMAXSPEED},
				KEY_SEGTRACK + "=" + tl.id, null, null, null, null, null);
		count = cursorSeg.getCount();
		for (int i=0;i<count;i++){
			cursorSeg.moveToNext();
			String name = cursorSeg.getString(COL_SEGNAME);
			if (tipo == 1) {
				ts = ((Track2)tl).anyadeSegmento(name);
				((Track2.TrackSeg2)ts).tag = name;
				if (i == 0) tl.trkActual = ts;
			} else {
				ts = tl.new TrackSeg(); 
				tl.segmentos.add(ts);
				tl.trkActual = ts;
			}
			ts.id = cursorSeg.getLong(0);
			ts.name = name;
			ts.desc = cursorSeg.getString(COL_SEGDESCR);
			ts.avgSpeed = cursorSeg.getDouble(COL_SEGAVGSPEED);
			// The distance column is read as a float.
			ts.distance = cursorSeg.getFloat(COL_SEGDIST);
			ts.downAlt = cursorSeg.getDouble(COL_SEGDOWNALT);
			ts.maxAlt = cursorSeg.getDouble(COL_SEGMAXALT);
			ts.minAlt = cursorSeg.getDouble(COL_SEGMINALT);
			ts.timeDown = cursorSeg.getLong(COL_SEGTIMEDOWN);
			ts.timeNoMov = cursorSeg.getLong(COL_SEGTIMEMOV);
			ts.timeStart = cursorSeg.getLong(COL_SEGFECHAINI);
			// Rebuilds the elapsed time from the stored end and start: end 1500 and start 1000
			// give 500.
			ts.timeElapse = cursorSeg.getLong(COL_SEGFECHAFIN) - ts.timeStart;
			ts.timeUp = cursorSeg.getLong(COL_SEGTIMEUP);
			ts.upAlt = cursorSeg.getDouble(COL_SEGUPALT);
			ts.maxSpeed = cursorSeg.getDouble(COL_SEGMAXSPEED);
			// Points are queried per segment only when cargaPuntos is true, so listing tracks
			// stays cheap.
			if (cargaPuntos) {
				Cursor cursorPtSeg = db.query(true, DATABASE_TABLE_TRACKPOINTS, new String []{KEY_ID, KEY_TRKPTLAT, KEY_TRKPTLON, KEY_TRKPTALT, KEY_TRKPTTIME},
						KEY_TRKPTSEG + "=" + cursorSeg.getLong(0), null, null, null, null, null);
						PuntoTrack ptm;
						int count2 = cursorPtSeg.getCount();
						for (int j=0;j<count2;j++){
							cursorPtSeg.moveToNext();
							// The constructor receives longitude (COL_TRKPTLON) before latitude
							// (COL_TRKPTLAT).
							ptm = new PuntoTrack(
									cursorPtSeg.getDouble(COL_TRKPTLON), 
									cursorPtSeg.getDouble(COL_TRKPTLAT), 
									(float)cursorPtSeg.getDouble(COL_TRKPTALT), 
									cursorPtSeg.getLong(COL_TRKPTTIME));
							ts.trackPoints.add(ptm);		
						}
						// Marks the loaded points as already saved; if they are thinned below,
						// updateSegment later clamps this counter down to the smaller list size.
						ts.ultimoPuntoGuardado = count2;
						cursorPtSeg.close();
						// reducePor2TrackLog is called repeatedly until the segment holds no more
						// than Track.MAXPUNTOS points.
						if (reducida){
							while (ts.trackPoints.size() > Track.MAXPUNTOS)
								tl.reducePor2TrackLog(ts, Track.MAXPUNTOS);
						}
			}
		}		
		if (cargaPuntos)
			tl.addHeartBeatLog(getHeartLog(tl.id, false));
		cursorSeg.close();
		// Waypoints are loaded in both modes, even when points are not.
		tl.wayPoints = getWptsTrack(tl.id, false);
		return tl;
	}
		
	
	/**
	 * Actualiza un waypoint existente y sus extensiones.
	 */
	public synchronized void updateWpt(PuntoInteresMapa poi,boolean close) throws SQLException {
		// Rewrites a waypoint's row by id and replaces its extensions. Geocache columns are
		// written only when tipo is 2 and the object is a Geocache. The method opens no
		// transaction itself; when called from updateTrackCompleto it runs inside that
		// transaction.
		open();
		try {
			ContentValues newTaskValues = new ContentValues(); 
			if (poi.nombre != null)
				newTaskValues.put(KEY_POINAME, poi.nombre);
			if (poi.descripcion != null)
				newTaskValues.put(KEY_POIDESCR, poi.descripcion);
			newTaskValues.put(KEY_POILAT, poi.lat);
			newTaskValues.put(KEY_POILON, poi.lon);
			newTaskValues.put(KEY_POIALT, poi.alt);
			if (poi.time != null)
				newTaskValues.put(KEY_POITIME, poi.time.getTime());
			newTaskValues.put(KEY_POITIPO, poi.tipo);
			newTaskValues.put(KEY_POITRACK, poi.idTrack);
			if (poi.tipo == 2 &&  poi instanceof Geocache) {
				newTaskValues.put(KEY_POICACHE, ((Geocache)poi).idGeocache);
				if (((Geocache)poi).fechaLocalizacion != null)
					newTaskValues.put(KEY_POIFOUNDDATE, ((Geocache)poi).fechaLocalizacion.getTime());
				newTaskValues.put(KEY_POINOTES, ((Geocache)poi).notas);
				newTaskValues.put(KEY_POIURL, ((Geocache)poi).linkGeocache);
				newTaskValues.put(KEY_POIURLNAME, ((Geocache)poi).linkNombreGeocache);
			}
			// Deleting the old extension rows before reinserting the current list keeps exactly
			// one copy of each; without it, every update would duplicate them.
			db.delete(DATABASE_TABLE_EXT, KEY_EXTPOI + "=" +  poi.id, null);
			db.update(DATABASE_TABLE_POIS, newTaskValues,KEY_ID + "="  + poi.id, null); 
			if (poi.extensiones.size() > 0) {
				for (WaypointExtension wptExt:poi.extensiones) {
					newTaskValues.clear();
					newTaskValues.put(KEY_EXTPOI, poi.id);
					newTaskValues.put(KEY_EXTDATA, wptExt.getData());
					newTaskValues.put(KEY_EXTTIPO, wptExt.tipo.ordinal());
					newTaskValues.put(KEY_EXTSUBTIPO, wptExt.getSubtipo());
					newTaskValues.put(KEY_EXTTRACK, poi.idTrack);
					db.insert(DATABASE_TABLE_EXT, null, newTaskValues);  		
				}
			}
		} finally {
			close();
		}
	}
		
	
	/**
	 * Elimina los waypoints de la lista que se pasa por parámetro,
	 * en una transaccion.
	 */
	public synchronized void removeWpts(ArrayList<? extends PuntoInteresMapa> pois) throws SQLException {
		// Deletes each listed waypoint and its extension rows in one transaction, so an exception
		// part-way through commits nothing.
		open();
		try {
			db.beginTransaction();						
			for (PuntoInteresMapa poi:pois){
				db.delete(DATABASE_TABLE_POIS, KEY_ID + "=" + poi.id, null);
				db.delete(DATABASE_TABLE_EXT, KEY_EXTPOI + "=" + poi.id, null);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} finally {
			close();
		}
	}

	
	/**
	 * removeTracks en una transaccion con removeTrackInt
	 * @param pois
	 * @throws SQLException
	 */
	public synchronized void removeTracks(ArrayList<Long> pois, boolean wptTambien) throws SQLException {
		// Runs removeTrackInt for each id in one transaction, so either every listed track is
		// removed or none is.
		open();
		try {
			db.beginTransaction();						
			for (Long poi:pois) {
				removeTrackInt(poi, wptTambien);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} finally {
			close();
		}
	}
	
	/**
	 * merge tracks dentor de una transacción
	 * @param pois
	 * @throws SQLException
	 */
	public synchronized void mergeTracks(ArrayList<Long> pois) throws SQLException {
		// Folds every track after the first into the first: their segments, waypoints and heart
		// samples are repointed to the first id, then their track rows are deleted. Lists with
		// fewer than two ids do nothing.
		if (pois.size() > 1) {
			open();
			try {
				db.beginTransaction();						
				// Removing the first id mutates the caller's list, which afterwards holds only the
				// ids that were merged away.
				Long ini = pois.remove(0);
				for (Long poi:pois) {
					db.execSQL("UPDATE " + DATABASE_TABLE_SEGMENTS + " SET " + KEY_SEGTRACK + "=" + ini + " WHERE " + KEY_SEGTRACK + "=" + poi);
					db.execSQL("UPDATE " + DATABASE_TABLE_POIS + " SET " + KEY_POITRACK + "=" + ini + " WHERE " + KEY_POITRACK + "=" + poi);
					db.execSQL("UPDATE " + DATABASE_TABLE_HEART + " SET " + KEY_HEARTTRACK + "=? WHERE " + KEY_HEARTTRACK + "=?", new Object[] {ini, poi});
					db.delete(DATABASE_TABLE_TRACKS, KEY_ID + "=" + poi, null);
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				close();
			}
		}
	}
	
	/**
	 * Elimina el waypoint cuya id se pasa por parámetro.
	 */
	public synchronized void removeWpt(long poi) throws SQLException {
		// Deletes one waypoint and its extensions outside any transaction.
		open();
		try {
			db.delete(DATABASE_TABLE_POIS, KEY_ID + "=" + poi, null);
			db.delete(DATABASE_TABLE_EXT, KEY_EXTPOI + "=" + poi, null);
		} finally {
			close();
		}
	}

	
	/**
	 * Insertar poi en una transaccion con insertPoi
	 * @param pois
	 * @return
	 * @throws SQLException
	 */
	public synchronized int insertPois(ArrayList<? extends PuntoInteresMapa> pois) throws SQLException {
		// Inserts every waypoint in one transaction; each nested insertPoi() only adjusts the open
		// count. The result counts calls made, including inserts that returned -1.
		int cont = 0;
		open();	
		try {
			db.beginTransaction();						
			for (PuntoInteresMapa poi:pois){
				insertPoi(poi, false);
				cont++;
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} finally {
			close();
		}
		return cont;
	}
	
		
	/**
	 * Inserta un waypoint.
	 */
	public synchronized long insertPoi(PuntoInteresMapa poi, boolean close) throws SQLException {
		// Inserts one waypoint, stores the generated row id on poi.id and returns it; the
		// extensions are then inserted under that id.
		open();
		try {
			ContentValues newTaskValues = new ContentValues();
			if (poi.nombre != null)
				newTaskValues.put(KEY_POINAME, poi.nombre);
			if (poi.descripcion != null)
				newTaskValues.put(KEY_POIDESCR, poi.descripcion);
			newTaskValues.put(KEY_POILAT, poi.lat);
			newTaskValues.put(KEY_POILON, poi.lon);
			newTaskValues.put(KEY_POIALT, poi.alt);
			if (poi.time != null)
				newTaskValues.put(KEY_POITIME, poi.time.getTime());
			newTaskValues.put(KEY_POITIPO, poi.tipo);
			newTaskValues.put(KEY_POITRACK, poi.idTrack);
			if (poi.tipo == 2 &&  poi instanceof Geocache) {
				newTaskValues.put(KEY_POICACHE, ((Geocache)poi).idGeocache);
				if (((Geocache)poi).fechaLocalizacion != null)
					newTaskValues.put(KEY_POIFOUNDDATE, ((Geocache)poi).fechaLocalizacion.getTime());
				newTaskValues.put(KEY_POINOTES, ((Geocache)poi).notas);
				newTaskValues.put(KEY_POIURL, ((Geocache)poi).linkGeocache);
				newTaskValues.put(KEY_POIURLNAME, ((Geocache)poi).linkNombreGeocache);
			}
			// The id must be assigned before the extension rows, because each one stores it as its
			// extpoi link.
			poi.id = db.insert(DATABASE_TABLE_POIS, null, newTaskValues);
			if (poi.extensiones.size() > 0) {
				for (WaypointExtension wptExt:poi.extensiones) {
					newTaskValues.clear();
					newTaskValues.put(KEY_EXTPOI, poi.id);
					newTaskValues.put(KEY_EXTDATA, wptExt.getData());
					newTaskValues.put(KEY_EXTTIPO, wptExt.tipo.ordinal());
					newTaskValues.put(KEY_EXTSUBTIPO, wptExt.getSubtipo());
					newTaskValues.put(KEY_EXTTRACK, poi.idTrack);
					db.insert(DATABASE_TABLE_EXT, null, newTaskValues);  		
				}
			}
		} finally {
			close();
		}
		return poi.id;
	}
	
	/**
	 * Obtener todos los waypoints de un track.
	 * @param track_id id del track.
	 * @return ArrayList<PuntoInteresMapa> con los waypoints.
	 * @throws SQLException
	 */
	public synchronized ArrayList<PuntoInteresMapa> getWptsTrack(long track_id, boolean close) throws SQLException {
		// Loads the waypoints whose poitrack equals track_id; the helper closes the cursor.
		ArrayList<PuntoInteresMapa> result;
		open();
		try {
			Cursor poisCursor = db.query(true, DATABASE_TABLE_POIS, new String[] {
					KEY_ID, KEY_POINAME, KEY_POIDESCR, KEY_POILAT, 
					KEY_POILON, KEY_POIALT, KEY_POITIME, KEY_POITIPO, KEY_POIURI, KEY_POITRACK, 
					KEY_POICACHE, KEY_POIFOUNDDATE, KEY_POINOTES, KEY_POIURL, KEY_POIURLNAME
		      }, KEY_POITRACK+"="+track_id, null, null, null, null, null	);
			result = extractWptsFromCursor(poisCursor); 
		} finally {
			close();
		}
		return result;
	}
	
	/**
	 * Recupera todos los puntos existentes en la bd.
	 * @return
	 */
	public synchronized ArrayList<PuntoInteresMapa> getAllWpts(boolean close) throws SQLException {
		// Loads every waypoint regardless of track or type.
		ArrayList<PuntoInteresMapa> result;
		open();
        try {
			Cursor poisCursor = db.query(true, DATABASE_TABLE_POIS, new String[] {
					KEY_ID, KEY_POINAME, KEY_POIDESCR, KEY_POILAT, 
					KEY_POILON, KEY_POIALT, KEY_POITIME, KEY_POITIPO, KEY_POIURI, KEY_POITRACK, 
					KEY_POICACHE, KEY_POIFOUNDDATE, KEY_POINOTES, KEY_POIURL, KEY_POIURLNAME
		      }, null, null, null, null, null, null ); 
			result = extractWptsFromCursor(poisCursor); 
        } finally {
        	close();
		}
		return result;
	}

	
	/**
	 * Recupera un waypoint por su id.
	 * @param _id
	 * @return PuntoInteresMapa.
	 * @throws SQLException
	 */
	public synchronized PuntoInteresMapa getWpt(long _id) throws SQLException {
		// Returns null when no waypoint has this id.
		PuntoInteresMapa result = null;
		open();
		try {
			Cursor poisCursor = db.query(true, DATABASE_TABLE_POIS, new String[] {
					KEY_ID, KEY_POINAME, KEY_POIDESCR, KEY_POILAT, 
					KEY_POILON, KEY_POIALT, KEY_POITIME, KEY_POITIPO, KEY_POIURI, KEY_POITRACK, 
					KEY_POICACHE, KEY_POIFOUNDDATE, KEY_POINOTES, KEY_POIURL, KEY_POIURLNAME
		      }, KEY_ID+"="+_id, null, null, null, null, null	); 
			int cont = poisCursor.getCount();
			if  (cont > 0){
				poisCursor.moveToNext();
				result = extractWptFromCursor(poisCursor);
			}		
			poisCursor.close();
		} finally {
			close();
		}
		return result;
	}
	
	/**
	 * Type 2 requests come back as a list of Geocache; any other type comes back as a list of
	 * PuntoInteresMapa.
	 */
	public synchronized ArrayList<? extends PuntoInteresMapa> getAllWptsTipo(int tipo) {
		open();
		try {
			ArrayList<? extends PuntoInteresMapa> result;
			Cursor poisCursor = db.query(true, DATABASE_TABLE_POIS, new String[] {
					KEY_ID, KEY_POINAME, KEY_POIDESCR, KEY_POILAT, 
					KEY_POILON, KEY_POIALT, KEY_POITIME, KEY_POITIPO, KEY_POIURI, KEY_POITRACK, 
					KEY_POICACHE, KEY_POIFOUNDDATE, KEY_POINOTES, KEY_POIURL, KEY_POIURLNAME
		      }, KEY_POITIPO+"="+tipo, null, null, null, null, null	); 
			if (tipo == 2)
				result= extractGeosFromCursor(poisCursor);
			else 
				result = extractWptsFromCursor(poisCursor);
			return result;
		} finally {
			close();
		}
	}
	
	
	/**
	 * Reads every row and closes the cursor it was given, so callers must not use or close it
	 * afterwards.
	 */
	private synchronized ArrayList<PuntoInteresMapa> extractWptsFromCursor(Cursor poisCursor){
		int cont = poisCursor.getCount();
		ArrayList<PuntoInteresMapa> pois = new ArrayList<PuntoInteresMapa>(cont);
		PuntoInteresMapa poi;
		
		for (int i=0;i<cont;i++){
			poisCursor.moveToNext();
			poi = extractWptFromCursor(poisCursor);
			pois.add(poi);
		}		
		poisCursor.close();
		return pois;		
	} 
	
	/**
	 * Rows of type 2 always become Geocache objects in extractWptFromCursor, so for the tipo=2
	 * query in getAllWptsTipo this filter keeps every row.
	 */
	private synchronized ArrayList<Geocache> extractGeosFromCursor(Cursor poisCursor){
		int cont = poisCursor.getCount();
		ArrayList<Geocache> pois = new ArrayList<Geocache>(cont);
		PuntoInteresMapa poi;
		
		for (int i=0;i<cont;i++){
			poisCursor.moveToNext();
			poi = extractWptFromCursor(poisCursor);
			if (poi instanceof Geocache)
				pois.add((Geocache)poi);
		}		
		poisCursor.close();
		return pois;		
	} 

	/**
	 * Builds one waypoint from the current row, expecting the column order given by the COL_POI
	 * constants, and then runs one extra query per waypoint to attach its extension rows. Type 2
	 * rows become Geocache objects; all others become plain PuntoInteresMapa objects.
	 */
	private synchronized PuntoInteresMapa extractWptFromCursor(
			Cursor poisCursor) {
		PuntoInteresMapa poi;
		if (poisCursor.getInt(COL_POITIPO) == 2) {
			// Longitude (COL_POILON) is passed before latitude (COL_POILAT), as for track points.
			poi = new Geocache(null, 0, 0, 
					poisCursor.getDouble(COL_POILON),poisCursor.getDouble(COL_POILAT), (float)poisCursor.getDouble(COL_POIALT), 
					new Date(poisCursor.getLong(COL_POITIME)),	poisCursor.getInt(COL_POITIPO), poisCursor.getString(COL_POINAME), 
					poisCursor.getString(COL_POIDESCR), poisCursor.getString(COL_POICACHE), poisCursor.getString(COL_POIURLNAME), 
					poisCursor.getString(COL_POIURL),poisCursor.getString(COL_POINOTES),
					null); 
			// A stored value of 0 leaves fechaLocalizacion unset, matching inserts that skip the
			// column when no found date exists.
			Long foundDate = poisCursor.getLong(COL_POIFOUNDDATE);
			if (foundDate !=null && foundDate != 0)
				((Geocache)poi).fechaLocalizacion = new Date(foundDate);					
		} else {
			poi = new PuntoInteresMapa(null, 0, 0,
					poisCursor.getDouble(COL_POILON), poisCursor.getDouble(COL_POILAT), (float)poisCursor.getDouble(COL_POIALT),
					new Date(poisCursor.getLong(COL_POITIME)), 
					poisCursor.getInt(COL_POITIPO), poisCursor.getString(COL_POINAME), 
					poisCursor.getString(COL_POIDESCR)); 
		}
		poi.id = poisCursor.getLong(0);
		poi.idTrack = poisCursor.getLong(COL_POITRACK);
		String uri = poisCursor.getString(COL_POIURI);
		// The photo URI is set only from a non-null column; none of the writes in this class fill
		// poiuri.
		if (uri != null)
			poi.uriFoto = uri;
		Cursor poisExtCursor = db.query(true, DATABASE_TABLE_EXT, new String[] {
				KEY_ID, KEY_EXTPOI, KEY_EXTTIPO, KEY_EXTSUBTIPO, KEY_EXTDATA, KEY_EXTTRACK
	      }, KEY_EXTPOI+"="+poi.id, null, null, null, null, null	); 
		int extCont = poisExtCursor.getCount();
		WaypointExtension wptExt;
		for (int e = 0; e< extCont; e++){
			poisExtCursor.moveToNext(); 			
			// The stored ordinal is mapped back through TIPO.values(), the reverse of the
			// ordinal() used when writing.
			wptExt = new WaypointExtension(
					WaypointExtension.TIPO.values()[poisExtCursor.getInt(COL_EXTTIPO)],
					poisExtCursor.getString(COL_EXTDATA),
					poisExtCursor.getInt(COL_EXTSUBTIPO));
			poi.extensiones.add(wptExt);
							
		}
		poisExtCursor.close();
		return poi;
	}
	
}
