/*
 * Uploads a track to MapMyTracks with a description and public status and checks the recorded
 * request. It then repeats the upload with a wrong password to see the reply's reason shown in a
 * toast.
 */
package com.ixdeto.tinytab.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.mapas.Track;
import com.ixdeto.tinytab.stubs.WebStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityMapMyTracksTest extends ServiciosWebRun {

	@Test
	public void uploadsTheTrackAndShowsTheReply() {
		Track t = track("Vuelta al lago");
		prefs("mapmytracks_user", "ana", "mapmytracks_pass", "secreto");
		Intent i = accionTrack(t, 9);
		ActivityMapMyTracks mmt = Robolectric.buildActivity(ActivityMapMyTracks.class, i).setup().visible().get();
		((EditText) mmt.findViewById(R.id.Et_historia)).setText("Con niebla");
		((Spinner) mmt.findViewById(R.id.Sp_privadoPublico)).setSelection(1);
		mmt.findViewById(R.id.Bt_uploadGPX).performClick();
		espera(() -> mmt.getString(R.string.trip_cargado_ok).equals(ShadowToast.getTextOfLatestToast()));

		WebStandIn.Request r = web.requests().get(0);
		assertEquals("ana", r.user);
		assertEquals("upload_activity", r.field("request"));
		assertEquals("public", r.field("status"));
		assertEquals("Con niebla", r.field("description"));
		assertEquals("running", r.field("activity"));
		// The GPX travels as a text field, so the track's name appears inside it.
		assertTrue(r.field("gpx_file").contains("Vuelta al lago"));

		// a refused login: the reply's reason is shown
		prefs("mapmytracks_pass", "otra");
		mmt.finish();
		ActivityMapMyTracks mal = Robolectric.buildActivity(ActivityMapMyTracks.class, i).setup().visible().get();
		mal.findViewById(R.id.Bt_uploadGPX).performClick();
		// The refusal's reason, unauthorised, is shown after the service's name.
		espera(() -> "MapMyTracks error: unauthorised".equals(ShadowToast.getTextOfLatestToast()));
	}
}
