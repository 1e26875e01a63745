/*
 * These Robolectric tests drive the waypoint editor: abreMapa sets up a fresh process with a fake
 * media store and opens the main menu, and abreEditor goes from the menu to the map and then to
 * the editor through the map's waypoint quick action. abreEditor reads the menu field, so abreMapa
 * must run first. Each test fills the editor's fields, presses OK and reads the saved point back
 * from the database by the "wpt_id" extra of the result intent. The static helpers insert a media
 * row and write its file, standing in for the gallery or the camera.
 */
package com.ixdeto.tinytab.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.mapas.PuntoInteresMapa;
import com.ixdeto.tinytab.mapas.WaypointExtension;
import com.ixdeto.tinytab.utilidades.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ActivityWptCreationTest {
	/**
	 * Set by abreMapa; each later step starts activities from it.
	 */
	private ActivityMenuPpal menu;
	private ActivityMap mapa;
	/**
	 * Replaced when a test reopens an existing waypoint.
	 */
	private ActivityWptCreation editor;

	/** The device's media store, and the map opened from the main menu. */
	private void abreMapa() throws Exception {
		Listas.procesoNuevo();
		// The media store calls in medio and escribeMedio need this provider, so it is registered
		// before the menu starts.
		Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
		menu = Robolectric.buildActivity(ActivityMenuPpal.class).setup().visible().get();
	}

	/** The map's waypoint bar, "create waypoint": the editor on the map's centre. */
	private void abreEditor() throws Exception {
		mapa = Listas.mapa(menu);
		mapa.findViewById(R.id.wpt_n).performClick();
		// Item tag 0 of the quick action creates the waypoint in the editor; tag 1 takes a photo
		// instead.
		Listas.elige(0);
		// The map starts the editor for a result, and its intent carries the map centre into the
		// editor.
		ShadowActivity.IntentForResult i = shadowOf(mapa).getNextStartedActivityForResult();
		editor = Robolectric.buildActivity(ActivityWptCreation.class, i.intent).setup().visible().get();
	}

	/** A file in the media store, as a camera or gallery app leaves it. */
	static Uri medio(Uri coleccion, String nombre) throws Exception {
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DISPLAY_NAME, nombre);
		return escribeMedio(RuntimeEnvironment.getApplication().getContentResolver().insert(coleccion, v));
	}

	/** Writes the media store row's file, as the camera does with the Uri it is given. */
	static Uri escribeMedio(Uri u) throws Exception {
		// The DATA column gives the file path that the provider assigned to the row; the app reads
		// media from that file, so it has to exist.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(u, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
			// This assumes the row was just inserted, so the cursor is not empty.
			c.moveToFirst();
			File f = new File(c.getString(0));
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), new byte[] { 1, 2, 3 });
		}
		return u;
	}

	/** The editor's media button, answered by the gallery with a file of the media store. */
	private void elige(int boton, Uri coleccion, String nombre) throws Exception {
		editor.findViewById(boton).performClick();
		ShadowActivity.IntentForResult pide = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pide.intent.getAction());
		// The result reaches the editor's onActivityResult as if the gallery had answered with
		// that Uri.
		shadowOf(editor).receiveResult(pide.intent, Activity.RESULT_OK, new Intent().setData(medio(coleccion, nombre)));
	}

	private void escribe(int campo, String texto) {
		((EditText) editor.findViewById(campo)).setText(texto);
	}

	@Test
	public void nuevoConTipoCoordenadasEnDatumAlturaEnPiesYMedios() throws Exception {
		// The settings are written after abreMapa because the fresh process it sets up would
		// otherwise lose them.
		abreMapa();
		// the user's settings: feet and the European 1950 datum
		PrefManager.getSettings(AppStatus.getInstance().perfilActual).edit().putString("units_alt", "ft")
				.putString("datum_ell", "International 1924").putFloat("datum_dx", -87).putFloat("datum_dy", -98).putFloat("datum_dz", -121).commit();
		// Returning RESULT_OK from the settings screen takes the app through the same path as a
		// real settings change, so it picks up the feet unit and the datum.
		menu.findViewById(R.id.configurar).performClick();
		ShadowActivity.IntentForResult conf = shadowOf(menu).getNextStartedActivityForResult();
		shadowOf(menu).receiveResult(conf.intent, Activity.RESULT_OK, null);
		abreEditor();

		escribe(R.id.Et_name, "Collado");
		escribe(R.id.Et_descr, "paso");
		editor.findViewById(R.id.Sp_TipoWpt).performClick();
		View tipos = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		tipos.findViewWithTag(PuntoInteresMapa.tiposWpts.getTipoWpt("Water")).performClick();
		// The seconds format is chosen before the coordinates are typed, so the fields parse
		// degrees, minutes and seconds.
		editor.findViewById(R.id.Rb_coord_seconds).performClick();
		// 40°30'36" N in the user's datum is 40.51; after the datum shift it is stored as about
		// 40.50883 in WGS84.
		escribe(R.id.Et_lat, "40 30 36 N");
		escribe(R.id.Et_lon, "3 15 0 W");
		// 328.084 ft × 0.3048 gives 100 m, the stored altitude.
		escribe(R.id.Et_alt, "328.084");
		// Extensions keep the order they are added in: photo 0, video 1, audio 2, text 3.
		elige(R.id.Bt_photo, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "foto.jpg");
		elige(R.id.Bt_video, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video.mp4");
		elige(R.id.Bt_audio, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "audio.mp3");
		editor.findViewById(R.id.Bt_text).performClick();
		((EditText) Listas.busca(Listas.dialogo().getWindow().getDecorView(), v -> v instanceof EditText)).setText("agua fresca");
		Listas.pulsa(AlertDialog.BUTTON_POSITIVE);
		// The list is laid out so that row 0 exists for getChildAt.
		ListView ext = Listas.tiende(editor.findViewById(R.id.Lv_extensions));
		ext.performItemClick(ext.getChildAt(0), 0, 0);
		Intent ver = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, ver.getAction());
		assertEquals("image/*", ver.getType());

		editor.findViewById(R.id.Bt_ok).performClick();
		// If the extra is missing, -1 comes back.
		long id = shadowOf(editor).getResultIntent().getLongExtra("wpt_id", -1);
		PuntoInteresMapa p = PuntoInteresMapa.poiFromDB(id);
		assertEquals("Collado", p.nombre);
		assertEquals("paso", p.descripcion);
		assertEquals(PuntoInteresMapa.tiposWpts.getTipoWpt("Water").id, p.tipo);
		assertEquals(40.50883, p.lat, 1e-4);
		assertEquals(-3.25121, p.lon, 1e-4);
		assertEquals(100, p.alt, 0.01);
		assertEquals(4, p.extensiones.size());
		assertEquals(WaypointExtension.TIPO.TEXTO, p.extensiones.get(3).tipo);
	}

	@Test
	public void utmProyeccionDireccionYCoordenadaMala() throws Exception {
		abreMapa();
		abreEditor();
		// a bad latitude gives the message and the field its former value
		EditText lat = editor.findViewById(R.id.Et_lat);
		String antes = lat.getText().toString();
		// The field only checks its text when it loses focus, so the focus has to start here.
		lat.requestFocus();
		lat.setText("40 N 3");
		// Moving the focus away makes the field read "40 N 3", which is unreadable.
		editor.findViewById(R.id.Et_alt).requestFocus();
		assertEquals(editor.getString(R.string.wrong_coord), ShadowToast.getTextOfLatestToast());
		assertEquals(antes, lat.getText().toString());
		// the address of the point, added to the description
		editor.findViewById(R.id.Cb_geocoding).performClick();
		editor.findViewById(R.id.Bt_search_coord).performClick();
		// The lookup runs on a worker thread, so the test waits for the dialog's list.
		Listas.espera(() -> Listas.dialogo().getListView() != null);
		shadowOf(Listas.dialogo()).clickOnItem(0);
		// This appends the picked address to the description.
		editor.findViewById(R.id.Bt_add_comm).performClick();
		// UTM in, then 1 km to the east
		editor.findViewById(R.id.Rb_coord_utm).performClick();
		escribe(R.id.Et_utmZone, "30");
		escribe(R.id.Et_lon, "440000");
		escribe(R.id.Et_lat, "4428000");
		// Projection moves the point Et_dist km along Et_bear; a bearing of 90 moves it 1 km east
		// of the UTM point, so the latitude barely changes.
		editor.findViewById(R.id.Cb_projection).performClick();
		escribe(R.id.Et_dist, "1");
		escribe(R.id.Et_bear, "90");
		editor.findViewById(R.id.Bt_ok).performClick();
		PuntoInteresMapa p = PuntoInteresMapa.poiFromDB(shadowOf(editor).getResultIntent().getLongExtra("wpt_id", -1));
		assertEquals(40.000055, p.lat, 1e-5);
		assertEquals(-3.691195, p.lon, 1e-5);
		assertTrue(p.descripcion.contains("Calle Mayor 1, Madrid"));
	}

	@Test
	public void coordenadaMalaAlAceptarYPuntoAlSurEnUtm() throws Exception {
		abreMapa();
		abreEditor();
		// a longitude that can't be read, at OK: the message, and the editor stays with nothing saved
		EditText lat = editor.findViewById(R.id.Et_lat), lon = editor.findViewById(R.id.Et_lon);
		// The latitude loses focus when longitude takes it, so that value is accepted.
		lat.requestFocus();
		lat.setText("33 27 0 S");
		lon.requestFocus();
		lon.setText("70 W 39");
		// The longitude still has the focus, so its text is first checked at OK.
		editor.findViewById(R.id.Bt_ok).performClick();
		assertEquals(editor.getString(R.string.wrong_coord), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		// The unsaved point leaves the database empty.
		assertTrue(PuntoInteresMapa.puntosFromDB(-1).isEmpty());
		// the southern point, shown in UTM, is saved where it was
		lon.setText("70 39 36 W");
		// This time the longitude loses focus, so 70°39'36" W, that is -70.66, is accepted before
		// the switch to UTM.
		editor.findViewById(R.id.Et_alt).requestFocus();
		editor.findViewById(R.id.Rb_coord_utm).performClick();
		editor.findViewById(R.id.Bt_ok).performClick();
		PuntoInteresMapa p = PuntoInteresMapa.poiFromDB(shadowOf(editor).getResultIntent().getLongExtra("wpt_id", -1));
		// The southern point survives the round trip through UTM: 33°27' S is -33.45.
		assertEquals(-33.45, p.lat, 1e-5);
		assertEquals(-70.66, p.lon, 1e-5);
	}

	@Test
	public void waypointConFotoDesdeElMapa() throws Exception {
		abreMapa();
		mapa = Listas.mapa(menu);
		mapa.findViewById(R.id.wpt_n).performClick();
		Listas.elige(1);
		ShadowActivity.IntentForResult camara = shadowOf(mapa).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.intent.getAction());
		// The camera writes to the EXTRA_OUTPUT Uri and returns no data, so the file is written
		// here before the result.
		escribeMedio(camara.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		shadowOf(mapa).receiveResult(camara.intent, Activity.RESULT_OK, null);
		// The photo creates a waypoint straight from the map, with no editor, so the only point is
		// read.
		PuntoInteresMapa p = PuntoInteresMapa.puntosFromDB(-1).get(0);
		assertEquals(PuntoInteresMapa.PHOTO, p.tipo);
		assertEquals(WaypointExtension.TIPO.IMAGEN, p.extensiones.get(0).tipo);
		assertTrue(new File(p.extensiones.get(0).getData()).isFile());
	}

	@Test
	public void borrarUnaExtensionEnOtroDatumNoMueveElPunto() throws Exception {
		abreMapa();
		PrefManager.getSettings(AppStatus.getInstance().perfilActual).edit()
				.putString("datum_ell", "International 1924").putFloat("datum_dx", -87).putFloat("datum_dy", -98).putFloat("datum_dz", -121).commit();
		menu.findViewById(R.id.configurar).performClick();
		ShadowActivity.IntentForResult conf = shadowOf(menu).getNextStartedActivityForResult();
		shadowOf(menu).receiveResult(conf.intent, Activity.RESULT_OK, null);
		abreEditor();
		editor.findViewById(R.id.Bt_text).performClick();
		((EditText) Listas.busca(Listas.dialogo().getWindow().getDecorView(), v -> v instanceof EditText)).setText("nota");
		Listas.pulsa(AlertDialog.BUTTON_POSITIVE);
		editor.findViewById(R.id.Bt_ok).performClick();
		long id = shadowOf(editor).getResultIntent().getLongExtra("wpt_id", -1);
		PuntoInteresMapa antes = PuntoInteresMapa.poiFromDB(id);
		// edited again (as the waypoint list asks): the note deleted with a long press, then cancel
		editor = Robolectric.buildActivity(ActivityWptCreation.class, new Intent(menu, ActivityWptCreation.class).putExtra("poi_id", id)).setup().visible().get();
		ListView ext = Listas.tiende(editor.findViewById(R.id.Lv_extensions));
		// The long-press handler is called directly with row 0, the note; the positive button
		// confirms the delete.
		ext.getOnItemLongClickListener().onItemLongClick(ext, ext.getChildAt(0), 0, 0);
		Listas.pulsa(AlertDialog.BUTTON_POSITIVE);
		// Even after Cancel the deleted note stays gone, and the point must not be shifted by the
		// non-WGS84 datum a second time.
		editor.findViewById(R.id.Bt_cancel).performClick();
		PuntoInteresMapa p = PuntoInteresMapa.poiFromDB(id);
		assertTrue(p.extensiones.isEmpty());
		assertEquals(antes.lat, p.lat, 1e-6);
		assertEquals(antes.lon, p.lon, 1e-6);
	}
}
