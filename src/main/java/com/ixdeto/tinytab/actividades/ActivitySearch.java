/*
 * busca hands the typed or passed text to a worker thread, and muestra turns its answer into res
 * and the list rows. A tap and a long press then both read res by row position, so res and the
 * adapter rows must stay index for index. The thread field t is shared with onDestroy and with the
 * progress dialog's cancel listener; both interrupt it so that a late answer is dropped.
 */
package com.ixdeto.tinytab.actividades;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.mapas.PuntoInteresMapa;
import com.ixdeto.tinytab.utilidades.AdressWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Looks a place or address up with the Geocoder, nearest to the extras "lat"/"lon" first. The
 * search starts at once for the extra "cadena"; without it the user types one. A tap returns the
 * place as "lat"/"lon"; a long press stores it as a waypoint and returns its "wpt_id".
 */
public class ActivitySearch extends ListActivity {

	private AppStatus status;
	private double lat, lon;
	private EditText et_direccion;
	private List<Address> res = new ArrayList<Address>(0);
	private ProgressDialog progressDialog;
	private Thread t;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		status = AppStatus.getInstance();
		status.setLocale();
		setContentView(R.layout.addresslist);
		// With the extras missing these are 0,0, and results are then ordered by their distance
		// from that point.
		lat = getIntent().getDoubleExtra("lat", 0);
		lon = getIntent().getDoubleExtra("lon", 0);
		et_direccion = (EditText) findViewById(R.id.Et_direccion);
		findViewById(R.id.Bt_search_coord).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				busca(et_direccion.getText().toString());
			}
		});
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				creaWpt(res.get(position));
				return true;
			}
		});
		String cadena = getIntent().getStringExtra("cadena");
		// A recreated screen, where savedInstanceState is set, does not repeat the lookup.
		if (cadena != null && savedInstanceState == null) {
			et_direccion.setText(cadena);
			busca(cadena);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Interrupting does not stop the Geocoder call itself; it only makes the thread return
		// before posting anything to the UI.
		if (t != null) t.interrupt();
		if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
	}

	/**
	 * The lookup runs off the UI thread, at most 10 places; cancelling the progress dialog drops
	 * its result.
	 */
	private void busca(final String cadena) {
		// Text that is blank or only whitespace starts nothing and shows no dialog.
		if (cadena.trim().length() == 0)
			return;
		progressDialog = ProgressDialog.show(this, null, getString(R.string.proceso_largo), true, true,
				new OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (t != null) t.interrupt();
					}
				});
		final Geocoder gc = new Geocoder(status);
		// getFromLocationName blocks, so it runs on this thread. Any exception leaves encontrados
		// null, which later becomes the geocoding error toast.
		t = new Thread() {
			@Override
			public void run() {
				List<Address> encontrados = null;
				try {
					encontrados = gc.getFromLocationName(cadena, 10);
				} catch (Exception e) {
				}
				// Set by onDestroy or by cancelling the dialog, so a cancelled search neither
				// shows a toast nor fills the list.
				if (isInterrupted())
					return;
				final List<Address> resultado = encontrados;
				runOnUiThread(new Runnable() {
					public void run() {
						if (isFinishing()) return;
						if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
						// Only a thrown call gives null. An empty answer is not an error and just
						// yields an empty list.
						if (resultado == null) {
							Toast.makeText(status, R.string.error_geocoding, Toast.LENGTH_LONG).show();
							return;
						}
						muestra(resultado);
					}
				});
			}
		};
		t.start();
	}

	/**
	 * Places without both coordinates are dropped because neither the sort nor the returned
	 * lat/lon can use them. For example, three results with one lacking a latitude give two rows.
	 */
	private void muestra(List<Address> encontrados) {
		res = new ArrayList<Address>();
		for (Address ad : encontrados) {
			if (ad.hasLatitude() && ad.hasLongitude()) res.add(ad);
		}
		// Nearest first: a place 2 km away sorts before one 15 km away.
		Collections.sort(res, new Comparator<Address>() {
			public int compare(Address a, Address b) {
				return Float.compare(distancia(a), distancia(b));
			}
		});
		AdressWrapper aw = new AdressWrapper();
		ArrayList<String> datos = new ArrayList<String>(res.size());
		for (Address ad : res) {
			datos.add(aw.extrae(ad).trim());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, datos));
	}

	/**
	 * Distance in metres from the start point, which distanceBetween writes into the one-slot
	 * array.
	 */
	private float distancia(Address ad) {
		float[] d = new float[1];
		Location.distanceBetween(lat, lon, ad.getLatitude(), ad.getLongitude(), d);
		return d[0];
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Address ad = res.get(position);
		Intent data = new Intent();
		data.putExtra("lat", ad.getLatitude());
		data.putExtra("lon", ad.getLongitude());
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * The waypoint belongs to no track; the caller adds it to the current one.
	 */
	private void creaWpt(Address ad) {
		String descr = new AdressWrapper().extrae(ad).trim();
		String nombre = ad.getFeatureName() != null ? ad.getFeatureName() : ad.getAddressLine(0);
		PuntoInteresMapa poi = new PuntoInteresMapa(null, 0, 0, ad.getLongitude(), ad.getLatitude(), 0f,
				new Date(), 1, nombre, descr);
		// createInDB stores the point, and the id it then holds is what the caller receives.
		poi.createInDB();
		Toast.makeText(status, R.string.creado_wpt, Toast.LENGTH_SHORT).show();
		setResult(RESULT_OK, new Intent().putExtra("wpt_id", poi.id));
		finish();
	}
}
