/*
 * Tests the geocache list. abreEImporta reaches it from the map's old-style menu, writes a GPX, a
 * KML and a LOC file into tinytab/geocaches and imports each one, giving three rows. Both tests
 * depend on the fields it sets, so each must call it first. The first test sorts, filters, exports
 * and asks the web for nearby caches. The second edits, moves, hides and deletes rows, then sends
 * the checked cache to the map with result 696.
 */
package com.ixdeto.tinytab.actividades;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.mapas.Geocache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ActivityCachesTest {
	/**
	 * One waypoint, GC1AAA at 40.2, -3.2, with the groundspeak cache name Puente; it is imported
	 * through the file picker.
	 */
	static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<gpx xmlns=\"http://www.topografix.com/GPX/1/0\" xmlns:groundspeak=\"http://www.groundspeak.com/cache/1/0\" version=\"1.0\">\n"
			+ "<wpt lat=\"40.2\" lon=\"-3.2\"><time>2023-04-01T10:00:00Z</time><name>GC1AAA</name><desc>Bajo el puente</desc>"
			+ "<url>http://www.geocaching.com/seek/cache_details.aspx?wp=GC1AAA</url><urlname>Puente</urlname>"
			+ "<groundspeak:cache id=\"1\"><groundspeak:name>Puente</groundspeak:name></groundspeak:cache></wpt>\n</gpx>\n";
	/**
	 * KML coordinates are lon,lat,alt, so Encina lies at latitude 40.6, longitude -3.6. It carries
	 * no cache code, which is why it sorts first by code with an empty idGeo.
	 */
	static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
			+ "<Placemark><name>Encina</name><description>tronco hueco</description><Point><coordinates>-3.6,40.6,700</coordinates></Point></Placemark>"
			+ "</Document></kml>\n";
	/**
	 * Alcornoque, GC2BBB at 40.4, -3.4, is the cache the first test checks and exports, and its
	 * wpt line is then found in the GPX export.
	 */
	static final String LOC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<loc version=\"1.0\" src=\"Groundspeak\"><waypoint>"
			+ "<name id=\"GC2BBB\"><![CDATA[Alcornoque]]></name><coord lat=\"40.4\" lon=\"-3.4\"/><type>Geocache</type>"
			+ "<link text=\"Cache Details\">http://www.geocaching.com/seek/cache_details.aspx?wp=GC2BBB</link></waypoint></loc>\n";

	private ActivityMap mapa;
	private ActivityCaches caches;
	/**
	 * The caches' start request, kept so the last step can hand the caches' result back to the map
	 * through it.
	 */
	private ShadowActivity.IntentForResult abre;
	private File dir;

	/**
	 * The map's old-style menu (a setting) opens the caches with the map's centre; the caches are imported from a groundspeak GPX (file picker), a KML and a LOC (the built-in list).
	 */
	private void abreEImporta() throws Exception {
		Listas.procesoNuevo();
		ActivityMenuPpal menu = Robolectric.buildActivity(ActivityMenuPpal.class).setup().visible().get();
		menu.findViewById(R.id.configurar).performClick();
		Intent conf = shadowOf(menu).getNextStartedActivity();
		ActivityPreferencesXML p = Robolectric.buildActivity(ActivityPreferencesXML.class, conf).setup().get();
		// Pressing dashboard_old before the map is built is what gives the map the options menu
		// used below.
		ActivityPreferencesXMLTest.pulsa(p, "dashboard_old");
		ActivityPreferencesXMLTest.vuelve(menu, conf, p);
		mapa = Listas.mapa(menu);
		RoboMenu opciones = new RoboMenu(mapa); // menu, "Settings", "Geocaches"
		mapa.onCreateOptionsMenu(opciones);
		mapa.onOptionsItemSelected(opciones.findItem(3999).getSubMenu().findItem(799));
		abre = shadowOf(mapa).getNextStartedActivityForResult();
		caches = Robolectric.buildActivity(ActivityCaches.class, abre.intent).setup().visible().get();
		// The files are written and imported only once the list adapter exists.
		Listas.espera(() -> caches.getListAdapter() != null);

		dir = new File(Environment.getExternalStorageDirectory(), "tinytab/geocaches");
		File gpx = Listas.escribe(new File(dir, "a.gpx"), GPX);
		Listas.escribe(new File(dir, "b.kml"), KML);
		Listas.escribe(new File(dir, "c.loc"), LOC);
		// Item 499 starts a picker for a result, and the GPX comes back as its data Uri, which
		// gives the first row.
		shadowOf(caches).clickMenuItem(499);
		ShadowActivity.IntentForResult pick = shadowOf(caches).getNextStartedActivityForResult();
		shadowOf(caches).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gpx)));
		Listas.espera(() -> caches.getListAdapter().getCount() == 1);
		// While this is on, Robolectric throws for a started intent that no activity resolves, so
		// the two list imports below must not start an unresolvable one.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (int i = 1; i < 3; i++) {
			shadowOf(caches).clickMenuItem(499);
			shadowOf(Listas.dialogo()).clickOnItem(i);
			// n is a fresh effectively-final copy because the lambda cannot capture the loop
			// variable; each pick adds one row, so the count is i + 1.
			int n = i + 1;
			Listas.espera(() -> caches.getListAdapter().getCount() == n);
		}
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
	}

	/**
	 * Reads the text of view campo in the currently shown child row fila.
	 */
	private String fila(int fila, int campo) {
		return ((TextView) Listas.lista(caches).getChildAt(fila).findViewById(campo)).getText().toString();
	}

	@Test
	public void importaOrdenaFiltraExportaYBuscaCercanas() throws Exception {
		abreEImporta();
		shadowOf(caches).clickMenuItem(7999);
		// Sorted by code, Encina's empty code comes first, then GC1AAA, then GC2BBB.
		shadowOf(Listas.dialogo()).clickOnItem(2); // by cache code
		assertEquals("", fila(0, R.id.idGeo));
		assertEquals("Puente", fila(1, R.id.NombreTrack));
		assertEquals("GC1AAA", fila(1, R.id.idGeo));
		assertEquals("Alcornoque", fila(2, R.id.NombreTrack));
		assertEquals("GC2BBB", fila(2, R.id.idGeo));
		// filter: the checked ones
		Listas.lista(caches).getChildAt(2).findViewById(R.id.checkBox).performClick();
		shadowOf(caches).clickMenuItem(8999);
		Listas.dialogo().findViewById(R.id.CheckBoxInv).performClick();
		// After the filter only the checked row, Alcornoque, remains; item 9999 then shows all
		// three again.
		Listas.dialogo().findViewById(R.id.CheckBoxChecked).performClick(); // takes over from invert
		Listas.pulsa(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, caches.getListAdapter().getCount());
		shadowOf(caches).clickMenuItem(9999);
		assertEquals(3, caches.getListAdapter().getCount());
		// export the checked one as GPX and KML
		for (int i = 0; i < 2; i++) {
			// Items 0 and 1 of the export dialog each write one file whose name starts with
			// Geocaches__; after sorting, the first holds the checked cache as a wpt at 40.4,
			// -3.4.
			caches.findViewById(R.id.bt2_n).performClick();
			shadowOf(Listas.dialogo()).clickOnItem(i);
			Listas.esperaToast(R.string.file_create);
		}
		String[] hechos = dir.list((d, n) -> n.startsWith("Geocaches__"));
		Arrays.sort(hechos);
		assertEquals(2, hechos.length);
		assertTrue(new String(Files.readAllBytes(new File(dir, hechos[0]).toPath()), "UTF-8").contains("<wpt lat=\"40.4\" lon=\"-3.4\">"));
		// nearest caches on the web, around the last fix
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(40.5);
		l.setLongitude(-3.5);
		// The last GPS fix, 40.5 and -3.5, becomes the origin of the nearest-caches URL, with
		// dist=100.
		shadowOf((LocationManager) caches.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		shadowOf(caches).clickMenuItem(999);
		Intent web = shadowOf(caches).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.geocaching.com/seek/nearest.aspx?origin_lat=40.5&origin_long=-3.5&dist=100", web.getDataString());
		// show one on the map
		Listas.accion(caches, 2, 3);
		assertEquals(696, shadowOf(caches).getResultCode());
		assertArrayEquals(new long[] { Geocache.puntosFromDB(2).get(2).id }, shadowOf(caches).getResultIntent().getLongArrayExtra("wpts"));
	}

	@Test
	public void editaMueveBorraYLlevaAlMapa() throws Exception {
		abreEImporta();
		// the cache's code and found date, in the editor
		Listas.accion(caches, 1, 0);
		ShadowActivity.IntentForResult ed = shadowOf(caches).getNextStartedActivityForResult();
		ActivityWptCreation editor = Robolectric.buildActivity(ActivityWptCreation.class, ed.intent).setup().visible().get();
		((EditText) editor.findViewById(R.id.Et_cache_id)).setText("GC3CCC");
		editor.findViewById(R.id.Cb_found).performClick();
		((DatePicker) editor.findViewById(R.id.Dp_encontrado)).updateDate(2023, 5, 20);
		editor.findViewById(R.id.Bt_ok).performClick();
		shadowOf(caches).receiveResult(ed.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertEquals("GC3CCC", fila(1, R.id.idGeo));
		assertTrue(fila(1, R.id.FechaTrack).startsWith("2023-06-20"));
		// details, move up and down, remove from the view, delete
		Listas.accion(caches, 1, 2);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Action 4 moves a row up and action 5 moves it down: Encina goes from row 1 to row 0 and
		// back, leaving Puente first; then Alcornoque climbs two rows to the top.
		Listas.accion(caches, 1, 4);
		assertEquals("Encina", fila(0, R.id.NombreTrack));
		Listas.accion(caches, 0, 5);
		assertEquals("Puente", fila(0, R.id.NombreTrack));
		Listas.accion(caches, 2, 4);
		Listas.elige(4); // up twice in the open menu
		assertEquals("Alcornoque", fila(0, R.id.NombreTrack));
		// Action 6 only hides row 0, leaving two rows; 9999 brings it back, and action 1, once
		// confirmed, deletes a row from storage, leaving two points.
		Listas.accion(caches, 0, 6);
		assertEquals(2, caches.getListAdapter().getCount());
		shadowOf(caches).clickMenuItem(9999);
		Listas.accion(caches, 2, 1);
		Listas.pulsa(AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, Geocache.puntosFromDB(2).size());
		// load the checked on the map
		long id = Geocache.puntosFromDB(2).get(0).id;
		Listas.lista(caches).getChildAt(0).findViewById(R.id.checkBox).performClick();
		caches.findViewById(R.id.bt0_n).performClick();
		assertTrue(caches.isFinishing());
		assertEquals(696, shadowOf(caches).getResultCode());
		assertArrayEquals(new long[] { id }, shadowOf(caches).getResultIntent().getLongArrayExtra("wpts"));
		// The caches' result is handed to the map through the original request, which runs the
		// map's side of the result.
		shadowOf(mapa).receiveResult(abre.intent, 696, shadowOf(caches).getResultIntent());
	}
}
