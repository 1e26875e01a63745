/*
 * Robolectric tests of the main menu activity: the files and folders its first run lays out in
 * external storage, the activities its buttons and options menu start with their extras, the tile
 * cache wipe, and how a later launch skips the menu to reopen the map. Most tests start from
 * MapasPrueba.procesoNuevo and arrancaPrimeraVez, then read back started intents through
 * siguiente, which consumes the shadow's queue of started activities. Each click must therefore be
 * followed by its own siguiente call, in the same order. Otherwise the assertion reads an earlier
 * intent.
 */
package com.ixdeto.tinytab.actividades;

import static com.ixdeto.tinytab.actividades.MapasPrueba.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.webkit.WebView;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.misviews.TourDialog;
import com.ixdeto.tinytab.utilidades.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ActivityMenuPpalTest {

	@Test
	public void firstRunRestoresDefaultsAndViewMapOpensSelector() {
		// Set before the menu is built, so that the first run's files under the external storage
		// directory exist for the checks below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityMenuPpal menu = Robolectric.buildActivity(ActivityMenuPpal.class).setup().visible().get();

		File base = new File(Environment.getExternalStorageDirectory(), "tinytab");
		assertTrue(new File(base, "mapfiles/world/world.otrk2.xml").isFile());
		assertTrue(new File(base, "mapfiles/world/OruxMapsImages.db").isFile());
		assertTrue(new File(base, "mapfiles/onlinemapsources.xml").isFile());
		assertTrue(new File(base, "tracklogs").isDirectory());
		assertTrue(new File(base, "cursors/transparent.png").isFile());

		menu.findViewById(R.id.ver_mapa).performClick();
		// getNextStartedActivity removes the intent it returns, so a second call would return a
		// different intent or null.
		Intent started = Shadows.shadowOf(menu).getNextStartedActivity();
		assertEquals(ActivityMapSelector.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("onlyOffline", false));
	}

	/** The component of the next activity the menu started, and that intent. */
	private static Intent siguiente(ActivityMenuPpal menu, Class<?> esperada) {
		// Consumes one started intent and fails unless its component is exactly the expected
		// class.
		Intent i = shadowOf(menu).getNextStartedActivity();
		assertEquals(esperada.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void buttonsAndOptionsMenu() throws Exception {
		procesoNuevo();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityMenuPpal menu = arrancaPrimeraVez();
		Location aqui = new Location(LocationManager.NETWORK_PROVIDER);
		aqui.setLatitude(40.4);
		aqui.setLongitude(-3.7);
		// The waypoints button's intent must carry this network fix as its lat and lon extras. The
		// delta of 0 in the array check below demands exact equality.
		shadowOf((LocationManager) menu.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, aqui);

		menu.findViewById(R.id.abrir_google).performClick();
		assertTrue(siguiente(menu, ActivityMapSelector.class).getBooleanExtra("onlyOnline", false));
		menu.findViewById(R.id.wpts).performClick();
		Intent wpts = siguiente(menu, ActivityWaypoints.class);
		assertArrayEquals(new double[] { 40.4, -3.7 }, new double[] { wpts.getDoubleExtra("lat", 0), wpts.getDoubleExtra("lon", 0) }, 0);
		menu.findViewById(R.id.tracks).performClick();
		siguiente(menu, ActivityTracks.class);
		menu.findViewById(R.id.configurar).performClick();
		siguiente(menu, ActivityPreferencesXML.class);

		// Each numeric item id is checked only by what it opens: 55 opens the about dialog, 11
		// opens help, 65669 opens a TourDialog and 65699 opens the cache dialog.
		shadowOf(menu).clickMenuItem(55);
		assertEquals(menu.getString(R.string.acercade), shadowOf((AlertDialog) ultimoDialogo()).getTitle().toString());
		shadowOf(menu).clickMenuItem(11);
		// The help activity is built from the intent the menu actually started, so the URL check
		// covers that path.
		WebView ayuda = Robolectric.buildActivity(ActivityHelp.class, siguiente(menu, ActivityHelp.class)).setup().get().findViewById(R.id.webkit);
		assertEquals("file:///android_asset/help.html", shadowOf(ayuda).getLastLoadedUrl());
		// read() returns -1 at end of file, so a result above 0 means the asset opened and its
		// first byte is non-zero.
		assertTrue(menu.getAssets().open("help.html").read() > 0);
		shadowOf(menu).clickMenuItem(65669);
		assertTrue(ultimoDialogo() instanceof TourDialog);

		// clean the tile cache: "All", then yes, deletes the cache file
		File cache = new File(Environment.getExternalStorageDirectory(), "tinytab/mapfiles/OruxMapsCacheImages.db");
		assertTrue(cache.createNewFile());
		shadowOf(menu).clickMenuItem(65699);
		((AlertDialog) ultimoDialogo()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Polled instead of read at once; the confirmation must be showing with its message before
		// its positive button can be pressed.
		espera(() -> ultimoDialogo().isShowing() && shadowOf((AlertDialog) ultimoDialogo()).getMessage() != null);
		((AlertDialog) ultimoDialogo()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The delete finishes after the click returns, so the test waits for the file to
		// disappear.
		espera(() -> !cache.exists());
		assertFalse(cache.exists());
		assertEquals(menu.getString(R.string.success_delete), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void skipMenuOpensLastMapAndBacksUpTracks() throws Exception {
		procesoNuevo();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityMenuPpal menu = arrancaPrimeraVez();
		// the user turns on "skip the menu" and a daily backup in the settings, having last viewed the offline map "world"
		PrefManager.getSettingsEditor(null).putBoolean("sknt", true).putString("app_autobk", "1")
				.putBoolean("tipo_ult_mapa", false).putString("ultimoMapaOff", "world").commit();
		menu.findViewById(R.id.configurar).performClick();
		// Result code 0 is Activity.RESULT_CANCELED, with no data, as when the user leaves
		// settings with back.
		shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivityForResult().intent, 0, null);
		File pistas = new File(Environment.getExternalStorageDirectory(), "tinytab/tracklogs/oruxmapstracks.db");
		File copia = new File(pistas.getPath() + ".backup");
		escribe(pistas, "pistas");
		escribe(copia, "");
		// 2 × 86400000 ms is 48 hours, so with the "1" backup setting the copy is old enough to be
		// replaced on the next launch. The check below then finds "pistas" in it.
		copia.setLastModified(System.currentTimeMillis() - 2 * 86400000L);

		// A second menu instance stands for the next launch. With "sknt" on, it finishes at once
		// and starts the map with the last offline map as "fichero_mapa".
		ActivityMenuPpal otra = Robolectric.buildActivity(ActivityMenuPpal.class).setup().get();
		assertTrue(otra.isFinishing());
		assertEquals("world", siguiente(otra, ActivityMap.class).getStringExtra("fichero_mapa"));
		assertEquals("pistas", new String(Files.readAllBytes(copia.toPath())));
	}

	@Test
	public void killedWhileLoggingReopensTheMap() throws Exception {
		procesoNuevo();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityMenuPpal menu = arrancaPrimeraVez();
		// An empty file with the map's state name in the app's files folder is enough for the next
		// launch to reopen the map, by an intent with no action.
		assertTrue(new File(menu.getFilesDir(), ActivityMap.STATE_).createNewFile());
		ActivityMenuPpal otra = Robolectric.buildActivity(ActivityMenuPpal.class).setup().get();
		assertTrue(otra.isFinishing());
		assertNull(siguiente(otra, ActivityMap.class).getAction());
	}
}
