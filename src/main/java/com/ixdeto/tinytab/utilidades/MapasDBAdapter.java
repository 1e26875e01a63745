/*
 * Keeps calibrated map descriptions in a local SQLite database with three tables: maps (one row
 * per root map), layers (one row per layer, pointing at its map's _id through layermap) and
 * inactivos (directory strings). One shared adapter comes from getMapasDBAdapter, and open must
 * run before any other call because db is only assigned there. insertMap writes a MapaRaiz and all
 * its layers in one transaction, getMapa rebuilds a MapaRaiz from both tables, and getAllMapas
 * runs getMapa for every stored map id. Marking a directory inactive records it, caches it in a
 * static set and deletes every map whose directory starts with that string.
 */
package com.ixdeto.tinytab.utilidades;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixdeto.tinytab.actividades.AppStatus;
import com.ixdeto.tinytab.mapas.Mapa;
import com.ixdeto.tinytab.mapas.MapaRaiz;
import com.ixdeto.tinytab.mapas.PuntoMapa;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Base de datos de mapas
 *
 */
public class MapasDBAdapter {

	/**
	 * Single shared adapter, created on the first getMapasDBAdapter call from the AppStatus
	 * instance used as Context.
	 */
	private static MapasDBAdapter instance;

	public static final String KEY_ID = "_id";

	/**
	 * The COL_ values are cursor positions within the column arrays that getMapa passes to query,
	 * with _id at position 0; for example COL_MAPNAME 1 reads mapname, the second entry.
	 * Reordering those arrays means renumbering these constants.
	 */
	public static final int COL_MAPNAME = 1;

	public static final String KEY_MAPNAME = "mapname";

	public static final int COL_MAPVERSION = 2;

	public static final String KEY_MAPVERSION = "mapverion";

	public static final int COL_MAPLAYERS = 3;

	public static final String KEY_MAPLAYERS = "maplayers";

	public static final int COL_MAPLAYERSFIRST = 4;

	public static final String KEY_MAPLAYERSFIRST = "maplayersfirst";

	public static final int COL_MAPDIR = 5;

	public static final String KEY_MAPDIR = "mapdir";

	public static final int COL_MAPDATUMORI = 6;

	public static final String KEY_MAPDATUMORI = "mapdatumori";

	public static final int COL_MAPPROJ = 7;

	public static final String KEY_MAPPROJ = "mapproj";

	public static final int COL_MAPPROJPARAM = 8;

	public static final String KEY_MAPPROJPARAM = "maprojparam";

	public static final int COL_MAPEXTIMG = 9;

	public static final String KEY_MAPEXTIMG = "extimg";
	
	public static final int COL_MAPTIPO= 10;

	public static final String KEY_MAPTIPO = "topomapa";

	/**
	 * Layer positions follow the same rule for the layers column array in getMapa; they reuse the
	 * numbers of the map positions because they index a different cursor.
	 */
	public static final int COL_LAYERMAP = 1;

	public static final String KEY_LAYERMAP = "layermap";

	public static final int COL_LAYERTLLAT = 2;

	public static final String KEY_LAYERTLLAT = "layertllat";

	public static final int COL_LAYERTLLON = 3;

	public static final String KEY_LAYERTLLON = "layertllon";

	public static final int COL_LAYERBRLAT = 4;

	public static final String KEY_LAYERBRLAT = "layerbrlat";

	public static final int COL_LAYERBRLON = 5;

	public static final String KEY_LAYERBRLON = "layerbrlon";

	public static final int COL_LAYERTRLAT = 6;

	public static final String KEY_LAYERTRLAT = "layertrlat";

	public static final int COL_LAYERTRLON = 7;

	public static final String KEY_LAYERTRLON = "layertrlon";

	public static final int COL_LAYERBLLAT = 8;

	public static final String KEY_LAYERBLLAT = "layerbllat";

	public static final int COL_LAYERBLLON = 9;

	public static final String KEY_LAYERBLLON = "layerbllon";

	public static final int COL_LAYERWIDTH = 10;

	public static final String KEY_LAYERWIDTH = "layerwidth";

	public static final int COL_LAYERHEIGHT = 11;

	public static final String KEY_LAYERHEIGHT = "layerheight";

	public static final int COL_LAYERIMGWIDTH = 12;

	public static final String KEY_LAYERIMGWIDTH = "layerimgwidth";

	public static final int COL_LAYERIMGHEIGHT = 13;

	public static final String KEY_LAYERIMGHEIGHT = "layerimgheight";

	public static final int COL_LAYERXMAX = 14;

	public static final String KEY_LAYERXMAX = "layerxmax";

	public static final int COL_LAYERYMAX = 15;

	public static final String KEY_LAYERYMAX = "layerymax";

	public static final int COL_LAYERFILENAME = 16;

	public static final String KEY_LAYERFILENAME = "layerfilename";

	public static final int COL_LAYERFILEDIR = 17;

	public static final String KEY_LAYERFILEDIR = "layerfiledir";

	public static final int COL_LAYERLEVEL = 18;

	public static final String KEY_LAYERLEVEL = "layerlevel";

	public static final int COL_LAYERNAME = 19;

	public static final String KEY_LAYERNAME = "layername";

	public static final int COL_LAYERMAXLAT = 20;

	public static final String KEY_LAYERMAXLAT = "layermaxlat";

	public static final int COL_LAYERMAXLON = 21;

	public static final String KEY_LAYERMAXLON = "layermaxlon";
	
	public static final int COL_LAYERMINLAT = 22;

	public static final String KEY_LAYERMINLAT = "layerminlat";

	public static final int COL_LAYERMINLON = 23;

	public static final String KEY_LAYERMINLON = "layerminlon";

	/**
	 * Raising this number makes SQLiteOpenHelper run onUpgrade on the next open, which drops and
	 * recreates every table, so all stored maps and inactive directories are lost.
	 */
	private static final int DATABASE_VERSION = 8;

	/**
	 * Static cache of inactive directory strings, filled from the inactivos table on the first
	 * getDirInactivos call and then kept in step by anyadeDirInactivo and eliminaDirInactivo.
	 */
	private static HashSet<String> dirInactivos;

	private static final String DATABASE_TABLE_MAPS = "maps";

	private static final String DATABASE_TABLE_INAC = "inactivos";

	private static final String DATABASE_TABLE_LAYERS = "layers";

	private SQLiteDatabase db;

	private OruxMapsDBOpenHelper dbHelper;

	private static final String DATABASE_CREATEMAPS = "create table "
			+ DATABASE_TABLE_MAPS
			+ " (_id integer primary key autoincrement, mapname text, mapverion text, maplayers integer, maplayersfirst integer, mapdir text, mapdatumori text, mapproj text, maprojparam text, extimg text, topomapa text );";

	/**
	 * Layers refer to their map only through the integer layermap, with no foreign key, so
	 * removeMap and removeAllMap delete from both tables themselves.
	 */
	private static final String DATABASE_CREATELAYERS = "create table "
			+ DATABASE_TABLE_LAYERS
			+ " (_id integer primary key autoincrement, layermap integer, layertllat real, layertllon real, layerbrlat real, layerbrlon real, layertrlat real, layertrlon real, layerbllat real, layerbllon real, layerwidth integer, layerheight integer, layerimgwidth integer, layerimgheight integer, layerxmax integer, layerymax integer, layerfilename text, layerfiledir text, layerlevel integer, layername text, layermaxlat real, layermaxlon real, layerminlat real, layerminlon real );";

	private static final String DATABASE_CREATEINAC = "create table "
			+ DATABASE_TABLE_INAC
			+ " (_id integer primary key autoincrement, mapname text );";

	private static final String DATABASE_NAME = "oruxmapsmaps.db";

	/**
	 * Only getMapasDBAdapter calls this; building the helper does not touch the database file
	 * until open asks it for a database.
	 */
	private MapasDBAdapter(Context ctx) {
		this.dbHelper = new OruxMapsDBOpenHelper(ctx, DATABASE_NAME, null,
				DATABASE_VERSION);
	}

	public static MapasDBAdapter getMapasDBAdapter() {
		if (instance == null)
			instance = new MapasDBAdapter(AppStatus.getInstance());
		return instance;
	}

	/**
	 * The adapter instance stays in place after this, so open has to be called again before any
	 * further query.
	 */
	public void close() {
		db.close();
	}

	/**
	 * If opening for writing throws SQLiteException, a read-only handle is tried instead; an
	 * exception from that second attempt goes to the caller.
	 */
	public void open() throws SQLiteException {
		try {
			db = dbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			db = dbHelper.getReadableDatabase();
		}
	}

	/**
	 * The table is read only once; later calls return the same set without querying, even across
	 * close and open.
	 */
	public HashSet<String> getDirInactivos() {
		if (dirInactivos == null) {
			dirInactivos = new HashSet<String>();
			Cursor c = db.query(DATABASE_TABLE_INAC, new String[] { KEY_ID,
					KEY_MAPNAME }, null, null, null, null, null);
			int cont = c.getCount();
			// getCount gives the row count, and each moveToNext advances from before the first
			// row; position 1 in the cursor is the mapname column, which holds the directory
			// string.
			for (int i = 0; i < cont; i++) {
				c.moveToNext();
				dirInactivos.add(c.getString(1));
			}
			c.close();
		}
		return dirInactivos;
	}

	/**
	 * Steps run in this order: add to the cached set, insert a table row, then delete each map
	 * whose mapdir begins with the given string. The match is a plain prefix test, so "/a/maps"
	 * also removes maps under "/a/maps2". Passing a string already present leaves the set
	 * unchanged but inserts another table row.
	 */
	public void anyadeDirInactivo(String nuevos) {
		getDirInactivos().add(nuevos);
		ContentValues newTaskValues = new ContentValues();
		newTaskValues.clear();
		newTaskValues.put(KEY_MAPNAME, nuevos);
		db.insert(DATABASE_TABLE_INAC, null, newTaskValues);
		Cursor c = db.query(DATABASE_TABLE_MAPS, new String[] { KEY_ID,
				KEY_MAPDIR }, null, null, null, null, null);
		// A null cursor is treated as zero rows, and the close below is skipped for it.
		int cont = c != null ? c.getCount() : 0;
		for (int i = 0; i < cont; i++) {
			c.moveToNext();
			String dir = c.getString(1);
			if (dir != null && dir.startsWith(nuevos))
				removeMap(c.getLong(0));
		}
		if (c != null)
			c.close();
	}

	/**
	 * Deletes every inactivos row equal to the string. Maps removed when the directory was marked
	 * inactive are not restored here; they return only when inserted again.
	 */
	public void eliminaDirInactivo(String nuevos) {
		dirInactivos.remove(nuevos);
		db.delete(DATABASE_TABLE_INAC, KEY_MAPNAME + "=?", new String[] { nuevos });
	}

	/**
	 * The map row goes in first so that its generated _id can be written into each layer's
	 * layermap. If anything throws before setTransactionSuccessful, endTransaction rolls back
	 * every insert made here.
	 */
	public long insertMap(MapaRaiz mapaRaiz) {
		ContentValues newTaskValues = new ContentValues();
		newTaskValues.put(KEY_MAPNAME, mapaRaiz.mapName);
		newTaskValues.put(KEY_MAPVERSION, mapaRaiz.calVersion);
		// The boolean is stored as 1 or 0; getMapa maps any nonzero value back to true.
		if (mapaRaiz.tieneCapas)
			newTaskValues.put(KEY_MAPLAYERS, 1);
		else
			newTaskValues.put(KEY_MAPLAYERS, 0);
		newTaskValues.put(KEY_MAPLAYERSFIRST, mapaRaiz.capaInicio);
		newTaskValues.put(KEY_MAPDIR, mapaRaiz.dirMap);
		newTaskValues.put(KEY_MAPDATUMORI, mapaRaiz.datum);
		newTaskValues.put(KEY_MAPPROJ, mapaRaiz.projection);
		newTaskValues.put(KEY_MAPPROJPARAM, mapaRaiz.projectionData);
		newTaskValues.put(KEY_MAPEXTIMG, mapaRaiz.extensionFicheroImagen);
		newTaskValues.put(KEY_MAPTIPO, mapaRaiz.tipoMapa);
		db.beginTransaction();
		try {
			long map = db.insert(DATABASE_TABLE_MAPS, null, newTaskValues);
			// Corner mapping by column name: puntos[0] top-left, [1] bottom-right, [2] top-right,
			// [3] bottom-left. limites order is [0] min lat, [1] max lat, [2] min lon, [3] max
			// lon. layerfilename, layerfiledir and layername are not written here, so those
			// columns stay NULL.
			for (int i = 0; i < mapaRaiz.capasMapa.length; i++) {
				newTaskValues.clear();
				newTaskValues.put(KEY_LAYERMAP, map);
				newTaskValues.put(KEY_LAYERTLLAT,
						mapaRaiz.capasMapa[i].puntos[0].lat);
				newTaskValues.put(KEY_LAYERTLLON,
						mapaRaiz.capasMapa[i].puntos[0].lon);
				newTaskValues.put(KEY_LAYERBRLAT,
						mapaRaiz.capasMapa[i].puntos[1].lat);
				newTaskValues.put(KEY_LAYERBRLON,
						mapaRaiz.capasMapa[i].puntos[1].lon);
				newTaskValues.put(KEY_LAYERTRLAT,
						mapaRaiz.capasMapa[i].puntos[2].lat);
				newTaskValues.put(KEY_LAYERTRLON,
						mapaRaiz.capasMapa[i].puntos[2].lon);
				newTaskValues.put(KEY_LAYERBLLAT,
						mapaRaiz.capasMapa[i].puntos[3].lat);
				newTaskValues.put(KEY_LAYERBLLON,
						mapaRaiz.capasMapa[i].puntos[3].lon);
				newTaskValues.put(KEY_LAYERWIDTH,
						mapaRaiz.capasMapa[i].anchoPuntosCalibracion);
				newTaskValues.put(KEY_LAYERHEIGHT,
						mapaRaiz.capasMapa[i].altoPuntosCalibracion);
				newTaskValues.put(KEY_LAYERIMGWIDTH,
						mapaRaiz.capasMapa[i].anchoImagen);
				newTaskValues.put(KEY_LAYERIMGHEIGHT,
						mapaRaiz.capasMapa[i].altoImagen);
				newTaskValues.put(KEY_LAYERXMAX,
						mapaRaiz.capasMapa[i].numeroImagenesX);
				newTaskValues.put(KEY_LAYERYMAX,
						mapaRaiz.capasMapa[i].numeroImagenesY);
				newTaskValues.put(KEY_LAYERLEVEL,
						mapaRaiz.capasMapa[i].nivelCapa);
				newTaskValues.put(KEY_LAYERMAXLAT,
						mapaRaiz.capasMapa[i].limites[1]);
				newTaskValues.put(KEY_LAYERMINLAT,
						mapaRaiz.capasMapa[i].limites[0]);
				newTaskValues.put(KEY_LAYERMAXLON,
						mapaRaiz.capasMapa[i].limites[3]);
				newTaskValues.put(KEY_LAYERMINLON,
						mapaRaiz.capasMapa[i].limites[2]);
				db.insert(DATABASE_TABLE_LAYERS, null, newTaskValues);
			}
			db.setTransactionSuccessful();
			// Returning inside the try still runs the finally block, which commits because the
			// transaction was marked successful.
			return map;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The id is concatenated into the where clause. Layers go first, then the map row; the result
	 * is true only when a map row was deleted, so an unknown id gives false.
	 */
	public boolean removeMap(long rowIndex) {
		// borramos capas
		db.delete(DATABASE_TABLE_LAYERS, KEY_LAYERMAP + "=" + rowIndex, null);
		// borramos maps
		return db.delete(DATABASE_TABLE_MAPS, KEY_ID + "=" + rowIndex, null) > 0;
	}

	/**
	 * Both tables are emptied, but the result comes only from the layers delete: true when at
	 * least one layer row existed.
	 */
	public boolean removeAllMap() {
		db.delete(DATABASE_TABLE_MAPS, null, null);
		return db.delete(DATABASE_TABLE_LAYERS, null, null) > 0;
	}

	/**
	 * Appends to dest and returns that same list. Maps whose layer query comes back empty are
	 * skipped, so a map stored with zero layers never appears. Each id costs two further queries
	 * inside getMapa.
	 */
	public ArrayList<MapaRaiz> getAllMapas(ArrayList<MapaRaiz> dest) {
		Cursor c = db.query(DATABASE_TABLE_MAPS, new String[] { KEY_ID }, null,
				null, null, null, null);
		int cont = c.getCount();
		for (int i = 0; i < cont; i++) {
			c.moveToNext();
			MapaRaiz mr = getMapa(c.getLong(0));
			if (mr != null && mr.capasMapa != null && mr.capasMapa.length > 0)
				dest.add(mr);
		}
		c.close();
		return dest;
	}

	/**
	 * Returns null when no maps row has this id; otherwise the map fields and all its layers are
	 * filled from two queries.
	 */
	public MapaRaiz getMapa(long _id) {
		MapaRaiz mapa = new MapaRaiz();
		Cursor result = db.query(true, DATABASE_TABLE_MAPS, new String[] {
				KEY_ID, KEY_MAPNAME, KEY_MAPVERSION, KEY_MAPLAYERS,
				KEY_MAPLAYERSFIRST, KEY_MAPDIR, KEY_MAPDATUMORI, KEY_MAPPROJ,
				KEY_MAPPROJPARAM, KEY_MAPEXTIMG, KEY_MAPTIPO }, KEY_ID + "=" + _id,
				null, null, null, null, null);
		if (result.getCount() > 0) {
			result.moveToNext();
			mapa.calVersion = result.getString(COL_MAPVERSION);
			mapa.id = _id;
			mapa.datum = result.getString(COL_MAPDATUMORI);
			mapa.dirMap = result.getString(COL_MAPDIR);
			mapa.mapName = result.getString(COL_MAPNAME);
			mapa.projection = result.getString(COL_MAPPROJ);
			mapa.projectionData = result.getString(COL_MAPPROJPARAM);
			mapa.tieneCapas = result.getInt(COL_MAPLAYERS) != 0;
			mapa.capaInicio = result.getInt(COL_MAPLAYERSFIRST);
			mapa.extensionFicheroImagen = result.getString(COL_MAPEXTIMG);
			mapa.tipoMapa = result.getString(COL_MAPTIPO);
			// result.getLong(0) is the _id column of the map row, so this selects the layers whose
			// layermap equals the requested id.
			Cursor result2 = db.query(true, DATABASE_TABLE_LAYERS,
					new String[] { KEY_ID, KEY_LAYERMAP, KEY_LAYERTLLAT,
							KEY_LAYERTLLON, KEY_LAYERBRLAT, KEY_LAYERBRLON,
							KEY_LAYERTRLAT, KEY_LAYERTRLON, KEY_LAYERBLLAT,
							KEY_LAYERBLLON, KEY_LAYERWIDTH, KEY_LAYERHEIGHT,
							KEY_LAYERIMGWIDTH, KEY_LAYERIMGHEIGHT,
							KEY_LAYERXMAX, KEY_LAYERYMAX, KEY_LAYERFILENAME,
							KEY_LAYERFILEDIR, KEY_LAYERLEVEL, KEY_LAYERNAME,
							KEY_LAYERMAXLAT, KEY_LAYERMAXLON,KEY_LAYERMINLAT, KEY_LAYERMINLON },
					KEY_LAYERMAP + "=" + result.getLong(0), null, null, null,
					null, null);
			int cont = result2.getCount();
			// No ORDER BY is given, so the array follows whatever order SQLite returns the layer
			// rows in.
			mapa.capasMapa = new Mapa[cont];
			for (int i = 0; i < cont; i++) {
				result2.moveToNext();
				mapa.capasMapa[i] = new Mapa();
				mapa.capasMapa[i].altoImagen = result2.getInt(COL_LAYERIMGHEIGHT);
				mapa.capasMapa[i].altoPuntosCalibracion = result2.getInt(COL_LAYERHEIGHT);
				mapa.capasMapa[i].anchoImagen = result2.getInt(COL_LAYERIMGWIDTH);
				mapa.capasMapa[i].anchoPuntosCalibracion = result2.getInt(COL_LAYERWIDTH);
				mapa.capasMapa[i].nivelCapa = result2.getInt(COL_LAYERLEVEL);
				mapa.capasMapa[i].numeroImagenesX = result2.getInt(COL_LAYERXMAX);
				mapa.capasMapa[i].numeroImagenesY = result2.getInt(COL_LAYERYMAX);
				// Fresh PuntoMapa objects are placed into puntos, and limites is written by index
				// without being created, so both arrays must already exist with at least four
				// slots in a new Mapa.
				mapa.capasMapa[i].puntos[0] = new PuntoMapa();
				mapa.capasMapa[i].puntos[1] = new PuntoMapa();
				mapa.capasMapa[i].puntos[2] = new PuntoMapa();
				mapa.capasMapa[i].puntos[3] = new PuntoMapa();
				mapa.capasMapa[i].puntos[0].lat = result2
						.getDouble(COL_LAYERTLLAT);
				mapa.capasMapa[i].puntos[0].lon = result2
						.getDouble(COL_LAYERTLLON);
				mapa.capasMapa[i].puntos[1].lat = result2
						.getDouble(COL_LAYERBRLAT);
				mapa.capasMapa[i].puntos[1].lon = result2
						.getDouble(COL_LAYERBRLON);
				mapa.capasMapa[i].puntos[2].lat = result2
						.getDouble(COL_LAYERTRLAT);
				mapa.capasMapa[i].puntos[2].lon = result2
						.getDouble(COL_LAYERTRLON);
				mapa.capasMapa[i].puntos[3].lat = result2
						.getDouble(COL_LAYERBLLAT);
				mapa.capasMapa[i].puntos[3].lon = result2
						.getDouble(COL_LAYERBLLON);
				mapa.capasMapa[i].limites[1] = result2
						.getDouble(COL_LAYERMAXLAT);
				mapa.capasMapa[i].limites[3] = result2
						.getDouble(COL_LAYERMAXLON);
				mapa.capasMapa[i].limites[0] = result2
						.getDouble(COL_LAYERMINLAT);
				mapa.capasMapa[i].limites[2] = result2
						.getDouble(COL_LAYERMINLON);
				// Only a calVersion of exactly "3.9" sets trueLimits on every layer; any other
				// version leaves the value Mapa starts with.
				if (mapa.calVersion.equals("3.9"))
					mapa.capasMapa[i].trueLimits = true;
			}
			result2.close();
		} else {
			mapa = null;
		}
		result.close();
		return mapa;
	}

	/**
	 * Nested helper that SQLiteOpenHelper calls back when the database file is created or its
	 * stored version is lower than DATABASE_VERSION.
	 */
	private static class OruxMapsDBOpenHelper extends SQLiteOpenHelper {

		public OruxMapsDBOpenHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATEMAPS);
			db.execSQL(DATABASE_CREATELAYERS);
			db.execSQL(DATABASE_CREATEINAC);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("TaskDBAdapter",
					"Upgrading from version " + oldVersion + " to " + newVersion
							+ ", which will destroy all old data");

			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_MAPS);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_LAYERS);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_INAC);

			onCreate(db);
		}
	}
}
