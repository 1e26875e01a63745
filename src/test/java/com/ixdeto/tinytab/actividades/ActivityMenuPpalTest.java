package com.ixdeto.tinytab.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.ixdeto.tinytab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ActivityMenuPpalTest {

	@Test
	public void firstRunRestoresDefaultsAndViewMapOpensSelector() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityMenuPpal menu = Robolectric.buildActivity(ActivityMenuPpal.class).setup().visible().get();

		File base = new File(Environment.getExternalStorageDirectory(), "tinytab");
		assertTrue(new File(base, "mapfiles/world/world.otrk2.xml").isFile());
		assertTrue(new File(base, "mapfiles/world/OruxMapsImages.db").isFile());
		assertTrue(new File(base, "mapfiles/onlinemapsources.xml").isFile());
		assertTrue(new File(base, "tracklogs").isDirectory());
		assertTrue(new File(base, "cursors/transparent.png").isFile());

		menu.findViewById(R.id.ver_mapa).performClick();
		Intent started = Shadows.shadowOf(menu).getNextStartedActivity();
		assertEquals(ActivityMapSelector.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("onlyOffline", false));
	}
}
