package com.ixdeto.tinytab.actividades;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.mapas.MapaRaiz;
import com.ixdeto.tinytab.mapas.RutaTracker;
import com.ixdeto.tinytab.mapas.TrackLogger;
import com.ixdeto.tinytab.mapas.TrackLogger2;
import com.ixdeto.tinytab.mapas.interfaces.CallMeLocation;
import com.ixdeto.tinytab.misviews.Botonator;
import com.ixdeto.tinytab.misviews.MosaicView;
import com.ixdeto.tinytab.misviews.interfaces.Observable;
import com.ixdeto.tinytab.ixdeto.UsbGestor;
import com.ixdeto.tinytab.utilidades.MySensorManager;
import com.ixdeto.tinytab.utilidades.SoundPlayer;
import com.ixdeto.tinytab.utilidades.VersionWrapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * Map screen. Lays out the button bars, routes button presses, reacts to display rotation and
 * loads the map chosen by the starting intent.
 */
public class ActivityMap extends Activity implements GestureDetector.OnGestureListener, Observable,
		MySensorManager.MySensorListener {
	private static final String TAG = "oruxmaps--" + ActivityMap.class.getSimpleName() + "-->";

	private boolean muestraCache;
	private boolean geocaching;
	private boolean logging;
	private boolean muestraRuta;
	private boolean tracking;

	private MapaRaiz mapaActual;
	private RutaTracker rutaActual;
	private TrackLogger trackActual;
	private Handler handler;
	private CallMeLocation callMeNewLocation;
	private MySensorManager mySensorManager;
	private int anguloRotacionPantalla;
	private int anchoPantalla;
	private int altoPantalla;
	private int anchoPantallaR;
	private int altoPantallaR;

	private Location coordCentroMapa;
	private Location coordActualesGPS;

	private Thread hiloTrabajador;
	private LinearLayout lnrLoUp;
	private FrameLayout lnrLoDown;
	private FrameLayout lnrLoRight;
	private FrameLayout lnrLoLeft;
	private AppStatus aplicacion;
	private MosaicView mosaicViewMapa;

	private long lastTimeTouchView;

	private UsbGestor mUsbGestor;

	private void placeButtons() {

		// All four containers are emptied first, so calling this again rebuilds the bars instead
		// of stacking layouts.
		lnrLoUp.removeAllViews();
		lnrLoDown.removeAllViews();
		lnrLoRight.removeAllViews();
		lnrLoLeft.removeAllViews();

		// In oldFlavour the top bar comes from the same empty layout as the others. Otherwise
		// placeUpButtons fills it.
		if(aplicacion.oldFlavour){
			if (aplicacion.largos)
				getLayoutInflater().inflate(R.layout.botones_empty_l, lnrLoUp);
			else
				getLayoutInflater().inflate(R.layout.botones_empty, lnrLoUp);
		}
		else {
			placeUpButtons();
		}

		if (aplicacion.largos) {
			getLayoutInflater().inflate(R.layout.botones_empty_l, lnrLoDown);
			getLayoutInflater().inflate(R.layout.botones_empty_v_l, lnrLoRight);
			getLayoutInflater().inflate(R.layout.botones_empty_v_l, lnrLoLeft);
		} else {
			getLayoutInflater().inflate(R.layout.botones_empty, lnrLoDown);
			getLayoutInflater().inflate(R.layout.botones_empty_v, lnrLoRight);
			getLayoutInflater().inflate(R.layout.botones_empty_v, lnrLoLeft);
		}

		// colocar botones
		Botonator b = new Botonator();

		// botones up
		if(aplicacion.oldFlavour) {
			// Slot indices passed to purge are 0 up, 1 down, 2 left, 3 right. A count of zero
			// empties the whole container.
			int cont = b.purge((ViewGroup) lnrLoUp.findViewById(R.id.buttons_gps), 0, aplicacion.largos);
			if (cont == 0)
				lnrLoUp.removeAllViews();
		}

		// botones down
		int cont = b.purge((ViewGroup) lnrLoDown.findViewById(R.id.buttons_gps), 1, aplicacion.largos);
		if (cont == 0)
			lnrLoDown.removeAllViews();

		// botones vertical left
		if (b.purge((ViewGroup) lnrLoLeft.findViewById(R.id.buttons_gps), 2, aplicacion.largos) == 0)
			lnrLoLeft.removeAllViews();

		// botones vertical right
		if (b.purge((ViewGroup) lnrLoRight.findViewById(R.id.buttons_gps), 3, aplicacion.largos) == 0)
			lnrLoRight.removeAllViews();

		//menu button listener
		final View buttonGpsEnabled = findViewById(R.id.enable_gps_button);
		final View buttonTrack = findViewById(R.id.enable_tracklog_button);

		// One listener serves every button and dispatches on the view id.
		final View.OnClickListener bocl = new View.OnClickListener() {
			public void onClick(View v) {
				// Every click and long click records the time of the last touch.
				lastTimeTouchView = System.currentTimeMillis();
				if (aplicacion.vibraBoton)
					SoundPlayer.vibra2();
				switch (v.getId()) {
				case R.id.enable_gps_button:
					c_start_gps();
					break;
				case R.id.save_button:
					c_twkGps();
					break;
				case R.id.enable_tracklog_button:
					c_start_stopLogging();
					break;
				case R.id.zoom_mas_button:
					hacerZoomUp(0, aplicacion.zoom_keys);
					break;
				case R.id.zoom_eq_button:
					resetZoom();
					break;
				case R.id.zoom_menos_button:
					hacerZoomDown(0, aplicacion.zoom_keys);
					break;
				case R.id.waypoint_button:
					c_wptCreate();
					break;
				case R.id.button_clean:
					c_deleteTrack();
					break;
				case R.id.waypoint_view_button:
					muestraWpts();
					break;
				case R.id.button_doroute:
					// With neither route nor cache shown, a route is loaded. A route shown outside
					// geocaching opens dialog 699, and any other state opens 599.
					if (!muestraRuta && !muestraCache)
						c_rutaLoad();					
					else if (muestraRuta && !geocaching)
						showDialog(699);
					else
						showDialog(599);
					break;
				case R.id.button_goto:
					c_mapGoto();
					break;
				case R.id.button_chart:
					// With no route track loaded, statistics of the main track open directly.
					// Otherwise dialog 5559 is shown.
					if (rutaActual.getTrack() == null) {
						Intent enableIntent = new Intent(aplicacion, ActivityStats.class);
						enableIntent.putExtra("mainTrack", true);
						startActivity(enableIntent);
					} else
						showDialog(5559);
					break;
				case R.id.button_herra:
					openPreferences(-1);
					break;
				case R.id.button_mapas:
					c_mapNew();
					break;
				case R.id.button_mapas_curr:
					c_mapHere();
					break;
				case R.id.button_mapcreator:
					c_mapCreate();
					break;
				case R.id.button_measurement:
					c_twkMeasure();
					break;
				case R.id.button_scroll:
					c_twkScroll();
					break;
				case R.id.button_track_creator:
					c_trackCreate();
					break;
				case R.id.button_search:
					c_wptSearch();	
					break;
				case R.id.button_gpsstatus:
					c_toolStatus();
					break;
				case R.id.button_radar:
					c_toolRadar();
					break;
				case R.id.layar:
					c_toolLayar();
					break;
				}
			}
		};
		final View.OnLongClickListener bodcl = new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				boolean retval = true;
				lastTimeTouchView = System.currentTimeMillis();
				switch (v.getId()) {
				case R.id.zoom_mas_button:
					hacerZoomUp(5); // cinco niveles
					break;
				case R.id.zoom_menos_button:
					hacerZoomDown(5);
					break;
				case R.id.enable_gps_button:
					// While tracking, a long press on the GPS button does the same as a short
					// click.
					if (tracking)
						buttonGpsEnabled.performClick();
					else 
						c_start_gps_ext();
					break;
				case R.id.enable_tracklog_button:
					// Long press on the track button starts c_start_tracking_heart only when not
					// logging. While logging it acts as a short click.
					if (!logging)
						c_start_tracking_heart();
					else
						buttonTrack.performClick();
					break;
				case R.id.waypoint_button:
					c_wptPhoto();
					break;
				case R.id.button_goto:
					// Long press on goto centres on the GPS fix only when one exists.
					if (coordActualesGPS != null) {
						irLatLon(coordActualesGPS.getLatitude(), coordActualesGPS.getLongitude());
					}
					break;
				default:
					// Returning false leaves the long press unconsumed.
					retval = false;
				}
				return retval;
			}
		};

		// Buttons are looked up after purging, so any of them may be absent and each needs a null
		// check.
		View boton = findViewById(R.id.zoom_mas_button);
		if (boton != null) {
			boton.setOnClickListener(bocl);
			boton.setOnLongClickListener(bodcl);
		}
		boton = findViewById(R.id.zoom_menos_button);
		if (boton != null) {
			boton.setOnClickListener(bocl);
			boton.setOnLongClickListener(bodcl);
		}
		boton = findViewById(R.id.layar);
		if (boton != null)
			boton.setOnClickListener(bocl);
		boton = findViewById(R.id.button_mapcreator);
		if (boton != null)
			boton.setOnClickListener(bocl);
		boton = findViewById(R.id.button_mapas_curr);
		if (boton != null)
			boton.setOnClickListener(bocl);
		boton = findViewById(R.id.button_measurement);
		if (boton != null) {
			boton.setOnClickListener(bocl);
		}
		boton = findViewById(R.id.button_search);
		if (boton != null) {
			boton.setOnClickListener(bocl);
		}
		boton = findViewById(R.id.button_scroll);
		if (boton != null) {
			boton.setOnClickListener(bocl);
		}
		boton = findViewById(R.id.button_track_creator);
		if (boton != null) {
			boton.setOnClickListener(bocl);
		}
		boton = findViewById(R.id.button_doroute);
		if (boton != null) {
			boton.setOnClickListener(bocl);
		}
		boton = findViewById(R.id.button_goto);
		if (boton != null) {
			boton.setOnClickListener(bocl);
			boton.setOnLongClickListener(bodcl);
		}
		boton = findViewById(R.id.button_radar);
		if (boton != null) {
			boton.setOnClickListener(bocl);			
		}
		boton = findViewById(R.id.button_gpsstatus);
		if (boton != null) {
			boton.setOnClickListener(bocl);			
		}
		boton = findViewById(R.id.button_clean);
		if (boton != null) {
			boton.setOnClickListener(bocl);
		}
		if (buttonGpsEnabled != null) {
			// Long-press actions on the GPS and track buttons are only attached when
			// versionAndroid is at least 5.
			if (aplicacion.versionAndroid >= 5)
				buttonGpsEnabled.setOnLongClickListener(bodcl);
			buttonGpsEnabled.setOnClickListener(bocl);
		}
		boton = findViewById(R.id.waypoint_button);
		if (boton != null) {
			boton.setOnClickListener(bocl);
			boton.setOnLongClickListener(bodcl);
		}
		if (buttonTrack != null) {
			buttonTrack.setOnClickListener(bocl);
			if (aplicacion.versionAndroid >= 5)
				buttonTrack.setOnLongClickListener(bodcl);
		}
		boton = findViewById(R.id.button_chart);
		if (boton != null) {
			boton.setOnClickListener(bocl);			
		}
		boton = findViewById(R.id.zoom_eq_button);
		if (boton != null) {
			boton.setOnClickListener(bocl);			
		}
		// placement for botonVerWpts
		boton = findViewById(R.id.waypoint_view_button);
		if (boton != null)
			boton.setOnClickListener(bocl);
		// placement for save_button
		boton = findViewById(R.id.save_button);
		if (boton != null) {
			boton.setOnClickListener(bocl);
		}
		// placement for button_mapas
		boton = findViewById(R.id.button_mapas);
		if (boton != null) {
			boton.setOnClickListener(bocl);
		}
		// placement for button_herra
		boton = findViewById(R.id.button_herra);
		if (boton != null) {
			boton.setOnClickListener(bocl);
		}
	}

	private void openLayar(String layar) {
		try {
			Intent i = new Intent();
			i.setData(Uri.parse("layar://" + layar));
			startActivity(i);
		} catch (Exception e) {
			safeToast(R.string.error_layars, Toast.LENGTH_LONG);
		}
	}

	private void nuevoMapa() {
		Intent i = new Intent(ActivityMap.this, ActivityMapSelector.class);
		i.putExtra("online", mapaActual.online);
		// The request code identifies this selector's result when it comes back.
		startActivityForResult(i, 8778778);
	}

	@SuppressWarnings("deprecation")
	private void setDisplaySize() {
		Display d = getWindowManager().getDefaultDisplay();
		anchoPantallaR = d.getWidth();
		altoPantallaR = d.getHeight();
		anchoPantalla = mosaicViewMapa.getWidth();
		altoPantalla = mosaicViewMapa.getHeight();
		// The R sizes are the whole display, while the others are the map view. Above version 7
		// the rotation comes from the display, and below it is guessed from the view's aspect.
		if (aplicacion.versionAndroid > 7) {
			anguloRotacionPantalla = VersionWrapper.displayRotation(d);
		} else {
			// versiones antiguas: la rotación se deduce de la proporción de la vista
			anguloRotacionPantalla = anchoPantalla > altoPantalla ? 90 : 0;
		}

		// The sensor manager gets the new rotation before the cursor, view and dashboard are
		// repositioned.
		if (mySensorManager != null)
			mySensorManager.setAnguloRotacionPantalla(anguloRotacionPantalla);

		mueveCursor(aplicacion.mueveCursor);
		mueveVista(aplicacion.mueveCursor);
		placeDashboard();
		// Recentre on the previous map centre so a size change keeps the same spot in view.
		if (mapaActual != null && coordCentroMapa != null) {
			irLatLon(coordCentroMapa.getLatitude(), coordCentroMapa.getLongitude());
		}
	}

	private void restauraBaseDatosMapas() {
		hiloTrabajador = new Thread() {
			public void run() {
				try {
					aplicacion.mapasOffManager.reiniciaMapasDesdeDirectorioMapas();
				} catch (Exception e) {
					safeToast(R.string.err_mapdbinit, Toast.LENGTH_LONG);
				}
				// The dialog is dismissed whether or not the rebuild threw.
				dismissDialog();
			}
		};
		// Cancelling the progress dialog leaves the map screen.
		final DialogInterface.OnCancelListener ocl = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				backMainScreen(-5);
			}
		};
		displayProgressDialog(getString(R.string.generando_mapdb), null, ocl);
		hiloTrabajador.start();
	}

	private void restauraBaseDatosMapas(final boolean isInit, final Bundle bun) {
		hiloTrabajador = new Thread() {
			public void run() {
				aplicacion.mapasOffManager.reiniciaMapasDesdeBaseDatos();
				dismissDialog();
				// The follow-up runs through the handler, after the progress dialog is dismissed.
				handler.post(new Runnable() {
					public void run() {
						// Skip the follow-up if the activity is already finishing. With isInit
						// false, the rebuild is the whole job.
						if (!isFinishing()) {
							if (isInit) {
								if (bun == null)
									nuevaInstanciaActividad();
								else
									recuperarEstado(bun);
							}
						}
					}
				});
			}
		};
		final DialogInterface.OnCancelListener ocl = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				backMainScreen(-5);
			}
		};
		displayProgressDialog(getString(R.string.generando_mapdb), null, ocl);
		hiloTrabajador.start();
	}

	private void nuevaInstanciaActividad() {
		Intent i = getIntent();
		String action = i.getAction();
		// With no action, the intent must carry a "fichero_mapa" extra, otherwise the screen is
		// left.
		if (action == null) {
			String filename = i.getStringExtra("fichero_mapa");
			if (filename == null) {
				backMainScreen(-5);
				Log.w(TAG, "nuevaInstancia no encuentra mapa, action null");
			} else
				cargaMapaOffline(filename);
		} else if (action.equals("com.oruxmaps.VIEW_MAP_OFFLINE") || UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
			if (i.getBooleanExtra("fromRadar", false)) {
				// The logger is already recording but this activity has not taken it over yet.
				// Re-register the location callback, mark logging and restart the service, so the
				// recording is reattached rather than started again.
				if ((!logging) && trackActual.isLogging()) {
					if (!tracking) {
						tracking = true;
					}
					trackActual.anyadeCallMe(callMeNewLocation);
					logging = true;
					startService();
					resetStatusBar();
					placeDashboard();
				}
			}

			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				if (!mUsbGestor.isAttached()) {
					mUsbGestor.onUsbAttached(aplicacion, i);
				}
				((TrackLogger2) trackActual).onUsbAttach(mUsbGestor.isAttached());
			}

			cargaMapaAqui();
			cargaExtrasIntent(i);

		} else if (action.equals("com.oruxmaps.VIEW_MAP_ONLINE")) {
			Location togo = cargaExtrasIntent(i);
			String name = i.getStringExtra("map_name");
			if (name == null)
				cargaDefaultMapaOnline(false, togo);
			else {
				// Saved map centres are stored as degrees times 1E7, so a stored 403000000 gives
				// 40.3. Even 180 degrees (1800000000) still fits in an int.
				coordCentroMapa.setLatitude(aplicacion.ultimoMapa_lat / 1E7);
				coordCentroMapa.setLongitude(aplicacion.ultimoMapa_lon / 1E7);
				cargaMapaOnline(name, aplicacion.ultimoMapa_zoom, false);
			}
		} else if (action.equals(Intent.ACTION_VIEW) && i.getData() != null) { // uri
			cargaDefaultMapaOnline(false, null);
			Uri gpx = i.getData();
			String pro = gpx.getScheme();

			// Only the http scheme is downloaded. Any other URI is treated as a local path, and a
			// missing file is ignored without notice.
			if (pro != null && pro.equals("http")) {
				try {
					InputStream in = new BufferedInputStream(new URL(gpx.toString()).openStream(), 1024);
					cargaRuta(-1, null, in, false);
				} catch (Throwable e) {
					Log.e("oruxmaps-->", "error descargando gpx");
				}
			} else {
				File f = new File(gpx.getPath());
				if (f.exists())
					cargaRuta(-1, f.getAbsolutePath(), null, false);
			}
		} else {
			backMainScreen(-5);
			Log.w(TAG, "nuevaInstancia no encuentra mapa, action not null");
		}

		// MIRAR SI HAY QUE ARRANCAR EL GPS
		if (!tracking && mUsbGestor.isAttached())
			c_start_gps();
	}

	private void cargaDefaultMapaOnline(boolean gps, Location togo) {
		Intent i = getIntent();
		String mapNum = aplicacion.ultimoMapa;
		int mapZoom = aplicacion.ultimoMapa_zoom;
		// A togo location takes precedence over intent extras and the saved centre.
		if (togo == null) {
			// Double.MAX_VALUE as the default fails the range check below, so missing extras fall
			// back to the last saved map centre.
			double lat = i.getDoubleExtra("latitude", Double.MAX_VALUE);
			double lon = i.getDoubleExtra("longitude", Double.MAX_VALUE);
			if (Math.abs(lat) <= 90 && Math.abs(lon) <= 180) {
				coordCentroMapa.setLatitude(lat);
				coordCentroMapa.setLongitude(lon);
			} else {
				coordCentroMapa.setLatitude(aplicacion.ultimoMapa_lat / 1E7);
				coordCentroMapa.setLongitude(aplicacion.ultimoMapa_lon / 1E7);

			}
		} else {
			coordCentroMapa.setLatitude(togo.getLatitude());
			coordCentroMapa.setLongitude(togo.getLongitude());
		}
		cargaMapaOnline(mapNum, mapZoom, gps);
	}

	@Override
	public boolean onSearchRequested() {
		return super.onSearchRequested();
	}

}
