/*
 * Uploads a track to GPSies with two more track types checked and the second privacy choice
 * selected. It checks the recorded request's user, fields and GPX file part, and that the wake
 * lock held during the upload has been released.
 */
package com.ixdeto.tinytab.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Spinner;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.stubs.WebStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class ActivityGpsiesTest extends ServiciosWebRun {

	@Test
	public void uploadsTheGpxWithItsTypes() {
		prefs("gpsies_user", "ana", "gpsies_pass", "secreto");
		ActivityGpsies gp = Robolectric.buildActivity(ActivityGpsies.class, accionTrack(track("Subida al puerto"), 7)).setup().visible().get();
		gp.findViewById(R.id.Bt_tipo).performClick();
		AlertDialog tipos = ShadowAlertDialog.getLatestAlertDialog();
		// Clicking items 1 and 3 checks them in the multi-choice dialog, next to the type the
		// track already has.
		shadowOf(tipos).clickOnItem(1);
		shadowOf(tipos).clickOnItem(3);
		tipos.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper so the work of the OK handler is done before the upload starts.
		ShadowLooper.idleMainLooper();
		((Spinner) gp.findViewById(R.id.Sp_privadoPublico)).setSelection(1);
		gp.findViewById(R.id.Bt_uploadGPX).performClick();
		espera(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("OK: track"));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld()); // the upload is over

		WebStandIn.Request r = web.requests().get(0);
		assertEquals("ana", r.user); // the stand-in checked the login hash
		assertEquals("1", r.field("status"));
		assertEquals("Subida al puerto", r.field("filename"));
		// the stored type (walking) starts checked
		assertEquals(Arrays.asList("biking", "hiking", "walking"), new ArrayList<String>(new TreeSet<String>(r.fields.get("trackTypes"))));
		assertNotNull(r.files.get("formFile"));
	}
}
