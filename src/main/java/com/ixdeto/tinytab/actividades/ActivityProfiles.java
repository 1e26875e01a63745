package com.ixdeto.tinytab.actividades;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.utilidades.PrefManager;
import com.ixdeto.tinytab.utilidades.SoundPlayer;

import java.util.ArrayList;

/**
 * Lists the preference profiles and lets the user load, copy and delete them. Entry 0 is always
 * "default", the default preferences file, which is current when the stored profile is null and
 * cannot be deleted.
 */
public class ActivityProfiles extends ListActivity {

	private AppStatus status;
	private ArrayList<String> perfiles;
	/**
	 * Position of the profile the option dialog was opened for.
	 */
	private int seleccionado;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		status = AppStatus.getInstance();
		if (status.versionAndroid < 11) requestWindowFeature(Window.FEATURE_NO_TITLE);
		status.setLocale();
		setContentView(R.layout.music_picker);
		TextView anchor = (TextView) findViewById(R.id.orux_n);
		anchor.setText(R.string.perfiles);
		anchor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// The list screen layout is shared; nothing loads here and nothing is selected in bulk.
		findViewById(R.id.progressContainer).setVisibility(View.GONE);
		getListView().setVisibility(View.VISIBLE);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		LinearLayout lnrLoUp = (LinearLayout) findViewById(R.id.Ll_sup);
		getLayoutInflater().inflate(R.layout.botones_n_perfiles, lnrLoUp);
		View cb = findViewById(R.id.checkBox1);
		if (cb != null) cb.setVisibility(View.GONE);
		findViewById(R.id.bt1_n).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (status.vibraBoton) SoundPlayer.vibra2();
				// A new profile starts as a copy of the current one.
				dialogoCrear(status.perfilActual);
			}
		});
		cargaLista();
	}

	private void cargaLista() {
		perfiles = PrefManager.getPerfiles();
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, perfiles));
		marcaActual();
	}

	/**
	 * The check mark stays on the current profile, not on the last row tapped.
	 */
	private void marcaActual() {
		int actual = status.perfilActual == null ? 0 : perfiles.indexOf(status.perfilActual);
		if (actual > -1) getListView().setItemChecked(actual, true);
	}

	/**
	 * Profile name as PrefManager takes it: null for the default file.
	 */
	private String nombrePerfil(int posicion) {
		return posicion == 0 ? null : perfiles.get(posicion);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		marcaActual();
		seleccionado = position;
		// entries_list_perfil_opt: load, copy, delete; _opt2 lacks delete, for the default file.
		int opciones = position == 0 ? R.array.entries_list_perfil_opt2 : R.array.entries_list_perfil_opt;
		new AlertDialog.Builder(this).setTitle(perfiles.get(position))
				.setItems(opciones, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							cargaPerfil(nombrePerfil(seleccionado));
							break;
						case 1:
							dialogoCrear(nombrePerfil(seleccionado));
							break;
						case 2:
							dialogoBorrar(perfiles.get(seleccionado));
							break;
						}
					}
				}).show();
	}

	/**
	 * Makes the profile current and rereads every preference from it. The caller that started
	 * this screen rebuilds its own state from the result.
	 */
	private void cargaPerfil(String perfil) {
		PrefManager.setCurrPerfil(perfil);
		status.restorePreferences();
		Toast.makeText(getApplicationContext(), R.string.perfil_cargado, Toast.LENGTH_SHORT).show();
		setResult(RESULT_OK);
		finish();
	}

	private void dialogoCrear(final String desde) {
		final View vista = getLayoutInflater().inflate(R.layout.dialog_crear_perfil, null);
		new AlertDialog.Builder(this).setTitle(R.string.crear_perfil).setView(vista)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String nombre = ((EditText) vista.findViewById(R.id.Et_name)).getText().toString().trim();
						if (nombre.length() == 0)
							return;
						if (PrefManager.DEF_PREF.equals(nombre) || PrefManager.getPerfiles().contains(nombre)) {
							Toast.makeText(getApplicationContext(), R.string.perfil_existe, Toast.LENGTH_LONG).show();
						} else if (PrefManager.createPerfilFrom(desde, nombre)) {
							Toast.makeText(getApplicationContext(), R.string.perfil_creado, Toast.LENGTH_LONG).show();
							cargaLista();
						} else {
							Toast.makeText(getApplicationContext(), R.string.perfil_creado_err, Toast.LENGTH_LONG).show();
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	private void dialogoBorrar(final String perfil) {
		new AlertDialog.Builder(this).setTitle(perfil).setMessage(R.string.confirma_borrado)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						boolean actual = perfil.equals(status.perfilActual);
						if (PrefManager.deletePerfil(perfil)) {
							// Deleting the current profile falls back to the default file.
							if (actual) {
								status.restorePreferences();
								setResult(RESULT_OK);
							}
							Toast.makeText(getApplicationContext(), R.string.perfil_borrado, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getApplicationContext(), R.string.perfil_borrado_ko, Toast.LENGTH_LONG).show();
						}
						cargaLista();
					}
				}).setNegativeButton(R.string.no, null).show();
	}
}
