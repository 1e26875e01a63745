/*
 * Uploads a stored track to MapMyTracks as a GPX activity from an Android screen. onCreate reads
 * the saved credentials for the current profile, loads the track named by the "track_id" intent
 * extra, fills the form with its name and description, and preselects the activity type and
 * privacy from app state. If credentials or the track are missing, the activity finishes. The
 * upload button turns the track into single-line GPX text, shows a cancelable progress dialog,
 * passes the data to ServidorMapMyTracks and takes a partial wake lock. The server answers through
 * the handler field, which parses each reply with MapMyTracksMessageHandler and clears the dialog
 * and lock on error or completion.
 */
package com.ixdeto.tinytab.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.mapas.Track;
import com.ixdeto.tinytab.mapmytracks.MapMyTracksMessageHandler;
import com.ixdeto.tinytab.mapmytracks.MapMyTracksResponse;
import com.ixdeto.tinytab.mapmytracks.ServidorMapMyTracks;
import com.ixdeto.tinytab.utilidades.PrefManager;
import com.ixdeto.tinytab.utilidades.Utilities;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class ActivityMapMyTracks extends Activity {
	private ServidorMapMyTracks servidor;
	private EditText et_titulo, et_descripcion, et_etiquetas;
	private String usuario, password;
	private Button bt_uploadGPX;
	private Track tl;
	private PowerManager.WakeLock wakeLockLogging;
	private Spinner sp_pri_pub, sp_tipo;
	private MapMyTracksMessageHandler messageHandler;
	/**
	 * Id of the alert shown when GPX encoding fails or a server reply cannot be parsed.
	 */
	private static final int DIALOG_ERR1 = 0;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppStatus app = AppStatus.getInstance();
		app.setLocale();
		if (app.versionAndroid < 11) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.main_everytrail);

		// creamos el bloqueo
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running during the upload if the screen turns off.
		wakeLockLogging = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.toString());

		SharedPreferences settings = PrefManager.getSettings(app.perfilActual);
		restorePreferences(settings);
		// Empty strings are the defaults from restorePreferences, so a missing user or password
		// ends the activity before any view is set up.
		if (usuario.equals("") || password.equals("")) {
			Toast.makeText(app, R.string.no_everytrail_user3, Toast.LENGTH_LONG).show();
			Toast.makeText(app, R.string.no_everytrail_user3, Toast.LENGTH_LONG).show();
			finish();
		} else {
			tl = Track.cargaTrack(getIntent().getLongExtra("track_id", -1),
					false);
			if (tl != null) {
				try {
					// The handler field depends on this parser for every reply, so the screen
					// closes if it cannot be built.
					messageHandler = new MapMyTracksMessageHandler();
				} catch (Exception e) {
					finish();
					return;
				}
				TextView img = (TextView) findViewById(R.id.mapa_world_view);
				img.setText(getString(R.string.pref_mapmytracks_selec));
				bt_uploadGPX = (Button) findViewById(R.id.Bt_uploadGPX);
				findViewById(R.id.Bt_uploadIMG).setVisibility(View.GONE);
				bt_uploadGPX.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						uploadGPX();
					}
				});
				sp_pri_pub = (Spinner) findViewById(R.id.Sp_privadoPublico);
				sp_tipo = (Spinner) findViewById(R.id.Sp_tipoGPX);
				
				String datos[] = getResources().getStringArray(R.array.entries_list_mapmytracks_activities);
				// The types are sorted alphabetically. The loop finds the saved type by exact
				// match; with no match the spinner keeps its first item.
				Arrays.sort(datos);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, datos);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sp_tipo.setAdapter(adapter);
				for (int i=0; i<datos.length; i++) {
					if (app.mmtact.equals(datos[i])) {
						sp_tipo.setSelection(i);
						break;
					}
				}
				// Position 1 means "public", the same mapping that uploadGPX reads back.
				if (app.mmtpripub.equals("public"))
					sp_pri_pub.setSelection(1);
				et_titulo = (EditText) findViewById(R.id.Et_nombreGPX);
				et_titulo.setText(tl.nombre);
				et_descripcion = (EditText) findViewById(R.id.Et_historia);
				et_descripcion.setText(tl.descripcion);
				et_etiquetas = (EditText) findViewById(R.id.Et_tags);
				et_etiquetas.setVisibility(View.GONE);
				findViewById(R.id.Tv_03).setVisibility(View.GONE);

				// The server reports to the handler field, which was created on the main thread,
				// so reply handling can touch the UI.
				servidor = new ServidorMapMyTracks(handler);
			} else {
				Toast.makeText(app, R.string.msg_trck_ko, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	// cargar datos de preferencias
	private void restorePreferences(SharedPreferences settings) {
		usuario = settings.getString("mapmytracks_user", "");
		password = settings.getString("mapmytracks_pass", "");
	}

	private void uploadGPX() {
		// An empty title only shows a toast; nothing is sent.
		if (et_titulo.getText().toString().equals("")) {
			Toast.makeText(getApplicationContext(), R.string.error_falta_titulo,
					Toast.LENGTH_LONG).show();
		} else {
			progressDialog = ProgressDialog.show(this, null,
					getText(R.string.conectandoMT), true, true);
			// Cancelling stops the server's pending work and drops the wake lock taken below.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					Toast.makeText(getApplicationContext(),
							R.string.noconectandoMT, Toast.LENGTH_LONG)
							.show();
					servidor.cancelaTodo();
					releaseLock();
				}
			});
			// The edited title is written into the track before conversion, so the GPX carries it.
			tl.nombre = et_titulo.getText().toString();
			String st;
			try {
				st = Utilities.trackToGPX(tl,"ISO-8859-1").toString("ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				showDialog(DIALOG_ERR1);
				return;
			}
			String p = "private";
			// Position 0 gives "private" and position 1 gives "public".
			if (sp_pri_pub.getSelectedItemPosition() == 1) {
				p = "public";
			}
			// Newlines become spaces, so the GPX is sent as one line.
			st=st.replace('\n',' ');
			servidor.uploadActivity(usuario, password, st, p, sp_tipo.getSelectedItem().toString(), et_descripcion.getText().toString());
			// The lock stays held until a final reply, a cancel or onDestroy releases it.
			takeLock();
		}
	}

	private void takeLock() {
		// The isHeld checks stop a second acquire, and stop a second release after cancel and a
		// reply both release.
		if (!wakeLockLogging.isHeld()) {
			wakeLockLogging.acquire();
		}
	}

	private void releaseLock() {
		if (wakeLockLogging.isHeld()) {
			wakeLockLogging.release();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case (DIALOG_ERR1):
			return new AlertDialog.Builder(this).setMessage(
					R.string.error_irrecuperableMT).setIcon(
					android.R.drawable.ic_dialog_alert).setPositiveButton(
					getString(R.string.ok), null).create();
		default:
			return null;
		}
	}
	@Override
	protected void onDestroy() {
		// Releases the lock if the screen closes while an upload is still running.
		releaseLock();
		super.onDestroy();
	}

	/**
	 * progressDialog is null if no upload was started, and dismiss can throw after its window is
	 * gone. Both exceptions are ignored.
	 */
	private void safeDismissDialog() {
		try {
			progressDialog.dismiss();
		} catch (Exception e) {
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String resp = msg.getData().getString("RESPONSE");
			MapMyTracksResponse evt;
			try {
				evt = messageHandler.trataMensaje(resp);
			} catch (Exception e) {
				// A dialog is not shown while the activity is finishing, but the cleanup still
				// runs.
				if (!isFinishing()) {
					showDialog(DIALOG_ERR1);
				}
				safeDismissDialog();
				releaseLock();
				return;
			}
			if (evt == null) {
				if (!isFinishing()) {
					showDialog(DIALOG_ERR1);
				}
				safeDismissDialog();
				releaseLock();
			} else {
				// Type 4 (error) shows the reply text and type 5 (done) confirms success. Any
				// other type leaves the dialog and lock in place for a later message.
				switch (evt.getTipo()) {
				case 4: // error
					Toast.makeText(ActivityMapMyTracks.this,
							"MapMyTracks error: " + evt.toString(), Toast.LENGTH_LONG)
							.show();
					safeDismissDialog();
					releaseLock();
					break;
				case 5: // subida completada
					Toast.makeText(getApplicationContext(),
							R.string.trip_cargado_ok, Toast.LENGTH_LONG).show();
					safeDismissDialog();
					releaseLock();
					break;
				}
			}
		}
	};
}
