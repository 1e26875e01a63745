package com.ixdeto.tinytab.misviews;

import static com.ixdeto.tinytab.actividades.MapasPrueba.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The offline map formats, each opened by the map screen as the menu opens a picked map and drawn by its MosaicView.
 * Every raster map is 3 x 3 tiles of Mercator from 0N to 80N and 0E to 30E: the map opens at its centre, 40N 15E,
 * which Mercator puts on the bottom row (a linear map would put it on the middle one).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MosaicViewTest {
	private static final String MERCATOR = "Mercator";
	private File mapas;

	@Before
	public void inicio() throws Exception {
		procesoNuevo();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mapas = new File(Environment.getExternalStorageDirectory(), "tinytab/mapfiles");
	}

	@Test
	public void offlineFormatsDrawnAtTheirPlace() throws Exception {
		// v2.1: one folder per layer, "<name> <level>/set/<name> <level>_x_y.jpg"
		File capas = new File(mapas, "capas");
		escribe(new File(capas, "capas.otrk2.xml"), otrk2("2.1", "<MapCalibration layers=\"true\" layerLevel=\"0\"><MapName>capas</MapName></MapCalibration>"));
		for (int nivel = 1; nivel <= 2; nivel++) {
			int n = 3 * nivel;
			File dir = new File(capas, "capas 0" + nivel);
			escribe(new File(dir, "capas.otrk2.xml"), otrk2("2.1", capa("capas", nivel, n, n, MERCATOR, 80, 0, 0, 30)));
			for (int x = 0; x < n; x++)
				for (int y = 0; y < n; y++)
					escribe(new File(dir, "set/capas 0" + nivel + "_" + x + "_" + y + ".jpg"), jpeg(color(x, y)));
		}
		// v3.0: layers in one file, tiles in OruxMapsImages.db
		File sqlite = new File(mapas, "sqlite");
		escribe(new File(sqlite, "sqlite.otrk2.xml"), otrk2("3.0", "<MapCalibration layers=\"true\" layerLevel=\"0\"><MapName>sqlite</MapName>"
				+ otrk2("2.1", capa("sqlite", 5, 3, 3, MERCATOR, 80, 0, 0, 30)).substring(39) + "</MapCalibration>"));
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(sqlite, "OruxMapsImages.db"), null);
		db.execSQL("CREATE TABLE tiles (x int, y int, z int, image blob, PRIMARY KEY (x,y,z))");
		for (int x = 0; x < 3; x++)
			for (int y = 0; y < 3; y++) {
				ContentValues cv = new ContentValues();
				cv.put("x", x);
				cv.put("y", y);
				cv.put("z", 5);
				cv.put("image", jpeg(color(x, y)));
				db.insert("tiles", null, cv);
			}
		db.close();
		// CompeGPS .rmap, calibrated on its corners
		escribe(new File(mapas, "compe.rmap"), rmap(3, 3, "Projection,Mercator\r\nDatum=WGS 84\r\nBitmapWidth=768\r\nBitmapHeight=768\r\n<Calibration>\r\n"
				+ "P0=0,0,A,0,80\r\nP1=768,768,A,30,0\r\nP2=768,0,A,30,80\r\nP3=0,768,A,0,0\r\n</Calibration>\r\n"));
		// mapsforge .map: 0N..80N, 0E..30E
		escribe(new File(mapas, "mf.map"), mapsforge(0, 0, 80000000, 30000000));

		arrancaPrimeraVez();
		assertArrayEquals(new int[] { 1, 2 }, tileDe(centro("capas"), 3, 3));
		assertArrayEquals(new int[] { 1, 2 }, tileDe(centro("sqlite"), 3, 3));
		assertArrayEquals(new int[] { 1, 2 }, tileDe(centro("compe"), 3, 3));
		// the stand-in renderer fills a tile inside the map's bounds light (242, 239, 233) and one outside grey (200),
		// both in RGB 565, so the red comes back within a few units
		assertEquals(242, centro("mf") >> 16 & 255, 8);
	}
}
