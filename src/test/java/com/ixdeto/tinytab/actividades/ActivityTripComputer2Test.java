/*
 * Runs the trip computer, opened from the map's tools menu, with the USB receiver feeding fixes
 * and with test accelerometer and magnetometer sensors. It walks the three tabs: field layout and
 * choice, compass, and track graph. Logging is started and stopped from the screen, and a waypoint
 * saved at the current fix is then found in the tracks DB. The shadow classes here let TabActivity
 * use the framework's real TabHost, so tabs can be switched and their views read.
 */
package com.ixdeto.tinytab.actividades;

import static com.ixdeto.tinytab.actividades.ActivityMapTrackingTest.acepta;
import static com.ixdeto.tinytab.actividades.ActivityMapTrackingTest.cuenta;
import static com.ixdeto.tinytab.actividades.MapasPrueba.espera;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.ixdeto.ReceptorUsb;
import com.ixdeto.tinytab.utilidades.MySensorManager;
import com.ixdeto.tinytab.utilidades.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;

/** The trip computer opened from the map while the USB tag receiver is plugged in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityTripComputer2Test {

	/** The host's part: Robolectric's TabActivity hands out a detached stand-in TabHost; these let Android's own tabs run. */
	@Implements(TabActivity.class)
	public static class TabsAndroid extends Listas.DialogosAndroid {
		@Implementation
		protected TabHost getTabHost() {
			// Calls the real TabActivity.getTabHost through the @Direct reflector, bypassing the
			// shadow, so the activity's own tab host is returned.
			return reflector(Directo.class, realActivity).getTabHost();
		}

		@ForType(TabActivity.class)
		interface Directo {
			@Direct
			TabHost getTabHost();
		}
	}

	/**
	 * Empty shadows: TabHost gets plain ShadowViewGroup behaviour and TabSpec gets none of its
	 * own, so the framework's code runs for both.
	 */
	@Implements(TabHost.class)
	public static class TabHostAndroid extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecAndroid {
	}

	@Before
	public void procesoNuevo() throws Exception {
		MapasPrueba.procesoNuevo();
		// Clears the cached MySensorManager instance so it is built again with this test's sensor
		// manager and sensors.
		ReflectionHelpers.setStaticField(MySensorManager.class, "sensorManagerInstance", null);
	}

	@Test
	public void fieldsCompassGraphLoggingWaypointAndBack() throws Exception {
		ShadowSensorManager sensores = Shadows.shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// The sensors are registered before the screen opens, so they are there when it starts.
		sensores.addSensor(acc);
		sensores.addSensor(mag);
		ReceptorUsb r = new ReceptorUsb();
		long t = System.currentTimeMillis() / 1000 * 1000;
		ActivityMap m = ActivityMapTrackingTest.arranca(r, t).get();
		ActivityMapTrackingTest.sirveGpsService();
		m.findViewById(R.id.menu_n).performClick();
		ActivityMapTrackingTest.elige(m, R.string.menu_tools);
		ActivityMapTrackingTest.elige(m, R.string.qa_tol_radar);
		Intent abre = Shadows.shadowOf(m).getNextStartedActivityForResult().intent;
		ActivityTripComputer2 tc = Robolectric.buildActivity(ActivityTripComputer2.class, abre).setup().visible().get();
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the tab's fields are filled once measured
		TabHost tabs = tc.getTabHost();
		// TC-1: each top field is as wide as the screen; its value is drawn whole on it
		for (int i = 0; i < 2; i++) {
			// Fields 0 and 1 of the current tab's main layout; the visible rectangle of each value
			// view must be as wide as the view itself.
			View valor = ((ViewGroup) tabs.getCurrentView().findViewById(R.id.llo_main)).getChildAt(i).findViewById(R.id.textView1);
			Rect visto = new Rect();
			assertTrue(valor.getGlobalVisibleRect(visto) && visto.width() == valor.getWidth());
		}

		// TC-1: a long press on a field picks what it shows, kept in the preferences
		((ViewGroup) tabs.getCurrentView().findViewById(R.id.llo_main)).getChildAt(0).performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 5, 5);
		// Choosing item 5 stores 5 as the first number of TC-1cuadrotripcompUp, for example "5,…".
		assertTrue(PrefManager.getSettings(AppStatus.getInstance().perfilActual).getString("TC-1cuadrotripcompUp", "").startsWith("5,"));

		// logging from the trip computer, and a waypoint at the current fix
		tc.findViewById(R.id.track_n).performClick();
		assertTrue(ShadowToast.showedToast(tc.getString(R.string.gps_logging)));
		for (int i = 1; i <= 2; i++) {
			Thread.sleep(2100); // the logger tells its listeners at most every 2 s
			// Two fixes 0.01° apart northwards and 30 s apart. The second, at 40.42, is where the
			// waypoint is placed, which the DB query checks below.
			r.send(ReceptorUsb.rmc("&x&Base", 40.40 + i / 100.0, -3.7, 3, 0, t + i * 30000));
		}
		tc.findViewById(R.id.wpt_n).performClick();
		// Runs pending main-thread work so the waypoint toast has been shown.
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowToast.showedToast(tc.getString(R.string.creado_wpt)));

		// TC-2: compass from the sensors, tap sets the reference
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		// The pair of readings is sent 60 times so the heading has settled before it is read.
		for (int i = 0; i < 60; i++) {
			sensores.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mag).setValues(new float[] { 22, 0, -40 }).build());
			sensores.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] { 0, 0, 9.81f }).build());
		}
		assertEquals("270\u00ba", tc.dameValor(4)); // flat, x axis to the north: the top points west
		((ViewGroup) tabs.getCurrentView().findViewById(R.id.llo_main)).getChildAt(0).performClick();
		// A tap on the first compass field sets the reference and confirms it with the set_compass
		// toast.
		assertTrue(ShadowToast.showedToast(tc.getString(R.string.set_compass)));

		// TC-3: graph of the track
		tabs.getTabWidget().getChildTabViewAt(2).performClick();
		ImageView g = (ImageView) ((ViewGroup) tabs.getCurrentView().findViewById(R.id.llo_main)).getChildAt(0);
		assertNotNull(g.getDrawable());

		tc.findViewById(R.id.track_n).performClick();
		acepta();
		// The second press on the track button stops logging after acepta() confirms, and the test
		// waits for the toast that follows.
		espera(() -> ShadowToast.showedToast(tc.getString(R.string.error_log_create)));
		SQLiteDatabase db = ActivityMapTrackingTest.tracksDb();
		// The join with tracks shows that WPT001 was saved within a track, at the second fix's
		// latitude 40.42.
		assertEquals(1, cuenta(db, "select count(*) from pois p join tracks t on p.poitrack = t._id where poiname = 'WPT001' and abs(poilat - 40.42) < 1e-6"));
		db.close();

		tc.findViewById(R.id.map_n).performClick();
		// The map button closes the screen.
		assertTrue(tc.isFinishing());

		// without the receiver it closes with its toast
		r.detach();
		// Built without visible(): with the receiver detached, the screen finishes during setup
		// and shows error_gps_no_enabled.
		ActivityTripComputer2 sin = Robolectric.buildActivity(ActivityTripComputer2.class, abre).setup().get();
		assertTrue(sin.isFinishing());
		assertEquals(tc.getString(R.string.error_gps_no_enabled), ShadowToast.getTextOfLatestToast());
	}
}
