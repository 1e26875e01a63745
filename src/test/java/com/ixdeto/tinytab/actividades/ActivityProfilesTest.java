package com.ixdeto.tinytab.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.utilidades.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;

/** Profiles, from the map's tweaks menu. */
@RunWith(RobolectricTestRunner.class)
public class ActivityProfilesTest {

	private ActivityMap m;

	@Test
	public void createSwitchAndDeleteAProfile() throws Exception {
		m = ActivityBotonatorTest.mapa();
		AppStatus st = AppStatus.getInstance();

		// A new profile from the current one, then made current.
		ActivityProfiles a = perfiles();
		crea(a, "ruta");
		opcion(a, 1, 0); // "ruta": load
		assertEquals("ruta", st.perfilActual);

		// Its settings, changed from the map, are the map's own.
		ActivityMapTrackingTest.menu(m, R.id.menu_n, R.string.settings);
		Intent abre = Shadows.shadowOf(m).getNextStartedActivity();
		ActivityPreferencesXML p = Robolectric.buildActivity(ActivityPreferencesXML.class, abre).setup().get();
		ActivityPreferencesXMLTest.elige(p, "units_dist", "mi");
		ActivityPreferencesXMLTest.vuelve(m, abre, p);
		assertTrue(escala().endsWith(" mi"));

		opcion(perfiles(), 0, 0); // "default": load
		assertNull(st.perfilActual);
		assertTrue(escala().endsWith(" km"));

		a = perfiles();
		opcion(a, 1, 2); // "ruta": delete, then confirm
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, a.getListAdapter().getCount());
		assertFalse(PrefManager.getPerfiles().contains("ruta"));
		assertFalse(new File(m.getApplicationInfo().dataDir, "shared_prefs/ruta.xml").exists());

		// made anew from the default, it holds the default's settings, not the deleted one's
		crea(a, "ruta");
		opcion(a, 1, 0);
		assertTrue(escala().endsWith(" km"));
	}

	/** The "new profile" button: a copy of the current one with this name. */
	private static void crea(ActivityProfiles a, String nombre) {
		a.findViewById(R.id.bt1_n).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.Et_name)).setText(nombre);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Map, tweaks menu, "Profiles". */
	private ActivityProfiles perfiles() {
		ActivityMapTrackingTest.menu(m, R.id.menu_n, R.string.menu_tweaks);
		ArrayList<View> v = new ArrayList<View>();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewsWithText(v, m.getString(R.string.perfiles), View.FIND_VIEWS_WITH_TEXT);
		v.get(0).performClick();
		ShadowLooper.idleMainLooper();
		return Robolectric.buildActivity(ActivityProfiles.class, Shadows.shadowOf(m).peekNextStartedActivity()).setup().get();
	}

	/** Taps a profile, then an option of its dialog; a profile loaded takes the map back. */
	private void opcion(ActivityProfiles a, int fila, int opcion) throws Exception {
		a.getListView().performItemClick(null, fila, fila);
		Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(opcion);
		ShadowLooper.idleMainLooper();
		if (a.isFinishing())
			ActivityPreferencesXMLTest.vuelve(m, Shadows.shadowOf(m).getNextStartedActivity(), a);
	}

	private String escala() {
		return ((TextView) m.findViewById(R.id.TextViewScale)).getText().toString();
	}
}
