package com.ixdeto.tinytab.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static com.ixdeto.tinytab.actividades.MapasPrueba.espera;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.ixdeto.ReceptorUsb;
import com.ixdeto.tinytab.mapas.RutaTracker;
import com.ixdeto.tinytab.mapas.Track;
import com.ixdeto.tinytab.mapas.TrackLogger2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The map's tracking and track jobs, fed by the USB tag receiver (ReceptorUsb). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityMapTrackingTest {

	@Before
	public void procesoNuevo() throws Exception {
		MapasPrueba.procesoNuevo();
	}

	/** The app's first run, then the map as Android starts it when the receiver is plugged in, and its first fix. */
	static ActivityController<ActivityMap> arranca(ReceptorUsb r, long t) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildActivity(ActivityMenuPpal.class).setup();
		ActivityController<ActivityMap> c = Robolectric.buildActivity(ActivityMap.class, r.intentAttach()).setup().visible();
		r.send(ReceptorUsb.rmc("&x&Base", 40.4, -3.7, 0, 0, t));
		final ActivityMap m = c.get();
		espera(() -> m.findViewById(R.id.Iv_01).getVisibility() == View.VISIBLE && !"---".equals(m.dameValor(3)));
		return c;
	}

	/** Draws the map and returns, for each label drawn, the screen point it is attached to. */
	static Map<String, float[]> etiquetas(ActivityMap m) {
		final Map<String, float[]> res = new HashMap<String, float[]>();
		View v = m.findViewById(R.id.mapaview);
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String t, float x, float y, Paint p) {
				float[] o = { 0, 0 };
				getMatrix().mapPoints(o);
				res.put(t, o);
			}
		});
		return res;
	}

	@Test
	public void receptorAttachDrawsTagsAndDetachStops() throws Exception {
		ReceptorUsb r = new ReceptorUsb();
		long t = System.currentTimeMillis();
		ActivityController<ActivityMap> c = arranca(r, t);
		ActivityMap m = c.get();
		assertTrue(ShadowToast.showedToast(m.getString(R.string.gps_tracking)));

		t = System.currentTimeMillis();
		r.send(ReceptorUsb.rmc("perro1", 40.5, -3.7, 0, 0, t));
		r.send(ReceptorUsb.rmc("perro2", 40.4, -3.6, 0, 0, t - 150000));
		r.send(ReceptorUsb.rmc("perro3", 40.4, -3.8, 0, 0, t).replace(",A,", ",V,")); // checksum no longer matches
		r.send(ReceptorUsb.frame("perro3", "GPRMC,120000.00,A,4024.0000,N,00348.0000,W")); // cut short
		Map<String, float[]> e = etiquetas(m);
		View v = m.findViewById(R.id.mapaview);
		float[] p1 = e.get("perro1"), p2 = e.get("perro2 (2 min.)");
		assertEquals(v.getWidth() / 2f, p1[0], 2);
		assertTrue(p1[1] < v.getHeight() / 2f - 10);
		assertEquals(v.getHeight() / 2f, p2[1], 2);
		assertTrue(p2[0] > v.getWidth() / 2f + 10);
		assertFalse(e.keySet().toString(), e.keySet().toString().contains("perro3"));

		r.detach();
		assertTrue(ShadowToast.showedToast(m.getString(R.string.usb_dis)));
		assertEquals(View.GONE, m.findViewById(R.id.Iv_01).getVisibility());
	}

	/** Taps the screen where the map draws the point p (from etiquetas). */
	static void toca(ActivityMap m, float[] p) {
		int[] o = new int[2];
		m.findViewById(R.id.mapaview).getLocationOnScreen(o);
		long t = SystemClock.uptimeMillis();
		m.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, o[0] + p[0], o[1] + p[1], 0));
		m.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, o[0] + p[0], o[1] + p[1], 0));
		ShadowLooper.idleMainLooper();
	}

	/** Opens a quick-action bar's menu (button id) and taps its item with that text. */
	static void menu(ActivityMap m, int boton, int texto) {
		m.findViewById(boton).performClick();
		elige(m, texto);
	}

	/** Taps the item with that text in the quick action on screen. */
	static void elige(ActivityMap m, int texto) {
		PopupWindow pw = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ArrayList<View> v = new ArrayList<View>();
		pw.getContentView().findViewsWithText(v, m.getString(texto), View.FIND_VIEWS_WITH_TEXT);
		v.get(0).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Taps the positive button of the dialog on screen. */
	static void acepta() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The host's part of binding: Android creates GpsService for the app's bindService. */
	static void sirveGpsService() {
		Application app = RuntimeEnvironment.getApplication();
		GpsService servicio = Robolectric.setupService(GpsService.class);
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpsService.class), servicio.onBind(null));
	}

	/** The tracks DB the app keeps in its tracklogs folder. */
	static SQLiteDatabase tracksDb() {
		File db = new File(Environment.getExternalStorageDirectory(), "tinytab/tracklogs").listFiles((d, n) -> n.endsWith(".db"))[0];
		return SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
	}

	/** count(*) of the query; waits while one of the app's threads is writing. */
	static int cuenta(SQLiteDatabase db, String sql, String... args) throws Exception {
		for (int i = 0;; i++) {
			try (Cursor c = db.rawQuery(sql, args)) {
				c.moveToFirst();
				return c.getInt(0);
			} catch (SQLiteDatabaseLockedException e) {
				if (i == 50) throw e;
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void loggingFiltersSavesPerTagAndExports() throws Exception {
		ReceptorUsb r = new ReceptorUsb();
		long t = System.currentTimeMillis() / 1000 * 1000;
		ActivityController<ActivityMap> c = arranca(r, t);
		ActivityMap m = c.get();
		PreferenceManager.getDefaultSharedPreferences(m).edit().putString("gps_time", "10000").putString("gps_dist", "50")
				.putBoolean("app_autogpx", true).putBoolean("app_autokml", true).commit();
		menu(m, R.id.track_n, R.string.qa_trk_pref);
		Shadows.shadowOf(m).receiveResult(Shadows.shadowOf(m).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		Application app = RuntimeEnvironment.getApplication();
		sirveGpsService();

		r.send(ReceptorUsb.rmc("perro5", 40.4, -3.6, 0, 0, t));
		toca(m, etiquetas(m).get("perro5"));
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonGraba).performClick(); // do not save
		ShadowDialog.getLatestDialog().dismiss();

		menu(m, R.id.track_n, R.string.qa_trk_rec);
		assertEquals(View.VISIBLE, m.findViewById(R.id.Iv_02).getVisibility());
		assertEquals(GpsService.class.getName(), Shadows.shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// a burst a second from 25 tags, as a receiver sends them: each tag's first point starts a save of the track
		// while the next tags' segments are added (a fix that comes during a save is dropped)
		double[] lat = { 40.4, 40.401, 40.401, 40.4012, 40.403 };
		int[] s = { 0, 5, 20, 30, 40 };
		for (int i = 0; i < s.length; i++) {
			String[] rafaga = new String[25];
			for (int k = 0; k < rafaga.length; k++)
				rafaga[k] = ReceptorUsb.rmc(k == 0 ? "&x&Base" : "perro" + (k + 3), k < 2 ? lat[i] : 40.4 + i * 0.001, -3.7 - k * 0.1, 1, 0, t + s[i] * 1000);
			r.send(rafaga);
		}

		long t0 = System.currentTimeMillis();
		menu(m, R.id.track_n, R.string.qa_trk_stp);
		assertTrue(System.currentTimeMillis() - t0 < 5000);
		espera(() -> ShadowToast.showedToast(m.getString(R.string.file_create)) && ShadowToast.showedToast(m.getString(R.string.error_log_create)));
		assertEquals(View.GONE, m.findViewById(R.id.Iv_02).getVisibility());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		SQLiteDatabase db = tracksDb();
		String puntos = "select count(*) from trackpoints p join segments s on p.trkptseg = s._id where s.segname = ?";
		assertEquals(3, cuenta(db, puntos, m.getString(R.string.receptor)));
		assertEquals(0, cuenta(db, puntos, "perro5"));
		// one track, a segment with points for each tag logged (all but perro5)
		assertEquals(1, cuenta(db, "select count(*) from tracks"));
		assertEquals(24, cuenta(db, "select count(distinct segname) from segments s where exists (select * from trackpoints where trkptseg = s._id)"));
		assertEquals(1, cuenta(db, "select count(*) from pois where poitipo = 15 and poiname = ?", "perro4"));
		db.close();
		File[] f = new File(Environment.getExternalStorageDirectory(), "tinytab/tracklogs").listFiles();
		assertTrue(Arrays.toString(f), Arrays.toString(f).contains(".gpx") && Arrays.toString(f).contains(".kml"));
		r.detach();
	}

	@Test
	public void notificationBacktrackDeleteAndCreator() throws Exception {
		ReceptorUsb r = new ReceptorUsb();
		long t = System.currentTimeMillis() / 1000 * 1000;
		ActivityController<ActivityMap> c = arranca(r, t);
		ActivityMap m = c.get();
		sirveGpsService();
		PreferenceManager.getDefaultSharedPreferences(m).edit().putBoolean("app_wpt_auto", true).commit();
		AppStatus.getInstance().restorePreferences();
		menu(m, R.id.track_n, R.string.qa_trk_rec);
		// the logger drops a fix that comes while its track is locked, so one more than the two a track needs
		for (int k = 0; k < 3; k++)
			r.send(ReceptorUsb.rmc("&x&Base", 40.40 + k * 0.01, -3.7, 1, 0, t + 30000 * (k + 1)));
		menu(m, R.id.wpt_n, R.string.qa_wpt_create); // named at once (settings): a waypoint of the logged track
		menu(m, R.id.wpt_n, R.string.qa_wpt_photo); // WPT002, also of the track though no picture comes back
		ShadowNotificationManager nm = Shadows.shadowOf((NotificationManager) m.getSystemService(Context.NOTIFICATION_SERVICE));
		c.pause();
		assertNotNull(nm.getNotification(1));
		c.resume();
		assertNull(nm.getNotification(1));
		menu(m, R.id.track_n, R.string.qa_trk_stp);
		espera(() -> ShadowToast.showedToast(m.getString(R.string.error_log_create))); // saved: it has an id
		SQLiteDatabase db = tracksDb();
		assertEquals(2, cuenta(db, "select count(*) from pois p join tracks t on p.poitrack = t._id where poiname in ('WPT001', 'WPT002')"));
		db.close();

		Shadows.shadowOf(m).clickMenuItem(9999991); // backtrack (the options menu): dialog 1, then it follows the reversed track
		espera(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		Track tr = TrackLogger2.getTrackLogger().track;
		double ultimo = tr.ultimoPunto().lat;
		assertTrue(ultimo > tr.primerPunto().lat);
		acepta();
		assertEquals(ultimo, RutaTracker.getRutaTracker().getTrack().primerPunto().lat, 1e-6);
		assertEquals(View.VISIBLE, m.findViewById(R.id.Iv_02).getVisibility());
		menu(m, R.id.track_n, R.string.qa_trk_stp);

		menu(m, R.id.track_n, R.string.qa_trk_remove);
		acepta();
		assertEquals(View.GONE, m.findViewById(R.id.Iv_11).getVisibility());

		menu(m, R.id.track_n, R.string.qa_trk_create);
		for (double lat : new double[] { 40.5, 40.6, 40.7 }) {
			r.send(ReceptorUsb.rmc("&x&Base", lat, -3.7, 1, 0, t + 90000));
			m.findViewById(R.id.Bt_add).performClick();
		}
		m.findViewById(R.id.Bt_del).performClick();
		int toasts = ShadowToast.shownToastCount();
		m.findViewById(R.id.Bt_ok).performClick();
		espera(() -> ShadowToast.shownToastCount() > toasts); // saved
		db = tracksDb();
		assertEquals(2, cuenta(db, "select count(*) from trackpoints p join segments s on p.trkptseg = s._id where s.segtrack = (select max(_id) from tracks)"));
		db.close();
		menu(m, R.id.track_n, R.string.qa_trk_create);
		m.findViewById(R.id.Bt_cancel).performClick();
		acepta();
		assertNull(m.findViewById(R.id.route_creator));
		r.detach();
	}
}
