/*
 * Tests the tracks list screen from end to end. It is opened from the main menu, and a GPX file
 * and a KML file are imported through the file-picker result. Sorting, filtering, editing,
 * exporting, sending, merging and deleting are then checked against the files written and the
 * tracks database. Each test calls abreEImporta first, which leaves two tracks, Norte from the GPX
 * and Sur from the KML, and their waypoints. Results meant for the map are passed back through the
 * main menu by mapaDelMenu, in the same order as the real screens chain.
 */
package com.ixdeto.tinytab.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.mapas.PuntoInteresMapa;
import com.ixdeto.tinytab.mapas.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ActivityTracksTest {
	/**
	 * One waypoint and a three-point line. KML coordinates are lon,lat,alt, so the line runs north
	 * from 39.5 to 39.7 at longitude -3.5 and climbs 800 to 820 m. ActivityWaypointsTest reuses
	 * it.
	 */
	static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Sur</name><description>llano</description>\n"
			+ "<Placemark><name>Mirador</name><Point><coordinates>-3.5,39.5,800</coordinates></Point></Placemark>\n"
			+ "<Placemark><LineString><coordinates>-3.5,39.5,800 -3.5,39.6,810 -3.5,39.7,820</coordinates></LineString></Placemark>\n"
			+ "</Document></kml>\n";

	private ActivityMenuPpal menu;
	private ActivityTracks tracks;
	/**
	 * The intent the menu started the tracks screen with; mapaDelMenu needs it to hand the result
	 * back under the same request.
	 */
	private Intent abre;
	private File dir;

	/** Main menu, Tracks button, and the GPX and KML files imported through the menu and the file picker. */
	private void abreEImporta() throws Exception {
		Listas.procesoNuevo();
		menu = Robolectric.buildActivity(ActivityMenuPpal.class).setup().visible().get();
		menu.findViewById(R.id.tracks).performClick();
		// The Tracks button starts the screen for a result, and the screen is built from that same
		// intent.
		abre = shadowOf(menu).getNextStartedActivityForResult().intent;
		tracks = Robolectric.buildActivity(ActivityTracks.class, abre).setup().visible().get();
		// The adapter exists only after the list has loaded, so the imports wait for it.
		Listas.espera(() -> tracks.getListAdapter() != null);
		dir = new File(Environment.getExternalStorageDirectory(), "tinytab/tracklogs");
		// The expected counts 1 and 2 follow the import order: Norte from the GPX, then Sur, the
		// KML document's name.
		importa(Listas.escribe(new File(dir, "norte.gpx"), Listas.GPX), 1);
		importa(Listas.escribe(new File(dir, "sur.kml"), KML), 2);
	}

	private void importa(File f, int n) throws Exception {
		shadowOf(tracks).clickMenuItem(499);
		// The first item of the dialog this menu entry opens starts the file-pick action, which
		// the assertion checks.
		shadowOf(Listas.dialogo()).clickOnItem(0);
		ShadowActivity.IntentForResult pick = shadowOf(tracks).getNextStartedActivityForResult();
		assertEquals("org.openintents.action.PICK_FILE", pick.intent.getAction());
		// Clears the queue so the picker intent is not read back later as the next started
		// activity.
		shadowOf(tracks).clearNextStartedActivities();
		// Simulates the picker returning the file's URI with RESULT_OK.
		shadowOf(tracks).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		// The import finishes later; the count n shows that this file's track has reached the
		// list.
		Listas.espera(() -> tracks.getListAdapter().getCount() == n);
	}

	/** The screen's result handed back to the main menu, which opens the map with it. */
	private Intent mapaDelMenu() {
		assertTrue(tracks.isFinishing());
		// Delivers the tracks screen's result code and intent to the menu under the original
		// request, as if the screen had returned by itself.
		shadowOf(menu).receiveResult(abre, shadowOf(tracks).getResultCode(), shadowOf(tracks).getResultIntent());
		Intent mapa = shadowOf(menu).getNextStartedActivity();
		assertEquals(ActivityMap.class.getName(), mapa.getComponent().getClassName());
		return mapa;
	}

	/** The track points left in the app's tracks DB. */
	private static int puntos() throws Exception {
		try (SQLiteDatabase db = ActivityMapTrackingTest.tracksDb()) {
			// Counts the points of every track in the DB, not of one track; try-with-resources
			// closes the handle.
			return ActivityMapTrackingTest.cuenta(db, "select count(*) from trackpoints");
		}
	}

	private String nombre(int fila) {
		// getChildAt indexes the row views that are laid out, so the row must be on screen.
		return ((TextView) Listas.lista(tracks).getChildAt(fila).findViewById(R.id.NombreTrack)).getText().toString();
	}

	@Test
	public void listaOrdenaFiltraYEdita() throws Exception {
		abreEImporta();
		assertEquals("Norte", nombre(0));
		shadowOf(tracks).clickMenuItem(7999);
		// Norte is first in the default order; dialog item 4 reverses the order, which puts Sur
		// first.
		shadowOf(Listas.dialogo()).clickOnItem(4); // reverse
		assertEquals("Sur", nombre(0));
		// filter: only the checked track
		Listas.lista(tracks).getChildAt(1).findViewById(R.id.checkBox).performClick();
		shadowOf(tracks).clickMenuItem(8999);
		Listas.dialogo().findViewById(R.id.CheckBoxChecked).performClick();
		Listas.pulsa(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, tracks.getListAdapter().getCount());
		assertEquals("Norte", nombre(0));
		// and the inverse of what is shown
		shadowOf(tracks).clickMenuItem(8999);
		// The inverse of the one track shown, out of two, is the other one, Sur.
		Listas.dialogo().findViewById(R.id.CheckBoxInv).performClick();
		Listas.pulsa(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, tracks.getListAdapter().getCount());
		assertEquals("Sur", nombre(0));
		shadowOf(tracks).clickMenuItem(9999);
		// This menu entry brings back the full list, as the count of 2 shows.
		assertEquals(2, tracks.getListAdapter().getCount());
		// edit
		Listas.accion(tracks, 0, 0);
		AlertDialog e = Listas.dialogo();
		((EditText) e.findViewById(R.id.entry_text_et)).setText("Norte 2");
		((EditText) e.findViewById(R.id.entry_text_descr)).setText("la buena");
		((Spinner) e.findViewById(R.id.Sp_TipoTrack)).setSelection(2);
		Listas.pulsa(AlertDialog.BUTTON_POSITIVE);
		// Reads back from the database, not from the list, to show that the edit was stored. Entry
		// 0 is the edited Norte track.
		ArrayList<Track> db = Track.dameTrackLogsDB();
		assertEquals("Norte 2", db.get(0).nombre);
		assertEquals("la buena", db.get(0).descripcion);
		assertEquals("Hiking", Track.tiposTrackInv().get(db.get(0).tipo));
		// load as route
		Listas.accion(tracks, 1, 4);
		Intent mapa = mapaDelMenu();
		assertTrue(mapa.getBooleanExtra("cargaRuta", false));
		assertEquals(db.get(1).id, mapa.getLongExtra("trackId", -1));
	}

	@Test
	public void exportaEnviaYBorra() throws Exception {
		TimeZone tz = TimeZone.getDefault();
		// Madrid is two hours ahead of UTC in May, so the file name carries the local start
		// (…_1000) while the points inside keep UTC times ending in Z.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
		try {
			abreEImporta();
			// GPX export, named after the track and its local start; times stay UTC
			Listas.accion(tracks, 0, 5);
			Listas.esperaToast(R.string.file_create);
			// The name is the track name, two underscores, then yyyyMMdd_HHmm of the local start.
			String texto = new String(Files.readAllBytes(new File(dir, "Norte__20230501_1000.gpx").toPath()), "UTF-8");
			assertTrue(texto.contains("<trkpt lat=\"40.01\" lon=\"-3.0\">\n<ele>660.0</ele>\n<time>2023-05-01T08:10:00Z</time>"));
			Listas.accion(tracks, 1, 6);
			Listas.esperaToast(R.string.file_create);
			assertTrue(Arrays.stream(dir.list()).anyMatch(n -> n.startsWith("Sur__") && n.endsWith(".kml")));
			// e-mail
			Listas.accion(tracks, 0, 11);
			Listas.espera(() -> shadowOf(tracks).peekNextStartedActivity() != null);
			// The started intent carries the send intent in EXTRA_INTENT, as a chooser does, and
			// its attached stream must be a file that exists.
			Intent envio = shadowOf(tracks).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, envio.getAction());
			assertTrue(new File(((Uri) envio.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).isFile());
			// statistics and the track's waypoints
			Listas.accion(tracks, 0, 2);
			assertEquals(ActivityStats.class.getName(), shadowOf(tracks).getNextStartedActivity().getComponent().getClassName());
			Listas.accion(tracks, 0, 13);
			Intent w = shadowOf(tracks).getNextStartedActivity();
			assertEquals(ActivityWaypoints.class.getName(), w.getComponent().getClassName());
			assertEquals(Track.dameTrackLogsDB().get(0).id, w.getLongExtra("track", -2));
			// delete with its waypoints
			Listas.accion(tracks, 0, 1);
			Listas.pulsa(AlertDialog.BUTTON_POSITIVE);
			Listas.pulsa(AlertDialog.BUTTON_POSITIVE);
			// Two confirmations delete the track and then its waypoints. What remains is Sur, its
			// waypoint Mirador and the three trackpoints of its line.
			Listas.espera(() -> Track.dameTrackLogsDB().size() == 1 && PuntoInteresMapa.puntosFromDB(-1).size() == 1);
			assertEquals("Mirador", PuntoInteresMapa.puntosFromDB(-1).get(0).nombre);
			assertEquals(3, puntos()); // the other track's
			// open the other to continue logging it
			Listas.accion(tracks, 0, 3);
			Intent mapa = mapaDelMenu();
			assertTrue(mapa.getBooleanExtra("continuaTrack", false));
			assertEquals(Track.dameTrackLogsDB().get(0).id, mapa.getLongExtra("trackId", -1));
		} finally {
			TimeZone.setDefault(tz);
		}
	}

	@Test
	public void exportaUneYBorraEnBloque() throws Exception {
		abreEImporta();
		tracks.findViewById(R.id.checkBox1).performClick();
		tracks.findViewById(R.id.bt1_n).performClick();
		shadowOf(Listas.dialogo()).clickOnItem(0);
		Listas.esperaToast(R.string.file_create);
		// After checkBox1, both tracks are exported, one GPX each, which gives two files with __
		// in the name.
		assertEquals(2, dir.list((d, n) -> n.contains("__") && n.endsWith(".gpx")).length);
		// each track has a pulse sample, as a heart-rate monitor stores it while logging
		try (SQLiteDatabase r = ActivityMapTrackingTest.tracksDb(); SQLiteDatabase h = SQLiteDatabase.openDatabase(r.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
			for (Track t : Track.dameTrackLogsDB())
				h.execSQL("insert into heart (hrtrack, hrbpm, hrdate) values (?, 120, 0)", new Object[] { t.id });
		}
		tracks.findViewById(R.id.bt3_n).performClick();
		Listas.pulsa(AlertDialog.BUTTON_POSITIVE);
		Listas.espera(() -> tracks.getListAdapter().getCount() == 1);
		ArrayList<Track> db = Track.dameTrackLogsDB();
		assertEquals(1, db.size());
		// Merging the two selected tracks leaves one track that holds both as segments.
		assertEquals(2, Track.cargaTrack(db.get(0).id, false).segmentos.size());
		// delete the selected, keeping their waypoints
		tracks.findViewById(R.id.bt2_n).performClick();
		Listas.pulsa(AlertDialog.BUTTON_POSITIVE);
		// The positive button confirms the delete and the negative one declines deleting
		// waypoints, so both imported waypoints stay.
		Listas.pulsa(AlertDialog.BUTTON_NEGATIVE);
		Listas.espera(() -> tracks.getListAdapter().getCount() == 0);
		assertEquals(0, Track.dameTrackLogsDB().size());
		assertEquals(0, puntos()); // the merged track's points too
		try (SQLiteDatabase db2 = ActivityMapTrackingTest.tracksDb()) {
			assertEquals(0, ActivityMapTrackingTest.cuenta(db2, "select count(*) from heart")); // and its pulse samples
		}
		assertEquals(2, PuntoInteresMapa.puntosFromDB(-1).size());
	}

	@Test
	public void filtroPasaDeSoloMarcadosAInverso() throws Exception {
		abreEImporta();
		shadowOf(tracks).clickMenuItem(8999);
		CheckBox marcados = Listas.dialogo().findViewById(R.id.CheckBoxChecked);
		CheckBox inverso = Listas.dialogo().findViewById(R.id.CheckBoxInv);
		marcados.performClick();
		inverso.performClick();
		// Ticking the inverse box after the checked box unticks the checked box, so the two
		// options exclude each other.
		assertTrue(inverso.isChecked());
		assertFalse(marcados.isChecked());
		Listas.pulsa(AlertDialog.BUTTON_POSITIVE);
		// Both tracks were shown, so the inverse of what was shown leaves none.
		assertEquals(0, tracks.getListAdapter().getCount());
	}
}
