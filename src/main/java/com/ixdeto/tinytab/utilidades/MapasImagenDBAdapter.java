/*
 * Reads map tiles, addressed by x, y and z, from a read-only SQLite file named OruxMapsImages.db
 * under the given path. open must succeed before existe or getImagen can find anything; until
 * then, and after close, both report no tile.
 */
package com.ixdeto.tinytab.utilidades;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class MapasImagenDBAdapter {

    private static final String DATABASE_NAME = "OruxMapsImages.db";
    private static final String DATABASE_TABLE_MAPS = "tiles";
    private static final String KEY_X = "x=";
    private static final String KEY_Y = " AND y=";
    private static final String KEY_Z = " AND z=";


    private SQLiteDatabase db;
    private static final String[] consultaXYZS = {"image"};
    private static final String[] consultaXYZS2 = {"x"};
    private String path;

    public MapasImagenDBAdapter(String path) {
        this.path = path;
    }

    /**
     * Closes and forgets the connection, ignoring close errors; a second call does nothing.
     */
    public void close() {
        if (db != null) {
            try {
                db.close();
            } catch (SQLiteException ex) {
            }
            db = null;
        }
    }


    /**
     * Throws SQLiteException if the file cannot be opened, and in that case db keeps its previous
     * value.
     */
    public void open() throws SQLiteException {
        db = SQLiteDatabase.openDatabase(path + DATABASE_NAME, null, SQLiteDatabase.OPEN_READONLY
        );

    }

    /**
     * Tests presence by selecting only the x column for the key; any query error counts as absent,
     * and the cursor is closed in finally.
     */
    public boolean existe(int x, int y, int z) {
        boolean res = false;
        if (db != null) {
            StringBuilder sb = new StringBuilder(64);
            sb.append(KEY_X).append(x).append(KEY_Y).append(y).append(KEY_Z).append(z);
            Cursor result = null;
            try {
                result = db.query(DATABASE_TABLE_MAPS, consultaXYZS2, sb.toString(), null, null, null, null);
                int cont = result.getCount();
                // asumimos solo un resultado
                if (cont > 0) {
                    res = true;
                }
            } catch (Exception e) {
            } finally {
                if (result != null) {
                    try {
                        result.close();
                    } catch (Exception ex1) {
                    }
                }
            }
        }
        return res;
    }

    /**
     * Decodes the first matching image blob; returns null when no row matches or when the query or
     * the decode fails.
     */
    public Bitmap getImagen(int x, int y, int z) {
        Bitmap bmp = null;
        if (db != null) {
            StringBuilder sb = new StringBuilder(64);
            sb.append(KEY_X).append(x).append(KEY_Y).append(y).append(KEY_Z).append(z);
            Cursor result = null;
            try {
                result = db.query(DATABASE_TABLE_MAPS, consultaXYZS, sb.toString(), null, null, null, null);
                int cont = result.getCount();
                // asumimos solo un resultado
                if (cont > 0) {
                    result.moveToNext();
                    byte[] bm = result.getBlob(0);
                    bmp = BitmapFactory.decodeByteArray(bm, 0, bm.length);
                }
            } catch (Exception ex) {
            } finally {
                if (result != null) {
                    try {
                        result.close();
                    } catch (Exception ex1) {
                    }
                }
            }
        }
        return bmp;
    }

}
