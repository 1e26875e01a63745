/*
 * Tests the waypoint list screen reached from the main menu, with one stored track from the shared
 * GPX and a network fix at 40, -3 as the reference point. The tests cover import, sorting by
 * distance, filtering, search, reordering, export, editing through the waypoint editor, deletion,
 * and the results handed back to the map. Results are checked as the caller sees them: the
 * screen's result code and long-array extras, or the intent the menu starts after the tracks
 * screen passes a result on. Each test calls abre first, and lista rebuilds the screen from an
 * intent, replacing control and wpts.
 */
package com.ixdeto.tinytab.actividades;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.mapas.PuntoInteresMapa;
import com.ixdeto.tinytab.mapas.RutaTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ActivityWaypointsTest {
	private ActivityMenuPpal menu;
	private ActivityController<ActivityWaypoints> control;
	private ActivityWaypoints wpts;
	private File dir;

	/** A fix near the track's waypoint and the track saved in the database; then the main menu's Waypoints button. */
	private void abre() throws Exception {
		Listas.procesoNuevo();
		menu = Robolectric.buildActivity(ActivityMenuPpal.class).setup().visible().get();
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(40.0);
		l.setLongitude(-3.0);
		// The network provider's last known location is the reference for the distance sort and
		// for the distance column.
		shadowOf((LocationManager) menu.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
		dir = new File(Environment.getExternalStorageDirectory(), "tinytab/tracklogs");
		// Reads the GPX and stores it as a track, so its waypoint belongs to that track.
		RutaTracker.leeRuta(Listas.escribe(new File(dir, "norte.gpx"), Listas.GPX).getPath(), null, false).guardaTrackLogDB();
		menu.findViewById(R.id.wpts).performClick();
		lista(shadowOf(menu).getNextStartedActivityForResult().intent);
	}

	private void lista(Intent i) throws Exception {
		// control is kept so that newIntent can deliver a search intent to this same screen.
		control = Robolectric.buildActivity(ActivityWaypoints.class, i).setup().visible();
		wpts = control.get();
		Listas.espera(() -> wpts.getListAdapter() != null);
	}

	/** The screen's result: its code and the waypoint ids under the given extra. */
	private long[] resultado(int codigo, String extra) {
		// Every path checked with this helper must have finished the screen with a result.
		assertTrue(wpts.isFinishing());
		assertEquals(codigo, shadowOf(wpts).getResultCode());
		return shadowOf(wpts).getResultIntent().getLongArrayExtra(extra);
	}

	private String fila(int fila, int campo) {
		return ((TextView) Listas.lista(wpts).getChildAt(fila).findViewById(campo)).getText().toString();
	}

	@Test
	public void listaFiltraOrdenaBuscaImportaYExporta() throws Exception {
		abre();
		// import the KML from the built-in file list: no file manager is installed
		Listas.escribe(new File(dir, "sur.kml"), ActivityTracksTest.KML);
		// With checkActivities(true), intents that no activity resolves cannot be started, so no
		// external picker exists and dialog item 1, the screen's own file list, is used.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(wpts).clickMenuItem(499);
		shadowOf(Listas.dialogo()).clickOnItem(1);
		// Two waypoints: Fuente from the GPX and Mirador from the KML.
		Listas.espera(() -> wpts.getListAdapter().getCount() == 2);
		// nearest first, with the distance from the fix
		shadowOf(wpts).clickMenuItem(7999);
		// Sort item 5 puts the nearest first; the row's time field shows the owning track's name.
		shadowOf(Listas.dialogo()).clickOnItem(5);
		assertEquals("Fuente", fila(0, R.id.NombreTrack));
		assertEquals("14 " + AppStatus.getInstance().unitsDist, fila(0, R.id.DistTrack));
		assertEquals("Norte", fila(0, R.id.TimeTrack));
		// filter dialog: the track's waypoints
		shadowOf(wpts).clickMenuItem(8999);
		// The track filter keeps one of the two waypoints.
		Listas.dialogo().findViewById(R.id.CheckBoxTrack).performClick();
		Listas.pulsa(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, wpts.getListAdapter().getCount());
		shadowOf(wpts).clickMenuItem(9999);
		// search by name, as the system search hands it to the screen
		shadowOf(wpts).clickMenuItem(9989994);
		// After the search menu entry, an ACTION_SEARCH intent reaches the running screen through
		// newIntent, as the system search would send it; "mir" matches Mirador only.
		control.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "mir"));
		assertEquals("Mirador", fila(0, R.id.NombreTrack));
		assertEquals(1, wpts.getListAdapter().getCount());
		shadowOf(wpts).clickMenuItem(9999);
		// move down, remove from view
		Listas.accion(wpts, 0, 6);
		assertEquals("Mirador", fila(0, R.id.NombreTrack));
		Listas.accion(wpts, 0, 7);
		assertEquals("Fuente", fila(0, R.id.NombreTrack));
		shadowOf(wpts).clickMenuItem(9999);
		// export the selected
		wpts.findViewById(R.id.checkBox1).performClick();
		// Dialog items 0 and 1 write one export file each. After sorting the names, the first one
		// is read as the GPX.
		for (int i = 0; i < 2; i++) {
			wpts.findViewById(R.id.bt2_n).performClick();
			shadowOf(Listas.dialogo()).clickOnItem(i);
			Listas.esperaToast(R.string.file_create);
		}
		String[] hechos = dir.list((d, n) -> n.startsWith("Waypoints__"));
		Arrays.sort(hechos);
		assertEquals(2, hechos.length);
		String gpx = new String(Files.readAllBytes(new File(dir, hechos[0]).toPath()), "UTF-8");
		assertTrue(gpx.contains("<name><![CDATA[Fuente]]></name>") && gpx.contains("<name><![CDATA[Mirador]]></name>"));
	}

	@Test
	public void editaDetallaYBorra() throws Exception {
		abre();
		Listas.accion(wpts, 0, 0);
		// Row action 0 opens the editor for a result. Its OK result is fed back so the row shows
		// the new name.
		ShadowActivity.IntentForResult ed = shadowOf(wpts).getNextStartedActivityForResult();
		ActivityWptCreation editor = Robolectric.buildActivity(ActivityWptCreation.class, ed.intent).setup().visible().get();
		((EditText) editor.findViewById(R.id.Et_name)).setText("Fuente vieja");
		editor.findViewById(R.id.Bt_ok).performClick();
		shadowOf(wpts).receiveResult(ed.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertEquals("Fuente vieja", fila(0, R.id.NombreTrack));
		Listas.accion(wpts, 0, 2);
		// Action 2 shows a dialog; action 1, once confirmed, deletes the waypoint from the DB as
		// well as from the list.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Listas.accion(wpts, 0, 1);
		Listas.pulsa(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, wpts.getListAdapter().getCount());
		assertEquals(0, PuntoInteresMapa.puntosFromDB(-1).size());
	}

	@Test
	public void devuelveLosElegidosAlMapa() throws Exception {
		abre();
		// The only stored waypoint is the GPX one, and every path below must return its id.
		long id = PuntoInteresMapa.puntosFromDB(-1).get(0).id;
		// A copy of the menu's intent, so the screen can be rebuilt the same way after each
		// finish.
		Intent desdeMenu = new Intent(wpts.getIntent());
		Listas.accion(wpts, 0, 3);
		// Row action 3 returns the waypoint under wpts with code 636; action 4 returns it under
		// ruta with code 575.
		assertArrayEquals(new long[] { id }, resultado(636, "wpts"));
		lista(desdeMenu);
		Listas.accion(wpts, 0, 4);
		assertArrayEquals(new long[] { id }, resultado(575, "ruta"));
		lista(desdeMenu);
		wpts.findViewById(R.id.checkBox1).performClick();
		wpts.findViewById(R.id.bt0_n).performClick();
		// Selecting all and pressing bt0_n returns the selection the same way as action 3.
		assertArrayEquals(new long[] { id }, resultado(636, "wpts"));
		// from the track's waypoints (Tracks screen) as a route: Tracks hands it on, the menu opens the map
		menu.findViewById(R.id.tracks).performClick();
		Intent aTracks = shadowOf(menu).getNextStartedActivityForResult().intent;
		ActivityTracks tracks = Robolectric.buildActivity(ActivityTracks.class, aTracks).setup().visible().get();
		Listas.espera(() -> tracks.getListAdapter() != null);
		// Tracks row action 13 opens that track's waypoints for a result, so the list holds only
		// its single waypoint.
		Listas.accion(tracks, 0, 13);
		ShadowActivity.IntentForResult aWpts = shadowOf(tracks).getNextStartedActivityForResult();
		lista(aWpts.intent);
		assertEquals(1, wpts.getListAdapter().getCount());
		wpts.findViewById(R.id.checkBox1).performClick();
		wpts.findViewById(R.id.bt1_n).performClick();
		// Results are passed up by hand, from waypoints to tracks and from tracks to the menu,
		// which then starts the map with cargarcomoruta and the ids.
		shadowOf(tracks).receiveResult(aWpts.intent, shadowOf(wpts).getResultCode(), shadowOf(wpts).getResultIntent());
		shadowOf(menu).receiveResult(aTracks, shadowOf(tracks).getResultCode(), shadowOf(tracks).getResultIntent());
		Intent mapa = shadowOf(menu).getNextStartedActivity();
		assertEquals(ActivityMap.class.getName(), mapa.getComponent().getClassName());
		assertTrue(mapa.getBooleanExtra("cargarcomoruta", false));
		assertArrayEquals(new long[] { id }, mapa.getLongArrayExtra("wpts"));
	}

	@Test
	public void cercaDeUnPuntoDelMapa() throws Exception {
		abre();
		// a long press on the map, "waypoints near here"
		ActivityMap mapa = Listas.mapa(menu);
		long t = SystemClock.uptimeMillis();
		mapa.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 400, 0));
		// Only ACTION_DOWN is sent; idling two seconds lets the long press fire and its menu open,
		// and item 4 is the nearby search.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Listas.elige(4);
		Intent cerca = shadowOf(mapa).getNextStartedActivityForResult().intent;
		double lat = cerca.getDoubleExtra("lat", 0), lon = cerca.getDoubleExtra("lon", 0), dist = cerca.getDoubleExtra("dist", 0);
		// At 111000 m per degree of latitude, Cerca lies half the radius north of the centre and
		// Lejos twice the radius north.
		new PuntoInteresMapa(null, 0, 0, lon, lat + dist / 2 / 111000, 0, new Date(), 1, "Cerca", "").createInDB();
		new PuntoInteresMapa(null, 0, 0, lon, lat + dist * 2 / 111000, 0, new Date(), 1, "Lejos", "").createInDB();
		lista(cerca);
		assertEquals("Cerca", fila(0, R.id.NombreTrack));
		// Lejos must be missing from every row, not only the first.
		for (int i = 0; i < wpts.getListAdapter().getCount(); i++)
			assertTrue(!"Lejos".equals(fila(i, R.id.NombreTrack)));
	}

	@Test
	public void bajaDosVecesConElMenuAbierto() throws Exception {
		abre();
		new PuntoInteresMapa(null, 0, 0, -3.0, 40.0, 0, new Date(), 1, "Alto", "").createInDB();
		new PuntoInteresMapa(null, 0, 0, -3.0, 40.0, 0, new Date(), 1, "Collado", "").createInDB();
		// The screen is rebuilt so it loads the two waypoints just added at the fix.
		lista(new Intent(wpts.getIntent()));
		shadowOf(wpts).clickMenuItem(7999);
		shadowOf(Listas.dialogo()).clickOnItem(1); // by name
		assertEquals("Alto", fila(0, R.id.NombreTrack));
		// "move down" twice from the same menu: the waypoint goes to the end
		Listas.accion(wpts, 0, 6);
		Listas.elige(6);
		assertEquals("Collado", fila(0, R.id.NombreTrack));
		assertEquals("Fuente", fila(1, R.id.NombreTrack));
		assertEquals("Alto", fila(2, R.id.NombreTrack));
	}
}
