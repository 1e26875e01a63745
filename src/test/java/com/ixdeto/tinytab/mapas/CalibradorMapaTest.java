package com.ixdeto.tinytab.mapas;

import static com.ixdeto.tinytab.actividades.MapasPrueba.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.ixdeto.tinytab.actividades.AppStatus;
import com.ixdeto.tinytab.geoloc.Translator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Calibrated CompeGPS maps in each projection the maps know, read by the app's start-up check of the maps folder: the
 * map's layer must put each calibration point of the file at its pixel. Three points are solved exactly (MatrixCalc);
 * three points on a line leave the system singular and the map is calibrated from pairs of points instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalibradorMapaTest {
	private static final int[][] PIXELES = { { 100, 120 }, { 650, 200 }, { 300, 700 } };
	private static final int[][] EN_LINEA = { { 100, 100 }, { 400, 400 }, { 700, 700 } };
	/** The points of a north-up scan: 0.0007 degrees of latitude and 0.0009 of longitude a pixel. */
	private static final double[][] LATLON = { { 40.416, -3.81 }, { 40.36, -3.315 }, { 40.01, -3.63 } };

	/** Calibration points: pixel, then either "grid,easting,northing" or "A,lon,lat". */
	private static String info(String proyeccion, String... puntos) {
		StringBuilder sb = new StringBuilder("Projection," + proyeccion + "\r\nDatum=WGS 84\r\nBitmapWidth=768\r\nBitmapHeight=768\r\n<Calibration>\r\n");
		for (int i = 0; i < puntos.length; i++)
			sb.append("P" + i + "=" + puntos[i] + "\r\n");
		return sb.append("</Calibration>\r\n").toString();
	}

	/** Points 10 m a pixel east and south, with easting e and northing n at the image's centre (384, 384). */
	private static String[] rejilla(int[][] px, double e, double n) {
		String[] res = new String[px.length];
		for (int i = 0; i < px.length; i++)
			res[i] = px[i][0] + "," + px[i][1] + ",30T," + (e + 10 * (px[i][0] - 384)) + "," + (n - 10 * (px[i][1] - 384));
		return res;
	}

	private static String[] geo() {
		String[] res = new String[3];
		for (int i = 0; i < 3; i++)
			res[i] = PIXELES[i][0] + "," + PIXELES[i][1] + ",A," + LATLON[i][1] + "," + LATLON[i][0];
		return res;
	}

	@Test
	public void calibrationPointsLandOnTheirPixels() throws Exception {
		procesoNuevo();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File mapas = new File(Environment.getExternalStorageDirectory(), "tinytab/mapfiles");
		// grid maps centred on the projection's origin (or, for UTM, on zone 30's central meridian, 3W)
		escribe(new File(mapas, "utm.rmap"), rmap(3, 3, info("UTM,30,N", rejilla(PIXELES, 500000, 4480000))));
		escribe(new File(mapas, "utmlinea.rmap"), rmap(3, 3, info("UTM,30,N", rejilla(EN_LINEA, 500000, 4480000))));
		// file order: central meridian, origin latitude, false easting, false northing, scale
		escribe(new File(mapas, "tm.rmap"), rmap(3, 3, info("Transversal Mercator,-2,49,400000,-100000,0.9996012717", rejilla(PIXELES, 400000, -100000))));
		// file order: standard parallels 1 and 2, origin latitude, central meridian, false easting, false northing
		escribe(new File(mapas, "lambert.rmap"), rmap(3, 3, info("Lambert 2SP,38,42,40,-3,600000,2200000", rejilla(PIXELES, 600000, 2200000))));
		escribe(new File(mapas, "mercator.rmap"), rmap(3, 3, info("Mercator", geo())));
		escribe(new File(mapas, "latlon.rmap"), rmap(3, 3, info("Lat/Long", geo())));

		arrancaPrimeraVez();
		MapasManager mm = AppStatus.getInstance().mapasOffManager;
		assertEquals(6, mm.mapas().size());
		Object[][] rejillas = { { "utm", 500000, 4480000, Double.NaN, -3.0 }, { "utmlinea", 500000, 4480000, Double.NaN, -3.0 },
				{ "tm", 400000, -100000, 49.0, -2.0 }, { "lambert", 600000, 2200000, 40.0, -3.0 } };
		for (Object[] r : rejillas) {
			Translator t = mm.mapaAqui((String) r[0]).capasMapa[0].traductor;
			for (int[] p : r[0].equals("utmlinea") ? EN_LINEA : PIXELES) {
				double[] ll = t.XYToLatLon(p[0], p[1], new double[2]);
				double[] esperado = { (Integer) r[1] + 10 * (p[0] - 384), (Integer) r[2] - 10 * (p[1] - 384) };
				assertArrayEquals((String) r[0], esperado, t.LatLonToGrid(ll[0], ll[1], new double[2]), 20);
			}
			double[] centro = t.XYToLatLon(384, 384, new double[2]);
			assertEquals((String) r[0], (Double) r[4], centro[1], 2e-4);
			if (!Double.isNaN((Double) r[3])) assertEquals((String) r[0], (Double) r[3], centro[0], 2e-4);
		}
		for (String m : new String[] { "mercator", "latlon" }) {
			Translator t = mm.mapaAqui(m).capasMapa[0].traductor;
			for (int i = 0; i < 3; i++) {
				int[] xy = t.LatLonToXY(LATLON[i][0], LATLON[i][1], new int[2]);
				assertArrayEquals(m, new double[] { PIXELES[i][0], PIXELES[i][1] }, new double[] { xy[0], xy[1] }, 2);
			}
		}
	}

	@Test
	public void utmMapWithoutZoneTakesItFromItsLatLonPoints() throws Exception {
		procesoNuevo();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File mapas = new File(Environment.getExternalStorageDirectory(), "tinytab/mapfiles");
		escribe(new File(mapas, "utmsinzona.rmap"), rmap(3, 3, info("UTM,,N", geo())));

		arrancaPrimeraVez();
		Translator t = AppStatus.getInstance().mapasOffManager.mapaAqui("utmsinzona").capasMapa[0].traductor;
		for (int i = 0; i < 3; i++) {
			int[] xy = t.LatLonToXY(LATLON[i][0], LATLON[i][1], new int[2]);
			assertArrayEquals(new double[] { PIXELES[i][0], PIXELES[i][1] }, new double[] { xy[0], xy[1] }, 2);
		}
	}
}
