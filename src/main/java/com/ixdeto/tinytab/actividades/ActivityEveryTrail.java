/*
 * Lets the user upload a saved track, and any photos attached to its waypoints, to the EveryTrail
 * service as a trip. onCreate loads the credentials and the track, then asks the server for the
 * activity types. Every server reply comes back to the handler, which moves the upload along.
 * After a trip is created, the track is written to a temporary GPX file and sent, and then the
 * trip is closed. Photos go up separately, at most three at a time from a shared stack, with
 * counters that record when the batch is done. A partial wake lock is held while an upload is in
 * progress and released on finish, error, cancel or destroy.
 */
package com.ixdeto.tinytab.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.everytrail.EveryTrailActividades;
import com.ixdeto.tinytab.everytrail.EveryTrailMessageHandler;
import com.ixdeto.tinytab.everytrail.EveryTrailResponse;
import com.ixdeto.tinytab.everytrail.EveryTrailTrip;
import com.ixdeto.tinytab.everytrail.ServidorEveryTrail;
import com.ixdeto.tinytab.mapas.PuntoInteresMapa;
import com.ixdeto.tinytab.mapas.Track;
import com.ixdeto.tinytab.mapas.WaypointExtension;
import com.ixdeto.tinytab.utilidades.PrefManager;
import com.ixdeto.tinytab.utilidades.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Stack;

public class ActivityEveryTrail extends Activity {

	/**
	 * Track being shared, loaded in onCreate from the "track_id" intent extra; if it cannot be
	 * loaded the screen finishes.
	 */
	private Track tl;
	/**
	 * Trip id returned by the server when the trip is created; it holds Long.MAX_VALUE until then
	 * and is copied into each ImageToSend when photos are collected.
	 */
	private long trail = Long.MAX_VALUE;
	// Settings
	private SharedPreferences settings;
	private String usuario;
	private String password;
	/**
	 * Map type sent with the trip; it defaults to "Map" when the preference is absent.
	 */
	private String map_type;

	private EveryTrailMessageHandler messageHandler;
	private ServidorEveryTrail servidor;
	private EveryTrailActividades actividades;

	// Views
	private EditText et_titulo, et_descripcion, et_etiquetas;
	private Spinner sp_tipo, sp_pri_pub;
	private Button bt_uploadGPX, bt_uploadIMG;
	private TextView tv_files;
	private ProgressDialog progressDialog;
	private WakeLock wakeLockLogging;

	private DecimalFormat df2 = new DecimalFormat("#.##");

	/**
	 * Photo replies still outstanding; each photo reply lowers it by one, and reaching zero ends
	 * the photo batch.
	 */
	private int filesToSend = 0;
	/**
	 * Photo uploads in the current batch that the server reported as failed; a non-zero count at
	 * the end shows DIALOG_ERR2.
	 */
	private int filesWrong = 0;

	/**
	 * Temporary GPX file for the track being uploaded; it is deleted and cleared once the GPX
	 * reply arrives, when writing it fails, or on cancel.
	 */
	private File temp = null;

	/**
	 * Photos not yet handed to the server; sendImage pops from it, so photos are sent in the
	 * reverse order of collection.
	 */
	private Stack<ImageToSend> imagesToSend = new Stack<ImageToSend>();

	/**
	 * Dialog id for a general upload failure.
	 */
	private static final int DIALOG_ERR1 = 0;
	/**
	 * Dialog id shown after a photo batch in which at least one upload failed.
	 */
	private static final int DIALOG_ERR2 = 1;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppStatus.getInstance().setLocale();
		if (AppStatus.getInstance().versionAndroid != 11) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.main_everytrail);

		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// Partial wake lock, tagged with this activity's toString(), that keeps the CPU running
		// during uploads.
		wakeLockLogging = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, toString());

		// Leemos los settings necesarios
		settings = PrefManager.getSettings(AppStatus.getInstance().perfilActual);
		// restorePreferences must run before the credential check below, because usuario and
		// password stay null until it does.
		restorePreferences(settings);

		// no hay user y password
		if (usuario.equals("") || password.equals("")) {
			Toast.makeText(getApplicationContext(), R.string.no_everytrail_user, Toast.LENGTH_LONG).show();
			Toast.makeText(getApplicationContext(), R.string.no_everytrail_user, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// Recuperamos el track que debemos compartir
		Intent intent = getIntent();
		long id = intent.getLongExtra("track_id", -1);
		// A missing extra gives -1; a null result is caught just below.
		tl = Track.cargaTrack(id, false);
		if (tl == null) {
			Toast.makeText(getApplicationContext(), R.string.msg_trck_ko, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// Rrecuperamos todos los componentes de la pantalla
		tv_files = (TextView) findViewById(R.id.TVfiles);
		bt_uploadGPX = (Button) findViewById(R.id.Bt_uploadGPX);
		bt_uploadIMG = (Button) findViewById(R.id.Bt_uploadIMG);
		bt_uploadGPX.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				uploadGPX();
			}
		});
		bt_uploadIMG.setEnabled(false);
		bt_uploadIMG.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				uploadIMG();
			}
		});

		sp_pri_pub = (Spinner) findViewById(R.id.Sp_privadoPublico);
		// Spinner position 1 is public, and the position itself is later passed to creaTrip as the
		// privacy value.
		if (PrefManager.getEverytrailPri().equals("public")) {
			sp_pri_pub.setSelection(1);
		}

		sp_tipo = (Spinner) findViewById(R.id.Sp_tipoGPX);
		et_titulo = (EditText) findViewById(R.id.Et_nombreGPX);
		et_titulo.setText(tl.nombre);
		et_descripcion = (EditText) findViewById(R.id.Et_historia);
		et_descripcion.setText(tl.descripcion);
		et_etiquetas = (EditText) findViewById(R.id.Et_tags);

		TextView img = (TextView) findViewById(R.id.mapa_world_view);
		img.setText(getString(R.string.everytrail));

		// The server posts its replies to handler, so the handler must be created before any
		// request is sent.
		servidor = new ServidorEveryTrail(handler);
		try {
			messageHandler = new EveryTrailMessageHandler();
		} catch (Exception e) {
			finish();
			return;
		}

		// Cancelling this first progress dialog stops all requests and closes the screen, because
		// the form cannot be used without the activity types.
		progressDialog = ProgressDialog.show(this, null, getText(R.string.conectandoET), true, true);
		progressDialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Toast.makeText(getApplicationContext(), R.string.noconectandoET, Toast.LENGTH_LONG).show();
				servidor.cancelaTodo();
				finish();
			}
		});
		// The reply arrives in handler as type 0 and fills sp_tipo.
		servidor.buscaTiposGPX();
	}

	private void restorePreferences(SharedPreferences settings) {
		usuario = settings.getString("everytrail_user", "");
		password = settings.getString("everytrail_pass", "");
		map_type = settings.getString("everytrail_map_type", "Map");
	}

	private void uploadGPX() {
		String titulo = et_titulo.getText().toString();
		if (titulo.equals("")) {
			Toast.makeText(getApplicationContext(), R.string.error_falta_titulo, Toast.LENGTH_LONG).show();
			return;
		}

		progressDialog = ProgressDialog.show(this, null, getText(R.string.conectandoET), true, true);
		// Cancelling an upload stops requests, removes any temporary GPX file and releases the
		// wake lock, but leaves the screen open.
		progressDialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Toast.makeText(getApplicationContext(), R.string.noconectandoET, Toast.LENGTH_LONG).show();
				servidor.cancelaTodo();
				if (temp != null && temp.exists())
					temp.delete();
				temp = null;
				releaseLock();
			}
		});

		// With no selection, "Undefined" is used; a name that is not in the server's map, or a map
		// that has not arrived yet, gives activity 0.
		Object o = sp_tipo.getSelectedItem();
		String act = "Undefined";
		if (o != null)
			act = sp_tipo.getSelectedItem().toString();
		int activity = 0;
		if (actividades != null) {
			Integer activity2 = actividades.actividades.get(act);
			if (activity2 != null)
				activity = activity2;
		}

		// Starts the trip chain: reply type 1 (trip created) leads to the GPX upload, whose reply
		// (type 3) closes the trip.
		servidor.creaTrip(usuario, password, et_titulo.getText().toString(), et_descripcion.getText().toString(), et_etiquetas.getText()
				.toString(), new Date(System.currentTimeMillis()), null, activity, 77, sp_pri_pub.getSelectedItemPosition(), map_type);

		// buscamos fotos
		long[] cont = hayFotos();
		if (cont[0] > 0) {
			String un = "kb";
			Double tam = cont[1] / 1024.;
			if (tam > 1024) {
				un = "Mb";
				tam = tam / 1024.;
			}

			tv_files.setText(getString(R.string.files) + " " + cont[0] + "\n" + "(" + df2.format(tam) + un + ")");
			bt_uploadIMG.setEnabled(true);
		}

		takeLock();

	}

	/**
	 * Wake locks are reference counted by default; the isHeld check keeps at most one hold, so one
	 * release always frees it.
	 */
	private void takeLock() {
		if (!wakeLockLogging.isHeld())
			wakeLockLogging.acquire();
	}

	private void releaseLock() {
		if (wakeLockLogging.isHeld())
			wakeLockLogging.release();
	}

	/**
	 * Funcion que itera por los wpts para buscar fotos
	 * 
	 * @return [0] numero de fotos existentes, [1] tamaño total en bytes
	 */
	private long[] hayFotos() {
		// Counts image extensions whose file exists on disk, reading the waypoints under the
		// track's read lock so they are not changed during the loop.
		long[] res = new long[2];

		try {
			tl.cierreWpts.readLock().lock();

			for (PuntoInteresMapa poi : tl.wayPoints) {
				for (WaypointExtension wptExt : poi.extensiones) {
					if (wptExt.tipo == WaypointExtension.TIPO.IMAGEN) {
						File f = new File(wptExt.getData());
						if (f.exists()) {
							++res[0];
							res[1] += f.length();
						}
					}

				}
			}
		} finally {
			tl.cierreWpts.readLock().unlock();
		}
		return res;
	}

	private void uploadIMG() {

		// Cancelling a photo batch shows the failure dialog, stops all requests and releases the
		// wake lock.
		progressDialog = ProgressDialog.show(this, getText(R.string.conectando), getText(R.string.conectandoET), true, true);
		progressDialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				showDialog(DIALOG_ERR1);
				servidor.cancelaTodo();
				releaseLock();
			}
		});

		// obtenemos la lista de imagenes a subir
		int cont = 0;
		File f;
		filesToSend = 0;
		filesWrong = 0;
		// Resets the counters and the stack, so a new press starts a fresh batch.
		imagesToSend.clear();
		try {
			tl.cierreWpts.readLock().lock();

			for (PuntoInteresMapa poi : tl.wayPoints) {
				for (WaypointExtension wptExt : poi.extensiones) {
					if (wptExt.tipo == WaypointExtension.TIPO.IMAGEN) {
						f = new File(wptExt.getData());
						if (f.exists()) {
							// Each entry copies the waypoint's position, name, description and
							// time, together with the current trip id, at the moment of
							// collection.
							ImageToSend img = new ImageToSend(trail, poi.lat, poi.lon, poi.alt, poi.nombre, poi.descripcion, poi.time, f);
							imagesToSend.push(img);
							cont++;
						}
					}

				}
			}
		} finally {
			tl.cierreWpts.readLock().unlock();
		}

		if (cont == 0) {
			Toast.makeText(getApplicationContext(), R.string.noimgfiles, Toast.LENGTH_SHORT).show();
			safeDismissDialog();
		} else {
			filesToSend = cont;
			progressDialog.setMessage(getText(R.string.conectandoET) + "\n" + getText(R.string.enviando_n_files) + " " + filesToSend);
			// 3 conexiones paralelas
			sendImage();
			sendImage();
			sendImage();
			takeLock();
		}
	}

	/**
	 * Does nothing when the stack is empty, which lets callers ask for more sends than there are
	 * photos left.
	 */
	private void sendImage() {
		if (imagesToSend.size() > 0) {
			ImageToSend img = imagesToSend.pop();
			servidor.mandaImagenes(usuario, password, img.trail, img.lat, img.lon, img.alt, img.nombre, img.descripcion, img.time, img.f);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than the two constants returns null.
		AlertDialog dialog = null;
		if (id == DIALOG_ERR1) {
			dialog = (new AlertDialog.Builder(this)).setMessage(R.string.error_irrecuperable)
					.setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(getString(R.string.ok), null).create();
		} else if (id == DIALOG_ERR2) {
			dialog = (new AlertDialog.Builder(this)).setMessage(R.string.error_subiendo_media)
					.setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(getString(R.string.ok), null).create();
		}
		return dialog;
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Replies that arrive after the activity has begun finishing are ignored, so the views
			// and dialogs are left alone.
			if (isFinishing())
				return;

			String resp = msg.getData().getString("RESPONSE");
			EveryTrailResponse evt;
			boolean err = false;

			try {
				// A reply that cannot be parsed, or that parses to null, ends every operation in
				// progress and shows the failure dialog.
				evt = messageHandler.trataMensaje(resp);
			} catch (Exception e) {
				err = true;
				evt = null;
			}

			if (err || evt == null) {
				safeDismissDialog();
				servidor.cancelaTodo();
				showDialog(DIALOG_ERR1);
				safeDismissDialog();
				releaseLock();
				return;
			}

			// The reply type drives the sequence: 0 is the activity list, 1 is trip created, 3 is
			// GPX uploaded, 2 is trip closed and 4 is one photo uploaded.
			switch (evt.getTipo()) {
			case 0: // tipos de actividad recuperados

				actividades = (EveryTrailActividades) evt;
				int cont = actividades.actividades.size();
				String[] datos = new String[cont];
				int ii = 0;
				int tipo = 0;
				// The activity names are sorted alphabetically. The spinner preselects the name
				// that actividadesInv maps from the track's type, or the first entry if there is
				// no match.
				for (String i : actividades.actividades.keySet()) {
					datos[ii] = i;
					ii++;
				}
				Arrays.sort(datos);
				String actual = actividades.actividadesInv.get(tl.tipo);
				if (actual != null) {
					for (ii = 0; ii < datos.length; ii++) {
						if (actual.equals(datos[ii]))
							tipo = ii;
					}
				}

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(ActivityEveryTrail.this, android.R.layout.simple_spinner_item, datos);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sp_tipo.setAdapter(adapter);
				sp_tipo.setSelection(tipo);
				safeDismissDialog();

				break;

			case 2: // trip cerrado
				EveryTrailTrip evtt = (EveryTrailTrip) evt;
				if (evtt.ok) {
					safeDismissDialog();
					Toast.makeText(getApplicationContext(), R.string.trip_cargado_ok, Toast.LENGTH_LONG).show();
				} else {
					safeDismissDialog();
					Toast.makeText(getApplicationContext(), getString(R.string.error_cerrando_trip) + ": " + evtt.errores, Toast.LENGTH_LONG)
							.show();
					showDialog(DIALOG_ERR1);
				}
				// Closing the trip ends the GPX chain, so the wake lock is released whether or not
				// it succeeded.
				releaseLock();
				break;

			case 1: // trip creado
				evtt = (EveryTrailTrip) evt;
				if (evtt.ok) {
					// The trip id must be stored here, because the GPX upload, the trip close and
					// any later photos all use it.
					trail = evtt.trip;
					FileOutputStream foStream = null;
					try {
						temp = File.createTempFile("omtempfile", "tmp");
						foStream = new FileOutputStream(temp);
						Utilities.trackToGPX(tl, "UTF-8").writeTo(foStream);
						foStream.close();
					} catch (Exception e) {
						Log.e("oruxmaps-->", "error mandando gpx");
						if (foStream != null) {
							try {
								foStream.close();
							} catch (Exception e2) {
							}
						}
						safeDismissDialog();
						showDialog(DIALOG_ERR1);
						releaseLock();
						if (temp != null && temp.exists()) {
							temp.delete();
						}
						temp = null;
						// Leaves the switch, so mandaGPX is not called after the GPX file fails to
						// write.
						break;
					}
					servidor.mandaGPX(usuario, password, trail, temp);
				} else {
					safeDismissDialog();
					Toast.makeText(getApplicationContext(), getString(R.string.error_creando_trip) + ": " + evtt.errores, Toast.LENGTH_LONG)
							.show();
					showDialog(DIALOG_ERR1);
					releaseLock();
				}
				break;

			case 3: // gpx subido
				evtt = (EveryTrailTrip) evt;
				// The temporary file is no longer needed once the server has answered, whatever
				// the result.
				if (temp != null && temp.exists())
					temp.delete();
				temp = null;
				if (evtt.ok) {
					servidor.cierraTrip(usuario, password, trail);
				} else {
					safeDismissDialog();
					Toast.makeText(getApplicationContext(), getString(R.string.error_subiendo_trip) + ": " + evtt.errores, Toast.LENGTH_LONG)
							.show();
					showDialog(DIALOG_ERR1);
					releaseLock();
				}
				break;

			case 4: // foto subida
				evtt = (EveryTrailTrip) evt;
				if (evtt.ok)
					Toast.makeText(getApplicationContext(), getString(R.string.media_cargado_ok) + ": " + evtt.urlFoto, Toast.LENGTH_LONG)
							.show();
				else {
					++filesWrong;
					Toast.makeText(getApplicationContext(), getString(R.string.error_subiendo_media) + ": " + evtt.errores, Toast.LENGTH_LONG)
							.show();
				}
				// Successful and failed uploads both count toward the end of the batch; otherwise
				// the next photo is popped, which keeps up to three uploads running.
				--filesToSend;
				if (filesToSend == 0) {
					// acabado
					safeDismissDialog();
					if (filesWrong>0) showDialog(DIALOG_ERR2);
					releaseLock();
				} else {
					progressDialog.setMessage(getText(R.string.conectandoET) + "\n" + getText(R.string.enviando_n_files) + " " + filesToSend);
					sendImage();
				}

				break;
			}

		}

	};

	@Override
	protected void onDestroy() {
		// Releases the wake lock when the screen goes away, even in the middle of an upload.
		releaseLock();
		super.onDestroy();
	};

	/**
	 * Errors from dismiss are ignored, so it can be called twice, as the error path does, or after
	 * the dialog is gone.
	 */
	private void safeDismissDialog() {
		try {
			progressDialog.dismiss();
		} catch (Exception e) {
		}
	}

	// Class holding image info
	private class ImageToSend {

		/**
		 * Holds one photo's waypoint data and target trip for the upload queue; the fields are
		 * public and read directly by sendImage.
		 */
		public ImageToSend(long trail2, double lat2, double lon2, double alt2, String nombre2, String descripcion2, Date time2, File f2) {
			trail = trail2;
			lat = lat2;
			lon = lon2;
			alt = alt2;
			nombre = nombre2;
			descripcion = descripcion2;
			time = time2;
			f = f2;
		}

		public long trail;
		public double lat, lon, alt;
		public String nombre;
		public String descripcion;
		public Date time;
		public File f;

	}

}
