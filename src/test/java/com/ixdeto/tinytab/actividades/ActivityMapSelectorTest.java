/*
 * Drives the map selector end to end under Robolectric. Each test starts from the main menu,
 * clicks one of its buttons and builds the selector from the intent that click sends. It then
 * works the selector's tab buttons and checks the map managers in AppStatus, toasts, dialogs and
 * the tile cache database. A picked map returns through elegido, which hands the selector's result
 * to the menu and returns the intent the menu starts next. Offline tests write their map files
 * under mapas before the first Refresh, and the online test stops its WebStandIn in a finally
 * block.
 */
package com.ixdeto.tinytab.actividades;

import static com.ixdeto.tinytab.actividades.MapasPrueba.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.misviews.DatumDialog;
import com.ixdeto.tinytab.stubs.WebStandIn;
import com.ixdeto.tinytab.utilidades.MapasImagenCacheDBAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityMapSelectorTest {
	/**
	 * Main menu built in setup; selector() clicks its buttons and elegido() delivers results to
	 * it, so both need it to exist first.
	 */
	private ActivityMenuPpal menu;
	private File mapas;

	@Before
	public void inicio() throws Exception {
		procesoNuevo();
		// Storage is marked mounted before the menu starts, since the map folder below sits in
		// external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		menu = arrancaPrimeraVez();
		// Folder the offline tests write maps into, and where the online source list and the tile
		// cache database are read.
		mapas = new File(Environment.getExternalStorageDirectory(), "tinytab/mapfiles");
	}

	/** Clicks the menu's button and starts the map selector with the intent it sends. */
	private ActivityMapSelector selector(int boton) {
		menu.findViewById(boton).performClick();
		// Throws if the click started no activity for result, so a button that launches without a
		// request code fails here.
		Intent i = shadowOf(menu).getNextStartedActivityForResult().intent;
		// setup() runs the create, start and resume callbacks, and visible() attaches the window
		// so later performClick calls reach the views.
		return Robolectric.buildActivity(ActivityMapSelector.class, i).setup().visible().get();
	}

	/** Hands the selector's result back to the menu and returns the intent with which the menu opens the map. */
	private Intent elegido(ActivityMapSelector sel) {
		// The selector must have finished with result code 99, and the same code is passed on to
		// the menu.
		assertEquals(99, shadowOf((android.app.Activity) sel).getResultCode());
		// The selector's own launch intent serves as the request that receiveResult matches
		// against the menu's pending request.
		shadowOf(menu).receiveResult(sel.getIntent(), 99, shadowOf((android.app.Activity) sel).getResultIntent());
		return shadowOf(menu).getNextStartedActivity();
	}

	@Test
	public void offlineRescanFolderSwitchAndPick() throws Exception {
		File zona = new File(mapas, "zona");
		// A 3×3-tile map whose tiles each get a color from their x and y, so the tile at the
		// opened map's centre can be identified later.
		escribe(new File(zona, "prueba/prueba.otrk2.xml"), otrk2("2.0", capa("prueba", 0, 3, 3, "Mercator", 80, 0, 0, 30)));
		for (int x = 0; x < 3; x++)
			for (int y = 0; y < 3; y++)
				escribe(new File(zona, "prueba/prueba_" + x + "_" + y + ".jpg"), jpeg(color(x, y)));
		escribe(new File(zona, "roto/roto.otrk2.xml"), "no es un mapa");
		escribe(new File(mapas, "mf.map"), mapsforge(10000000, -5000000, 50000000, 20000000));
		escribe(new File(mapas, "malo.map"), "no es un mapa");
		// Its datum name is not one the app knows, so loading it raises the DatumDialog instead of
		// adding the map.
		escribe(new File(mapas, "marte.rmap"), rmap(1, 1, "Projection,Mercator\r\nDatum=Marte 1990\r\nBitmapWidth=256\r\nBitmapHeight=256\r\n<Calibration>\r\n"
				+ "P0=0,0,A,0,10\r\nP1=256,256,A,10,0\r\nP2=256,0,A,10,10\r\nP3=0,256,A,0,0\r\n</Calibration>\r\n"));

		ActivityMapSelector sel = selector(R.id.ver_mapa);
		View tab = sel.getTabHost().getCurrentView();
		boton(tab, "Refresh").performClick();
		esperaProgreso();
		// the unreadable files are listed, a mapsforge map with its bounds is not, and the unknown datum is asked for
		AlertDialog errores = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && !(d instanceof DatumDialog)).reduce((a, b) -> b).get();
		String lista = shadowOf(errores).getMessage().toString();
		assertTrue(lista, lista.contains(new File(zona, "roto").getPath()) && lista.contains("malo.map") && !lista.contains("mf.map"));
		assertArrayEquals(new double[] { 10, 50, -5, 20 }, AppStatus.getInstance().mapasOffManager.mapaAqui("mf").capasMapa[0].limites, 1e-6);
		Dialog datum = ultimoDialogo();
		assertTrue(datum instanceof DatumDialog);
		assertNull(AppStatus.getInstance().mapasOffManager.mapaAqui("marte"));
		datum.findViewById(R.id.Bt_ok).performClick(); // the datum first in the list
		datum.findViewById(R.id.Bt_cancel).performClick(); // closing it reads the maps again
		esperaProgreso();
		assertNotNull(AppStatus.getInstance().mapasOffManager.mapaAqui("marte"));

		// a long press disables the folder and its maps, another enables them again
		boton(tab, "zona").performLongClick();
		esperaProgreso();
		assertEquals(sel.getString(R.string.folder_dis), ShadowToast.getTextOfLatestToast());
		assertNull(AppStatus.getInstance().mapasOffManager.mapaAqui("prueba"));
		boton(tab, "zona").performLongClick();
		esperaProgreso();
		assertEquals(sel.getString(R.string.folder_en), ShadowToast.getTextOfLatestToast());

		boton(tab, "prueba").performClick();
		// The centre of the opened map must carry the color written for tile x 1, y 2 of the grid.
		assertArrayEquals(new int[] { 1, 2 }, tileDe(centro(elegido(sel), "prueba"), 3, 3));
	}

	@Test
	public void reenabledFolderBringsBackItsSubfolderMaps() throws Exception {
		// The map sits two folder levels below zona, so re-enabling zona has to reach nested
		// folders too.
		escribe(new File(mapas, "zona/sub/prueba/prueba.otrk2.xml"), otrk2("2.0", capa("prueba", 0, 3, 3, "Mercator", 80, 0, 0, 30)));
		ActivityMapSelector sel = selector(R.id.ver_mapa);
		View tab = sel.getTabHost().getCurrentView();
		boton(tab, "Refresh").performClick();
		esperaProgreso();
		assertNotNull(AppStatus.getInstance().mapasOffManager.mapaAqui("prueba"));
		boton(tab, "zona").performLongClick();
		esperaProgreso();
		assertNull(AppStatus.getInstance().mapasOffManager.mapaAqui("prueba"));
		boton(tab, "zona").performLongClick();
		esperaProgreso();
		// the map in the folder's subfolder is back without a rescan
		assertNotNull(AppStatus.getInstance().mapasOffManager.mapaAqui("prueba"));
	}

	@Test
	public void onlineSourcesRefreshTilesAndCacheClean() throws Exception {
		WebStandIn web = new WebStandIn();
		web.start();
		try {
			ActivityMapSelector sel = selector(R.id.abrir_google);
			View tab = sel.getTabHost().getCurrentView();
			for (String fuente : new String[] { "OpenStreetMap", "WMS:OpenStreetMap", "Mapnik->mapsforge", "Osmarender->mapsforge", "Opencyclemap->mapsforge" })
				assertNotNull(fuente, boton(tab, fuente));
			File fuentes = new File(mapas, "onlinemapsources.xml");
			String xml = new String(Files.readAllBytes(fuentes.toPath()), "UTF-8");
			escribe(fuentes, xml.replace("</onlinemapsources>", "<onlinemapsource uid=\"9\"><name>Nueva</name><url>http://tile.openstreetmap.org/{$z}/{$x}/{$y}.png</url>"
					+ "<projection>MERCATORESFERICA</projection><minzoom>0</minzoom><maxzoom>18</maxzoom></onlinemapsource></onlinemapsources>"));
			// The added source stays hidden until Refresh reads the list file again.
			assertNull(boton(tab, "Nueva"));
			boton(tab, "Refresh").performClick();
			assertNotNull(boton(tab, "Nueva"));

			boton(tab, "OpenStreetMap").performClick();
			Intent mapa = elegido(sel);
			assertEquals("com.oruxmaps.VIEW_MAP_ONLINE", mapa.getAction());
			assertFalse(gris(centro(mapa, "OpenStreetMap")));
			assertTrue(web.requests().stream().anyMatch(r -> r.host.endsWith(".tile.openstreetmap.org") && r.path.endsWith(".png")));
			// the downloaded tiles are cached under the source's uid (2)
			File cache = new File(mapas, MapasImagenCacheDBAdapter.DATABASE_NAME);
			// Tiles are stored in the background, so the test polls; filas gives -1 until the
			// database file exists.
			espera(() -> filas(cache, 2, Long.MAX_VALUE) > 0);
			assertTrue(filas(cache, 2, Long.MAX_VALUE) > 0);
			// a WMS source draws the stand-in's GetMap images, cached under its uid (100)
			ActivityMapSelector wms = selector(R.id.abrir_google);
			boton(wms.getTabHost().getCurrentView(), "WMS:OpenStreetMap").performClick();
			assertFalse(gris(centro(elegido(wms), "WMS:OpenStreetMap")));
			espera(() -> filas(cache, 100, Long.MAX_VALUE) > 0);
			assertTrue(filas(cache, 100, Long.MAX_VALUE) > 0);

			// the menu's clean-cache dialog, with the source ticked
			ActivityMenuPpal menu2 = Robolectric.buildActivity(ActivityMenuPpal.class).setup().get();
			esperaProgreso();
			shadowOf(menu2).clickMenuItem(65699);
			AlertDialog limpia = (AlertDialog) ultimoDialogo();
			// The item index is the source's position in mapasOnManager.getMapas(), so the dialog
			// must list sources in that array's order.
			shadowOf(limpia).clickOnItem(java.util.Arrays.asList(AppStatus.getInstance().mapasOnManager.getMapas()).indexOf("OpenStreetMap"));
			// Taken before the click, so tiles stored after the clean have a later last value and
			// are not counted.
			long antes = System.currentTimeMillis();
			limpia.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// the closed screen's last downloads may still come in; every tile cached before the clean is gone
			espera(() -> filas(cache, 2, antes) == 0);
			assertEquals(0, filas(cache, 2, antes));
		} finally {
			web.stop();
		}
	}

	/**
	 * Counts cached tiles of source s whose last value is at most hasta, with Long.MAX_VALUE
	 * counting them all. It returns -1 while the file is missing, which is neither 0 nor positive,
	 * so the polls above keep waiting. The database is opened read-only and closed on each call.
	 */
	private static int filas(File cache, int s, long hasta) {
		if (!cache.exists()) return -1;
		SQLiteDatabase db = SQLiteDatabase.openDatabase(cache.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (android.database.Cursor c = db.rawQuery("SELECT count(*) FROM tiles WHERE s=? AND last<=?", new String[] { String.valueOf(s), String.valueOf(hasta) })) {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			db.close();
		}
	}
}
