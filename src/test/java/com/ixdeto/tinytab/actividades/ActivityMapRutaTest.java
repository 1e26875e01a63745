package com.ixdeto.tinytab.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.ixdeto.ReceptorUsb;
import com.ixdeto.tinytab.mapas.GpsManager;
import com.ixdeto.tinytab.mapas.HeartLogger;
import com.ixdeto.tinytab.mapas.MapaUrlManager2;
import com.ixdeto.tinytab.mapas.MapasManager;
import com.ixdeto.tinytab.mapas.PuntoInteresMapa;
import com.ixdeto.tinytab.mapas.RutaTracker;
import com.ixdeto.tinytab.mapas.Track;
import com.ixdeto.tinytab.mapas.TrackLogger;
import com.ixdeto.tinytab.mapas.TrackLogger2;
import com.ixdeto.tinytab.mapas.WaypointExtension;
import com.ixdeto.tinytab.misviews.ViewRoute;
import com.ixdeto.tinytab.utilidades.MapasDBAdapter;
import com.ixdeto.tinytab.utilidades.PrefManager;
import com.ixdeto.tinytab.utilidades.TTSService;
import com.ixdeto.tinytab.utilidades.TrackDBAdapter;
import com.ixdeto.tinytab.utilidades.Utilities;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** Routes on the map screen: loading, the route options, following, alarms, geocaching and the helper apps. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMapRutaTest {

	// Norte: 11 points due north from 40.40,-3.70 to 40.41,-3.70 (about 1112 m), one a minute; waypoints at both ends.
	static String gpx(String nombre) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"t\">\n<metadata><name>"
				+ nombre + "</name></metadata>\n<wpt lat=\"40.4\" lon=\"-3.7\"><name>Inicio</name></wpt>\n"
				+ "<wpt lat=\"40.41\" lon=\"-3.7\"><name>Cumbre</name></wpt>\n<trk><trkseg>\n");
		for (int i = 0; i <= 10; i++)
			sb.append(String.format(Locale.US, "<trkpt lat=\"%.3f\" lon=\"-3.7\"><ele>600</ele><time>2023-05-01T08:%02d:00Z</time></trkpt>\n", 40.4 + i * 0.001, i));
		return sb.append("</trkseg></trk></gpx>\n").toString();
	}

	static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml><Document><name>Sur</name>\n"
			+ "<Placemark><name>Fuente</name><Point><coordinates>-3.7,40.4,600</coordinates></Point></Placemark>\n"
			+ "<Placemark><LineString><coordinates>-3.7,40.4,600 -3.7,40.39,600 -3.7,40.38,600</coordinates></LineString></Placemark>\n"
			+ "</Document></kml>\n";

	ReceptorUsb receptor;
	ActivityController<ActivityMap> c;
	ActivityMap map;
	File rutas;

	/**
	 * A new process, as each start of the app on a device: Robolectric keeps static fields between tests, so the
	 * app's singletons (which hold the previous test's application and storage) are dropped.
	 */
	static void procesoNuevo() throws Exception {
		for (Class<?> k : new Class<?>[] { RutaTracker.class, TrackLogger.class, TrackLogger2.class,
				HeartLogger.class, GpsManager.class, MapasManager.class,
				MapaUrlManager2.class, TTSService.class,
				MapasDBAdapter.class, TrackDBAdapter.class })
			for (Field f : k.getDeclaredFields())
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == k) {
					f.setAccessible(true);
					f.set(null, null);
				}
	}

	/**
	 * First run from the launcher, the user's settings (key, value pairs), route files in dir_routes, then the map
	 * opened by plugging in the receiver, which sends the first fix.
	 */
	void abreMapa(String... ajustes) throws Exception {
		procesoNuevo();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Android binds the app's own GpsService when the map asks for it
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), GpsService.class),
				Robolectric.setupService(GpsService.class).onBind(null));
		Robolectric.buildActivity(ActivityMenuPpal.class).setup();
		prefs(ajustes);
		rutas = new File(AppStatus.getInstance().directorioRutas);
		escribe(new File(rutas, "norte.gpx"), gpx("Norte"));
		escribe(new File(rutas, "sur.kml"), KML);
		escribe(new File(rutas, "viejo.loc"), "<loc version=\"1.0\"><waypoint><name id=\"GC1\">x</name><coord lat=\"40.4\" lon=\"-3.7\"/></waypoint></loc>");
		receptor = new ReceptorUsb();
		c = Robolectric.buildActivity(ActivityMap.class, receptor.intentAttach()).setup().visible();
		map = c.get();
		fix(40.4, -3.7, 0, 0);
		espera(() -> !"---".equals(map.dameValor(3)));
	}

	/** The receiver's own position (user "&x&Base"), as it arrives over USB. */
	void fix(double lat, double lon, double nudos, double rumbo) throws Exception {
		// the logger hands a fix on to the map and the route at most every 2 s
		Thread.sleep(2100);
		receptor.send(ReceptorUsb.rmc("&x&Base", lat, lon, nudos, rumbo, System.currentTimeMillis()));
	}

	static void escribe(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(f)) {
			w.write(s);
		}
	}

	static void espera(BooleanSupplier cond) throws Exception {
		for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		assertTrue("timeout", cond.getAsBoolean());
	}

	/** Presses a top-bar button (Route, Wpt, Menu…) and taps the popup items with these texts in turn. */
	void menu(int boton, int... textos) {
		map.findViewById(boton).performClick();
		for (int texto : textos) {
			View item = busca(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), map.getString(texto));
			assertNotNull(map.getString(texto), item);
			item.performClick();
			ShadowLooper.idleMainLooper();
		}
	}

	static View busca(View v, String texto) {
		if (v instanceof TextView && texto.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = busca(((ViewGroup) v).getChildAt(i), texto);
				if (r != null)
					return r;
			}
		return null;
	}

	/** Route > Load with no file picker installed: the built-in list of dir_routes (norte.gpx, sur.kml, viejo.loc). */
	void cargaDeLista(int fila) throws Exception {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		menu(R.id.ruta_n, R.string.qa_rut_load);
		Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(fila);
	}

	/** What the user sets on the preferences screen, read back as on return from it. */
	static void prefs(String... kv) {
		SharedPreferences.Editor e = PrefManager.getSettings(AppStatus.getInstance().perfilActual).edit();
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1].equals("true"))
				e.putBoolean(kv[i], true);
			else
				e.putString(kv[i], kv[i + 1]);
		e.commit();
		AppStatus.getInstance().restorePreferences();
	}

	/** Texts of the dashboard's fields. */
	List<String> tablero() {
		List<String> l = new ArrayList<String>();
		textos(map.findViewById(R.id.dashboard), l);
		return l;
	}

	static void textos(View v, List<String> l) {
		if (v.getId() == R.id.textView1) {
			View p = (View) v.getParent();
			l.add(((TextView) v).getText() + "" + ((TextView) p.findViewById(R.id.textView3)).getText() + ((TextView) p.findViewById(R.id.textView2)).getText());
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				textos(((ViewGroup) v).getChildAt(i), l);
	}

	boolean visible(int id) {
		return map.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static String ruta() {
		return RutaTracker.getRutaTracker().getTrack().nombre;
	}

	/** The route options dialog (ViewRoute) shown after a route has loaded. */
	static ViewRoute opciones() throws Exception {
		espera(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.checkBox6) != null);
		Dialog d = ShadowDialog.getLatestDialog();
		View v = d.findViewById(R.id.checkBox6);
		while (!(v instanceof ViewRoute))
			v = (View) v.getParent();
		return (ViewRoute) v;
	}

	@Test
	public void cargaRuta() throws Exception {
		abreMapa();
		ShadowActivity sa = Shadows.shadowOf(map);
		// Route > Load: the file picker is asked for a file in dir_routes; it answers with the KML
		menu(R.id.ruta_n, R.string.qa_rut_load);
		ShadowActivity.IntentForResult pick = sa.getNextStartedActivityForResult();
		assertEquals("org.openintents.action.PICK_FILE", pick.intent.getAction());
		assertEquals(rutas, new File(pick.intent.getData().getPath()));
		sa.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(rutas, "sur.kml"))));
		opciones();
		assertEquals("Sur", ruta());
		assertEquals(3, RutaTracker.getRutaTracker().getTrack().trkActual.trackPoints.size());
		ShadowDialog.getLatestDialog().cancel();

		// No picker answers: the built-in list of dir_routes; a .loc gives "route KO", the GPX loads
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		menu(R.id.ruta_n, R.string.qa_rut_load);
		AlertDialog lista = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(3, lista.getListView().getCount());
		Shadows.shadowOf(lista).clickOnItem(2);
		espera(() -> map.getString(R.string.msg_ruta_ko).equals(ShadowToast.getTextOfLatestToast()));
		menu(R.id.ruta_n, R.string.qa_rut_load);
		Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		opciones();
		assertEquals("Norte", ruta());
		assertEquals(2, RutaTracker.getRutaTracker().getTrack().wayPoints.size());
		ShadowDialog.getLatestDialog().cancel();

		// Links that reach the map: .gpx and .kml files, .gpx over http (read as GPX), not .kml over http
		for (String u : new String[] { "file:///sdcard/a.gpx", "file:///sdcard/a.kml", "http://h/a.gpx", "http://h/a.kml" })
			assertEquals(u, !u.equals("http://h/a.kml"), map.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)), 0) != null);
		// Another app opens a GPX by path, then one over http (served here from this machine)
		escribe(new File(RuntimeEnvironment.getApplication().getCacheDir(), "este.gpx"), gpx("Este"));
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "este.gpx"))));
		opciones();
		assertEquals("Este", ruta());
		ShadowDialog.getLatestDialog().cancel();
		// A KML whose document name is empty: the route takes the file's name
		escribe(new File(RuntimeEnvironment.getApplication().getCacheDir(), "vacio.kml"), KML.replace("<name>Sur</name>", "<name></name>"));
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "vacio.kml"))));
		opciones();
		assertEquals("vacio", ruta());
		ShadowDialog.getLatestDialog().cancel();
		HttpServer web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		web.createContext("/oeste.gpx", ex -> {
			byte[] b = gpx("Oeste").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream o = ex.getResponseBody()) {
				o.write(b);
			}
		});
		web.start();
		try {
			c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:" + web.getAddress().getPort() + "/oeste.gpx")));
			opciones();
		} finally {
			web.stop(0);
		}
		assertEquals("Oeste", ruta());
		assertEquals(11, RutaTracker.getRutaTracker().getTrack().trkActual.trackPoints.size());
	}

	@Test
	public void opcionesRuta() throws Exception {
		abreMapa();
		// Follow the track, reversed, with both alarms, on a new track
		cargaDeLista(0);
		ViewRoute v = opciones();
		for (int id : new int[] { R.id.checkBox1, R.id.checkBox2, R.id.checkBox3, R.id.checkBox6 })
			((CheckBox) v.findViewById(id)).setChecked(true);
		ok();
		assertTrue(visible(R.id.Iv_08) && visible(R.id.Iv_03) && visible(R.id.Iv_02)); // following, alarm, logging
		assertEquals(40.41, RutaTracker.getRutaTracker().getTrack().trkActual.trackPoints.get(0).lat, 1e-9);
		assertEquals("Cumbre", RutaTracker.getRutaTracker().getTrack().wayPoints.get(0).nombre);
		// Stop logging and following, load again and navigate waypoint by waypoint
		menu(R.id.track_n, R.string.qa_trk_stp);
		menu(R.id.ruta_n, R.string.qa_rut_stop_follow);
		assertTrue(!visible(R.id.Iv_02) && !visible(R.id.Iv_08));
		cargaDeLista(0);
		v = opciones();
		((RadioButton) v.findViewById(R.id.radioButton2)).setChecked(true);
		((CheckBox) v.findViewById(R.id.checkBox5)).setChecked(true);
		ok();
		assertTrue(visible(R.id.Iv_05) && visible(R.id.Iv_03) && visible(R.id.Iv_02)); // waypoint navigation, alarm, logging
		assertEquals("Inicio", RutaTracker.getRutaTracker().dameValor(5));
	}

	@Test
	public void sigueRuta() throws Exception {
		abreMapa("dashboard_distgeocache", "true", "dashboard_eta", "true", "dashboard_ete", "true", "dashboard_delay", "true", "dashboard_percent", "true");
		cargaDeLista(0);
		opciones();
		ok();
		// Halfway up the route, 4 knots north: 555 m to go (ETE some 4.5 min, and an ETA), 50%, five minutes ahead of the
		// route's own times; the dashboard shows what the previous fix gave
		fix(40.405, -3.7, 4, 0);
		fix(40.405, -3.7, 4, 0);
		List<String> t = tablero();
		assertTrue(t.toString(), t.contains("0.55 km") && t.contains("50%") && t.stream().anyMatch(x -> x.matches("00:04:\\d\\dh:m"))
				&& t.stream().anyMatch(x -> x.matches("-00:0[45]:\\d\\dh:m")) && t.stream().anyMatch(x -> x.matches("\\d.*time")));
		// Waypoint navigation: towards Inicio (south, against the heading), next Cumbre, back to Inicio
		RutaTracker rt = RutaTracker.getRutaTracker();
		menu(R.id.ruta_n, R.string.qa_rut_stop_follow);
		menu(R.id.ruta_n, R.string.qa_rut_nav);
		fix(40.405, -3.7, 4, 0);
		assertEquals("Inicio", rt.dameValor(5));
		assertEquals("180º", rt.dameValor(3));
		assertEquals("-7.4 km/h", rt.dameValor(4));
		menu(R.id.ruta_n, R.string.qa_rut_next);
		fix(40.405, -3.7, 4, 0);
		assertEquals("Cumbre", rt.dameValor(5));
		assertEquals("7.4 km/h", rt.dameValor(4));
		menu(R.id.ruta_n, R.string.qa_rut_prev);
		assertEquals("Inicio", rt.dameValor(5));
		// 22 m from Inicio it is reached: on to Cumbre, the last one, 1.09 km away
		fix(40.4002, -3.7, 4, 0);
		assertEquals("Cumbre", rt.dameValor(5));
		assertEquals("1.09 km", rt.dameValor(9));
		menu(R.id.ruta_n, R.string.qa_rut_stop_wptnav);
		assertEquals("---", rt.dameValor(5));
		// Reverse, statistics
		menu(R.id.ruta_n, R.string.qa_rut_inv);
		assertEquals(40.41, rt.getTrack().trkActual.trackPoints.get(0).lat, 1e-9);
		menu(R.id.ruta_n, R.string.qa_rut_stat);
		Intent st = Shadows.shadowOf(map).getNextStartedActivity();
		assertEquals(ActivityStats.class.getName(), st.getComponent().getClassName());
		assertTrue(st.getBooleanExtra("mainRoute", false));
		assertTrue(!Robolectric.buildActivity(ActivityStats.class, st).setup().get().isFinishing());
		// The route manager (tracks screen) hands back the track just recorded as the route
		menu(R.id.track_n, R.string.qa_trk_stp);
		long id = TrackLogger2.getTrackLogger().track.id;
		assertTrue(id > -1);
		menu(R.id.ruta_n, R.string.qa_rut_mng);
		ShadowActivity.IntentForResult tracks = Shadows.shadowOf(map).getNextStartedActivityForResult();
		assertEquals(ActivityTracks.class.getName(), tracks.intent.getComponent().getClassName());
		Shadows.shadowOf(map).receiveResult(tracks.intent, 364, new Intent().putExtra("route", id));
		opciones();
		assertEquals(id, rt.getTrack().id);
		ShadowDialog.getLatestDialog().cancel();
		// Hide
		assertTrue(visible(R.id.Iv_12));
		menu(R.id.ruta_n, R.string.qa_rut_del);
		assertTrue(!visible(R.id.Iv_12) && rt.getTrack().wayPoints.isEmpty());
	}

	@Test
	public void alarmas() throws Exception {
		abreMapa("gps_dist_ruta", "50", "gps_dist_wpt_end", "500", "gps_dist_wpt", "80", "enable_tts", "true",
				"app_ringtone_far", "file:///lejos.ogg", "app_ringtone_wpt", "file:///wpt.ogg");
		// The host plays the two ringtones (1 s each) and its speech engine starts when asked
		final List<ShadowMediaPlayer> sonidos = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((mp, sh) -> sonidos.add(sh));
		for (String u : new String[] { "file:///lejos.ogg", "file:///wpt.ogg" })
			ShadowMediaPlayer.addMediaInfo(sonido(u), new ShadowMediaPlayer.MediaInfo(1000, 0));
		cargaDeLista(0);
		ViewRoute v = opciones();
		((CheckBox) v.findViewById(R.id.checkBox2)).setChecked(true);
		((CheckBox) v.findViewById(R.id.checkBox3)).setChecked(true);
		ok();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		Shadows.shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// 1 km east of the route: past 50 + 500 m, no alarm
		fix(40.4, -3.688, 4, 0);
		assertTrue(sonidos.isEmpty());
		// 100 m east of it: toast, vibration, the off-route ringtone; over 1 km logged: the route's distance and time spoken
		fix(40.4045, -3.6988, 4, 0);
		assertEquals(map.getString(R.string.out_ruta), ShadowToast.getTextOfLatestToast());
		Vibrator vb = (Vibrator) map.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(Arrays.equals(new long[] { 100, 100, 100, 100 }, Shadows.shadowOf(vb).getPattern()));
		assertEquals(sonido("file:///lejos.ogg"), sonidos.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, sonidos.get(0).getState());
		String dist = map.getString(R.string.tts_dist_target).replace("%s", ""), ete = map.getString(R.string.tts_eta).replace("%s", "");
		assertTrue(Shadows.shadowOf(tts).getSpokenTextList().stream().anyMatch(x -> x.startsWith(dist)));
		assertTrue(Shadows.shadowOf(tts).getSpokenTextList().stream().anyMatch(x -> x.startsWith(ete)));
		// Alarms sound at most every 10 s; then 20 m from waypoint Inicio: the waypoint ringtone
		Thread.sleep(8500);
		fix(40.4002, -3.7, 4, 0);
		assertEquals(2, sonidos.size());
		assertEquals(sonido("file:///wpt.ogg"), sonidos.get(1).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, sonidos.get(1).getState());
		// A route the app exported earlier: one waypoint with two voice notes (1 s each). Navigating to it with its
		// alarm, 20 m away, the notes play at full volume, then the music is back at the user's level
		Track t = new Track();
		PuntoInteresMapa voz = new PuntoInteresMapa(t, 0, 0, -3.7, 40.41, 600, null, 0, "Voz", "");
		for (String nota : new String[] { "/nota1.ogg", "/nota2.ogg" }) {
			voz.extensiones.add(new WaypointExtension(WaypointExtension.TIPO.AUDIO, nota, 0));
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(nota), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		t.wayPoints.add(voz);
		escribe(new File(rutas, "voz.gpx"), Utilities.trackToGPX(t, "UTF-8").toString("UTF-8"));
		AudioManager am = (AudioManager) map.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		menu(R.id.track_n, R.string.qa_trk_stp);
		menu(R.id.ruta_n, R.string.qa_rut_stop_follow);
		cargaDeLista(3);
		v = opciones();
		((RadioButton) v.findViewById(R.id.radioButton2)).setChecked(true);
		((CheckBox) v.findViewById(R.id.checkBox5)).setChecked(true);
		ok();
		Thread.sleep(8000);
		fix(40.4098, -3.7, 4, 0);
		espera(() -> sonidos.size() > 2 && sonidos.get(2).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC));
		MapasPrueba.espera(() -> sonidos.get(2).getState() == ShadowMediaPlayer.State.END);
		assertEquals(sonido("/nota2.ogg"), sonidos.get(2).getDataSource());
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	static DataSource sonido(String uri) {
		return DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(uri));
	}

	@Test
	public void geocacheYAyudas() throws Exception {
		abreMapa("botonesAbajo", "9", "layars", "capa1");
		cargaDeLista(0);
		opciones();
		ShadowDialog.getLatestDialog().cancel();
		Application app = RuntimeEnvironment.getApplication();
		ShadowActivity sa = Shadows.shadowOf(map);
		Shadows.shadowOf(app).checkActivities(false);
		// From the route waypoints' popup: Google Navigation to Cumbre on foot, then geocache navigation to Inicio
		botonWpt(1, R.id.ButtonIrAGoogleNav);
		Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertEquals(Uri.parse("google.navigation:ll=40.41,-3.7&mode=w"), sa.getNextStartedActivity().getData());
		botonWpt(0, R.id.ButtonGeocache);
		assertTrue(visible(R.id.Iv_07));
		assertEquals("Inicio", RutaTracker.getRutaTracker().getCache().nombre);
		// Tools: the radar shows the cache; Layar opens the layer set in the settings
		menu(R.id.menu_n, R.string.menu_tools, R.string.qa_tol_status);
		Intent radar = sa.getNextStartedActivity();
		assertEquals("com.google.android.radar.SHOW_RADAR", radar.getAction());
		assertEquals(40.4f, radar.getFloatExtra("latitude", 0), 1e-6);
		assertEquals(-3.7f, radar.getFloatExtra("longitude", 0), 1e-6);
		assertEquals("Inicio", radar.getStringExtra("name"));
		menu(R.id.menu_n, R.string.menu_tools, R.string.qa_tol_layar);
		assertEquals(Uri.parse("layar://capa1"), sa.getNextStartedActivity().getData());
		// Dialog 599 from the route button the user placed: waypoint alarm on, then stop
		cache(2);
		assertTrue(visible(R.id.Iv_03));
		cache(1);
		assertTrue(!visible(R.id.Iv_07));
		menu(R.id.menu_n, R.string.menu_tools, R.string.qa_tol_status);
		assertEquals("com.eclipsim.gpsstatus.VIEW", sa.getNextStartedActivity().getAction());
		// No app answers (only a market): GPS Status offers the market, Layar and the navigator say so
		ComponentName market = new ComponentName("mercado", "mercado.Buscar");
		Shadows.shadowOf(app.getPackageManager()).addActivityIfNotPresent(market);
		IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
		f.addDataScheme("market");
		f.addCategory(Intent.CATEGORY_DEFAULT);
		Shadows.shadowOf(app.getPackageManager()).addIntentFilterForActivity(market, f);
		Shadows.shadowOf(app).checkActivities(true);
		menu(R.id.menu_n, R.string.menu_tools, R.string.qa_tol_status);
		assertEquals(map.getString(R.string.install_gpsstatus), ShadowToast.getTextOfLatestToast());
		assertEquals(Uri.parse("market://search?q=pname:com.eclipsim.gpsstatus2"), sa.getNextStartedActivity().getData());
		menu(R.id.menu_n, R.string.menu_tools, R.string.qa_tol_layar);
		espera(() -> map.getString(R.string.error_layars).equals(ShadowToast.getTextOfLatestToast()));
		botonWpt(1, R.id.ButtonIrAGoogleNav);
		Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		espera(() -> map.getString(R.string.no_navigator).equals(ShadowToast.getTextOfLatestToast()));
		// Geocache navigation to Cumbre, then dialog 599 hides the geocaches
		botonWpt(1, R.id.ButtonGeocache);
		assertEquals("Cumbre", RutaTracker.getRutaTracker().getCache().nombre);
		cache(0);
		assertTrue(!visible(R.id.Iv_07) && !visible(R.id.Iv_12));
	}

	/** Wpt > Route waypoints, then a button of the waypoint in that row of the popup. */
	void botonWpt(int fila, int boton) throws Exception {
		final Dialog antes = ShadowDialog.getLatestDialog();
		menu(R.id.wpt_n, R.string.qa_wpt_rlist);
		espera(() -> ShadowDialog.getLatestDialog() != antes && ShadowDialog.getLatestDialog().findViewById(boton) != null);
		ViewGroup lista = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.LinearLayout_lista_wpt_track);
		lista.getChildAt(fila).findViewById(boton).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The route button placed on the bottom bar while navigating to a geocache: dialog 599, item n. */
	void cache(int n) {
		map.findViewById(R.id.button_doroute).performClick();
		Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(n);
		ShadowLooper.idleMainLooper();
	}
}
