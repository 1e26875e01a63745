package com.ixdeto.tinytab.actividades;

import static com.ixdeto.tinytab.actividades.ActivityMapTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.ixdeto.ReceptorUsb;
import com.ixdeto.tinytab.utilidades.PrefManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The map screen with positions from the USB receiver (ReceptorUsb is the host's side of it). */
@RunWith(RobolectricTestRunner.class)
public class ActivityMapGpsTest {

	private ReceptorUsb receptor;

	/** The receiver plugged in: Android opens the map with USB_DEVICE_ATTACHED; its first fix places it. */
	private ActivityController<ActivityMap> enchufa(double lat, double lon) throws Exception {
		receptor = new ReceptorUsb();
		// Android's part in binding: the app's own GpsService answers bindService.
		Application app = RuntimeEnvironment.getApplication();
		GpsService s = Robolectric.buildService(GpsService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpsService.class), s.onBind(null));
		ActivityController<ActivityMap> c = Robolectric.buildActivity(ActivityMap.class, receptor.intentAttach()).setup().visible();
		fix(lat, lon, 0);
		espera(c);
		return c;
	}

	private void fix(double lat, double lon, double rumbo) throws Exception {
		Thread.sleep(2100); // the logger tells its listeners at most every 2 s
		receptor.send(ReceptorUsb.rmc("&x&Base", lat, lon, 2, rumbo, System.currentTimeMillis()));
		reposa();
	}

	@After
	public void desenchufa() {
		if (receptor != null) receptor.detach();
	}

	@Test
	public void viewMapOfflineOpensTheBestMapAtTheFirstFix() throws Exception {
		ActivityMenuPpal menu = arranca(-1, 1, -1, 1);
		enchufa(0.5, 0.5);

		// As the trip computer goes back to the map.
		ActivityController<ActivityMap> c = Robolectric.buildActivity(ActivityMap.class,
				new Intent(menu, ActivityMap.class).setAction("com.oruxmaps.VIEW_MAP_OFFLINE").putExtra("fromRadar", true)).setup().visible();
		fix(0.25, -0.5, 0);
		ActivityMap m = espera(c);
		assertEquals("detalle", m.dameValor(3));
		assertCentro(m, 0.25, -0.5, 0.001);

		tecla(m, KeyEvent.KEYCODE_DPAD_RIGHT);
		menu(m, R.id.map_n, "Go to");
		shadowOf(dialogo()).clickOnItem(4); // the GPS position
		assertCentro(m, 0.25, -0.5, 0.001);
	}

	@Test
	public void courseUpTurnsTheMapWithTheCourse() throws Exception {
		arranca();
		PrefManager.getSettings(null).edit().putString("app_def_map_mode", "2").commit();
		AppStatus.getInstance().restorePreferences();
		ActivityMap m = espera(enchufa(10, 10));
		m.findViewById(R.id.zoom_mas_button).performLongClick();
		zoom(m, "2@100%"); // 1024 px for 360º
		fix(10, 10, 90); // heading east
		tecla(m, KeyEvent.KEYCODE_DPAD_RIGHT); // right on the screen is south on a map turned east up
		assertCentro(m, 10 - 3.46, 10, 0.36); // within a pixel
	}

	@Test
	public void loggingBlocksTheExitAndItsStateComesBackAfterAKill() throws Exception {
		MapasPrueba.procesoNuevo(); // its tracks DB is this run's
		arranca();
		ActivityController<ActivityMap> c = enchufa(0.5, 0.5);
		ActivityMap m = c.get();
		menu(m, R.id.track_n, "Start recording");
		assertEquals(View.VISIBLE, m.findViewById(R.id.Iv_02).getVisibility());
		fix(0.6, 0.5, 0);
		tecla(m, KeyEvent.KEYCODE_BACK);
		assertEquals("Stop recording first", ShadowToast.getTextOfLatestToast());
		assertFalse(m.isFinishing());

		// Sent to the background while recording, the screen keeps its state in a file.
		c.pause().saveInstanceState(new Bundle()).stop();
		assertTrue(new File(m.getFilesDir(), ActivityMap.STATE_).isFile());
		MapasPrueba.procesoNuevo(); // the process ends; the new one has not read the receiver
		receptor.detach();
		// The launcher, after the process is gone, finds the file and reopens the map with it.
		ActivityMenuPpal menu = Robolectric.buildActivity(ActivityMenuPpal.class).setup().get();
		ActivityController<ActivityMap> c2 = Robolectric.buildActivity(ActivityMap.class, iniciada(menu, ActivityMap.class)).setup().visible();
		ActivityMap m2 = espera(c2);
		assertEquals("world", m2.dameValor(3));
		assertCentro(m2, 0.6, 0.5, 0.001);
		assertEquals(View.VISIBLE, m2.findViewById(R.id.Iv_02).getVisibility());
		// The new process reads the receiver once it is plugged in again: the recording goes on in the saved track.
		receptor = new ReceptorUsb();
		receptor.attach(c2);
		fix(0.7, 0.5, 0);
		menu(m2, R.id.track_n, "Stop recording");
		assertEquals(View.GONE, m2.findViewById(R.id.Iv_02).getVisibility());
		espera(() -> ShadowToast.showedToast(m2.getString(R.string.error_log_create))); // saved
		SQLiteDatabase db = ActivityMapTrackingTest.tracksDb();
		assertEquals(1, ActivityMapTrackingTest.cuenta(db, "select count(*) from tracks"));
		assertEquals(2, ActivityMapTrackingTest.cuenta(db, "select count(*) from trackpoints"));
		db.close();
	}
}
