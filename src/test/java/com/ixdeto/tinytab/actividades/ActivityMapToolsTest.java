package com.ixdeto.tinytab.actividades;

import static com.ixdeto.tinytab.actividades.ActivityMapTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.misviews.MosaicView;
import com.ixdeto.tinytab.misviews.TourDialog;
import com.ixdeto.tinytab.misviews.ViewGoto;
import com.ixdeto.tinytab.stubs.WebStandIn;
import com.ixdeto.tinytab.utilidades.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The map screen's tools: go to, datum, measure, area, offset calibration, map modes, display tweaks, help. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMapToolsTest {

	/** Go to → Coordinates: types them in the dialog (ViewGoto), optionally switches to UTM, and presses OK. */
	private static void irA(ActivityMap m, String lat, String lon, boolean utm, int hemisferio) throws Exception {
		menu(m, R.id.map_n, "Go to");
		shadowOf(dialogo()).clickOnItem(0);
		AlertDialog d = dialogo();
		ViewGoto vg = (ViewGoto) shadowOf(d).getView();
		((TextView) vg.findViewById(R.id.EditTextLat)).setText(lat);
		((TextView) vg.findViewById(R.id.EditTextLon)).setText(lon);
		if (utm) {
			vg.findViewById(R.id.Rb_coord_utm).performClick();
			assertEquals(hemisferio, ((Spinner) vg.findViewById(R.id.Sp_ns)).getSelectedItemPosition());
		}
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		reposa();
	}

	@Test
	public void goToAndDatum() throws Exception {
		ActivityMenuPpal menu = arranca();
		// A route from another app, so that "first route point" has one.
		ActivityMap m = abre(online(menu).putExtra("targetLatPoints", new double[] { 10.5, 11 })
				.putExtra("targetLonPoints", new double[] { 20.25, 21 }));

		menu(m, R.id.menu_n, "Tweaks", "Datum");
		ListView datums = dialogo().getListView();
		int ed50 = 0;
		while (!datums.getAdapter().getItem(ed50).toString().equals("European 1950:Spain and Portugal")) ed50++;
		shadowOf(dialogo()).clickOnItem(ed50);
		assertEquals("European 1950", m.dameValor(2));
		assertEquals("Spain and Portugal", PrefManager.getSettings(null).getString("datum_region", null));

		irA(m, "-33.9", "18.4", false, 0);
		assertCentro(m, -33.9, 18.4, 0.01); // the dashboard shows the datum's coordinates: within 0.01º
		String enGrados = m.dameValor(0);
		// The same degrees (WGS84) turned into UTM in the chosen datum: same hemisphere, same place.
		irA(m, "-33.9", "18.4", true, 1);
		assertEquals(enGrados, m.dameValor(0));
		irA(m, "40 24 30 N", "3 42.5 W", false, 0); // DMS and DM
		assertCentro(m, 40.4083, -3.7083, 0.01);

		menu(m, R.id.map_n, "Go to");
		shadowOf(dialogo()).clickOnItem(1); // first route point
		assertCentro(m, 10.5, 20.25, 0.01);
		menu(m, R.id.map_n, "Go to");
		shadowOf(dialogo()).clickOnItem(3); // centre of the map
		reposa();
		assertCentro(m, 0, 0, 0.01);
	}

	@Test
	public void measureAndArea() throws Exception {
		ActivityMenuPpal menu = arranca(-1, 1, -1, 1); // "detalle", layer 3: 1024 px for 2º
		ActivityMap m = abre(offline(menu, "detalle"));

		menu(m, R.id.menu_n, "Tools", "Measure");
		arrastra(m, 160, 100, 200); // 60 px east of the pinned point
		assertEquals("13.05 km (090º)", texto(m, R.id.TextViewDistancia));
		menu(m, R.id.menu_n, "Tools", "Measure");
		assertEquals(View.GONE, m.findViewById(R.id.TextViewDistancia).getVisibility());

		// A square of 10 px sides drawn with the track creator, then its area.
		menu(m, R.id.track_n, "Create track");
		int[] lados = { KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0 };
		for (int k : lados) {
			m.findViewById(R.id.Bt_add).performClick();
			if (k != 0) tecla(m, k);
		}
		m.findViewById(R.id.Bt_ok).performClick();
		menu(m, R.id.menu_n, "Tools", "Area");
		String[] area = shadowOf(dialogo()).getMessage().toString().split("\n")[1].split(" ");
		assertEquals("km²", area[1]);
		assertEquals(2.174 * 2.174, Double.parseDouble(area[0]), 0.1); // 0.01953º is 2.174 km
	}

	@Test
	public void offsetCalibration() throws Exception {
		ActivityMap m = abre(offline(arranca(40, 41, -4, -3), "detalle"));
		// Add and OK with no drag: no shift, so the picture stays on the detail map
		menu(m, R.id.menu_n, "Tweaks", "Calibrate map");
		m.findViewById(R.id.Bt_add).performClick();
		m.findViewById(R.id.Bt_ok).performClick();
		reposa();
		assertEquals("detalle", m.dameValor(3));

		irA(m, "0", "0", false, 0); // off the detail map: the world map
		m.findViewById(R.id.zoom_mas_button).performLongClick();
		zoom(m, "2@100%"); // 1024 px for 360º

		// Add pins the centre; the map is dragged so that the cursor lies where that point shows on the
		// picture; OK keeps the difference as the map's shift.
		menu(m, R.id.menu_n, "Tweaks", "Calibrate map");
		m.findViewById(R.id.Bt_add).performClick();
		arrastra(m, 100, 160, 200);
		m.findViewById(R.id.Bt_ok).performClick();
		assertEquals("Map calibrated", ShadowToast.getTextOfLatestToast());
		assertCentro(m, 0, 0, 0.01);
		arrastra(m, 160, 100, 200); // back over the pinned place of the picture: 21.09º shift
		assertCentro(m, 0, 21.09, 0.01);

		menu(m, R.id.menu_n, "Tweaks", "Calibrate map");
		m.findViewById(R.id.Bt_add).performClick();
		m.findViewById(R.id.Bt_cancel).performClick();
		assertEquals("Calibration points cleared", ShadowToast.getTextOfLatestToast());
		arrastra(m, 160, 100, 200);
		assertCentro(m, 0, 42.19, 0.01); // no shift any more: plain 60 px
	}

	@Test
	public void compassUpAndNorthUpFromTheSettings() throws Exception {
		ActivityMenuPpal menu = arranca();
		SensorManager sm = (SensorManager) AppStatus.getInstance().getSystemService(Activity.SENSOR_SERVICE);
		ShadowSensorManager sensores = shadowOf(sm);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		sensores.addSensor(acc);
		sensores.addSensor(mag);
		ActivityMap m = abre(offline(menu, "world"));
		m.findViewById(R.id.zoom_mas_button).performLongClick();
		zoom(m, "2@100%");

		ajusta(m, "1"); // compass up
		assertEquals(View.VISIBLE, m.findViewById(R.id.Vc_Bearing).getVisibility());
		// The device held upright, looking east: gravity along y, the field's north along -x.
		for (int k = 0; k < 40; k++) {
			sensores.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mag).setValues(new float[] { -30, 0, 0 }).build());
			sensores.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] { 0, 9.81f, 0 }).build());
		}
		reposa();
		assertEquals(89, Integer.parseInt(m.dameValor(4).replace("º", "")), 1.5);
		tecla(m, KeyEvent.KEYCODE_DPAD_RIGHT); // right on the screen is south on a map turned east up
		assertCentro(m, -3.35, 0, 0.25); // 9 or 10 px down

		ajusta(m, "3"); // north up
		assertEquals(View.GONE, m.findViewById(R.id.Vc_Bearing).getVisibility());
		double[] c = centro(m);
		tecla(m, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertCentro(m, c[0], c[1] + 3.5156, 0.01);
	}

	/** The map mode chosen in the settings screen, read back when it closes. */
	private static void ajusta(ActivityMap m, String modoMapa) throws Exception {
		menu(m, R.id.menu_n, "Settings");
		PrefManager.getSettings(null).edit().putString("app_def_map_mode", modoMapa).commit();
		shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		reposa();
	}

	@Test
	public void displayTweaksHelpTourAbout() throws Exception {
		ActivityMap m = abre(offline(arranca(), "world"));
		MosaicView mosaico = (MosaicView) m.findViewById(R.id.mapaview);
		menu(m, R.id.menu_n, "Tweaks", "3D view");
		assertEquals(30f, mosaico.getPerspectiva(), 0);
		menu(m, R.id.menu_n, "Tweaks", "3D view");
		assertEquals(0f, mosaico.getPerspectiva(), 0);
		menu(m, R.id.menu_n, "Tweaks", "Night mode");
		assertEquals(0.1f, m.getWindow().getAttributes().screenBrightness, 0); // "night_mode" 10 %
		menu(m, R.id.menu_n, "Tweaks", "Night mode");
		assertEquals(-1f, m.getWindow().getAttributes().screenBrightness, 0);

		menu(m, R.id.orux_n, "Help");
		Intent ayuda = iniciada(m, ActivityHelp.class);
		assertEquals(ActivityHelp.HELP, ayuda.getStringExtra("url"));
		menu(m, R.id.orux_n, "Tour");
		assertTrue(ShadowDialog.getLatestDialog() instanceof TourDialog);
		menu(m, R.id.orux_n, "About");
		assertTrue(dialogo().isShowing());
		assertEquals("About", shadowOf(dialogo()).getTitle());
	}

	@Test
	public void oldFlavourMenuHelpOpensTheHelp() throws Exception {
		ActivityMenuPpal menu = arranca();
		PrefManager.getSettings(null).edit().putBoolean("dashboard_old", true).commit();
		AppStatus.getInstance().restorePreferences();
		ActivityMap m = abre(offline(menu, "world"));
		shadowOf(m).clickMenuItem(11);
		assertEquals(ActivityHelp.HELP, iniciada(m, ActivityHelp.class).getStringExtra("url"));
	}

	private static List<String> teselas(WebStandIn web) {
		List<String> l = new ArrayList<String>();
		for (WebStandIn.Request r : web.requests()) l.add(r.path);
		return l;
	}

	/** Draws the map as the screen would, which asks the downloader for the tiles in view. */
	private static void pinta(ActivityMap m, int veces) throws Exception {
		View mv = m.findViewById(R.id.mapaview);
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(mv.getWidth(), mv.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		for (int k = 0; k < veces; k++) {
			mv.draw(new android.graphics.Canvas(b));
			reposa();
		}
	}

	@Test
	public void onlineLockKeepsToTheCacheAndRefreshFetchesTheCentreAgain() throws Exception {
		WebStandIn web = new WebStandIn();
		web.start();
		try {
			ActivityMap m = abre(online(arranca()).putExtra("map_name", "OpenStreetMap"));
			pinta(m, 10);
			assertTrue(teselas(web).toString(), teselas(web).contains("/8/122/94.png")); // the centre tile, 42.28N 8.15W

			menu(m, R.id.menu_n, "Tweaks", "Lock screen");
			web.clearRequests();
			arrastra(m, 300, 0, 200);
			arrastra(m, 300, 0, 200);
			pinta(m, 5);
			assertEquals(new ArrayList<String>(), teselas(web));

			menu(m, R.id.menu_n, "Tweaks");
			assertTrue(titulos().contains("Unlock screen"));
			elige("Unlock screen");
			menu(m, R.id.menu_n, "Tweaks", "Refresh map");
			pinta(m, 10);
			assertFalse(teselas(web).isEmpty());
		} finally {
			web.stop();
		}
	}
}
