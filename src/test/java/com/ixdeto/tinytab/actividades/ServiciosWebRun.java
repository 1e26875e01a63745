package com.ixdeto.tinytab.actividades;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.mapas.PuntoTrack;
import com.ixdeto.tinytab.mapas.Track;
import com.ixdeto.tinytab.stubs.WebStandIn;
import com.ixdeto.tinytab.utilidades.PrefManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * Shared by the web service job tests: the web stand-in with user ana/secreto, the app started from
 * its launcher, a track stored for the run, and the Tracks screen's quick actions.
 */
abstract class ServiciosWebRun {
	protected WebStandIn web;
	protected ActivityMenuPpal menu;

	@Before
	public void arranca() throws Exception {
		MapasPrueba.procesoNuevo();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		web = new WebStandIn();
		web.start();
		web.addUser("ana", "secreto");
		menu = Robolectric.buildActivity(ActivityMenuPpal.class).setup().visible().get();
	}

	@After
	public void para() {
		web.stop();
	}

	/** Stores key/value pairs in the current profile's settings, as the preferences screen does. */
	protected void prefs(String... kv) {
		SharedPreferences.Editor ed = PrefManager.getSettings(AppStatus.getInstance().perfilActual).edit();
		for (int i = 0; i < kv.length; i += 2) ed.putString(kv[i], kv[i + 1]);
		ed.commit();
	}

	/** A three-point track (one minute apart) stored in the tracks DB. */
	protected Track track(String nombre) {
		Track t = new Track();
		t.nombre = nombre;
		t.descripcion = "Ruta de prueba";
		t.init();
		for (int i = 0; i < 3; i++) t.trkActual.trackPoints.add(new PuntoTrack(-3.70 + i * 0.001, 40.40 + i * 0.001, 650 + i, 1300000000000L + i * 60000L));
		t.guardaTrackLogDB();
		return t;
	}

	/** Tracks button of the main menu, tap on the track's row, quick action item; the intent it starts. */
	protected Intent accionTrack(Track t, int item) {
		ActivityTracks tracks = pantallaTracks();
		ListView lv = tracks.getListView();
		for (int i = 0; i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			if (((Track) row.getTag()).id == t.id) lv.performItemClick(row, i, i);
		}
		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ViewGroup) ((ViewGroup) pw.getContentView()).getChildAt(0)).getChildAt(item).performClick();
		return shadowOf(tracks).getNextStartedActivity();
	}

	/** The Tracks screen as the main menu opens it, once its list has loaded. */
	protected ActivityTracks pantallaTracks() {
		menu.findViewById(R.id.tracks).performClick();
		Intent i = shadowOf(menu).getNextStartedActivity();
		final ActivityTracks tracks = Robolectric.buildActivity(ActivityTracks.class, i).setup().visible().get();
		espera(() -> tracks.getListAdapter() != null && tracks.getListView().getChildCount() == tracks.getListAdapter().getCount());
		return tracks;
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	protected static void espera(BooleanSupplier cond) {
		long fin = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (cond.getAsBoolean()) return;
			assertTrue("timed out; toast " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < fin);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
