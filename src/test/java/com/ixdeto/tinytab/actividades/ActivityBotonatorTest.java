/*
 * Drives the button-bar editor from start to finish. It opens the world map, goes through the
 * map's menu to settings and the "botonator" preference, and edits the bars: the GPS button goes
 * to the bottom bar, the waypoint button to the right bar, and zoom-in is removed. The change is
 * saved on back, and the map's bars are checked once the result has gone back through the
 * preferences. The map m and its settings intent abre link the editor's changes back to the map.
 */
package com.ixdeto.tinytab.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;

import com.ixdeto.tinytab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The button-bar editor, reached from the settings' dashboard screen. */
@RunWith(RobolectricTestRunner.class)
public class ActivityBotonatorTest {

	/** The app's start, then the world map as the menu opens it. */
	static ActivityMap mapa() throws Exception {
		MapasPrueba.procesoNuevo();
		// Storage is mounted before arrancaPrimeraVez and the map build, so both run with it
		// available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MapasPrueba.arrancaPrimeraVez();
		// The map is made visible so its bar views, such as Ll_izq, exist for the lookups that
		// follow.
		ActivityMap m = Robolectric.buildActivity(ActivityMap.class, MapasPrueba.abre("world")).setup().visible().get();
		// The map is used only once its value 3 reads "world", the map named in the intent.
		MapasPrueba.espera(() -> "world".equals(m.dameValor(3)));
		return m;
	}

	@Test
	public void placedAndRemovedButtonsShowOnTheMap() throws Exception {
		ActivityMap m = mapa();
		// This is the baseline: zoom-in sits in the left bar before editing, so the assertNull at
		// the end shows that the removal took effect.
		assertNotNull(m.findViewById(R.id.Ll_izq).findViewById(R.id.zoom_mas_button));
		ActivityMapTrackingTest.menu(m, R.id.menu_n, R.string.settings);
		// abre is kept because vuelve needs it later to hand the preferences result back to the
		// map.
		Intent abre = Shadows.shadowOf(m).getNextStartedActivity();
		ActivityPreferencesXML p = Robolectric.buildActivity(ActivityPreferencesXML.class, abre).setup().get();
		ActivityPreferencesXMLTest.pulsa(p, "botonator");
		ActivityBotonator b = Robolectric.buildActivity(ActivityBotonator.class, Shadows.shadowOf(p).getNextStartedActivity()).setup().get();

		View centro = b.findViewById(R.id.Ll_cen);
		b.findViewById(R.id.Bt_up).performClick(); // nothing chosen yet: adds nothing
		centro.findViewById(R.id.enable_gps_button).performClick(); // chosen, its help shows
		// With GPS chosen, Bt_down places it in the bottom bar Ll_inf, as the first final check
		// shows.
		b.findViewById(R.id.Bt_down).performClick();
		centro.findViewById(R.id.waypoint_button).performClick();
		// Bt_right places the chosen waypoint button in the right bar Ll_der.
		b.findViewById(R.id.Bt_right).performClick();
		b.findViewById(R.id.Ll_izq).findViewById(R.id.zoom_mas_button).performClick(); // removed
		// Back brings up a dialog, and its positive button saves. Idling the main looper lets the
		// finish run before isFinishing is read.
		b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(true, b.isFinishing());
		ActivityPreferencesXMLTest.vuelve(m, abre, p);

		assertNotNull(m.findViewById(R.id.Ll_inf).findViewById(R.id.enable_gps_button));
		assertNotNull(m.findViewById(R.id.Ll_der).findViewById(R.id.waypoint_button));
		assertNull(m.findViewById(R.id.Ll_izq).findViewById(R.id.zoom_mas_button));
		// Zoom-out stays in Ll_izq: removing one button leaves its neighbour in place.
		assertNotNull(m.findViewById(R.id.Ll_izq).findViewById(R.id.zoom_menos_button));
	}
}
