/*
 * Drives ActivityMapDownloader as the map creator starts it. It checks the tile count and size
 * estimate, the refusals, a finished download stored in the map folder's tile database, resuming
 * after tiles are lost, and deleting a cancelled download. It also checks that error replies are
 * not stored as tiles and that WMS requests are well formed. Each test starts from a fresh process
 * state and a first run with external storage mounted. The download tests run a WebStandIn server
 * and stop it in finally. A download counts as finished when the latest dialog's message starts
 * with "Download finished".
 */
package com.ixdeto.tinytab.actividades;

import static com.ixdeto.tinytab.actividades.MapasPrueba.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.stubs.WebStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The map creator's downloader for the online map OpenStreetMap, over the area 40.69N..40.54N, 3.92W..3.72W: at zoom 12
 * that is tiles x 2003..2005, y 1540..1542 (9 tiles), at zoom 13 36 tiles, at zoom 18 21168 tiles (423 MB).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityMapDownloaderTest {
	private File mapas;

	@Before
	public void inicio() throws Exception {
		// Resets the app's state held in static fields, then mounts storage before the first run,
		// which needs it.
		procesoNuevo();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		arrancaPrimeraVez();
		mapas = new File(Environment.getExternalStorageDirectory(), "tinytab/mapfiles");
	}

	/** The downloader as the map screen's map creator starts it, with the two corners picked on the map. */
	private ActivityMapDownloader descargador() {
		return descargador("OpenStreetMap");
	}

	private ActivityMapDownloader descargador(String mapa) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityMapDownloader.class).putExtra("mapa", mapa)
				.putExtra("lat0", 40.69).putExtra("lon0", -3.92).putExtra("lat1", 40.54).putExtra("lon1", -3.72);
		return Robolectric.buildActivity(ActivityMapDownloader.class, i).setup().visible().get();
	}

	/**
	 * Taps the zoom buttons by their labels, names the map, then presses Download; the name must
	 * be set before that press.
	 */
	private static void descarga(ActivityMapDownloader d, String nombre, String... niveles) {
		View v = d.getWindow().getDecorView();
		for (String n : niveles)
			boton(v, n).performClick();
		((EditText) d.findViewById(R.id.Et_map_name)).setText(nombre);
		d.findViewById(R.id.Bt_download).performClick();
	}

	/**
	 * Counts the rows of the tiles table that match the where clause. The database is opened
	 * read-only, and the cursor and database are closed even if the query fails; the clause goes
	 * into the SQL as it stands.
	 */
	private static int filas(File db, String where) {
		SQLiteDatabase s = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (android.database.Cursor c = s.rawQuery("SELECT count(*) FROM tiles WHERE " + where, null)) {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			s.close();
		}
	}

	/**
	 * Any other newest dialog, or one without a message, gives false.
	 */
	private static boolean terminada() {
		return ultimoDialogo() instanceof AlertDialog && shadowOf((AlertDialog) ultimoDialogo()).getMessage() != null
				&& shadowOf((AlertDialog) ultimoDialogo()).getMessage().toString().startsWith("Download finished");
	}

	@Test
	public void countsAndRefusals() throws Exception {
		ActivityMapDownloader d = descargador();
		View v = d.getWindow().getDecorView();
		boton(v, "12").performClick();
		boton(v, "13").performClick();
		// Zoom 12 gives 9 tiles and zoom 13 gives 36, 45 in all; 0.9 MB is about 0.02 MB a tile,
		// the same rate as 21168 tiles for 423 MB.
		assertEquals(d.getString(R.string.tiles) + " 45", ((TextView) d.findViewById(R.id.Tv_tiles)).getText().toString());
		assertEquals(d.getString(R.string.mb) + " 0.9", ((TextView) d.findViewById(R.id.Tv_mb)).getText().toString());
		d.findViewById(R.id.Bt_download).performClick();
		assertEquals(d.getString(R.string.error_name), ShadowToast.getTextOfLatestToast());
		((EditText) d.findViewById(R.id.Et_map_name)).setText("world");
		d.findViewById(R.id.Bt_download).performClick();
		assertEquals(d.getString(R.string.error_file), ShadowToast.getTextOfLatestToast());
		boton(v, "18").performClick();
		((EditText) d.findViewById(R.id.Et_map_name)).setText("grande");
		d.findViewById(R.id.Bt_download).performClick();
		// Zoom 18 adds 21168 tiles, about 423 MB, which is refused with error_mb before any folder
		// is made.
		assertEquals(d.getString(R.string.error_mb), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(mapas, "grande").exists());
	}

	@Test
	public void downloadOpensOfflineResumesAndDeletes() throws Exception {
		WebStandIn web = new WebStandIn();
		web.start();
		try {
			ActivityMapDownloader d = descargador();
			descarga(d, "bajada", "12");
			espera(ActivityMapDownloaderTest::terminada);
			File bd = new File(mapas, "bajada/OruxMapsImages.db");
			assertTrue(new File(mapas, "bajada/bajada.otrk2.xml").isFile());
			assertEquals(9, filas(bd, "z=12"));
			// Back returns newMap true in the screen's result.
			d.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(shadowOf(d).getResultIntent().getBooleanExtra("newMap", false));

			// the app's start-up check finds the new map; opened offline, its centre shows the stand-in's tile 12/2004/1541
			Robolectric.buildActivity(ActivityMenuPpal.class).setup();
			esperaProgreso();
			int px = centro("bajada");
			// The expected colour has hue (x*31 + y*17 + z*7) mod 360 for tile 12/2004/1541: 62124
			// + 26197 + 84 = 88405, which leaves 205, at saturation 0.25 and brightness 0.95.
			int esperado = java.awt.Color.HSBtoRGB(((2004 * 31 + 1541 * 17 + 12 * 7) % 360) / 360f, 0.25f, 0.95f);
			// Compares blue, green and red one byte at a time, each within 8, and leaves alpha
			// out.
			for (int s = 0; s < 24; s += 8)
				assertEquals(esperado >> s & 255, px >> s & 255, 8);

			// resume: three tiles lost are fetched again, the same tiles
			SQLiteDatabase s = SQLiteDatabase.openDatabase(bd.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
			// Stored x and y count from the area's first tile, so x=1 is the middle column, tile
			// 2004, which holds three of the nine tiles.
			s.delete("tiles", "x=1", null);
			s.close();
			ActivityMapDownloader d2 = descargador();
			d2.findViewById(R.id.Bt_resume).performClick();
			// Resume asks the map selector for a map. The selector is built from that intent,
			// "bajada" is tapped, and its result is handed back to the downloader.
			Intent si = shadowOf(d2).getNextStartedActivityForResult().intent;
			ActivityMapSelector sel = Robolectric.buildActivity(ActivityMapSelector.class, si).setup().get();
			boton(sel.getTabHost().getCurrentView(), "bajada").performClick();
			shadowOf(d2).receiveResult(si, shadowOf((android.app.Activity) sel).getResultCode(), shadowOf((android.app.Activity) sel).getResultIntent());
			espera(ActivityMapDownloaderTest::terminada);
			// Nine rows again: the three lost tiles are back, and none of the others is
			// duplicated.
			assertEquals(9, filas(bd, "z=12"));
			s = SQLiteDatabase.openDatabase(bd.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			try (android.database.Cursor c = s.rawQuery("SELECT image FROM tiles WHERE x=1 AND y=1 AND z=12", null)) {
				c.moveToFirst();
				byte[] img = c.getBlob(0);
				// The middle tile is 2004/1541 again; ORing with 0xFF000000 adds the opaque alpha
				// that getPixel returns.
				assertEquals(esperado | 0xFF000000, BitmapFactory.decodeByteArray(img, 0, img.length).getPixel(128, 128));
			} finally {
				s.close();
			}

			// a cancelled download can be deleted
			ActivityMapDownloader d3 = descargador();
			descarga(d3, "parcial", "13");
			((AlertDialog) ultimoDialogo()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// After the positive button on the dialog shown while downloading, the test waits for
			// a dialog that also has a negative button; that dialog's positive button must then
			// remove the map folder.
			espera(() -> ultimoDialogo() != null && ultimoDialogo().isShowing() && ultimoDialogo() instanceof AlertDialog
					&& ((AlertDialog) ultimoDialogo()).getButton(AlertDialog.BUTTON_NEGATIVE) != null);
			((AlertDialog) ultimoDialogo()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			espera(() -> !new File(mapas, "parcial").exists());
			assertFalse(new File(mapas, "parcial").exists());
		} finally {
			web.stop();
		}
	}

	@Test
	public void errorAnswersAreNotStoredAsTiles() throws Exception {
		// a user source whose tiles the server doesn't have: every tile gets a 404 with a text body
		File fuentes = new File(mapas, "onlinemapsources.xml");
		String xml = new String(java.nio.file.Files.readAllBytes(fuentes.toPath()), "UTF-8");
		// Appends a source named Rota, uid 9, before the closing tag of the sources file.
		escribe(fuentes, xml.replace("</onlinemapsources>", "<onlinemapsource uid=\"9\"><name>Rota</name><url>http://tile.openstreetmap.org/{$z}/{$x}/{$y}.jpg</url>"
				+ "<projection>MERCATORESFERICA</projection><minzoom>0</minzoom><maxzoom>18</maxzoom></onlinemapsource></onlinemapsources>"));
		ActivityMenuPpal menu = Robolectric.buildActivity(ActivityMenuPpal.class).setup().get();
		esperaProgreso();
		menu.findViewById(R.id.abrir_google).performClick();
		Intent si = shadowOf(menu).getNextStartedActivityForResult().intent;
		// Refresh is pressed so the sources file is read again before the downloader looks Rota up
		// by name.
		boton(Robolectric.buildActivity(ActivityMapSelector.class, si).setup().get().getTabHost().getCurrentView(), "Refresh").performClick();
		WebStandIn web = new WebStandIn();
		web.start();
		try {
			ActivityMapDownloader d = descargador("Rota");
			descarga(d, "rota", "12");
			String borrar = d.getString(R.string.confirma_borrado);
			// Waits for either outcome, the finished message or the delete confirmation, so the
			// assertions below can tell which one came.
			espera(() -> terminada() || ultimoDialogo() instanceof AlertDialog && shadowOf((AlertDialog) ultimoDialogo()).getMessage() != null
					&& shadowOf((AlertDialog) ultimoDialogo()).getMessage().toString().contains(borrar));
			assertFalse(terminada());
			// The clause "1" counts every row, so no error reply was stored as a tile.
			assertEquals(0, filas(new File(mapas, "rota/OruxMapsImages.db"), "1"));
		} finally {
			web.stop();
		}
	}

	@Test
	public void wmsDownloadSendsWellFormedGetMaps() throws Exception {
		WebStandIn web = new WebStandIn();
		web.start();
		try {
			descarga(descargador("WMS:OpenStreetMap"), "wms", "12", "13");
			espera(ActivityMapDownloaderTest::terminada);
			// the downloader's threads share the source's URL maker: still one well-formed GetMap per tile
			java.util.List<WebStandIn.Request> r = web.requests();
			// Zooms 12 and 13 give 45 tiles, so 45 requests means one GetMap request per tile.
			assertEquals(45, r.size());
			for (WebStandIn.Request q : r)
				assertTrue(q.toString(), q.path.equals("/wms") && q.fields.get("BBOX").size() == 1 && "image/png".equals(q.field("format")));
			assertEquals(45, filas(new File(mapas, "wms/OruxMapsImages.db"), "1"));
		} finally {
			web.stop();
		}
	}
}
