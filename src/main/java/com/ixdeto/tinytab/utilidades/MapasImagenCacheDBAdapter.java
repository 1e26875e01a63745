/*
 * Caches map tiles keyed by source s and tile x, y, z in SQLite, and stages each write as a file
 * first. insertTile writes a tile to a file named s_x_y_z in the cache directory and wakes the
 * MyThread mover, which copies every such file into dbIns and then deletes it. getImagen checks
 * the staging file first and then db, so a tile can be found both before and after the move. open
 * starts the mover, so it must run before insertTile; close stops the mover and closes both
 * connections. Staging files are guarded by a lock on the DATABASE_TABLE_MAPS string.
 */
package com.ixdeto.tinytab.utilidades;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ixdeto.tinytab.actividades.AppStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class MapasImagenCacheDBAdapter {

	public static final String DATABASE_NAME = "OruxMapsCacheImages.db";
	private static final String DATABASE_TABLE_MAPS = "tiles";
	private static final String KEY_IDS = "s";
	private static final String KEY_IDX = "x";
	private static final String KEY_IDY = "y";
	private static final String KEY_IDZ = "z";
	private static final String KEY_LAST = "last";
	private static final String KEY_IMAGE = "image";

	private static final String KEY_S = KEY_IDS + "=";
	private static final String KEY_X = " AND " + KEY_IDX + "=";
	private static final String KEY_Y = " AND " + KEY_IDY + "=";
	private static final String KEY_Z = " AND " + KEY_IDZ + "=";
	/**
	 * The primary key allows one row per s, x, y, z, so inserting a tile that already exists makes
	 * insertOrThrow throw.
	 */
	private static final String TABLE_TILES_DDL = "CREATE TABLE IF NOT EXISTS "
			+ DATABASE_TABLE_MAPS + " (" + KEY_IDS + " int, " + KEY_IDX + " int, " + KEY_IDY + " int, " + KEY_IDZ
			+ " int, " + KEY_LAST + " int, " + KEY_IMAGE + " blob" + ", PRIMARY KEY (" + KEY_IDS + "," + KEY_IDX + ","
			+ KEY_IDY + "," + KEY_IDZ + "))";

	private static final String INDEX_DDL = "CREATE INDEX IF NOT EXISTS IND on "
			+ DATABASE_TABLE_MAPS + " (" + KEY_IDS + "," + KEY_IDX + "," + KEY_IDY + "," + KEY_IDZ + ")";

	/**
	 * db serves lookups; dbIns takes inserts, deletes and vacuum, and is opened under the fixed
	 * mapfiles directory rather than under path.
	 */
	private SQLiteDatabase db;
	private SQLiteDatabase dbIns;
	private MyThread insertador;
	private static final String[] consultaXYZS = { KEY_IMAGE };
	private String path;
	private File cache;
	/**
	 * Set by open and cleared by close; the closing thread acts only while it is still false, so
	 * an open that gets the adapter lock first cancels the pending close.
	 */
	private boolean open;

	/**
	 * mkdir creates only the last directory level and returns null on failure, so the mover skips
	 * that pass.
	 */
	private File checkDir() {
		File cacheDir = new File(AppStatus.getInstance().sdcard + "/tinytab/.cache/");
		if (!cacheDir.exists()) {
			if (!cacheDir.mkdir()) {
				return null;
			}
		}
		return cacheDir;

	}

	public String getPath() {
		return path;
	}

	private static MapasImagenCacheDBAdapter cacheAdapterInstance;

	private MapasImagenCacheDBAdapter(String path) {
		this.path = path;
	}

	/**
	 * Lazily created singleton. Its path is fixed from AppStatus sdcard at
	 * the first call.
	 */
	public static synchronized MapasImagenCacheDBAdapter getMapasImagenCacheDBAdapter() {
		if (cacheAdapterInstance == null) {
			cacheAdapterInstance = new MapasImagenCacheDBAdapter(AppStatus.getInstance().sdcard + "/tinytab/mapfiles/");
		}
		return cacheAdapterInstance;
	}

	/**
	 * Returns at once; the shutdown thread takes the adapter lock, then stops the mover and closes
	 * both connections.
	 */
	public synchronized void close() {
		open = false;
		Thread t = new Thread() {
			public void run() {
				synchronized (MapasImagenCacheDBAdapter.this) {
					long st = System.currentTimeMillis();
					if (db != null && !open) {
						if (insertador != null && insertador.isAlive()) {
							insertador.stop = true;
							insertador.interrupt();
						}
						try {
							db.close();
						} catch (Exception ex) {
						}

						try {
							dbIns.close();
						} catch (Exception ex) {
						}
						dbIns = null;
						db = null;
					}
				}
			}
		};
		t.start();
	}

	/**
	 * Opens both connections only when db is not already open, then restarts the mover and marks
	 * the adapter open; the openDatabase flag values are used as given.
	 */
	public synchronized void open() throws SQLiteException {
		long st = System.currentTimeMillis();
		try {
			if (db == null || !db.isOpen()) {
				db = SQLiteDatabase.openDatabase(path + DATABASE_NAME, null, 21);
				dbIns = SQLiteDatabase.openDatabase(AppStatus.getInstance().sdcard + "/tinytab/mapfiles/"
						+ DATABASE_NAME, null, 20);
			}
		} catch (SQLiteException ex) {
			// Recovery: delete the file and its -journal, recreate it with a fresh table and
			// index, and reopen dbIns; if that fails too, both connections are nulled and a new
			// SQLiteException is thrown.
			try {
				File f = new File(path + DATABASE_NAME);
				if (f.exists()) {
					try {
						f.delete();
						File t = new File(path + DATABASE_NAME + "-journal");
						if (t.exists()) {
							t.delete();
						}
					} catch (Exception exc) {
					}

				}
				db = SQLiteDatabase.openDatabase(path + DATABASE_NAME, null, 268435476);
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_MAPS);
				db.execSQL(TABLE_TILES_DDL);
				db.execSQL(INDEX_DDL);
				dbIns = SQLiteDatabase.openDatabase(AppStatus.getInstance().sdcard + "/tinytab/mapfiles/"
						+ DATABASE_NAME, null, 20);
			} catch (SQLiteException exe) {
				db = null;
				dbIns = null;
				throw new SQLiteException();
			}

		}
		init();
		open = true;
	}

	/**
	 * Trims dbIns by age. Rows are read in ascending last order, every row with last at or below
	 * the cut row's value is deleted, and then the file is vacuumed. Any failure, including a zero
	 * currentTamano, is logged and 0 is returned.
	 */
	public int resetDB(long currentTamano, long tamanoRequerido) {
		int del = 0;
		if (dbIns != null) {
			try {
				Cursor result = dbIns.query(DATABASE_TABLE_MAPS, new String[] { KEY_IDS, KEY_IDX, KEY_IDY, KEY_IDZ,
						KEY_LAST }, null, null, null, null, KEY_LAST);
				try {
					int cont = result.getCount();
					// With 1000 rows, currentTamano 200 and tamanoRequerido 150, elim is 1000 -
					// 750 = 250, so the row at index 250 sets the cutoff and at least 251 rows are
					// removed.
					int elim = (int) (cont - cont * tamanoRequerido / currentTamano);
					result.moveToPosition(elim);
					long lastEl = result.getLong(4);
					del = dbIns.delete(DATABASE_TABLE_MAPS, KEY_LAST + "<=" + lastEl, null);
				} finally {
					result.close();
				}
				dbIns.execSQL("vacuum");
			} catch (Exception ex) {
				String m = ex.getMessage();
				if (m == null) {
					m = "";
				}
				Log.e("oruxmaps-->", m);
			}
		}
		return del;
	}

	/**
	 * Only stages the bytes and returns true, or returns false when the cache directory is absent;
	 * the database write happens later on the mover thread.
	 */
	public boolean insertTile(int s, int x, int y, int z, long last, byte[] img) throws Exception {
		long st = System.currentTimeMillis();
		boolean res = false;
		if (cache == null) {
			cache = new File(AppStatus.getInstance().sdcard + "/tinytab/.cache/");
			if (!cache.exists()) {
				cache = null;
			}
		}
		if (cache != null && cache.exists()) {
			// Shared with getImagen and the mover, so a staging file is never read while it is
			// half written or being deleted.
			synchronized (DATABASE_TABLE_MAPS) {
				File dst = new File(cache, s + "_" + x + "_" + y + "_" + z);
				FileOutputStream out = new FileOutputStream(dst);
				try {
					out.write(img);
					out.flush();
				} finally {
					out.close();
				}
			}
			// Wakes the mover; if it is mid-pass, the pending interrupt makes its next wait()
			// throw at once, so the new file is still moved.
			insertador.interrupt();
			res = true;
		}
		return res;
	}

	/**
	 * Deletes rows of source s and zoom z whose x and y lie strictly within range of the centre: x
	 * 10 with range 2 matches x 9 to 11. Errors yield 0.
	 */
	public int deleteTiles(int s, int x, int y, int z, int range) {
		int res = 0;
		try {
			if (dbIns != null) {
				res = dbIns.delete(DATABASE_TABLE_MAPS, KEY_IDS + "=" + s + " AND " + KEY_IDX + "<" + (x + range)
						+ " AND " + KEY_IDX + ">" + (x - range) + " AND " + KEY_IDY + "<" + (y + range) + " AND "
						+ KEY_IDY + ">" + (y - range) + " AND " + KEY_IDZ + "=" + z, null);
			}
		} catch (Exception ex) {
		}
		return res;
	}

	private boolean insertTile(SQLiteDatabase dbi, int s, int x, int y, int z, long last, byte[] img) throws Exception {
		long st = System.currentTimeMillis();
		boolean res = false;
		if (dbi != null) {
			ContentValues task = new ContentValues();
			task.put(KEY_IDS, s);
			task.put(KEY_IDX, x);
			task.put(KEY_IDY, y);
			task.put(KEY_IDZ, z);
			task.put(KEY_LAST, last);
			task.put(KEY_IMAGE, img);
			// A duplicate key or other insert error throws here instead of returning -1.
			res = dbi.insertOrThrow(DATABASE_TABLE_MAPS, null, task) > -1;
		}
		return res;
	}

	/**
	 * Returns the decoded staging file if present, else the first db row for the key, else null;
	 * read and query errors are swallowed.
	 */
	public Bitmap getImagen(int s, int x, int y, int z) {
		long t = System.currentTimeMillis();
		Bitmap bmp = null;
		byte[] bm = null;
		File f = null;
		if (cache == null) {
			cache = new File(AppStatus.getInstance().sdcard + "/tinytab/.cache/");
			if (!cache.exists()) {
				cache = null;
			}
		}
		if (cache != null && cache.exists()) {
			// intenta primero recuperarlo del cache de disco
			synchronized (DATABASE_TABLE_MAPS) {
				f = new File(cache, s + "_" + x + "_" + y + "_" + z);
				if (f.exists()) {
					try {
						FileInputStream inputStream = new FileInputStream(f);

						// Loops because read may return fewer bytes than asked; the buffer is
						// sized from the file length.
						bm = new byte[(int) f.length()];
						int offset = 0;
						int numRead = 0;
						while (offset < bm.length && (numRead = inputStream.read(bm, offset, bm.length - offset)) >= 0) {
							offset += numRead;
						}
						inputStream.close();
					} catch (Exception e) {
						bm = null;
					}
				}
			}
			if (bm != null) {
				try {
					bmp = BitmapFactory.decodeByteArray(bm, 0, bm.length);
					return bmp;
				} catch (Exception ex) {
					bm = null;
				}

			}
		}
		if (db != null) {
			StringBuilder sb = new StringBuilder(64);
			sb.append(KEY_S).append(s).append(KEY_X).append(x).append(KEY_Y).append(y).append(KEY_Z).append(z);
			try {
				Cursor result = db.query(DATABASE_TABLE_MAPS, consultaXYZS, sb.toString(), null, null, null, null);
				int cont = result.getCount();
				// asumimos solo un resultado
				if (cont > 0) {
					result.moveToNext();
					bm = result.getBlob(0);
					bmp = BitmapFactory.decodeByteArray(bm, 0, bm.length);
				}
				result.close();
			} catch (Exception e) {
			}
		}
		return bmp;
	}

	public byte[] getImagenByte(int s, int x, int y, int z) {
		byte[] bm = null;
		if (db != null) {
			StringBuilder sb = new StringBuilder(64);
			sb.append(KEY_S).append(s).append(KEY_X).append(x).append(KEY_Y).append(y).append(KEY_Z).append(z);
			try {
				Cursor result = db.query(DATABASE_TABLE_MAPS, consultaXYZS, sb.toString(), null, null, null, null);
				int cont = result.getCount();
				// asumimos solo un resultado
				if (cont > 0) {
					result.moveToNext();
					bm = result.getBlob(0);
				}
				result.close();
			} catch (Exception ex) {
			}
		}
		return bm;
	}

	private class MyThread extends Thread {
		public boolean stop;

		public MyThread(String string) {
			super(string);
		}

		public synchronized void run() {
			while (true) {
				File cacheDir = checkDir();
				if (cacheDir != null && dbIns != null) {

					File[] files = cacheDir.listFiles();
					boolean movido = true;
					// Passes repeat over a fresh listing while the last pass deleted something, so
					// files staged in the meantime are moved too; names that do not split into
					// four parts are skipped and stay.
					while (movido && files != null && files.length > 0) {
						movido = false;
						for (File f : files) {
							try {
								String[] vals = f.getName().split("_");
								if (vals.length != 4) {
									continue;
								}
								int s = Integer.parseInt(vals[0]);
								int x = Integer.parseInt(vals[1]);
								int y = Integer.parseInt(vals[2]);
								int z = Integer.parseInt(vals[3]);
								// The move time becomes the row's last value, which resetDB uses
								// to drop the oldest tiles first.
								long la = System.currentTimeMillis();
								byte[] b;
								FileInputStream inputStream;
								synchronized (DATABASE_TABLE_MAPS) {
									b = new byte[(int) f.length()];

									inputStream = new FileInputStream(f);
									int offset = 0;
									int numRead = 0;
									while (offset < b.length
											&& (numRead = inputStream.read(b, offset, b.length - offset)) >= 0) {
										offset += numRead;
									}
								}

								try {
									insertTile(dbIns, s, x, y, z, la, b);
								} catch (Exception ex) {

								}
								// The staging file is deleted after the insert attempt, whether or
								// not the insert threw.
								inputStream.close();
								synchronized (DATABASE_TABLE_MAPS) {
									movido |= f.delete();
								}
								if (stop) {
									break;
								}
							} catch (Exception ex) {
								String m = ex.getMessage();
								if (m == null) {
									m = "";
								}
								Log.e("oruxmaps-->", m);
							}
						}
						if (stop) {
							files = null;
						} else {
							files = cacheDir.listFiles();
						}
					}
				}

				// run is synchronized on this thread, so wait() is legal; an interrupt without
				// stop starts another pass, and with stop the thread returns.
				try {
					if (!stop) {
						wait();
					} else {
						return;
					}
				} catch (InterruptedException ex) {
					// Si no se ha marcado stop arranca de nuevo
					if (!stop) {
						continue;
					} else {
						return;
					}
				}
			}
		}
	}

	/**
	 * Flags and interrupts any live mover before starting a new one; the old thread ends once it
	 * sees stop.
	 */
	private void init() {
		if (insertador != null && insertador.isAlive()) {
			insertador.stop = true;
			insertador.interrupt();
		}
		insertador = new MyThread("insertadorDB");
		insertador.start();
	}

	/**
	 * Deletes every dbIns row for source s; errors yield 0.
	 */
	public int deleteCache(int s) {
		int res = 0;
		try {
			if (dbIns != null) {
				res = dbIns.delete(DATABASE_TABLE_MAPS, KEY_IDS + "=" + s, null);
			}
		} catch (Exception ex) {
		}
		return res;
	}

}
