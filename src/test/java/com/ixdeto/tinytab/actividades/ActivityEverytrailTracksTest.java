/*
 * Puts three trips on the service as two users, then drives ActivityEverytrailTracks from the
 * tracks screen. It searches the signed-in user's own trips, then runs a public search with text,
 * activity, distance and duration filters whose request fields are checked. Finally it downloads
 * the one result into the tracks database. The trips are made with raw HTTP posts so they exist
 * before the screen asks for them. Clearing the recorded requests afterwards makes the request
 * indexes below count from the screen's first call.
 */
package com.ixdeto.tinytab.actividades;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.mapas.Track;
import com.ixdeto.tinytab.stubs.WebStandIn;
import com.ixdeto.tinytab.utilidades.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class ActivityEverytrailTracksTest extends ServiciosWebRun {

	/** A trip put on the service by another client: created, its GPX sent, closed. */
	private void subeTrip(String user, String query, Track t) throws Exception {
		// Keeps only the digits inside the reply's trip_id element; that id then addresses the GPX
		// and close calls.
		String id = post(user, "trip/create?" + query, null).replaceAll(".*<trip_id>(\\d+)</trip_id>.*", "$1");
		post(user, "trip/gpx?trip_id=" + id, Utilities.trackToGPX(t, "UTF-8").toByteArray());
		post(user, "trip/close?trip_id=" + id, null);
	}

	/**
	 * Sends Basic auth as the given user with the password secreto, and a multipart body whose one
	 * part, named gpx, is written only when bytes are given; otherwise the body is empty. Returns
	 * the reply as UTF-8 text.
	 */
	private static String post(String user, String op, byte[] gpx) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.everytrail.com/api/" + op).openConnection();
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":secreto").getBytes(StandardCharsets.UTF_8)));
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) {
			if (gpx != null) {
				os.write("--XyZ\r\nContent-Disposition: form-data; name=\"gpx\"; filename=\"t.gpx\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
				os.write(gpx);
				os.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
			}
		}
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static AlertDialog busqueda() {
		// Waits until the newest dialog is the search dialog, recognised by its own-trips button,
		// and returns it.
		espera(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.Bt_busca_mios) != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void findsTripsAndStoresOneAsTrack() throws Exception {
		// luis gets the password that post always sends; ana signs in with the same password
		// through the preferences below.
		web.addUser("luis", "secreto");
		subeTrip("ana", "title=Mi+vuelta&activity=2&privacy=private", track("mi vuelta"));
		subeTrip("luis", "title=Pico+nevado&description=Cumbre&activity=8&privacy=public", track("pico"));
		subeTrip("luis", "title=Paseo+del+pico&activity=2&privacy=public", track("paseo"));
		web.clearRequests();
		prefs("everytrail_user", "ana", "everytrail_pass", "secreto");

		ActivityTracks tracks = pantallaTracks();
		// Menu item 499 opens a chooser whose item 1 starts ActivityEverytrailTracks; the intent
		// it started is used to build that screen.
		tracks.onOptionsItemSelected(new RoboMenuItem(499));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ActivityEverytrailTracks et = Robolectric.buildActivity(ActivityEverytrailTracks.class, shadowOf(tracks).getNextStartedActivity()).setup().visible().get();

		// my trips
		busqueda().findViewById(R.id.Bt_busca_mios).performClick();
		// Only ana's own trip is listed, and the user trips call is the third request after the
		// clear.
		espera(() -> web.requests().size() == 3 && et.getListAdapter().getCount() == 1);
		assertEquals("/api/user/trips", web.requests().get(2).path);

		// public trips by text, activity, place, length and duration
		et.onOptionsItemSelected(new RoboMenuItem(499));
		AlertDialog busca = busqueda();
		((CheckBox) busca.findViewById(R.id.Rb_otros)).setChecked(true);
		((EditText) busca.findViewById(R.id.entry_text)).setText("pico");
		((EditText) busca.findViewById(R.id.entry_text_max_dist)).setText("6000");
		((EditText) busca.findViewById(R.id.entry_text_min_dist_trk)).setText("0.1");
		((EditText) busca.findViewById(R.id.entry_text_max_dist_trk)).setText("10");
		((EditText) busca.findViewById(R.id.entry_text_max_time)).setText("1");
		busca.findViewById(R.id.Bt_actividades).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6); // Skiing, the app's type id 8
		busca.findViewById(R.id.Bt_busca_otros).performClick();
		// Both public trips contain "pico", but only Pico nevado has activity 8, so one trip is
		// listed; ana's trip is private.
		espera(() -> web.requests().size() == 4 && et.getListAdapter().getCount() == 1);
		WebStandIn.Request r = web.requests().get(3);
		// Entered values are converted before sending: 0.1 and 10 km become 100.0 and 10000.0 m,
		// and 1 h becomes 3600 s.
		assertEquals("pico 8 100.0 10000.0 3600", r.field("q") + " " + r.field("activities") + " " + r.field("min_length") + " "
				+ r.field("max_length") + " " + r.field("max_duration"));
		// Proximity is sent in miles: 6000 km is 6,000,000 m, about 3728.2 miles, and times
		// 1609.344 m per mile it comes back within 1 m.
		assertEquals(6000000, Double.parseDouble(r.field("proximity")) * 1609.344, 1);

		// download the trip found
		ListView lv = et.getListView();
		espera(() -> lv.getChildCount() == 1);
		assertEquals("Skiing", ((TextView) lv.getChildAt(0).findViewById(R.id.TipoTrack)).getText().toString());
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		// Item 0 of the dialog that the row opens starts the download.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		espera(() -> et.getString(R.string.msg_trck_ok).equals(ShadowToast.getTextOfLatestToast()));
		Track bajado = null;
		// Finds the downloaded trip by its title and loads it with its points.
		for (Track t : Track.dameTrackLogsDB()) if (t.nombre.equals("Pico nevado")) bajado = Track.cargaTrack(t.id, false);
		assertEquals("Cumbre", bajado.descripcion);
		assertEquals(8, bajado.tipo);
		// The GPX sent in subeTrip carried the points of track("pico"), three here, in one
		// segment.
		assertEquals(3, bajado.segmentos.get(0).trackPoints.size());
	}
}
