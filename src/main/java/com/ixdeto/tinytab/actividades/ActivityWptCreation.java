/*
 * Lets the user create or edit a map waypoint or geocache and save it to the database. The point
 * comes either from the database by id or from location extras in the launching intent. While the
 * screen is open, poi holds its coordinates in the user's datum. OK converts the fields back to
 * WGS 84, applies an optional distance/bearing projection and then creates or updates the row.
 * Alongside this the screen lists media and text extensions, and it can reverse-geocode the point
 * on a worker thread. That thread shares the field res with the UI thread, and its address choices
 * appear in a managed dialog.
 */
package com.ixdeto.tinytab.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.text.Editable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.geoloc.EarthEllipsoid;
import com.ixdeto.tinytab.mapas.Geocache;
import com.ixdeto.tinytab.mapas.PuntoInteresMapa;
import com.ixdeto.tinytab.mapas.PuntoInteresMapa.TiposWpts.TipoWpt;
import com.ixdeto.tinytab.mapas.WaypointExtension;
import com.ixdeto.tinytab.misviews.ViewWptTipos;
import com.ixdeto.tinytab.utilidades.AdressWrapper;
import com.ixdeto.tinytab.utilidades.CoordUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Reads the intent extras poi_id, ellipsoid, isCache, lat, lon, alt and track_id. On OK it returns
 * RESULT_OK with the launching intent plus "wpt_id". Dialogs are managed through showDialog ids: 2
 * adds text, 99 confirms an extension delete, 989898 picks an address and 9898 picks the waypoint
 * type.
 */
public class ActivityWptCreation extends Activity {

	/**
	 * Point being edited. Between onCreate and OK its lat/lon are in the user's datum, not WGS 84;
	 * only the delete-extension dialog and OK convert them back.
	 */
	public PuntoInteresMapa poi;
	private AppStatus status;
	private Button sp_tipos;

	private EditText et_wpt_utm_z;
	private EditText et_wpt_lat;
	private EditText et_wpt_lon;
	private EditText et_wpt_dcr;
	private EditText et_proj_ang;
	private EditText et_proj_dist;
	private EditText et_wpt_alt;
	private EditText et_cache_id;
	private EditText et_wpt_name;
	private EditText et_direccion;
	private CheckBox cb_cacheFound;
	private ListView lv_extensions;
	private DatePicker dp1;
	private TextView tv_lat;
	private TextView tv_wpt_utm;

	private TextView tv_lon;

	private Spinner sp_ns;

	/**
	 * Radio button id of the format now shown in the lat/lon fields. It starts as degrees, which
	 * matches the precision-0 text written in onCreate, and setCoordModo updates it.
	 */
	private int modoCoord = R.id.Rb_coord_degrees;

	/**
	 * Ellipsoid used only by the distance/bearing projection on OK.
	 */
	private EarthEllipsoid ell;
	private boolean isCache;

	public static final int CREAR = 4554;

	public static final int MODIFICAR = 4555;

	/**
	 * Last dialog passed through onPrepareDialog, so onPause can dismiss it.
	 */
	private Dialog curDialog;
	/**
	 * Geocoder results, written by the worker thread and read on the UI thread when dialog 989898
	 * is built.
	 */
	private List<Address> res;
	/**
	 * Geocoding worker, kept so that cancelling the progress dialog can interrupt it.
	 */
	private Thread t;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Locale is applied before the layout inflates, so the strings below resolve in the chosen
		// language.
		status = AppStatus.getInstance();
		status.setLocale();

		if (AppStatus.getInstance().versionAndroid < 11)
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.wpt_creation);
		setTitle(R.string.wpt_util);

		long poi_id = this.getIntent().getLongExtra("poi_id", -1); // -1 nuevo
																	// waypoint
		String ellipsoid = this.getIntent().getStringExtra("ellipsoid");
		// A missing extra or a name EarthEllipsoid does not recognise both end up as WGS84.
		if (ellipsoid == null)
			ellipsoid = "WGS 84";
		ell = EarthEllipsoid.getType(ellipsoid);
		if (ell == null)
			ell = EarthEllipsoid.WGS84;

		isCache = this.getIntent().getBooleanExtra("isCache", false);

		// A new point is built from the lat/lon/alt extras, each defaulting to 0, as a Geocache
		// when isCache is set; its track link defaults to -1. An existing id is loaded instead.
		if (poi_id == -1) {
			double lat = this.getIntent().getDoubleExtra("lat", 0d);
			double lon = this.getIntent().getDoubleExtra("lon", 0d);
			double alt = this.getIntent().getDoubleExtra("alt", 0d);

			if (!isCache)
				poi = new PuntoInteresMapa(null, 0, 0, lon, lat, (float) alt,
						new Date(), 1, "", "");
			else
				poi = new Geocache(null, 0, 0, lon, lat, (float) alt,
						new Date(), 1, "", "", "", "", "", "", null);
			poi.idTrack = this.getIntent().getLongExtra("track_id", -1);
		} else {
			poi = PuntoInteresMapa.poiFromDB(poi_id);
		}

		// Loading by id can give null, and every later step dereferences poi, so the activity
		// closes at once.
		if (poi == null) {
			finish();
			return;
		}

		et_direccion = (EditText) findViewById(R.id.Et_direccion);
		Button bu = (Button) findViewById(R.id.Bt_search_coord);
		// Reverse-geocodes the typed lat/lon into candidate addresses for Et_direccion.
		bu.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				geocode();
			}
		});

		bu = (Button) findViewById(R.id.Bt_add_comm);
		bu.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Appends the chosen address to the description on a new line. For example, "Peak"
				// plus "Main St" becomes "Peak\nMain St".
				et_wpt_dcr.setText(et_wpt_dcr.getText().toString() + '\n'
						+ et_direccion.getText());
			}
		});

		et_wpt_name = (EditText) findViewById(R.id.Et_name);
		et_wpt_dcr = (EditText) findViewById(R.id.Et_descr);
		sp_tipos = (Button) findViewById(R.id.Sp_TipoWpt);

		// The button shows the type's name. OK later maps that name back to an id through
		// getTipoWpt(String), so the displayed text is the only place the chosen type is stored.
		sp_tipos.setText(PuntoInteresMapa.tiposWpts.getTipoWpt(poi.tipo).nombre);
		sp_tipos.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(9898);
			}
		});

		// A geocache has no selectable type; the cache id field and the found checkbox appear
		// instead, and the found date is shown only while the box is checked.
		if (isCache) {
			Geocache geo = (Geocache) poi;
			sp_tipos.setVisibility(View.GONE);
			et_cache_id = (EditText) findViewById(R.id.Et_cache_id);
			if (geo.idGeocache != null && geo.idGeocache.length() > 0)
				et_cache_id.setText(geo.idGeocache);
			et_cache_id.setVisibility(View.VISIBLE);
			cb_cacheFound = (CheckBox) findViewById(R.id.Cb_found);
			dp1 = (DatePicker) findViewById(R.id.Dp_encontrado);
			cb_cacheFound.setVisibility(View.VISIBLE);
			cb_cacheFound
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked)
								dp1.setVisibility(View.VISIBLE);
							else
								dp1.setVisibility(View.GONE);
						}
					});
			// For a cache that already has a found date, the picker is set to it, and performClick
			// toggles the box so its listener shows the picker.
			if (geo.fechaLocalizacion != null) {
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTime(geo.fechaLocalizacion);
				dp1.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
						cal.get(Calendar.DAY_OF_MONTH), null);
				cb_cacheFound.performClick();
			}
		}

		if (poi.nombre != null && poi.nombre.length() > 0)
			et_wpt_name.setText(poi.nombre);

		if (poi.descripcion != null && poi.descripcion.length() > 0)
			et_wpt_dcr.setText(poi.descripcion);

		CheckBox cb_data = (CheckBox) findViewById(R.id.Cb_data);
		CheckBox cb_coordinates = (CheckBox) findViewById(R.id.Cb_coordinates);
		CheckBox cb_projection = (CheckBox) findViewById(R.id.Cb_projection);
		CheckBox cb_extensions = (CheckBox) findViewById(R.id.Cb_extensions);
		final CheckBox cb_geocoding = (CheckBox) findViewById(R.id.Cb_geocoding);

		// Geocoding UI is hidden when versionAndroid is 3 or lower; dialog 989898 has the same
		// cut-off.
		if (status.versionAndroid <= 3)
			cb_geocoding.setVisibility(View.GONE);

		final LinearLayout ll_data = (LinearLayout) findViewById(R.id.Ll_data);
		final LinearLayout ll_coordinates = (LinearLayout) findViewById(R.id.Ll_coordinates);
		final LinearLayout ll_projection = (LinearLayout) findViewById(R.id.Ll_projection);
		final LinearLayout ll_extensions = (LinearLayout) findViewById(R.id.Ll_extensions);
		final LinearLayout ll_geocoding = (LinearLayout) findViewById(R.id.Ll_geocoding);

		cb_geocoding
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked)
							ll_geocoding.setVisibility(View.VISIBLE);
						else
							ll_geocoding.setVisibility(View.GONE);
					}
				});

		cb_data.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked)
					ll_data.setVisibility(View.VISIBLE);
				else
					ll_data.setVisibility(View.GONE);
			}
		});

		cb_coordinates
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked)
							ll_coordinates.setVisibility(View.VISIBLE);
						else
							ll_coordinates.setVisibility(View.GONE);
					}
				});

		cb_projection
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked)
							ll_projection.setVisibility(View.VISIBLE);
						else
							ll_projection.setVisibility(View.GONE);
					}
				});

		cb_extensions
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked)
							ll_extensions.setVisibility(View.VISIBLE);
						else
							ll_extensions.setVisibility(View.GONE);
					}
				});

		// Switching the format radio group rewrites the lat/lon fields from poi in the new format.
		final RadioGroup rg_coord = (RadioGroup) findViewById(R.id.RadioGroup01);
		rg_coord.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				setCoordModo(checkedId);
			}
		});

		tv_lat = (TextView) findViewById(R.id.Tv_lat);
		tv_lon = (TextView) findViewById(R.id.Tv_lon);
		sp_ns = (Spinner) findViewById(R.id.Sp_ns);
		et_wpt_utm_z = (EditText) findViewById(R.id.Et_utmZone);
		tv_wpt_utm = (TextView) findViewById(R.id.Tv_utmZone);

		et_wpt_lat = (EditText) findViewById(R.id.Et_lat);
		et_wpt_lon = (EditText) findViewById(R.id.Et_lon);
		et_wpt_alt = (EditText) findViewById(R.id.Et_alt);

		Button bu2 = (Button) findViewById(R.id.Bt_delete);
		bu2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				et_wpt_lat.setText("");
				et_wpt_lon.setText("");
			}
		});

		// Converts the stored WGS 84 position into the user's datum. The converted pair is kept in
		// res, which the focus listeners below reuse as the fallback text when a typed value
		// cannot be parsed.
		final double res[] = { 0, 0 };
		status.datum.fromWGS84(new double[] { poi.lat, poi.lon }, res);
		poi.lat = res[0];
		poi.lon = res[1];
		et_wpt_lat.setText(CoordUtil.formateaLat(res[0], 0));
		et_wpt_lon.setText(CoordUtil.formateaLon(res[1], 0));
		// Altitude is stored in metres scale and shown multiplied by coefUnitsAlt.
		et_wpt_alt.setText("" + poi.alt * status.coefUnitsAlt);

		// When the field loses focus, the typed latitude is parsed into poi.lat, except in UTM
		// mode, where the field holds a northing. On a parse error the field reverts to the value
		// shown at start and a toast appears.
		et_wpt_lat.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					try {
						if (modoCoord != R.id.Rb_coord_utm)
							poi.lat = CoordUtil.leeCoordenada(et_wpt_lat
									.getText().toString());
					} catch (Exception e) {
						et_wpt_lat.setText(CoordUtil.formateaLat(res[0], 0));
						Toast.makeText(status, R.string.wrong_coord,
								Toast.LENGTH_LONG).show();
					}
					setCoordModo(modoCoord);
				}
			}
		});

		et_wpt_lon.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					try {
						if (modoCoord != R.id.Rb_coord_utm)
							poi.lon = CoordUtil.leeCoordenada(et_wpt_lon
									.getText().toString());
					} catch (Exception e) {
						et_wpt_lon.setText(CoordUtil.formateaLon(res[1], 0));
						Toast.makeText(status, R.string.wrong_coord,
								Toast.LENGTH_LONG).show();
					}
					setCoordModo(modoCoord);
				}
			}
		});

		// The typed altitude is divided by coefUnitsAlt before storing; with a coefficient of 2,
		// typing 100 stores 50. Bad input restores the current value.
		et_wpt_alt.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					try {
						poi.alt = (float) (Double.parseDouble(et_wpt_alt
								.getText().toString()) / status.coefUnitsAlt);
					} catch (Exception e) {
						et_wpt_alt.setText(String.valueOf(poi.alt
								* status.coefUnitsAlt));
						Toast.makeText(status, R.string.wrong_alt,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		TextView tv = (TextView) findViewById(R.id.Tv_alt);
		tv.setText(getString(R.string.alt) + " (" + status.unitsAlt + ")");

		TextView tv1 = (TextView) findViewById(R.id.Tv_distance);
		tv1.setText(getString(R.string.dist_here2) + " (" + status.unitsDist
				+ ")");

		et_proj_dist = (EditText) findViewById(R.id.Et_dist);
		et_proj_ang = (EditText) findViewById(R.id.Et_bear);

		Button bt_add_photo = (Button) findViewById(R.id.Bt_photo);
		Button bt_add_video = (Button) findViewById(R.id.Bt_video);
		Button bt_add_audio = (Button) findViewById(R.id.Bt_audio);
		Button bt_add_text = (Button) findViewById(R.id.Bt_text);

		bt_add_photo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);
				mediaChooser.setType("image/*");
				// Request codes 999, 9999 and 99 tell onActivityResult whether the picked file is
				// an image, video or audio.
				startActivityForResult(mediaChooser, 999);
			}
		});

		bt_add_video.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);
				mediaChooser.setType("video/*");
				startActivityForResult(mediaChooser, 9999);
			}
		});

		bt_add_audio.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);
				mediaChooser.setType("audio/*");
				startActivityForResult(mediaChooser, 99);
			}
		});

		bt_add_text.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Dialog 2 asks for free text and adds it as a TEXTO extension.
				showDialog(2);
			}
		});

		Button bt_ok = (Button) findViewById(R.id.Bt_ok);
		// OK and Cancel share one listener that tells them apart by tag.
		bt_ok.setTag("ok");
		bt_ok.setOnClickListener(oclOk);
		Button bt_cancel = (Button) findViewById(R.id.Bt_cancel);
		bt_cancel.setTag("cancel");
		bt_cancel.setOnClickListener(oclOk);

		lv_extensions = (ListView) findViewById(R.id.Lv_extensions);
		lv_extensions.setAdapter(new WptListAdapter(this));
		// The long-pressed position is stored in selectedItem for the delete confirmation in
		// dialog 99.
		lv_extensions.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				selectedItem = arg2;
				showDialog(99);
				return true;
			}
		});
		// Opens the extension's file with ACTION_VIEW, but only if the path exists and the type is
		// audio, video or image. TEXTO has no case, so tapping it does nothing, and a missing
		// viewer app is ignored.
		lv_extensions.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				WaypointExtension wptExt = poi.extensiones.get(arg2);
				File f = new File(wptExt.getData());
				if (f.exists())
					switch (wptExt.tipo) {
					case AUDIO: {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(f), "audio/*");
						try {
							startActivity(intent);
						} catch (Exception e) {
						}
					}
						break;
					case VIDEO: {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(f), "video/*");
						try {
							startActivity(intent);
						} catch (Exception e) {
						}
					}
						break;
					case IMAGEN: {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(f), "image/*");
						try {
							startActivity(intent);
						} catch (Exception e) {
						}
					}
						break;
					}
			}
		});
	}

	/**
	 * On OK it copies name, description, type and (for caches) cache data into poi. It then
	 * converts the coordinates to WGS 84, applies any projection and saves. A coordinate or
	 * altitude parse error shows a toast and returns before anything is saved, leaving the screen
	 * open.
	 */
	private OnClickListener oclOk = new View.OnClickListener() {
		public void onClick(View v) {
			String tag = (String) v.getTag();
			if (tag.equals("ok")) {
				poi.nombre = et_wpt_name.getText().toString();
				if (poi.nombre == null)
					poi.nombre = "";

				poi.descripcion = et_wpt_dcr.getText().toString();

				// If the type lookup returns a null id, type 0 is stored.
				String tipo = sp_tipos.getText().toString();
				Integer t = PuntoInteresMapa.tiposWpts.getTipoWpt(tipo).id;
				poi.tipo = t == null ? 0 : t;

				// evaluando coordenadas
				try {
					if (modoCoord == R.id.Rb_coord_utm) {
						// In UTM mode the zone, the easting in the lon field and the northing in
						// the lat field go to fromUtm. Spinner position 0 means northern
						// hemisphere. The result is in the user's datum, hence the WGS 84
						// conversion.
						double[] res = CoordUtil.fromUtm(Integer
								.parseInt(et_wpt_utm_z.getText().toString()),
								Double.parseDouble(et_wpt_lon.getText()
										.toString()), Double
										.parseDouble(et_wpt_lat.getText()
												.toString()),
								sp_ns.getSelectedItemPosition() == 0);
						double[] towgs = new double[2];
						status.datum.toWGS84(new double[] { res[0], res[1] },
								towgs);
						poi.lat = towgs[0];
						poi.lon = towgs[1];
					} else {
						double[] towgs = new double[2];
						status.datum.toWGS84(
								new double[] {
										CoordUtil.leeCoordenada(et_wpt_lat
												.getText().toString()),
										CoordUtil.leeCoordenada(et_wpt_lon
												.getText().toString()) }, towgs);
						poi.lat = towgs[0];
						poi.lon = towgs[1];
					}

					// Altitude is re-read here even if its focus listener never ran, because OK
					// may be pressed while the altitude field still has focus.
					poi.alt = (float) (Double.parseDouble(et_wpt_alt.getText()
							.toString()) / status.coefUnitsAlt);

				} catch (Exception e) {
					Toast.makeText(status, R.string.wrong_coord,
							Toast.LENGTH_LONG).show();
					return;
				}
				// datos cache
				if (isCache) {
					Geocache geo = (Geocache) poi;

					// Only a checked box writes a found date; an unchecked one leaves
					// fechaLocalizacion as it was.
					geo.idGeocache = et_cache_id.getText().toString();
					if (cb_cacheFound.isChecked()) {
						Calendar c = Calendar.getInstance();
						c.set(dp1.getYear(), dp1.getMonth(),
								dp1.getDayOfMonth());
						geo.fechaLocalizacion = c.getTime();
					}
				}

				// evaluando proyección
				double dist = 0;
				double bear = 0;

				// Distance is converted from display units with coefUnitsDist, and the bearing is
				// used as typed. If either parse fails, dist is 0 and bear stays 0, so no
				// projection happens. With dist 1000 and bear 90 the point moves 1000 units due
				// east on ell, and its altitude is reset to 0.
				try {
					dist = Double.parseDouble(et_proj_dist.getText().toString())
							/ status.coefUnitsDist;
					bear = Double.parseDouble(et_proj_ang.getText().toString());
				} catch (Exception e) {
					dist = 0;
				}

				if (dist != 0 || bear != 0) {
					double[] latLon = ell.destVincenty(poi.lat, poi.lon, bear,
							dist);
					poi.lat = latLon[0];
					poi.lon = latLon[1];
					poi.alt = 0;
				}

				// An id above -1 means the point already has a row, so it is updated; otherwise a
				// new row is created.
				if (poi.id > -1)
					poi.updateFromDB();
				else
					poi.createInDB();

				// The caller receives poi.id as "wpt_id" on its original intent.
				Intent data = getIntent().putExtra("wpt_id", poi.id);
				setResult(Activity.RESULT_OK, data);

				finish();
			} else if (tag.equals("cancel")) {
				finish();
			}
		}
	};

	ProgressDialog progressDialog;

	/**
	 * Position chosen for deletion; -1 means none.
	 */
	private int selectedItem = -1;

	/**
	 * Parses the lat/lon fields as typed, shows a cancellable progress dialog and asks Geocoder
	 * for up to 5 addresses on a new thread. Cancelling interrupts that thread.
	 */
	private void geocode() {

		final Geocoder gc = new Geocoder(status);
		double lon, lat;
		try {
			lon = CoordUtil.leeCoordenada(et_wpt_lon.getText().toString());
			lat = CoordUtil.leeCoordenada(et_wpt_lat.getText().toString());
		} catch (Exception e) {
			Toast.makeText(status, R.string.wrong_coord, Toast.LENGTH_LONG)
					.show();
			return;
		}
		OnCancelListener ocl = new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (t != null)
					t.interrupt();
			}
		};

		displayProgressDialog(getString(R.string.proceso_largo), ocl);

		final double latf = lat;
		final double lonf = lon;

		// If the thread was interrupted after the call returned, it exits before posting the
		// address dialog; the cancel already closed the progress dialog.
		t = new Thread() {
			@Override
			public void run() {
				try {
					res = gc.getFromLocation(latf, lonf, 5);
					if (this.isInterrupted())
						return;
				} catch (Exception e) {
					// On failure res is cleared on the UI thread. Runnables posted from this
					// worker run in order, so the clearing happens before the check below reads
					// res.
					runOnUiThread(new Runnable() {
						public void run() {
							res = null;
							Toast.makeText(status, R.string.error_geocoding,
									Toast.LENGTH_LONG).show();
						}
					});
				}
				// Only a non-empty result opens the address list dialog.
				dismissDialog();
				runOnUiThread(new Runnable() {
					public void run() {
						if (res != null && res.size() > 0)
							showDialog(989898);
					}
				});
			}
		};

		t.start();
	}

	/**
	 * Called from the worker thread, so the dismissal is posted to the UI thread. A failed dismiss
	 * is logged and the reference is still cleared.
	 */
	private void dismissDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					Log.e("oruxmaps->", "error dismissing dialog");
				}
				progressDialog = null;
			}
		});
	}

	/**
	 * Returning false from onSearchRequested stops the search key from starting a search while the
	 * progress dialog is up.
	 */
	private void displayProgressDialog(String msg, OnCancelListener ocl) {
		ProgressDialog progressDialog = new ProgressDialog(this) {
			public boolean onSearchRequested() {
				return false;
			}
		};
		progressDialog.setMessage(msg);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);

		progressDialog.setOnCancelListener(ocl);

		this.progressDialog = progressDialog;
		progressDialog.show();
	}

	/**
	 * Turns a picked media item into a file extension. It reads the MediaStore DATA column of the
	 * returned uri as a path and adds an extension only if that file exists. A null intent or a
	 * failed query adds nothing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data == null)
			return;
		if (requestCode == 99 || requestCode == 999 || requestCode == 9999) {
			Cursor c = null;
			try {
				if (requestCode == 99) {
					Uri contactData = data.getData();
					c = getContentResolver().query(contactData,
							new String[] { Audio.Media.DATA }, null, null, null);
				} else if (requestCode == 999) {
					Uri contactData = data.getData();
					c = getContentResolver().query(contactData,
							new String[] { Images.Media.DATA }, null, null,
							null);
				} else if (requestCode == 9999) {
					Uri contactData = data.getData();
					c = getContentResolver().query(contactData,
							new String[] { Video.Media.DATA }, null, null, null);
				}
			} catch (Exception e) {

			}

			// Only the first cursor row is read, and a null path becomes "" so that the File
			// constructor is not given null.
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				String cadena = c.getString(0);
				File f = new File(cadena == null ? "" : cadena);
				if (f.exists()) {
					String pathExtension = cadena;
					if (pathExtension != null) {
						WaypointExtension wptExt = null;
						if (requestCode == 99)
							wptExt = new WaypointExtension(
									WaypointExtension.TIPO.AUDIO,
									pathExtension, 0);
						else if (requestCode == 999)
							wptExt = new WaypointExtension(
									WaypointExtension.TIPO.IMAGEN,
									pathExtension, 0);
						else if (requestCode == 9999)
							wptExt = new WaypointExtension(
									WaypointExtension.TIPO.VIDEO,
									pathExtension, 0);

						// The adapter reads poi.extensiones directly, so it has to be told after
						// each change.
						poi.extensiones.add(wptExt);
						((WptListAdapter) lv_extensions.getAdapter())
								.notifyDataSetChanged();
					}
				}
			}
			if (c != null)
				c.close();
		}
	}

	/**
	 * Closes any managed dialog still showing before the activity pauses.
	 */
	protected void onPause() {
		if (curDialog != null && curDialog.isShowing()) {
			try {
				curDialog.dismiss();
			} catch (Exception e) {
			}
		}
		super.onPause();
	}

	/**
	 * showDialog calls this on every display, so curDialog always holds the most recently shown
	 * managed dialog.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		curDialog = dialog;
	}

	/**
	 * Lists poi.extensiones live, showing the path or text and an icon per type; callers must call
	 * notifyDataSetChanged after changing the list.
	 */
	private class WptListAdapter extends BaseAdapter {

		public WptListAdapter(Context context) {

		}

		@Override
		public int getCount() {
			return poi.extensiones.size();
		}

		@Override
		public Object getItem(int position) {
			// The position itself serves as both item and id; clicks index poi.extensiones
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			WaypointExtension wptExt = poi.extensiones.get(position);

			View sv;
			// Reuses a recycled row when given one, and inflates only otherwise.
			if (convertView == null)
				sv = getLayoutInflater().inflate(R.layout.lista_wpt_ext, null);
			else
				sv = convertView;

			TextView urlExt = (TextView) sv.findViewById(R.id.Tv_url);
			ImageView icono = (ImageView) sv.findViewById(R.id.Iv_icon);

			urlExt.setText(wptExt.getData());

			switch (wptExt.tipo) {
			case IMAGEN:
				icono.setBackgroundResource(R.drawable.photo_file);
				break;
			case AUDIO:
				icono.setBackgroundResource(R.drawable.audio_file);
				break;
			case VIDEO:
				icono.setBackgroundResource(R.drawable.video_file);
				break;
			case TEXTO:
				icono.setBackgroundResource(R.drawable.text_file);
				break;
			}
			return sv;
		}

	}

	/**
	 * Managed dialogs are built once per id and reused. Dialog 989898 therefore calls removeDialog
	 * when it is used, so that the next geocode builds a fresh list.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dg = null;
		if (id == 2) {
			final EditText et = new EditText(this);
			et.setLines(5);
			et.setWidth(240);
			et.setGravity(Gravity.TOP);
			dg = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.txt_data)
					.setView(et)
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Editable texto = et.getText();
									if (texto != null && texto.length() > 0) {
										WaypointExtension wptExt = new WaypointExtension(
												WaypointExtension.TIPO.TEXTO,
												texto.toString(), 0);
										poi.extensiones.add(wptExt);
										((WptListAdapter) lv_extensions
												.getAdapter())
												.notifyDataSetChanged();
									}
								}
							}).setNegativeButton(getString(R.string.cancel),
							null).create();

		} else if (id == 99) {
			dg = new AlertDialog.Builder(this)
					.setMessage(R.string.confirma_borrado)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.confirmar)
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Removing an extension saves the point straight away through
									// updateFromDB, unlike other edits, which wait for OK.
									if (selectedItem > -1) {
										poi.extensiones.remove(selectedItem);
										// poi holds the user's datum here, so the stored position
										// is converted to WGS 84 and restored afterwards.
										double lat0 = poi.lat;
										double lon0 = poi.lon;
										double[] towgs = new double[2];
										status.datum.toWGS84(new double[] { lat0, lon0 }, towgs);
										poi.lat = towgs[0];
										poi.lon = towgs[1];
										poi.updateFromDB();
										poi.lat = lat0;
										poi.lon = lon0;
										((WptListAdapter) lv_extensions
												.getAdapter())
												.notifyDataSetChanged();
										selectedItem = -1;
									}
								}
							})
					.setNegativeButton(getString(R.string.no), null).create();
		} else if (id == 989898) {
			// Returns null when the activity is closing, or when versionAndroid is 3 or lower,
			// since dg is still null at that point; a null result from onCreateDialog means no
			// dialog is shown.
			if (isFinishing())
				return null;
			List<Address> res2 = res;
			if (res2 == null)
				res2 = new ArrayList<Address>(0);
			final String[] datos = new String[res2.size()];

			// Each Address is turned into one display line by AdressWrapper.extrae.
			if (status.versionAndroid <= 3)
				return dg;

			AdressWrapper aw = new AdressWrapper();
			for (int i = 0; i < datos.length; i++) {
				Address ad = res2.get(i);
				datos[i] = aw.extrae(ad);
			}

			dg = new AlertDialog.Builder(this)
					.setTitle(R.string.select_opt)
					.setItems(datos, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Choosing a line puts it in the address field, where the add-comment
							// button can append it to the description.
							removeDialog(989898);
							et_direccion.setText(datos[which]);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							removeDialog(989898);
						}
					}).create();

		} else if (id == 9898) {
			// Untitled dialog holding the type grid; the tapped view's TipoWpt tag sets the type
			// button's text, and a null tag leaves it unchanged.
			final Dialog dialog1 = new Dialog(this);
			dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
			final Dialog dialog = dialog1;
			View v = new ViewWptTipos(this, new OnClickListener() {
				public void onClick(View v) {
					TipoWpt tw = (TipoWpt) v.getTag();
					if (tw != null) {
						sp_tipos.setText(tw.nombre);
					}
					try {
						dialog.dismiss();
					} catch (Exception e) {
					}
				}
			}).get();
			dialog1.setContentView(v);
			dg = dialog1;
		}
		return dg;
	}

	/**
	 * Shows or hides the UTM zone and hemisphere widgets, relabels the fields and rewrites them
	 * from poi in the new format. Asking for the mode already shown returns at once without
	 * touching the fields.
	 */
	private void setCoordModo(int modo) {
		if (modoCoord == modo)
			return;
		if (modo == R.id.Rb_coord_utm) {
			et_wpt_utm_z.setVisibility(View.VISIBLE);
			tv_wpt_utm.setVisibility(View.VISIBLE);
			sp_ns.setVisibility(View.VISIBLE);
			tv_lat.setText(R.string.ynort);
			tv_lon.setText(R.string.xeast);
		} else {
			et_wpt_utm_z.setVisibility(View.GONE);
			tv_wpt_utm.setVisibility(View.GONE);
			sp_ns.setVisibility(View.GONE);
			tv_lat.setText(R.string.lat);
			tv_lon.setText(R.string.lon);
		}

		// The second argument of formateaLat/formateaLon selects the format: 0 for degrees, 1 for
		// minutes, 2 for seconds.
		switch (modo) {
		case R.id.Rb_coord_degrees:
			et_wpt_lat.setText(CoordUtil.formateaLat(poi.lat, 0));
			et_wpt_lon.setText(CoordUtil.formateaLon(poi.lon, 0));
			break;
		case R.id.Rb_coord_minutes:
			et_wpt_lat.setText(CoordUtil.formateaLat(poi.lat, 1));
			et_wpt_lon.setText(CoordUtil.formateaLon(poi.lon, 1));
			break;
		case R.id.Rb_coord_seconds:
			et_wpt_lat.setText(CoordUtil.formateaLat(poi.lat, 2));
			et_wpt_lon.setText(CoordUtil.formateaLon(poi.lon, 2));
			break;
		case R.id.Rb_coord_utm:
			// toUtm returns zone, easting and northing in positions 0, 1 and 2. The zone is shown
			// as an integer. Position 0 of sp_ns is the northern hemisphere, as OK reads it.
			double[] res = CoordUtil.toUtm(poi.lat, poi.lon);
			et_wpt_lat.setText(String.valueOf(res[2]));
			et_wpt_lon.setText(String.valueOf(res[1]));
			et_wpt_utm_z.setText(String.valueOf((int) res[0]));
			sp_ns.setSelection(poi.lat >= 0 ? 0 : 1);
			break;
		}
		// Stored last, so that the focus listeners and OK parse the fields according to the format
		// just written.
		modoCoord = modo;
	}
}
