/*
 * Builds an offline map package: a directory holding an XML calibration file and a SQLite database
 * of tile images keyed by x, y and z. beginDown creates the directory and calibration file (unless
 * continuing), opens the database and hands one batch of tiles to the map's downloader before
 * returning. The downloader then passes tiles back through callMe(Tile), which stores each image
 * and reports OK or FAIL to the caller's CallMe. close restores the downloader's saved cache size,
 * drops pending requests and closes the database. The synchronized methods share the db field,
 * which is null before open and after close.
 */
package com.ixdeto.tinytab.utilidades;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.ixdeto.tinytab.actividades.AppStatus;
import com.ixdeto.tinytab.mapas.MapDownloaderInterface;
import com.ixdeto.tinytab.mapas.MapaRaiz;
import com.ixdeto.tinytab.mapas.Tile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class MapasCreator implements com.ixdeto.tinytab.mapas.interfaces.CallMe {
    /**
     * Same values as the literals that beginDown returns; 0 means the batch was queued.
     */
    public static final int ERROR_DB = 2;
    public static final int ERROR_FILE = 1;
    public static final int ERROR_NADA = 3;
    private static final String DATABASE_FILENAME = "OruxMapsImages.db";
    private static final String DATABASE_TABLE_MAPS = "tiles";
    private static final String INDEX_DDL = "CREATE INDEX IF NOT EXISTS IND on tiles (x,y,z)";
    private static final String KEY_IDX = "x";
    private static final String KEY_IDY = "y";
    private static final String KEY_IDZ = "z";
    private static final String KEY_IMAGE = "image";
    /**
     * Fragments of the WHERE clause for existe; for x=3, y=5, z=12 the clause reads x=3 AND y=5
     * AND z=12.
     */
    private static final String KEY_X = "x=";
    private static final String KEY_Y = " AND y=";
    private static final String KEY_Z = " AND z=";
    protected static final String ORUXMAPS_EXT = ".otrk2.xml";
    private static final String TABLE_TILES_DDL = "CREATE TABLE IF NOT EXISTS tiles (x int, y int, z int, image blob, PRIMARY KEY (x,y,z))";
    protected static final int TILE_SIZE = 256;
    private static final String TAG = "oruxmaps--" + MapasCreator.class.getSimpleName() + "-->";
    /**
     * existe only counts matching rows, so the query reads a single column.
     */
    private static final String[] consultaXYZS2 = new String[]{KEY_IDX};
    /**
     * The downloader's cache size, saved in beginDown before it is set to 0 and restored in close
     * or when open fails.
     */
    private int cacheSize;
    private CallMe callMe;
    private SQLiteDatabase db;
    private String mapName;
    private MapaRaiz mr;
    private String path;
    protected String calVersionCode = "3.0";
    /**
     * Holds one calibration block per TileDown, which writeMainOtrk2File places inside the root
     * calibration.
     */
    private StringBuilder otrk2MapsContent = new StringBuilder();
    private AppStatus status = AppStatus.getInstance();


    /**
     * One inclusive tile rectangle on the layer at index capa of mr.capasMapa; xMin=10 and xMax=12
     * covers 3 columns.
     */
    public static class TileDown {
        public MapaRaiz mr;
        public int capa;
        public int xMax;
        public int xMin;
        public int yMax;
        public int yMin;

        public TileDown(MapaRaiz mr, int capas, int xMin, int yMin, int xMax, int yMax) {
            this.mr = mr;
            this.capa = capas;
            this.xMax = xMax;
            this.xMin = xMin;
            this.yMax = yMax;
            this.yMin = yMin;
        }
    }
    /**
     * Downloader errors are only logged, so the database is still closed. With db set to null,
     * existe returns false and callMe(Tile) reports FAIL, because the insert throws and the error
     * is caught. If beginDown never received a non-empty list, mr is null and only the logged
     * downloader branch runs.
     */
    public synchronized void close() {
        try {
            this.mr.getDownloader().setCacheSize(this.cacheSize);
            this.mr.getDownloader().eliminaPendientes();
            this.mr.getDownloader().closeSource();
            this.mr.getDownloader().setCallme(null);
        } catch (Exception e) {
            Log.e(TAG, "cerrando downloader");
        }
        if (this.db != null) {
            try {
                this.db.close();
            } catch (Exception e2) {
                Log.e(TAG, "cerrando DB");
            }
            this.db = null;
        }
    }
    /**
     * Deletes the calibration file, the database and its journal, then the directory. Deleting the
     * directory succeeds only if no other files remain in it.
     */
    public void deleteBD() {
        try {
            File f = new File(this.path, this.mapName + ORUXMAPS_EXT);
            if (f.exists()) {
                f.delete();
            }
            f = new File(this.path, DATABASE_FILENAME);
            if (f.exists()) {
                f.delete();
            }
            f = new File(this.path, "OruxMapsImages.db-journal");
            if (f.exists()) {
                f.delete();
            }
            f = new File(this.path);
            if (f.exists()) {
                f.delete();
            }
        } catch (Exception e) {
            Log.e(TAG, "borrando ficheros");
        }
    }

    /**
     * Returns 0 once the download is queued, 1 (ERROR_FILE) when the directory or calibration file cannot be created,
     * 2 (ERROR_DB) when the database cannot be opened and 3 (ERROR_NADA) for an empty list. With
     * continuar false the directory must not already exist, because mkdir fails on an existing
     * one.
     */
    public int beginDown(ArrayList<TileDown> mapas, String ruta, String nombreMapa, CallMe llamame, boolean continuar) {
        System.gc();
        this.callMe = llamame;
        this.mapName = nombreMapa;
        this.path = ruta;
        this.otrk2MapsContent = new StringBuilder();
        if (mapas.size() > 0) {
            // The downloader and layers of the first entry's map are used for every entry; each
            // t.mr is ignored below.
            this.mr = mapas.get(0).mr;
            File path = new File(ruta);
            if (!continuar) {
                // mkdir creates only the last path level and fails if it already exists, which
                // gives error 1.
                if (!path.mkdir()) {
                    return 1;
                }
                Iterator<TileDown> itOtrk2 = mapas.iterator();
                while (itOtrk2.hasNext()) {
                    this.otrk2MapsContent.append(prepareOtrk2File(itOtrk2.next()));
                }
                writeMainOtrk2File(nombreMapa);
                // writeMainOtrk2File deletes the file after an IOException, so a missing file
                // marks a failed write.
                if (!new File(ruta, nombreMapa + ORUXMAPS_EXT).exists()) {
                    return 1;
                }
            }
            MapDownloaderInterface md = this.mr.getDownloader();
            md.openSource(this.status.directorioMapas);
            this.cacheSize = md.getCacheSize();
            md.setCacheSize(0);
            try {
                // open joins path and file name without a separator, so the database lands inside
                // the directory only when ruta ends with one.
                open();
            } catch (Exception e) {
                md.setCacheSize(this.cacheSize);
                return 2;
            }
            ArrayList<Tile> paquete = new ArrayList<>();
            Iterator<MapasCreator.TileDown> itMapas = mapas.iterator();
            while (itMapas.hasNext()) {
                MapasCreator.TileDown t = itMapas.next();
                // Both bounds are inclusive: xMin=4, xMax=6, yMin=0, yMax=1 gives 3×2=6 tiles.
                for (int i = t.xMin; i <= t.xMax; i++) {
                    for (int j = t.yMin; j <= t.yMax; j++) {

                        // tiles are stored relative to the layer's top-left tile
                        if (continuar && existe(i - t.xMin, j - t.yMin, this.mr.capasMapa[t.capa].nivelCapa)) {
                            // Tiles already in the database count as finished at once and are not
                            // queued again.
                            this.callMe.descargada(CallMe.RESULTADO.OK);
                        } else {
                            // xMin and yMin travel with the tile as its source offsets, which
                            // callMe(Tile) subtracts before storing.
                            Tile tile = new Tile(this.mr.capasMapa[t.capa], i, j, this.mr.capasMapa[t.capa].nivelCapa, t.xMin, t.yMin);
                            paquete.add(tile);
                        }

                    }
                }
            }

            // Returns before any tile arrives; results come back through callMe(Tile), with this
            // object as the callback.
            md.getImageByteAsync(paquete, this);
            return 0;
        }
        return 3;
    }

    /**
     * True when at least one row matches; false when the database is not open or the query throws.
     */
    public synchronized boolean existe(int x, int y, int z) {
        boolean b = false;
        Cursor result = null;
        if (this.db != null) {
            StringBuilder sb = new StringBuilder(64);
            sb.append(KEY_X).append(x).append(" AND y=").append(y).append(" AND z=").append(z);
            try {
                result = this.db.query(DATABASE_TABLE_MAPS, consultaXYZS2, sb.toString(), null, null, null, null);
                int i = result.getCount();
                if (i > 0) {
                    b = true;
                }
            } catch (Exception e) {
                Log.e(TAG, "comprobando existencia");
            } finally {
                if (result != null) {
                    result.close();
                }
            }
        }
        return b;
    }

    @Override
    public synchronized void callMe(Tile tile) {
        if(tile != null) {
        if (tile.imageBytes != null && tile.imageBytes.length > 0) {
            try {
                ContentValues nuevoTest = new ContentValues();
                nuevoTest.put("x", Integer.valueOf(tile.x - tile.xSource));
                nuevoTest.put("y", Integer.valueOf(tile.y - tile.ySource));
                nuevoTest.put("z", Integer.valueOf(tile.z));
                nuevoTest.put(KEY_IMAGE, tile.imageBytes);
                this.db.insertOrThrow(DATABASE_TABLE_MAPS, null, nuevoTest);
                this.callMe.descargada(CallMe.RESULTADO.OK);
            } catch (Throwable th) {
                this.callMe.descargada(CallMe.RESULTADO.FAIL);
            }
        } else {

            this.callMe.descargada(CallMe.RESULTADO.FAIL);
        }
        // Drops the tile's image references after it has been stored or rejected.
        tile.imageBytes = null;
        tile.s = null;
        tile.image = null;

    }else
        {
            this.callMe.descargada(CallMe.RESULTADO.FAIL);
        }
    }

    /**
     * Both statements use IF NOT EXISTS, so reopening an existing database when continuing keeps
     * its stored tiles. On failure db is left null and a new SQLiteException is thrown without the
     * original message.
     */
    public synchronized void open() throws SQLiteException {
        try {
            this.db = SQLiteDatabase.openOrCreateDatabase(this.path + DATABASE_FILENAME, null);
            this.db.execSQL(TABLE_TILES_DDL);
            this.db.execSQL(INDEX_DDL);
        } catch (SQLiteException e) {
            this.db = null;
            throw new SQLiteException();
        }
    }

    /**
     * Wraps the per-layer blocks in a root calibration with layers="true". The map name goes
     * unescaped inside CDATA.
     */
    private void writeMainOtrk2File(String mapName) {
        FileOutputStream otrk2FileStream = null;
        File otrk2 = new File(this.path, mapName + ORUXMAPS_EXT);
        try {
            otrk2FileStream = new FileOutputStream(otrk2);
            OutputStreamWriter writer = new OutputStreamWriter(otrk2FileStream, "UTF8");
            writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            writer.append("<OruxTracker xmlns=\"http://oruxtracker.com/app/res/calibration\"\n versionCode=\"" + this.calVersionCode + "\">\n");
            writer.append("<MapCalibration layers=\"true\" layerLevel=\"0\">\n");
            writer.append("<MapName><![CDATA[" + mapName + "]]></MapName>\n");
            writer.append(this.otrk2MapsContent.toString());
            writer.append("</MapCalibration>\n");
            writer.append("</OruxTracker>\n");
            writer.flush();
            if (otrk2FileStream != null) {
                try {
                    otrk2FileStream.close();
                } catch (IOException e) {
                }
            }
        } catch (IOException e2) {
            if (otrk2FileStream != null) {
                try {
                    otrk2FileStream.close();
                } catch (IOException e3) {
                }
            }
            otrk2.delete();
        } catch (Throwable th) {
            // Closes the stream on any other error and then rethrows it. On an IOException the
            // partial file is deleted, so the caller sees that it is missing.
            if (otrk2FileStream != null) {
                try {
                    otrk2FileStream.close();
                } catch (IOException e4) {
                }
            }
            throw th;
        }
    }

    /**
     * Converts two pixel points through the layer's traductor: the top-left corner (xMin*256,
     * yMin*256) and the corner just past the bottom-right tile ((xMax+1)*256, (yMax+1)*256).
     * latlon[0] holds latitude and latlon[1] longitude, so the first point gives the maximum
     * latitude and minimum longitude.
     */
    protected String prepareOtrk2File(TileDown mp) {
        double longitudeMin;
        double latitudeMin;
        double[] latlon = new double[]{0.0d, 0.0d};
        StringBuilder mapWriter = new StringBuilder();
        mp.mr.capasMapa[mp.capa].traductor.XYToLatLon(mp.xMin * 256, mp.yMin * 256, latlon);
        longitudeMin = latlon[1];
        double latitudeMax = latlon[0];
        mp.mr.capasMapa[mp.capa].traductor.XYToLatLon((mp.xMax + 1) * 256, (mp.yMax + 1) * 256, latlon);
        double longitudeMax = latlon[1];
        latitudeMin = latlon[0];
        mapWriter.append("<OruxTracker  versionCode=\"2.1\">\n");
        mapWriter.append("<MapCalibration layers=\"false\" layerLevel=\"" + mp.mr.capasMapa[mp.capa].nivelCapa + "\">\n");
        mapWriter.append("<MapName><![CDATA[" + this.mapName + "]]></MapName>\n");
        // The file_name attribute needs XML escaping; the MapName elements use the raw name inside
        // CDATA.
        String mapFileName = this.mapName;
        // & is replaced first so the entities added by later replacements are not escaped again.
        mapFileName = mapFileName.replace("&", "&amp;");
        mapFileName = mapFileName.replace("<", "&lt;");
        mapFileName = mapFileName.replace(">", "&gt;");
        mapFileName = mapFileName.replace("\"", "&quot;");
        mapFileName = mapFileName.replace("'", "&apos;");
        // xMin=10 and xMax=12 gives width 768. The ceiling division below gives (768+255)/256 = 3,
        // which is the tile count because the width is always a multiple of 256.
        int mapWidth = ((mp.xMax - mp.xMin) + 1) * 256;
        int mapHeight = ((mp.yMax - mp.yMin) + 1) * 256;
        int numXimg = ((mapWidth + 256) - 1) / 256;
        int numYimg = ((mapHeight + 256) - 1) / 256;
        mapWriter.append(new StringBuilder("<MapChunks xMax=\"").append(numXimg).append("\" yMax=\"").append(numYimg).append("\" datum=\"").append("WGS84").append("\" projection=\"").append("Mercator").append("\" img_height=\"").append(256).append("\" img_width=\"").append(256).append("\" file_name=\"").append(mapFileName).append("\" />\n").toString());
        mapWriter.append(new StringBuilder("<MapDimensions height=\"").append(mapHeight).append("\" width=\"").append(mapWidth).append("\" />\n").toString());
        mapWriter.append(new StringBuilder("<MapBounds minLat=\"").append(latitudeMin).append("\" maxLat=\"").append(latitudeMax).append("\" minLon=\"").append(longitudeMin).append("\" maxLon=\"").append(longitudeMax).append("\" />\n").toString());
        mapWriter.append("<CalibrationPoints>\n");
        // Locale.ENGLISH keeps a decimal point in the six-decimal coordinates on any device
        // locale.
        String cb = "<CalibrationPoint corner=\"%s\" lon=\"%2.6f\" lat=\"%2.6f\" />\n";
        // All four corners are built from the two converted points, for example TL pairs the
        // minimum longitude with the maximum latitude.
        mapWriter.append(String.format(Locale.ENGLISH, cb, new Object[]{"TL", Double.valueOf(longitudeMin), Double.valueOf(latitudeMax)}));
        mapWriter.append(String.format(Locale.ENGLISH, cb, new Object[]{"BR", Double.valueOf(longitudeMax), Double.valueOf(latitudeMin)}));
        mapWriter.append(String.format(Locale.ENGLISH, cb, new Object[]{"TR", Double.valueOf(longitudeMax), Double.valueOf(latitudeMax)}));
        mapWriter.append(String.format(Locale.ENGLISH, cb, new Object[]{"BL", Double.valueOf(longitudeMin), Double.valueOf(latitudeMin)}));
        mapWriter.append("</CalibrationPoints>\n");
        mapWriter.append("</MapCalibration>\n");
        mapWriter.append("</OruxTracker>\n");
        return mapWriter.toString();
    }
    /**
     * Receives one OK or FAIL result each time a tile is stored, rejected or found already
     * present.
     */
    public static abstract class CallMe {
        public enum RESULTADO { OK,FAIL};
        public abstract void descargada(RESULTADO status);

    }
}
