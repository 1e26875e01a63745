/*
 * Checks uploading a track to an online training log. The screen logs in, uploads the track file
 * and then offers to open the uploaded workout. A wrong password stops after the login. The web
 * server, the track and the preference helpers come from ServiciosWebRun, and requests are read
 * back from web in the order they arrived.
 */
package com.ixdeto.tinytab.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.stubs.WebStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrainingstagebuchTest extends ServiciosWebRun {

	/** Builds the screen from the intent and waits for the dialog that ends the exchange. */
	private ActivityTrainingstagebuch sube(Intent i, int mensaje) {
		ActivityTrainingstagebuch tb = Robolectric.buildActivity(ActivityTrainingstagebuch.class, i).setup().visible().get();
		String texto = tb.getString(mensaje);
		// Login and upload finish later, so the test waits until the newest alert dialog shows the
		// expected message.
		espera(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& texto.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		return tb;
	}

	@Test
	public void logsInUploadsAndOpensTheWorkout() {
		prefs("trainingstagebuch_user", "ana", "trainingstagebuch_pass", "secreto");
		Intent i = accionTrack(track("Tirada larga"), 10);
		ActivityTrainingstagebuch tb = sube(i, R.string.edittrip);

		WebStandIn.Request login = web.requests().get(0), upload = web.requests().get(1);
		assertEquals("/login/sso", login.path);
		assertEquals("/file/upload", upload.path);
		assertEquals("ana", upload.user);
		assertEquals("xml", upload.field("view"));
		assertNotNull(upload.files.get("file"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent ver = shadowOf(tb).getNextStartedActivity();
		// The link must carry the same sso value that the upload request sent.
		assertEquals("https://trainingstagebuch.org/m/workouts/edit/1?sso=" + upload.field("sso"), ver.getDataString());

		// a wrong password: the login reply is an error, and nothing is uploaded
		prefs("trainingstagebuch_pass", "otra");
		sube(i, R.string.error_irrecuperableTE);
		// Three requests in all: login and upload from the first run, and only the failed login
		// from the second.
		assertEquals(3, web.requests().size());
	}
}
