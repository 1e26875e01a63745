package com.ixdeto.tinytab.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.QueuedWork;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.geoloc.DatumFactory;
import com.ixdeto.tinytab.utilidades.PrefManager;

import org.junit.Before;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The settings screen, opened from the main menu; its helpers are shared with the other settings jobs' tests. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPreferencesXMLTest {

	private ActivityMenuPpal menu;
	private Intent abrePrefs;
	private ActivityController<ActivityPreferencesXML> control;
	private ActivityPreferencesXML prefs;
	private AppStatus st;

	/** Main menu, "Settings" button. */
	@Before
	public void abre() throws Exception {
		MapasPrueba.procesoNuevo();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		menu = Robolectric.buildActivity(ActivityMenuPpal.class).setup().get();
		menu.findViewById(R.id.configurar).performClick();
		abrePrefs = Shadows.shadowOf(menu).getNextStartedActivity();
		control = Robolectric.buildActivity(ActivityPreferencesXML.class, abrePrefs).setup();
		prefs = control.get();
		st = AppStatus.getInstance();
	}

	@Test
	public void everyScreenOpensAndChoicesAreReadBackByTheApp() throws Exception {
		abreTodas(prefs, prefs.getPreferenceScreen());

		elige(prefs, "units_dist", "mi");
		elige(prefs, "units_coord", "1");
		pulsa(prefs, "app_vibra"); // checkbox, on by default
		pulsa(prefs, "night_mode");
		escribe("40");
		pulsa(prefs, "color_trk_act_");
		escribe("#FF0000FF");
		assertTrue(String.valueOf(prefs.findPreference("units_dist").getSummary()).endsWith("Miles"));
		vuelve(menu, abrePrefs, prefs);

		assertEquals(" mi", st.unitsDist);
		assertEquals(0.000621371192, st.coefUnitsDist, 1e-12);
		assertEquals(1, st.unitsCoord);
		assertFalse(st.vibraBoton);
		assertEquals(Color.BLUE, st.pathColor);
		assertEquals("40", PrefManager.getSettings(st.perfilActual).getString("night_mode", null));
	}

	@Test
	public void folderPickerAndItsFallback() throws Exception {
		// With a directory picker installed: its result becomes the maps folder.
		File dir = new File(Environment.getExternalStorageDirectory(), "otros_mapas");
		pulsa(prefs, "dir_calibration");
		ShadowActivity.IntentForResult pick = Shadows.shadowOf(prefs).getNextStartedActivityForResult();
		assertEquals("org.openintents.action.PICK_DIRECTORY", pick.intent.getAction());
		Shadows.shadowOf(prefs).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(dir)));

		// Without one: a toast asks for the file manager and the path is typed by hand.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		pulsa(prefs, "dir_routes");
		assertEquals(prefs.getString(R.string.install_oimanager), ShadowToast.getTextOfLatestToast());
		escribe("/sdcard/rutas/");
		vuelve(menu, abrePrefs, prefs);

		assertEquals(dir.getPath() + "/", st.directorioMapas);
		assertEquals("/sdcard/rutas/", st.directorioRutas);
	}

	@Test
	public void resetDatumsAndSaveRestore() throws Exception {
		PrefManager.addDatum("Datum del mapa", DatumFactory.defaultDatum.toString()); // as the datum dialog stores it
		pulsa(prefs, "customDatums");
		assertEquals(prefs.getString(R.string.datums_reseted), ShadowToast.getTextOfLatestToast());
		File sharedPrefs = new File(prefs.getApplicationInfo().dataDir, "shared_prefs");
		assertFalse(new File(sharedPrefs, "Datums.xml").exists());
		assertEquals(-1, DatumFactory.determinaDatum("Datum del mapa")); // a map with it asks for its datum again

		pulsa(prefs, "pref_pref_save");
		assertEquals(prefs.getString(R.string.pref_saved_ok), ShadowToast.getTextOfLatestToast());
		File copia = new File(Environment.getExternalStorageDirectory(),
				"tinytab/preferences/" + prefs.getString(R.string.comp_prefs) + "omp_" + PrefManager.DEF_PREF + ".xml");
		assertTrue(copia.isFile());

		elige(prefs, "units_dist", "NM");
		QueuedWork.waitToFinish(); // the change is on disk before the restore
		pulsa(prefs, "pref_pref_restore");
		assertEquals(prefs.getString(R.string.pref_restored_ok), ShadowToast.getTextOfLatestToast());
		String restaurado = new String(Files.readAllBytes(new File(sharedPrefs, PrefManager.DEF_PREF + ".xml").toPath()));
		assertTrue(restaurado.contains("<string name=\"units_dist\">km</string>"));
		// the screen, built again, and the app read the restored value
		prefs = control.get();
		assertTrue(String.valueOf(prefs.findPreference("units_dist").getSummary()).endsWith("Kilometres"));
		vuelve(menu, abrePrefs, prefs);
		assertEquals(" km", st.unitsDist);
	}

	/** Opens each sub-screen the way a tap does, and checks its dialog shows. */
	private static void abreTodas(PreferenceActivity p, PreferenceGroup g) {
		for (int k = 0; k < g.getPreferenceCount(); k++) {
			Preference q = g.getPreference(k);
			if (q instanceof PreferenceScreen && ((PreferenceScreen) q).getPreferenceCount() > 0) {
				q.performClick(p.getPreferenceScreen());
				assertTrue(String.valueOf(q.getTitle()), ShadowDialog.getLatestDialog().isShowing());
			}
			if (q instanceof PreferenceGroup)
				abreTodas(p, (PreferenceGroup) q);
		}
	}

	/** Taps the preference with this key (a checkbox toggles, a dialog preference opens its dialog). */
	static void pulsa(PreferenceActivity p, String key) {
		p.findPreference(key).performClick(p.getPreferenceScreen());
		ShadowLooper.idleMainLooper();
	}

	/** Taps a list preference and the entry with this value. */
	static void elige(PreferenceActivity p, String key, String valor) {
		ListPreference lp = (ListPreference) p.findPreference(key);
		pulsa(p, key);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		Shadows.shadowOf(d).clickOnItem(lp.findIndexOfValue(valor));
		// The list closes its dialog through a post on the dialog's window, which does not run here.
		d.dismiss();
		ShadowLooper.idleMainLooper();
	}

	/** Types into the open dialog's text field and presses OK. */
	static void escribe(String texto) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		campo(d.getWindow().getDecorView()).setText(texto);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static EditText campo(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = campo(((ViewGroup) v).getChildAt(i));
				if (e != null)
					return e;
			}
		return null;
	}

	/** Back from the screen the activity started with this intent; back on the menu, waits as the user for the map check that this runs again. */
	static void vuelve(Activity desde, Intent abierta, Activity pantalla) throws Exception {
		pantalla.finish();
		Shadows.shadowOf(desde).receiveResult(abierta, Shadows.shadowOf(pantalla).getResultCode(),
				Shadows.shadowOf(pantalla).getResultIntent());
		if (desde instanceof ActivityMenuPpal)
			MapasPrueba.esperaProgreso();
	}
}
