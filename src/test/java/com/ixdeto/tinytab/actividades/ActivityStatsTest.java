/*
 * Records a short track on the map from fixes sent by the USB receiver, then opens the statistics
 * screen in three ways and checks that each shows the same distance and duration. The track is
 * started and stopped with the map's track menu. Statistics are then opened from the current
 * track, from the stored track by its id, and from the track loaded back as a route. The report
 * export is checked by reading the zip it writes. Every test first runs procesoNuevo.
 */
package com.ixdeto.tinytab.actividades;

import static com.ixdeto.tinytab.actividades.ActivityMapTrackingTest.acepta;
import static com.ixdeto.tinytab.actividades.MapasPrueba.espera;
import static com.ixdeto.tinytab.actividades.ActivityMapTrackingTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.ixdeto.ReceptorUsb;
import com.ixdeto.tinytab.mapas.TrackLogger2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.zip.ZipFile;

/** Statistics of a track logged from the USB tag receiver: the current track, the route, the stored track. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityStatsTest {

	@Before
	public void procesoNuevo() throws Exception {
		MapasPrueba.procesoNuevo();
	}

	static ActivityStats abre(Intent i) {
		// Runs the screen's lifecycle from the given intent, so callers can pass either the intent
		// the map started or one built by hand.
		return Robolectric.buildActivity(ActivityStats.class, i).setup().visible().get();
	}

	static String texto(ActivityStats s, int id) {
		return ((TextView) s.findViewById(id)).getText().toString();
	}

	@Test
	public void figuresPartialsGraphsAndReport() throws Exception {
		ReceptorUsb r = new ReceptorUsb();
		// Whole seconds, for example 1700000000123 ms becomes 1700000000000; each fix below is a
		// whole number of minutes after it.
		long t = System.currentTimeMillis() / 1000 * 1000;
		ActivityMap m = ActivityMapTrackingTest.arranca(r, t).get();
		ActivityMapTrackingTest.sirveGpsService();
		menu(m, R.id.track_n, R.string.qa_trk_rec);
		// 4 legs of 0.005 deg north (556 m), one a minute, up 600 -> 700 m then down to 650 m
		double[] alt = { 600, 650, 700, 700, 650 };
		// Each point sends GGA (position and altitude), then RMC (position and time) for the same
		// place. Fix i is at t + (i+1) minutes, so five fixes span four minutes, which gives the
		// 00:04 checked below.
		for (int i = 0; i < alt.length; i++) {
			r.send(ReceptorUsb.gga("&x&Base", 40.40 + i * 0.005, -3.7, alt[i]));
			r.send(ReceptorUsb.rmc("&x&Base", 40.40 + i * 0.005, -3.7, 18, 0, t + 60000 * (i + 1)));
		}
		menu(m, R.id.track_n, R.string.qa_trk_stp);
		// Waits for the toast shown after stopping, so the statistics are not opened while the
		// stop is still pending.
		espera(() -> ShadowToast.showedToast(m.getString(R.string.error_log_create)));

		// current track, its first segment (the receiver's)
		menu(m, R.id.track_n, R.string.qa_trk_stat);
		ActivityStats s = abre(Shadows.shadowOf(m).getNextStartedActivity());
		// 4 legs × 556 m = 2224 m, shown as 2.2 km, and 4 minutes from the first fix to the last.
		assertEquals("2.2 km (00:04)", texto(s, R.id.Tv_dist));
		// The climb from 600 to 700 m is 100 m, so the up-altitude text must not start with 0. The
		// message argument shows the actual text if this fails.
		assertTrue(texto(s, R.id.Tv_upalt), !texto(s, R.id.Tv_upalt).startsWith("0 "));
		s.findViewById(R.id.Tv_16_1).performClick(); // partials per km
		assertEquals(2, ((ViewGroup) s.findViewById(R.id.scrollView1)).getChildCount()); // stretches close past 1 km: 1.1 + 1.1
		((CheckBox) s.findViewById(R.id.Rb_alt)).setChecked(true);
		s.findViewById(R.id.Bt_view2).performClick();
		// With the altitude box checked, Bt_view2 draws the graph into Iv_1. A non-null bitmap
		// shows it was rendered, which is why the class uses native graphics mode.
		assertNotNull(((BitmapDrawable) ((ImageView) s.findViewById(R.id.Iv_1)).getDrawable()).getBitmap());

		// the report: index.html and the graphs, zipped
		Shadows.shadowOf(s).clickMenuItem(30000);
		espera(() -> ShadowToast.showedToast(m.getString(R.string.stats_exported_ok)));
		// The report zip is found by its extension in the tracklogs folder, and the first match is
		// opened.
		File[] zips = new File(Environment.getExternalStorageDirectory(), "tinytab/tracklogs").listFiles((d, n) -> n.endsWith(".zip"));
		try (ZipFile z = new ZipFile(zips[0])) {
			assertNotNull(z.getEntry("index.html"));
			assertTrue(z.stream().filter(e -> e.getName().startsWith("images/") && e.getName().endsWith(".png")).count() >= 7);
		}

		// the stored track, as the tracks screen opens it, totals through the segment dialog
		s = abre(new Intent(m, ActivityStats.class).putExtra("track", TrackLogger2.getTrackLogger().track.id));
		Shadows.shadowOf(s).clickMenuItem(499);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // all
		// Totals over all segments must equal the live track's figures.
		assertEquals("2.2 km (00:04)", texto(s, R.id.Tv_dist));

		// the route: the current track loaded back as a route
		Shadows.shadowOf(m).clickMenuItem(9999991);
		// Loading the track as a route asks for confirmation; acepta() presses it only once that
		// dialog is showing.
		espera(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		acepta();
		menu(m, R.id.ruta_n, R.string.qa_rut_stat);
		s = abre(Shadows.shadowOf(m).getNextStartedActivity());
		assertEquals("2.2 km (00:04)", texto(s, R.id.Tv_dist));
		// Unplugs the receiver at the end of the run.
		r.detach();
	}
}
