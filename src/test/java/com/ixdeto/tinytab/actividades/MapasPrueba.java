package com.ixdeto.tinytab.actividades;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

/** Helpers shared by the map tests: waiting on the app's threads, finding its buttons, writing map files. */
public class MapasPrueba {

	/**
	 * A new process starts with empty singletons; Robolectric keeps the static fields of the app's classes from one test to
	 * the next, so each test clears them as a fresh process would have them.
	 */
	public static void procesoNuevo() throws Exception {
		for (String c : new String[] { "mapas.MapasManager", "mapas.MapaUrlManager2", "mapas.TrackLogger2", "mapas.TrackLogger",
				"mapas.RutaTracker", "mapas.MapDownloaderOsm$MapDownloaderOsmDirector", "utilidades.MapasDBAdapter",
				"utilidades.MapasImagenCacheDBAdapter", "utilidades.TrackDBAdapter" }) {
			Class<?> k = Class.forName("com.ixdeto.tinytab." + c);
			for (Field f : k.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && (f.getType() == k || f.getType().getEnclosingClass() == k)) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	/**
	 * Starts the app from its launcher for the first time and answers the welcome dialog, after which its start-up check
	 * reads the maps folder into the maps DB; returns the menu once that check is done.
	 */
	public static ActivityMenuPpal arrancaPrimeraVez() throws Exception {
		ActivityMenuPpal menu = org.robolectric.Robolectric.buildActivity(ActivityMenuPpal.class).setup().get();
		((android.app.AlertDialog) ultimoDialogo()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		esperaProgreso();
		return menu;
	}

	/** The intent with which the menu opens a picked offline map. */
	public static int centro(String mapa) throws Exception {
		return centro(abre(mapa), mapa);
	}

	public static android.content.Intent abre(String mapa) {
		return new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), ActivityMap.class)
				.putExtra("fichero_mapa", mapa).putExtra("main_screen", true);
	}

	/**
	 * Starts the map screen with the intent, waits for its map and returns the pixel its MosaicView draws at its
	 * centre once the tile there is loaded; then the screen is closed.
	 */
	public static int centro(android.content.Intent i, String mapa) throws Exception {
		org.robolectric.android.controller.ActivityController<ActivityMap> c = org.robolectric.Robolectric.buildActivity(ActivityMap.class, i).setup().visible();
		ActivityMap m = c.get();
		espera(() -> mapa.equals(m.dameValor(3)));
		View v = m.findViewById(com.ixdeto.tinytab.R.id.mapaview);
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		int[] px = new int[1];
		espera(() -> {
			v.draw(new android.graphics.Canvas(b));
			px[0] = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
			return !gris(px[0]); // the "loading" tile is grey, the maps' tiles are not
		});
		// the screen stays until downloaded tiles have gone from the staging folder into the tile cache
		File staging = new File(android.os.Environment.getExternalStorageDirectory(), "tinytab/.cache");
		espera(() -> staging.list() == null || staging.list().length == 0);
		c.pause().stop().destroy();
		return px[0];
	}

	/** Runs the main looper, its clock going with the real one, until the condition holds (the app's own threads run meanwhile), at most 20 s. */
	public static void espera(BooleanSupplier c) throws Exception {
		long fin = System.currentTimeMillis() + 20000;
		ShadowLooper.idleMainLooper();
		while (!c.getAsBoolean() && System.currentTimeMillis() < fin) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
	}

	/** Waits until no progress dialog of the app is showing. */
	public static void esperaProgreso() throws Exception {
		espera(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	public static Dialog ultimoDialogo() {
		return ShadowDialog.getLatestDialog();
	}

	/** The button showing the given text under v, or null. */
	public static Button boton(View v, String texto) {
		if (v instanceof Button && texto.equals(((Button) v).getText().toString())) return (Button) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = boton(((ViewGroup) v).getChildAt(i), texto);
				if (b != null) return b;
			}
		}
		return null;
	}

	public static boolean gris(int px) {
		return (px >> 16 & 255) == (px >> 8 & 255) && (px >> 8 & 255) == (px & 255);
	}

	/** Colour of tile (x, y): red grows with x, green with y. */
	public static int color(int x, int y) {
		return 0xFF000000 | (40 + x * 100) << 16 | (40 + y * 100) << 8 | 0x80;
	}

	/** The tile (x, y) whose colour is nearest to the pixel, among nx * ny tiles. */
	public static int[] tileDe(int pixel, int nx, int ny) {
		int[] res = null;
		int mejor = Integer.MAX_VALUE;
		for (int x = 0; x < nx; x++) {
			for (int y = 0; y < ny; y++) {
				int c = color(x, y);
				int d = Math.abs((c >> 16 & 255) - (pixel >> 16 & 255)) + Math.abs((c >> 8 & 255) - (pixel >> 8 & 255)) + Math.abs((c & 255) - (pixel & 255));
				if (d < mejor) {
					mejor = d;
					res = new int[] { x, y };
				}
			}
		}
		return res;
	}

	public static byte[] jpeg(int color) {
		Bitmap b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 95, o);
		return o.toByteArray();
	}

	/** The start of a mapsforge binary map header (version 3): magic, header size, version, file size, date, bounding box. */
	public static byte[] mapsforge(int minLat, int minLon, int maxLat, int maxLon) {
		return java.nio.ByteBuffer.allocate(60).put("mapsforge binary OSM".getBytes()).putInt(40).putInt(3).putLong(60).putLong(0)
				.putInt(minLat).putInt(minLon).putInt(maxLat).putInt(maxLon).array();
	}

	public static void escribe(File f, String texto) throws IOException {
		f.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(f)) {
			w.write(texto);
		}
	}

	public static void escribe(File f, byte[] datos) throws IOException {
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(datos);
		}
	}

	/**
	 * One layer of an otrk2.xml calibration: nx * ny tiles of 256 px, corners at north/south latitude and west/east
	 * longitude.
	 */
	public static String capa(String nombre, int nivel, int nx, int ny, String proyeccion, double n, double s, double w, double e) {
		return "<MapCalibration layers=\"false\" layerLevel=\"" + nivel + "\"><MapName><![CDATA[" + nombre + "]]></MapName>"
				+ "<MapChunks xMax=\"" + nx + "\" yMax=\"" + ny + "\" datum=\"WGS84\" projection=\"" + proyeccion
				+ "\" img_height=\"256\" img_width=\"256\" file_name=\"" + nombre + "\" />"
				+ "<MapDimensions height=\"" + ny * 256 + "\" width=\"" + nx * 256 + "\" />"
				+ "<MapBounds minLat=\"" + s + "\" maxLat=\"" + n + "\" minLon=\"" + w + "\" maxLon=\"" + e + "\" />"
				+ "<CalibrationPoints><CalibrationPoint corner=\"TL\" lon=\"" + w + "\" lat=\"" + n + "\" />"
				+ "<CalibrationPoint corner=\"BR\" lon=\"" + e + "\" lat=\"" + s + "\" />"
				+ "<CalibrationPoint corner=\"TR\" lon=\"" + e + "\" lat=\"" + n + "\" />"
				+ "<CalibrationPoint corner=\"BL\" lon=\"" + w + "\" lat=\"" + s + "\" /></CalibrationPoints></MapCalibration>";
	}

	public static String otrk2(String version, String cuerpo) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<OruxTracker versionCode=\"" + version + "\">" + cuerpo + "</OruxTracker>";
	}

	/** A CompeGPS raster map of nx * ny JPEG tiles (one zoom level) with the given map info. */
	public static byte[] rmap(int nx, int ny, String info) {
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(nx * ny * 20000 + info.length() + 1000).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("CompeGPSRasterImage".getBytes()).putInt(10).putInt(0).putInt(0);
		b.putInt(nx * 256).putInt(-ny * 256).putInt(0).putInt(0).putInt(256).putInt(256);
		int info0 = b.position();
		b.putLong(0).putInt(0).putInt(1);
		b.putLong(b.position() + 8);
		b.putInt(nx * 256).putInt(-ny * 256).putInt(nx).putInt(ny);
		int tabla = b.position();
		b.position(tabla + nx * ny * 8);
		for (int y = 0; y < ny; y++)
			for (int x = 0; x < nx; x++) {
				b.putLong(tabla + (y * nx + x) * 8, b.position());
				byte[] j = jpeg(color(x, y));
				b.putInt(7).putInt(j.length).put(j);
			}
		b.putLong(info0, b.position());
		b.putInt(0).putInt(info.length()).put(info.getBytes());
		byte[] res = new byte[b.position()];
		b.rewind();
		b.get(res);
		return res;
	}
}
