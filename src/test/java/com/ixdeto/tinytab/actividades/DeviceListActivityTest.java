package com.ixdeto.tinytab.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.ixdeto.ReceptorUsb;
import com.ixdeto.tinytab.utilidades.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

/**
 * Bluetooth: the device picker the settings start, the external GPS and the heart-rate monitor.
 * Robolectric's Bluetooth shadows are the devices: bonded or found devices, and the socket's input
 * fed with what the device sends.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

	static final String GPS = "00:11:22:33:44:55", HRM = "00:22:44:66:88:AA";
	private BluetoothAdapter bt;
	private ActivityMap m;
	private ReceptorUsb r;

	@Before
	public void bluetooth() throws Exception {
		MapasPrueba.procesoNuevo();
		// Like MapasPrueba.procesoNuevo, for the singletons these jobs use.
		for (String c : new String[] { "mapas.GpsManager", "mapas.HeartLogger", "utilidades.TTSService" }) {
			Field f = Class.forName("com.ixdeto.tinytab." + c).getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		bt = BluetoothAdapter.getDefaultAdapter();
		Shadows.shadowOf(bt).setEnabled(true);
	}

	private BluetoothDevice equipo(String mac, String nombre) {
		BluetoothDevice d = bt.getRemoteDevice(mac);
		Shadows.shadowOf(d).setName(nombre);
		return d;
	}

	/** The device's end of the RFCOMM link the app opens. */
	private OutputStream enlace() throws Exception {
		BluetoothSocket s = bt.getRemoteDevice(GPS).createRfcommSocketToServiceRecord(UUID.randomUUID());
		return Shadows.shadowOf(s).getInputStreamFeeder();
	}

	/**
	 * The map, tracking with the USB receiver; its settings are opened, the device preference picks
	 * the first paired device, or scans and picks the device found, and whatever else is set, then
	 * back to the map.
	 */
	private void mapaConEquipo(String key, BluetoothDevice encontrado, String... checks) throws Exception {
		r = new ReceptorUsb();
		m = ActivityMapTrackingTest.arranca(r, System.currentTimeMillis() / 1000 * 1000).get();
		ActivityMapTrackingTest.menu(m, R.id.menu_n, R.string.settings);
		Intent abre = Shadows.shadowOf(m).getNextStartedActivity();
		ActivityPreferencesXML p = Robolectric.buildActivity(ActivityPreferencesXML.class, abre).setup().get();
		ActivityPreferencesXMLTest.pulsa(p, key);
		ShadowActivity.IntentForResult ir = Shadows.shadowOf(p).getNextStartedActivityForResult();
		assertEquals(key.equals("externalGps") ? 9119 : 91919, ir.requestCode);
		DeviceListActivity d = Robolectric.buildActivity(DeviceListActivity.class, ir.intent).setup().get();
		ListView lv = (ListView) d.findViewById(R.id.paired_devices);
		if (encontrado != null) {
			d.findViewById(R.id.button_scan).performClick();
			d.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, encontrado));
			lv = (ListView) d.findViewById(R.id.new_devices);
			MapasPrueba.espera(() -> ((ListView) d.findViewById(R.id.new_devices)).getCount() > 0);
		}
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		ActivityPreferencesXMLTest.vuelve(p, ir.intent, d);
		for (String c : checks)
			ActivityPreferencesXMLTest.pulsa(p, c);
		ActivityPreferencesXMLTest.vuelve(m, abre, p);
	}

	@Test
	public void externalGpsConnectsTracksAndRetries() throws Exception {
		Shadows.shadowOf(bt).setBondedDevices(Collections.singleton(equipo(GPS, "GPS-BT")));
		// The GPS button on the bottom bar, as the bar editor saves it.
		PrefManager.getSettingsEditor(null).putString("botonesAbajo", "0").commit();
		mapaConEquipo("externalGps", null);
		assertEquals(GPS, AppStatus.getInstance().externalGpsMac);
		View gps = m.findViewById(R.id.Ll_inf).findViewById(R.id.enable_gps_button);
		gps.performClick(); // the receiver's tracking off
		View seguimiento = m.findViewById(R.id.Iv_01);
		assertEquals(View.GONE, seguimiento.getVisibility());

		// Bluetooth off: the app asks to switch it on, then connects.
		Shadows.shadowOf(bt).setEnabled(false);
		gps.performLongClick();
		assertEquals(m.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
		ShadowActivity.IntentForResult activa = Shadows.shadowOf(m).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, activa.intent.getAction());
		Shadows.shadowOf(bt).setEnabled(true);
		Shadows.shadowOf(m).receiveResult(activa.intent, Activity.RESULT_OK, null);
		MapasPrueba.espera(() -> seguimiento.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, seguimiento.getVisibility());

		// The link drops: one more try, which fails, and tracking stops.
		enlace().close();
		MapasPrueba.espera(() -> ShadowToast.showedToast(m.getString(R.string.bt_not_con)));
		assertTrue(ShadowToast.showedToast(m.getString(R.string.bt_con_lost)));
		assertEquals(View.GONE, seguimiento.getVisibility());
	}

	@Test
	public void heartRateMonitorFeedsDashboardDbGpxGraphAndAlarm() throws Exception {
		mapaConEquipo("heartMonitor", equipo(HRM, "HXM012345"), "dashboard_bpm", "heartMonitor_minmax", "enable_tts", "app_autogpx");
		assertEquals(HRM, AppStatus.getInstance().heartRateMac);
		ActivityMapTrackingTest.sirveGpsService();
		ActivityMapTrackingTest.menu(m, R.id.track_n, R.string.qa_trk_rec_heart);
		MapasPrueba.espera(() -> ShadowToast.showedToast(m.getString(R.string.connected_to_bt)));
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		Shadows.shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready

		OutputStream o = enlace();
		InputStream in = bt.getRemoteDevice(GPS).createRfcommSocketToServiceRecord(UUID.randomUUID()).getInputStream();
		byte[] malo = hxm(190, 90);
		malo[58] ^= 1; // its CRC does not match: dropped
		for (byte[] f : new byte[][] { hxm(150, 90), malo, hxm(170, 90) }) { // 170 is over the 160 maximum
			// One frame per read, as the strap sends them a second apart: flush wakes the app's
			// reader (the pipe otherwise lets it sleep up to 1 s and joins the frames).
			o.write(f);
			o.flush();
			while (in.available() > 0)
				Thread.sleep(10);
		}
		MapasPrueba.espera(() -> "170".equals(pulso()));
		assertEquals(String.format(m.getString(R.string.tts_hrm_max), 170), Shadows.shadowOf(tts).getLastSpokenText());
		// A fix just after the last beat: the track point carries it.
		r.send(ReceptorUsb.rmc("&x&Base", 40.402, -3.7, 1, 0, System.currentTimeMillis() / 1000 * 1000 + 1000));
		ActivityMapTrackingTest.menu(m, R.id.track_n, R.string.qa_trk_stp);
		File dir = new File(Environment.getExternalStorageDirectory(), "tinytab/tracklogs");
		MapasPrueba.espera(() -> ShadowToast.showedToast(m.getString(R.string.file_create))); // the export is written
		String gpx = new String(Files.readAllBytes(dir.listFiles((d, n) -> n.endsWith(".gpx"))[0].toPath()));
		assertTrue(gpx, gpx.contains("<gpxtpx:hr>170</gpxtpx:hr>") && gpx.contains("<om:bpm"));
		SQLiteDatabase db = ActivityMapTrackingTest.tracksDb();
		assertEquals(2, ActivityMapTrackingTest.cuenta(db, "select count(*) from heart"));
		db.close();

		// Track statistics: the heart-rate graph over time.
		ActivityMapTrackingTest.menu(m, R.id.track_n, R.string.qa_trk_stat);
		ActivityStats s = Robolectric.buildActivity(ActivityStats.class, Shadows.shadowOf(m).getNextStartedActivity()).setup().get();
		((RadioButton) s.findViewById(R.id.Rb_time2)).setChecked(true);
		CheckBox hr = (CheckBox) s.findViewById(R.id.Rb_hea);
		assertTrue(hr.isEnabled());
		hr.setChecked(true);
		s.findViewById(R.id.Bt_view2).performClick();
		assertNotNull(((ImageView) s.findViewById(R.id.Iv_1)).getDrawable());
	}

	@Test
	public void polarFramesAndNoAdapter() throws Exception {
		mapaConEquipo("heartMonitor", equipo(HRM, "Polar iWL"), "dashboard_bpm");
		ActivityMapTrackingTest.sirveGpsService();
		ActivityMapTrackingTest.menu(m, R.id.track_n, R.string.qa_trk_rec_heart);
		MapasPrueba.espera(() -> ShadowToast.showedToast(m.getString(R.string.connected_to_bt)));
		// Header 0xFE, length, its complement, sequence, status (battery bits), bpm, one RR interval.
		OutputStream o = enlace();
		o.write(new byte[] { (byte) 0xfe, 8, (byte) 0xf7, 1, (byte) 0xf1, 82, 3, 32 });
		o.flush(); // wakes the app's reader at once
		MapasPrueba.espera(() -> "82".equals(pulso()));
		assertEquals("82", pulso());

		// A device without Bluetooth: the picker says so and closes.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		ActivityMapTrackingTest.menu(m, R.id.menu_n, R.string.settings);
		ActivityPreferencesXML p = Robolectric.buildActivity(ActivityPreferencesXML.class, Shadows.shadowOf(m).getNextStartedActivity()).setup().get();
		ActivityPreferencesXMLTest.pulsa(p, "externalGps");
		DeviceListActivity d = Robolectric.buildActivity(DeviceListActivity.class, Shadows.shadowOf(p).getNextStartedActivity()).setup().get();
		assertEquals(m.getString(R.string.not_adapter), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isFinishing());
	}

	/** The value of the dashboard's heart-rate field. */
	private String pulso() {
		ArrayList<View> v = new ArrayList<View>();
		m.findViewById(R.id.dashboard).findViewsWithText(v, "bpm", View.FIND_VIEWS_WITH_TEXT);
		return v.isEmpty() ? null : ((TextView) ((ViewGroup) v.get(0).getParent()).findViewById(R.id.textView1)).getText().toString();
	}

	/** A Zephyr HxM frame: STX, id 0x26, 55 payload bytes (battery at 11, bpm at 12), CRC-8 (0x8C) of the payload, ETX. */
	static byte[] hxm(int bpm, int bateria) {
		byte[] f = new byte[60];
		f[0] = 2;
		f[1] = 0x26;
		f[2] = 55;
		f[11] = (byte) bateria;
		f[12] = (byte) bpm;
		int crc = 0;
		for (int j = 3; j < 58; j++) {
			crc ^= f[j] & 0xff;
			for (int i = 0; i < 8; i++)
				crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8c : crc >> 1;
		}
		f[58] = (byte) crc;
		f[59] = 3;
		return f;
	}
}
