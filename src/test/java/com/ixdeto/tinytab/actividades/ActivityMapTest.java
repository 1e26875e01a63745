package com.ixdeto.tinytab.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.mapas.MapaRaiz;
import com.ixdeto.tinytab.mapas.PuntoInteresMapa;
import com.ixdeto.tinytab.mapas.TrackLogger2;
import com.ixdeto.tinytab.misviews.TourDialog;
import com.ixdeto.tinytab.utilidades.PrefManager;

import net.londatiga.android.ActionItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The map screen as a user runs it: opened from the launcher's menu or by the intents the app sends,
 * driven by its buttons, popups, keys and touches. The helpers are shared by the other map tests.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityMapTest {

	static void espera(BooleanSupplier c) throws Exception {
		long fin = System.currentTimeMillis() + 10000;
		while (!c.getAsBoolean() && System.currentTimeMillis() < fin) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
	}

	/** Lets the mosaic's thread and the main looper settle after a map (re)load. */
	static void reposa() throws Exception {
		for (int k = 0; k < 3; k++) {
			Thread.sleep(200);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Waits for the zoom the dashboard shows (layer@digital%), then for the map to settle there. */
	static void zoom(ActivityMap m, String zoom) throws Exception {
		espera(() -> zoom.equals(m.dameValor(1)));
		reposa();
		assertEquals(zoom, m.dameValor(1));
	}

	/**
	 * The first run from the launcher. An offline map "detalle" over the box lat0, lat1, lon0, lon1 (if
	 * given) is put in the map folder first; the welcome dialog's OK then checks the folder and finds it
	 * beside the world base map.
	 */
	static ActivityMenuPpal arranca(double... detalle) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityMenuPpal menu = Robolectric.buildActivity(ActivityMenuPpal.class).setup().get();
		if (detalle.length > 0) mapa("detalle", detalle[0], detalle[1], detalle[2], detalle[3], 3, 4);
		dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		espera(() -> ShadowDialog.getLatestDialog() instanceof TourDialog); // the check is over
		// An earlier test in this JVM leaves its maps in the shared MapasManager, and the check may
		// take them for this folder's: the map selector's Refresh reads the folder again.
		if (!hay("world") || (detalle.length > 0 && !hay("detalle")))
			AppStatus.getInstance().mapasOffManager.reiniciaMapasDesdeDirectorioMapas();
		assertTrue(hay("world") && (detalle.length == 0 || hay("detalle")));
		return menu;
	}

	/** The map is listed, from this run's map folder. */
	private static boolean hay(String nombre) {
		MapaRaiz r = AppStatus.getInstance().mapasOffManager.mapaAqui(nombre);
		return r != null && r.dirMap.startsWith(Environment.getExternalStorageDirectory().getPath());
	}

	/** An offline map of 256-pixel tiles (version 3.0, one layer per level) over the given box. */
	private static void mapa(String nombre, double lat0, double lat1, double lon0, double lon1, int... niveles) throws Exception {
		File d = new File(Environment.getExternalStorageDirectory(), "tinytab/mapfiles/" + nombre);
		d.mkdirs();
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<OruxTracker versionCode=\"3.0\">"
				+ "<MapCalibration layers=\"true\" layerLevel=\"0\"><MapName><![CDATA[" + nombre + "]]></MapName>");
		for (int n : niveles) {
			int t = 1 << (n - 1);
			sb.append("<OruxTracker versionCode=\"2.1\"><MapCalibration layers=\"false\" layerLevel=\"" + n + "\"><MapName><![CDATA["
					+ nombre + "]]></MapName><MapChunks xMax=\"" + t + "\" yMax=\"" + t + "\" datum=\"WGS84\" projection=\"Mercator\""
					+ " img_height=\"256\" img_width=\"256\" file_name=\"" + nombre + "\" /><MapDimensions height=\"" + 256 * t
					+ "\" width=\"" + 256 * t + "\" /><MapBounds minLat=\"" + lat0 + "\" maxLat=\"" + lat1 + "\" minLon=\"" + lon0
					+ "\" maxLon=\"" + lon1 + "\" /><CalibrationPoints>"
					+ "<CalibrationPoint corner=\"TL\" lon=\"" + lon0 + "\" lat=\"" + lat1 + "\" />"
					+ "<CalibrationPoint corner=\"BR\" lon=\"" + lon1 + "\" lat=\"" + lat0 + "\" />"
					+ "<CalibrationPoint corner=\"TR\" lon=\"" + lon1 + "\" lat=\"" + lat1 + "\" />"
					+ "<CalibrationPoint corner=\"BL\" lon=\"" + lon0 + "\" lat=\"" + lat0 + "\" />"
					+ "</CalibrationPoints></MapCalibration></OruxTracker>");
		}
		try (FileWriter w = new FileWriter(new File(d, nombre + ".otrk2.xml"))) {
			w.write(sb + "</MapCalibration></OruxTracker>");
		}
	}

	/** As the menu's loadMap opens an offline map. */
	static Intent offline(Activity menu, String nombre) {
		return new Intent(menu, ActivityMap.class).putExtra("fichero_mapa", nombre).putExtra("main_screen", true);
	}

	static Intent online(Activity menu) {
		return new Intent(menu, ActivityMap.class).setAction("com.oruxmaps.VIEW_MAP_ONLINE");
	}

	static ActivityMap abre(Intent i) throws Exception {
		return espera(Robolectric.buildActivity(ActivityMap.class, i).setup().visible());
	}

	static ActivityMap espera(ActivityController<ActivityMap> c) throws Exception {
		ActivityMap m = c.get();
		espera(() -> !"---".equals(m.dameValor(3)) || m.isFinishing());
		reposa();
		return m;
	}

	/** The centre as the dashboard shows it ("40.4ºN 3.7ºW"), as lat, lon. */
	static double[] centro(ActivityMap m) {
		String[] p = m.dameValor(0).split(" ");
		return new double[] { grados(p[0]), grados(p[1]) };
	}

	private static double grados(String s) {
		double v = Double.parseDouble(s.substring(0, s.indexOf('º')));
		return s.endsWith("S") || s.endsWith("W") ? -v : v;
	}

	static void assertCentro(ActivityMap m, double lat, double lon, double tol) {
		double[] c = centro(m);
		assertEquals(m.dameValor(0), lat, c[0], tol);
		assertEquals(m.dameValor(0), lon, c[1], tol);
	}

	/** One touch event on the screen; xy holds one x,y pair per finger. */
	static void toca(Activity a, int accion, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int k = 0; k < n; k++) {
			pp[k] = new MotionEvent.PointerProperties();
			pp[k].id = k;
			pc[k] = new MotionEvent.PointerCoords();
			pc[k].x = xy[2 * k];
			pc[k].y = xy[2 * k + 1];
		}
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, accion, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		ShadowLooper.idleMainLooper();
	}

	/** A one-finger drag along x. */
	static void arrastra(Activity a, float x0, float x1, float y) throws Exception {
		toca(a, MotionEvent.ACTION_DOWN, x0, y);
		toca(a, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y);
		toca(a, MotionEvent.ACTION_MOVE, x1, y);
		toca(a, MotionEvent.ACTION_UP, x1, y);
		reposa();
	}

	static void pulsacionLarga(Activity a, float x, float y) {
		toca(a, MotionEvent.ACTION_DOWN, x, y);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		toca(a, MotionEvent.ACTION_UP, x, y);
	}

	static void tecla(Activity a, int k) throws Exception {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k));
		reposa();
	}

	/** The next activity a started, skipping the others it started before. */
	static Intent iniciada(Activity a, Class<?> clase) {
		Intent i;
		while ((i = shadowOf(a).getNextStartedActivity()) != null)
			if (clase.getName().equals(i.getComponent().getClassName())) return i;
		return null;
	}

	static AlertDialog dialogo() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** The titles of the open quick-action popup (each item view carries its ActionItem as tag). */
	static List<String> titulos(View v, List<String> l) {
		if (v.getTag() instanceof ActionItem) l.add(((ActionItem) v.getTag()).getTitle());
		if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) titulos(((ViewGroup) v).getChildAt(k), l);
		return l;
	}

	static List<String> titulos() {
		return titulos(popup(), new ArrayList<String>());
	}

	private static View item(View v, String titulo) {
		if (v.getTag() instanceof ActionItem && titulo.equals(((ActionItem) v.getTag()).getTitle())) return v;
		if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
				View r = item(((ViewGroup) v).getChildAt(k), titulo);
				if (r != null) return r;
			}
		return null;
	}

	/** Taps an item of the open popup. */
	static void elige(String titulo) throws Exception {
		item(popup(), titulo).performClick();
		reposa();
	}

	/** Taps a top-bar button, then the given items of the popups it opens. */
	static void menu(ActivityMap m, int boton, String... items) throws Exception {
		m.findViewById(boton).performClick();
		for (String s : items) elige(s);
	}

	static String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void theEntriesOpenTheMap() throws Exception {
		ActivityMenuPpal menu = arranca();
		ActivityMap m = abre(offline(menu, "world"));
		assertEquals("world", m.dameValor(3));
		assertCentro(m, 0, 0, 0.01);

		// The named online map opens at the last position kept, by default 42.28N 8.15W.
		m = abre(online(menu).putExtra("map_name", "OpenStreetMap"));
		assertEquals("OpenStreetMap", m.dameValor(3));
		assertCentro(m, 42.2849, -8.1472, 0.01);

		m = abre(online(menu).putExtra("latitude", 40.4).putExtra("longitude", -3.7));
		assertEquals("Google Maps", m.dameValor(3));
		assertCentro(m, 40.4, -3.7, 0.01);

		// A waypoint picked in the waypoints screen: the menu hands its id to the map.
		PuntoInteresMapa paris = new PuntoInteresMapa(null, 0, 0, 2.35, 48.85, 0f, new Date(), 1, "Paris", "");
		paris.createInDB();
		menu.findViewById(R.id.wpts).performClick();
		shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivityForResult().intent, 636,
				new Intent().putExtra("wpts", new long[] { paris.id }));
		m = abre(iniciada(menu, ActivityMap.class));
		assertCentro(m, 48.85, 2.35, 0.01);
		assertEquals(View.VISIBLE, m.findViewById(R.id.Iv_12).getVisibility());

		// Targets sent by another app become a route followed waypoint by waypoint.
		m = abre(online(menu).putExtra("targetLat", new double[] { 40.4, 41.0 }).putExtra("targetLon", new double[] { -3.7, -3.0 })
				.putExtra("targetName", new String[] { "A", "B" }));
		assertEquals(View.VISIBLE, m.findViewById(R.id.Iv_05).getVisibility());
		m.findViewById(R.id.ruta_n).performClick();
		assertTrue(titulos().contains("Stop waypoint navigation"));
	}

	@Test
	public void panAndZoom() throws Exception {
		ActivityMap m = abre(offline(arranca(), "world"));
		m.findViewById(R.id.zoom_mas_button).performClick();
		zoom(m, "1@100%");
		m.findViewById(R.id.zoom_menos_button).performLongClick();
		zoom(m, "0@100%");

		tecla(m, KeyEvent.KEYCODE_DPAD_RIGHT); // 10 px of 256 for 360º
		assertCentro(m, 0, 14.06, 0.01);
		arrastra(m, 100, 160, 200); // the map follows the finger: 60 px west
		assertCentro(m, 0, 14.06 - 84.38, 0.01);
		long t = SystemClock.uptimeMillis();
		m.dispatchTrackballEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, -0.1f, 0, 0));
		assertCentro(m, 0, -84.38, 0.01);

		tecla(m, KeyEvent.KEYCODE_VOLUME_UP); // digital zoom
		assertEquals("0@120%", m.dameValor(1));
		tecla(m, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals("0@100%", m.dameValor(1));

		// Pinch out: the picture grows with the fingers, and on release the map takes a finer layer.
		toca(m, MotionEvent.ACTION_DOWN, 100, 200);
		toca(m, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 140, 200);
		toca(m, MotionEvent.ACTION_MOVE, 60, 200, 180, 200);
		toca(m, MotionEvent.ACTION_MOVE, 20, 200, 220, 200);
		assertEquals("3130.86 km", texto(m, R.id.TextViewScale)); // 15654.3 km at 5x
		toca(m, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20, 200, 220, 200);
		toca(m, MotionEvent.ACTION_UP, 20, 200);
		zoom(m, "2@100%");
	}

	@Test
	public void anotherOfflineMapLoadsPastTheLastLayerOrTheBounds() throws Exception {
		ActivityMenuPpal menu = arranca(-1, 1, -1, 1);
		ActivityMap m = abre(offline(menu, "world"));
		m.findViewById(R.id.zoom_mas_button).performLongClick();
		zoom(m, "2@100%");
		m.findViewById(R.id.zoom_mas_button).performClick();
		zoom(m, "3@100%");
		assertEquals("detalle", m.dameValor(3));

		arrastra(m, 300, 0, 200); // 600 px east of the centre of 1024 px for 2º: past the right edge
		arrastra(m, 300, 0, 200);
		assertEquals("world", m.dameValor(3));
	}

	@Test
	public void topBarPopupsRunTheCommandsTheStatusAllows() throws Exception {
		ActivityMenuPpal menu = arranca();
		PrefManager.getSettings(null).edit().putBoolean("dashboard_coord", true).putBoolean("dashboard_datum", true)
				.putBoolean("dashboard_name", true).commit();
		ActivityMap m = abre(offline(menu, "world"));
		m.findViewById(R.id.track_n).performClick();
		assertTrue(titulos().contains("Start recording") && !titulos().contains("Stop recording"));
		m.findViewById(R.id.map_n).performClick();
		assertEquals(Arrays.asList("Open map", "Maps here", "Go to", "Track settings"), titulos()); // offline: no map creator
		m.findViewById(R.id.orux_n).performClick();
		assertEquals(Arrays.asList("Main menu", "Help", "Tour", "About"), titulos());

		menu(m, R.id.menu_n, "Tweaks", "GPS mode");
		shadowOf(dialogo()).clickOnItem(1);
		assertEquals(View.VISIBLE, m.findViewById(R.id.Iv_10).getVisibility()); // the "every fix" icon

		// The dashboard and the scale bar.
		String todo = textos(m.findViewById(R.id.dashboard), new StringBuilder()).toString();
		assertTrue(todo, todo.contains("0ºN 0ºE") && todo.contains("WGS 1984") && todo.contains("world") && todo.contains("100"));
		assertEquals("15654.3 km", texto(m, R.id.TextViewScale));

		// A bar the user placed at the bottom (the botonator's indices: 10 is "go to"), read back
		// when the settings screen closes.
		menu(m, R.id.menu_n, "Settings");
		PrefManager.getSettings(null).edit().putString("botonesAbajo", "10").commit();
		shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		View irA = ((ViewGroup) m.findViewById(R.id.Ll_inf)).findViewById(R.id.button_goto);
		irA.performClick();
		assertEquals(5, dialogo().getListView().getAdapter().getCount()); // dialog 16: go to
	}

	static StringBuilder textos(View v, StringBuilder sb) {
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) textos(((ViewGroup) v).getChildAt(k), sb);
		return sb;
	}

	@Test
	public void longPressMenuActsOnThePointPressed() throws Exception {
		ActivityMenuPpal menu = arranca(0, 50, -120, -40);
		PrefManager.getSettings(null).edit().putBoolean("app_wpt_auto", true).commit();
		AppStatus.getInstance().restorePreferences();
		ActivityMap m = abre(offline(menu, "world"));
		m.findViewById(R.id.zoom_mas_button).performLongClick();
		zoom(m, "2@100%");

		pulsacionLarga(m, 60, 200); // (12.21N, 35.16W) at layer 2
		assertEquals(Arrays.asList("Go here", "Maps of this place", "Search here", "Create waypoint", "Waypoints near here"), titulos());
		elige("Waypoints near here");
		Intent cerca = shadowOf(m).getNextStartedActivityForResult().intent;
		assertEquals(ActivityWaypoints.class.getName(), cerca.getComponent().getClassName());
		assertEquals(12.21, cerca.getDoubleExtra("lat", 0), 0.01);
		assertEquals(-35.16, cerca.getDoubleExtra("lon", 0), 0.01);

		pulsacionLarga(m, 60, 200);
		elige("Create waypoint");
		List<PuntoInteresMapa> wpts = TrackLogger2.getTrackLogger().track.wayPoints;
		PuntoInteresMapa wpt = wpts.get(wpts.size() - 1);
		assertEquals(12.21, PuntoInteresMapa.poiFromDB(wpt.id).lat, 0.01);

		pulsacionLarga(m, 60, 200);
		elige("Go here");
		assertCentro(m, 12.21, -35.16, 0.01);

		pulsacionLarga(m, 60, 200); // (24.2N, 70.3W)
		elige("Maps of this place");
		shadowOf(dialogo()).clickOnItem(0); // "detalle"
		espera(() -> "detalle".equals(m.dameValor(3)));
		assertEquals("detalle", m.dameValor(3));
	}

	@Test
	public void searchAroundHereMovesTheMapOrAddsTheWaypoint() throws Exception {
		Address torre = new Address(Locale.US);
		torre.setFeatureName("Torre");
		torre.setAddressLine(0, "Torre, Barcelona");
		torre.setLatitude(41.38);
		torre.setLongitude(2.17);
		Listas.Callejero.lugares = Arrays.asList(torre);
		ActivityMap m = abre(offline(arranca(), "world"));

		for (int vez = 0; vez < 2; vez++) {
			pulsacionLarga(m, 60, 200);
			elige("Search here");
			Intent busca = shadowOf(m).getNextStartedActivityForResult().intent;
			ActivitySearch s = Robolectric.buildActivity(ActivitySearch.class, busca).setup().visible().get();
			((TextView) s.findViewById(R.id.Et_direccion)).setText("Torre");
			s.findViewById(R.id.Bt_search_coord).performClick();
			espera(() -> s.getListAdapter() != null);
			if (vez == 0)
				s.getListView().performItemClick(null, 0, 0);
			else
				s.getListView().getOnItemLongClickListener().onItemLongClick(s.getListView(), null, 0, 0);
			shadowOf(m).receiveResult(busca, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
			reposa();
		}
		assertCentro(m, 41.38, 2.17, 0.01); // the tap moved the map there
		List<PuntoInteresMapa> wpts = TrackLogger2.getTrackLogger().track.wayPoints;
		assertEquals("Torre", wpts.get(wpts.size() - 1).nombre); // the long press added it
	}

	@Test
	public void backTwiceLeavesAndThePositionIsKept() throws Exception {
		ActivityMenuPpal menu = arranca();
		ActivityController<ActivityMap> c = Robolectric.buildActivity(ActivityMap.class, offline(menu, "world")).setup().visible();
		ActivityMap m = espera(c);
		m.findViewById(R.id.zoom_mas_button).performClick();
		zoom(m, "1@100%");
		tecla(m, KeyEvent.KEYCODE_DPAD_RIGHT);
		double[] aqui = centro(m);

		// A configuration change or a kill in the background: the state comes back.
		c.recreate();
		m = espera(c);
		assertEquals("1@100%", m.dameValor(1));
		assertCentro(m, aqui[0], aqui[1], 0.01);

		tecla(m, KeyEvent.KEYCODE_BACK);
		assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
		assertTrue(!m.isFinishing());
		tecla(m, KeyEvent.KEYCODE_BACK);
		assertTrue(m.isFinishing());
		Intent vuelta = iniciada(m, ActivityMenuPpal.class);
		assertEquals(ActivityMenuPpal.class.getName(), vuelta.getComponent().getClassName());
		assertEquals(0, vuelta.getIntExtra("ActivityMap", -1));

		// Opened again, the map comes back where it was left.
		m = abre(offline(menu, "world"));
		assertEquals("1@100%", m.dameValor(1));
		assertCentro(m, aqui[0], aqui[1], 0.01);
	}
}
