package com.ixdeto.tinytab.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.mapas.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UploadScreensMistakesTest extends ServiciosWebRun {

	/**
	 * Builds the screen through setup and requires that it is already finishing and that the
	 * latest toast is the given string resource.
	 */
	private static void abre(Class<? extends Activity> pantalla, Intent i, int aviso) {
		Activity a = Robolectric.buildActivity(pantalla, i).setup().get();
		assertTrue(a.isFinishing());
		assertEquals(a.getString(aviso), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noLoginOrNoTrackGivesItsMessageAndSendsNothing() {
		Track t = track("Sin subir");
		int[] items = { 7, 8, 9, 10 };
		String[] claves = { "gpsies", "everytrail", "mapmytracks", "trainingstagebuch" };
		Class<? extends Activity>[] pantallas = new Class[] { ActivityGpsies.class, ActivityEveryTrail.class, ActivityMapMyTracks.class,
				ActivityTrainingstagebuch.class };
		int[] avisos = { R.string.no_gpsies_user, R.string.no_everytrail_user, R.string.no_everytrail_user3, R.string.no_trainings_user };
		Intent[] intents = new Intent[4];
		for (int i = 0; i < 4; i++) {
			intents[i] = accionTrack(t, items[i]);
			prefs(claves[i] + "_user", "ana", claves[i] + "_pass", "");
			abre(pantallas[i], intents[i], avisos[i]);
			// Restores the password so that the later openings fail only because the track is
			// gone.
			prefs(claves[i] + "_pass", "secreto");
		}
		// the track is gone by the time the screen opens
		Track.removeAllTrackLogDB(new ArrayList<Long>(Arrays.asList(t.id)), true);
		for (int i = 0; i < 4; i++) abre(pantallas[i], intents[i], R.string.msg_trck_ko);
		// Covers all eight openings.
		assertTrue(web.requests().isEmpty());
	}
}
