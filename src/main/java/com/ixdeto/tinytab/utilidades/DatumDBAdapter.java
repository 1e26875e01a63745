/*
 * Keeps datum definitions in a SQLite table inside Datum.db. When the helper first creates the
 * database, or on a version change, it rebuilds the table from the datums.txt asset: rotations are
 * turned from arcseconds into radians and the scale from parts per million into a plain factor
 * before the rows are inserted. Callers call open(), read everything with getDatums(), then
 * close().
 */
package com.ixdeto.tinytab.utilidades;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.ixdeto.tinytab.actividades.AppStatus;
import com.ixdeto.tinytab.geoloc.Datum;
import com.ixdeto.tinytab.geoloc.EarthEllipsoid;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class DatumDBAdapter {

	/**
	 * Null until open succeeds and again after close; getDatums returns null while it is null.
	 */
	private SQLiteDatabase db;
	private OruxMapsDBOpenHelper dbHelper;

	public static final String DATABASE_NAME = "Datum.db";

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_TABLE_DATUMS = "datums";
	public static final String KEY_ID = BaseColumns._ID;
	private static final String KEY_DATUMNAME = "datum_name";
	private static final String KEY_DATUMREGION = "datum_reg";
	private static final String KEY_DATUMELLISPOID = "datum_ell";
	private static final String KEY_DX = "datum_dx";
	private static final String KEY_DY = "datum_dy";
	private static final String KEY_DZ = "datum_dz";
	private static final String KEY_RX = "datum_rx";
	private static final String KEY_RY = "datum_ry";
	private static final String KEY_RZ = "datum_rz";
	private static final String KEY_E = "datum_e";

	/**
	 * getDatums reads columns by position, so this column order, with _id at index 0, must stay in
	 * step with the indexes used there.
	 */
	private static final String TABLE_TILES_DDL = "CREATE TABLE IF NOT EXISTS "
			+ DATABASE_TABLE_DATUMS + " (" + KEY_ID
			+ " integer primary key autoincrement, " +
			KEY_DATUMNAME + " text, " +
			KEY_DATUMREGION + " text, " +
			KEY_DATUMELLISPOID + " text, " +
			KEY_DX + " real, " +
			KEY_DY + " real, " +
			KEY_DZ + " real, " +
			KEY_RX + " real, " +
			KEY_RY + " real, " +
			KEY_RZ + " real, " +
			KEY_E + " real " +
			");";// datum_e*1ppm datum_rx datum_ry datum_rz seconds/180/3600

	public DatumDBAdapter() {
		dbHelper = new OruxMapsDBOpenHelper(AppStatus.getInstance(),
				DATABASE_NAME, null, DATABASE_VERSION);
	}

	public void close() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	/**
	 * Opening runs onCreate on first use. If opening fails the exception is caught here, db keeps
	 * its earlier value, and getDatums then returns null.
	 */
	public void open() throws SQLiteException {
		try {
			db = dbHelper.getReadableDatabase();
		} catch (SQLiteException ex) {

		}
	}

	/**
	 * The database is passed in because onCreate calls this before the adapter's own db field is
	 * set. The ellipsoid is stored by name and turned back into a type with EarthEllipsoid.getType
	 * when read; insertOrThrow throws on failure, so a returned value means the row went in.
	 */
	public boolean insertDatum(SQLiteDatabase db, Datum dat)
			throws SQLiteException {
		ContentValues newTaskValues = new ContentValues();
		// Asignamos valores para cada campo.
		newTaskValues.put(KEY_DATUMNAME, dat.datum);
		newTaskValues.put(KEY_DATUMREGION, dat.region);
		newTaskValues.put(KEY_DATUMELLISPOID, dat.ell.getName());
		newTaskValues.put(KEY_DX, dat.dX);
		newTaskValues.put(KEY_DY, dat.dY);
		newTaskValues.put(KEY_DZ, dat.dZ);
		newTaskValues.put(KEY_RX, dat.Rx);
		newTaskValues.put(KEY_RY, dat.Ry);
		newTaskValues.put(KEY_RZ, dat.Rz);
		newTaskValues.put(KEY_E, dat.e);
		return db.insertOrThrow(DATABASE_TABLE_DATUMS, null, newTaskValues) > -1;
	}

	/**
	 * None of the parameters are used: every row of the datums table is deleted, and an exception
	 * gives 0.
	 */
	public int deleteTiles(int s, int x, int y, int z, int r) {
		int res = 0;
		try {
			res = db.delete(DATABASE_TABLE_DATUMS, null, null);
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * An empty table gives an empty array. If an exception happens after the array is created, the
	 * array comes back with the slots not yet filled left null.
	 */
	public Datum[] getDatums() {
		Datum[] bm = null;

		if (db != null) {
			try {
				Cursor result;
				result = db.query(DATABASE_TABLE_DATUMS, null, null, null,
						null, null, null);

				int cont1 = result.getCount();
				bm = new Datum[cont1];
				if (cont1 > 0) {
					for (int a = 0; a < cont1; a++) {
						// A new cursor sits before the first row, so it has to move before each
						// read.
						result.moveToNext();
						Datum datum = new Datum();
						bm[a] = datum;
						datum.datum = result.getString(1);
						datum.region = result.getString(2);
						datum.ell = EarthEllipsoid.getType(result.getString(3));
						datum.dX = result.getDouble(4);
						datum.dY = result.getDouble(5);
						datum.dZ = result.getDouble(6);
						datum.Rx = result.getDouble(7);
						datum.Ry = result.getDouble(8);
						datum.Rz = result.getDouble(9);
						datum.e = result.getDouble(10);
					}
				}
				result.close();
			} catch (Exception e) {
			}
		}
		return bm;
	}

	private class OruxMapsDBOpenHelper extends SQLiteOpenHelper {

		public OruxMapsDBOpenHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		// Llamado na primeira conexion
		@Override
		public void onCreate(SQLiteDatabase _db) {
			Datum[] dats = initDatums(AppStatus.getInstance());
			// The table is dropped first so the rebuild after a version change starts from an
			// empty table.
			_db.execSQL("DROP TABLE IF EXISTS datums");
			_db.execSQL(TABLE_TILES_DDL);
			for (Datum dat : dats) {
				insertDatum(_db, dat);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion,
				int _newVersion) {
			Log.w("TaskDBAdapter", "Upgrading from version " + _oldVersion
					+ " to " + _newVersion + ", which will destroy all old data");
			onCreate(_db);
		}
	}

	/**
	 * Each usable line has ten pipe-separated fields: name, region, ellipsoid name, dX, dY, dZ in
	 * metres, Rx, Ry, Rz in arcseconds, and the scale in ppm. Lines starting with # and lines with
	 * a different field count are skipped. A line that fails to parse, or an empty asset, ends
	 * reading, and the datums gathered so far are returned.
	 */
	private static Datum[] initDatums(Context ctx) {

		ArrayList<Datum> inputs = new ArrayList<Datum>();
		Datum dt;
		InputStream is = null;
		try {

			is = ctx.getAssets().open("datums.txt");

			BufferedReader input = new BufferedReader(
					new InputStreamReader(is));

			String line;
			line = input.readLine().trim();
			int cont = 0;
			String[] valores;
			while (line != null) {
				if (!line.startsWith("#")) {
					dt = new Datum();
					// The pipe is escaped because split takes a regular expression.
					valores = line.trim().split("\\|");
					if (valores.length == 10) {
						dt.datum = valores[0];/* Nombre */
						dt.region = valores[1];/* Region */
						dt.ell = EarthEllipsoid
								.getType(valores[2]);/* Nombre-Elipsoide */
						dt.dX = Double.parseDouble(valores[3].trim());/* m */
						dt.dY = Double.parseDouble(valores[4].trim());/* m */
						dt.dZ = Double.parseDouble(valores[5].trim());/* m */
						// arcseconds/180/3600d;
						dt.Rx = Double.parseDouble(valores[6].trim())
								* Math.PI / 3600d / 180d; /* seconds */
						dt.Ry = Double.parseDouble(valores[7].trim())
								* Math.PI / 3600d / 180d;/* seconds */
						dt.Rz = Double.parseDouble(valores[8].trim())
								* Math.PI / 3600d / 180d;;/* seconds */
						dt.e = Double.parseDouble(valores[9].trim())
								* 1e-06;
						cont++;
						inputs.add(dt);
					}
				}
				line = input.readLine();
			}

		} catch (Exception e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
		Datum[] datumss = new Datum[inputs.size()];
		inputs.toArray(datumss);
		return datumss;
	}

}
