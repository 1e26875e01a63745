package com.ixdeto.tinytab.actividades;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.ixdeto.ReceptorUsb;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Instant;
import java.util.ArrayList;
import java.util.TimeZone;

/** The sunrise and sunset dashboard fields. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMapSunTest {

	private final TimeZone zona = TimeZone.getDefault();

	@After
	public void zona() {
		TimeZone.setDefault(zona);
	}

	/**
	 * A fix in St. John's on 21 June 2024, a half-hour zone in summer time (UTC-2:30); NOAA's solar calculator
	 * gives sunrise 05:03 and sunset 21:02 NDT.
	 */
	@Test
	public void sunriseAndSunsetOfTheFixDay() throws Exception {
		MapasPrueba.procesoNuevo();
		TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns")); // the device's time zone
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ReceptorUsb r = new ReceptorUsb();
		Robolectric.buildActivity(ActivityMenuPpal.class).setup();
		ActivityMap m = Robolectric.buildActivity(ActivityMap.class, r.intentAttach()).setup().visible().get();
		r.send(ReceptorUsb.rmc("&x&Base", 47.5615, -52.7126, 0, 0, Instant.parse("2024-06-21T10:00:00Z").toEpochMilli()));
		MapasPrueba.espera(() -> !"---".equals(m.dameValor(3)));

		// Settings > Dashboard > Dashboard fields: sunrise and sunset on.
		ActivityMapTrackingTest.menu(m, R.id.menu_n, R.string.settings);
		Intent abre = Shadows.shadowOf(m).getNextStartedActivity();
		ActivityPreferencesXML p = Robolectric.buildActivity(ActivityPreferencesXML.class, abre).setup().get();
		ActivityPreferencesXMLTest.pulsa(p, "dashboard_sunrise");
		ActivityPreferencesXMLTest.pulsa(p, "dashboard_sunset");
		ActivityPreferencesXMLTest.vuelve(m, abre, p);

		ArrayList<View> campos = new ArrayList<View>();
		m.findViewById(R.id.dashboard).findViewsWithText(campos, "time", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(2, campos.size());
		assertMinutos(5 * 60 + 3, valor(campos.get(0)));
		assertMinutos(21 * 60 + 2, valor(campos.get(1)));
	}

	/** The value shown beside a field's unit label. */
	private static String valor(View unidad) {
		return ((TextView) ((ViewGroup) unidad.getParent()).findViewById(R.id.textView1)).getText().toString();
	}

	/** Within 2 minutes, the accuracy of the almanac algorithm. */
	private static void assertMinutos(int esperado, String hhmm) {
		String[] hm = hhmm.split(":");
		assertEquals(hhmm, esperado, Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]), 2);
	}
}
