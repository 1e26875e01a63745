/*
 * Uploads a walking track with one photo waypoint to EveryTrail through ActivityEveryTrail. The
 * requests the inherited web server recorded are then checked: the trip is created, gets its GPX,
 * is closed, and then receives the photo under the same trip id. The photo button is pressed only
 * after the trip upload reports success.
 */
package com.ixdeto.tinytab.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.mapas.PuntoInteresMapa;
import com.ixdeto.tinytab.mapas.Track;
import com.ixdeto.tinytab.mapas.WaypointExtension;
import com.ixdeto.tinytab.stubs.WebStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityEveryTrailTest extends ServiciosWebRun {

	@Test
	public void createsTheTripSendsGpxAndPhotosAndClosesIt() throws Exception {
		Track t = track("Ruta de las fotos");
		t.tipo = 1; // Walking
		// Saves the changed type to the database before the screen opens, so the type the screen
		// preselects is this one.
		t.updateTrackLogSoloDB();
		File foto = new File(Environment.getExternalStorageDirectory(), "mirador.jpg");
		try (FileOutputStream os = new FileOutputStream(foto)) {
			// Four bytes, so the photo file exists with some content for the media upload.
			os.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
		}
		PuntoInteresMapa wpt = new PuntoInteresMapa(t, 0, 0, -3.7, 40.4, 650f, new Date(), 1, "Mirador", "Vista al lago");
		wpt.extensiones.add(new WaypointExtension(WaypointExtension.TIPO.IMAGEN, foto.getPath(), 0));
		t.anyadeWpt(wpt, false);
		prefs("everytrail_user", "ana", "everytrail_pass", "secreto");

		ActivityEveryTrail et = Robolectric.buildActivity(ActivityEveryTrail.class, accionTrack(t, 8)).setup().visible().get();
		Spinner tipo = (Spinner) et.findViewById(R.id.Sp_tipoGPX);
		// /api/activities is the first request, and the type spinner is filled only after it, so
		// the test waits for its adapter before reading the selection.
		espera(() -> tipo.getAdapter() != null);
		assertEquals("Walking", tipo.getSelectedItem()); // the track's own type is offered
		// Picking "Mountain biking" makes the trip's activity field "5", as checked below.
		tipo.setSelection(((ArrayAdapter<String>) tipo.getAdapter()).getPosition("Mountain biking"));
		((EditText) et.findViewById(R.id.Et_tags)).setText("lago");
		et.findViewById(R.id.Bt_uploadGPX).performClick();
		espera(() -> et.getString(R.string.trip_cargado_ok).equals(ShadowToast.getTextOfLatestToast()));
		// The image button is enabled once the trip upload has succeeded.
		assertTrue(et.findViewById(R.id.Bt_uploadIMG).isEnabled());
		et.findViewById(R.id.Bt_uploadIMG).performClick();
		espera(() -> ShadowToast.getTextOfLatestToast().startsWith(et.getString(R.string.media_cargado_ok) + ": http://www.everytrail.com/media/"));

		List<WebStandIn.Request> r = web.requests();
		// The trip is closed before the media upload, which reaches it only by its trip id.
		assertEquals("/api/activities /api/trip/create /api/trip/gpx /api/trip/close /api/trip/media",
				r.get(0).path + " " + r.get(1).path + " " + r.get(2).path + " " + r.get(3).path + " " + r.get(4).path);
		WebStandIn.Request crea = r.get(1), media = r.get(4);
		assertEquals("Ruta de las fotos", crea.field("title"));
		assertEquals("5", crea.field("activity"));
		assertEquals("lago", crea.field("tags"));
		assertNotNull(r.get(2).files.get("gpx"));
		assertEquals(r.get(2).field("trip_id"), media.field("trip_id"));
		assertEquals("Mirador", media.field("name"));
		assertEquals("mirador.jpg", media.fileNames.get("media"));
	}
}
