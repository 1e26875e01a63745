package com.ixdeto.tinytab.actividades;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.widget.Toast;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.bluetooth.BluetoothService;
import com.ixdeto.tinytab.mapas.GpsManager;
import com.ixdeto.tinytab.mapas.HeartLogger;
import com.ixdeto.tinytab.mapas.PuntoInteresMapa;
import com.ixdeto.tinytab.mapas.RutaTracker;
import com.ixdeto.tinytab.mapas.TrackLogger;
import com.ixdeto.tinytab.misviews.MosaicView;
import com.ixdeto.tinytab.misviews.interfaces.Observable;
import com.ixdeto.tinytab.utilidades.MySensorManager;
import com.ixdeto.tinytab.utilidades.PrefManager;
import com.ixdeto.tinytab.utilidades.StringUtilities;
import java.io.File;
import java.util.Date;

public class ActivityMap extends Activity implements GestureDetector.OnGestureListener, Observable, MySensorManager.MySensorListener {

	private AppStatus aplicacion;
	private MosaicView mosaicViewMapa; 

	private boolean tracking=false, liveTracking=false, logging=false, trackingAlInicioLogging=false, pulsometroActivo=false;
	private boolean hand_scroll, modoMedicion=false, wptNavigation=false, geocaching=false;
	private boolean routeMode;

	private TrackLogger trackActual;
	private RutaTracker rutaActual;
	private HeartLogger heartLogger;
	private Location coordCentroMapa, coordActualesGPS;
	private Uri photoUri=null;
	private long ultimoMovimiento;
	private Handler handler;
	private Runnable runGPSScroll;
	private double[] res;
	
	//////// handlers MENUs y Navegacion
	private void c_mapCreate() {
		mapConstructor();
	}

	private void c_mapGoto() {
		showDialog(16);
	}

	private void c_mapHere() {
		mapasCurrentPos(coordCentroMapa);
	}
	
	private void c_mapNew() {
		nuevoMapa();
	}
	
	private void c_wptSearch() {
		onSearchRequested();
	}
	
	private void c_wptList() {
		muestraWpts(0);
	}
	
	private void c_wptListRuta() {
		muestraWpts(1);
	}
	
	private void c_wptCreate() {
		creaWptThere(coordCentroMapa);
	}
	
	private void c_wptPhoto() {
		double alt=0;
		// Altitude is taken only when the map centre matches the GPS fix exactly. A waypoint
		// placed anywhere else gets altitude 0.
		if(coordActualesGPS!=null && coordActualesGPS.getLatitude()==coordCentroMapa.getLatitude() && coordCentroMapa.getLongitude()==coordActualesGPS.getLongitude()) {
			alt=coordActualesGPS.getAltitude();
		}
		// The name is numbered from the current waypoint count plus one. With 4 waypoints on the
		// track, formatter000 formats 5.
		PuntoInteresMapa poi = new PuntoInteresMapa(trackActual.track,0,0,coordCentroMapa.getLongitude(),coordCentroMapa.getLatitude(),(float)alt,new Date(),3,"WPT"+StringUtilities.formatter000.format(trackActual.track.wayPoints.size()+1),"");
		// The waypoint is stored and added to the track before any camera or picker is launched,
		// so it stays even if no image comes back.
		poi.createInDB();
		trackActual.anyadeWpt(poi,false);
		
		// Below this version the camera path is skipped and the user picks an existing image
		// instead.
		if(aplicacion.versionAndroid>=5) {
			String fileName =poi.nombre+".jpg";
			ContentValues values = new ContentValues();
			values.put(android.provider.MediaStore.Images.Media.TITLE, fileName);
			values.put(android.provider.MediaStore.Images.Media.DESCRIPTION,"Image capture by camera");
			// The image row is tried on external storage, then internal. If both inserts throw,
			// the gallery picker opens, and the return keeps the camera from starting without an
			// output Uri.
			try {
				photoUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			} catch(Exception e) {
				try {
					photoUri = this.getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);
				} catch(Exception e1) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent, 99999);
					return;
				}
			}

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes into the row inserted above. Every branch uses request code 99999,
			// so the result handler gets camera and picker results under the same code.
			intent.putExtra(MediaStore.EXTRA_OUTPUT,photoUri);
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

		    try {
		    	startActivityForResult(intent, 99999);
		    } catch(Exception e) {
		    	Intent intent1 = new Intent(Intent.ACTION_GET_CONTENT);
				intent1.setType("image/*");
				startActivityForResult(intent1, 99999);
		    }
		} else {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, 99999);
		}
	}
	
	
	
	private void c_twkMeasure() {
		modoMedicion=!modoMedicion;
		if(modoMedicion) {
			desactivaScrolling(true);
			activaLineaUltPunto();
			actualizaDashboard(0);
		} else {
			// Auto-scroll restarts only if GPS tracking is on and hand scrolling is off. Removing
			// the callback first keeps a single pending scroll runnable.
			if(!hand_scroll && tracking) {
				handler.removeCallbacks(runGPSScroll);
				ultimoMovimiento=0;
				handler.post(runGPSScroll);
			}
			desactivaLineaUltPunto();
		}
		mosaicViewMapa.invalidate();
	}
	
	private void c_twkGps() {
		showDialog(1122);		
	}
	
	private void c_twkScroll() {
		hand_scroll=!hand_scroll;
		if(tracking) {
			if(hand_scroll) {
				desactivaScrolling(true);
			} else {
				handler.removeCallbacks(runGPSScroll);
				ultimoMovimiento=0;
				handler.post(runGPSScroll);
			}
			// The last-point line is cleared only while tracking.
			desactivaLineaUltPunto();
		}
		mosaicViewMapa.invalidate();
		resetStatusBar();
	}
	
	
	
	private void c_toolLayar() {
		String[] layars = PrefManager.getLayars();
		// No layars shows a toast, one opens directly, and several show a chooser.
		if(layars.length==0) {
			safeToast(R.string.no_layars,1);
		} else if(layars.length==1) {
			openLayar(layars[0]);
		} else {
			showDialog(7777);
		}
	}
	
	private void c_toolStatus() {
		Intent i=null;
		if(wptNavigation || geocaching) {
			PuntoInteresMapa poi = rutaActual.getCache();
			// With no cache target, the GPS status view opens instead of the radar.
			if(poi==null) {
				i = new Intent("com.eclipsim.gpsstatus.VIEW");	
			} else {
				i= new Intent("com.google.android.radar.SHOW_RADAR");
				i.putExtra("latitude", (float)poi.lat);
				i.putExtra("longitude", (float)poi.lon);
				if(poi.nombre!=null) {
					i.putExtra("name", poi.nombre);		
				} else {
					i.putExtra("name", "Wpt");
				}
			}
		} else {
			i = new Intent("com.eclipsim.gpsstatus.VIEW");
		}
		try {
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getApplicationContext(), R.string.install_gpsstatus, Toast.LENGTH_LONG).show();
			try {
				startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://search?q=pname:com.eclipsim.gpsstatus2")));
			} catch (Exception ex) { }
		} catch (Exception e) { }
	}
	
	private void c_toolRadar() {
		Intent i = new Intent(aplicacion, ActivityTripComputer2.class);
		i.putExtra("fromMap", true);
		startActivityForResult(i,98);
	}
	

	
	private void c_wptMng() {
		// Ignored in route mode.
		if(!routeMode) {
			Intent i=new Intent(this,ActivityWaypoints.class);
			i.putExtra("lat", coordCentroMapa.getLatitude());
			i.putExtra("lon", coordCentroMapa.getLongitude());
			i.putExtra("track", trackActual.track.id);	
			startActivityForResult(i,666);	
		}
	}

	private void c_trackMng() {
		if(!routeMode) {
			Intent i=new Intent(this,ActivityTracks.class);
			i.putExtra("track", trackActual.track.id);	
			i.putExtra("lat", coordCentroMapa.getLatitude());
			i.putExtra("lon", coordCentroMapa.getLongitude());
			startActivityForResult(i,363);
		}
	}

	private void c_trackCreate() {
		if(!routeMode) {
			routeMode();
		}
	}

	private void c_trackStats() {
		Intent i = new Intent(aplicacion,ActivityStats.class);
		i.putExtra("mainTrack", true);
		startActivity(i);
	}

	private void c_deleteTrack() {
		if(logging) {
			// The track can't be deleted while logging.
			safeToast(R.string.error_clean,1);
		} else {
			// eliminar track interno a la aplicación
			showDialog(11);
		}
	}
	
	
	
	private void c_start_stopLogging() {
		if(!routeMode) {
			// A track that is already started asks through dialog 1 before logging resumes.
			if(logging==false) {	// inicio
				if(aplicacion.precision) {
					dibujaPrecision(true);
				}
				if(trackActual.isTrackStarted()) {
					showDialog(1);
				} else {
					activaLogging(0);
				}
			} else {	// fin
				if(liveTracking) {
					trackActual.stopLiveTracking(true);
					liveTracking=false;
					Toast.makeText(getApplicationContext(), R.string.stop_livetracking, Toast.LENGTH_LONG).show();
				}
				desactivaLogging(!trackingAlInicioLogging);  // si tracking, queremos seguir siendo tracking
				// The precision overlay stays while GPS tracking continues.
				if(aplicacion.precision && !tracking) {
					dibujaPrecision(false);
				}
				// Guardar el track en BD
				if(trackActual.isTrackStarted()) {
					trackActual.track.updateTrackLogCompletoDB(handler);
				} else {
					// An empty track that already has a DB row has the row removed, and its id
					// goes back to -1.
					if(trackActual.track.id!=-1) {
						trackActual.track.removeTrackLogDB(null,false);
						trackActual.track.id=-1;
					}
				}
				if(this.pulsometroActivo) {
					pulsometroActivo=false;
					// Disconnect happens before the heart log is saved, and the save happens
					// before the reset so the data isn't lost.
					heartLogger.disconnect();
					heartLogger.getHeartBeatLog().updateDB();
					heartLogger.resetHeartBeatLog();
					placeDashboard();
				}
				resetStatusBar();
			}
		}
	}
	
	
	private void c_start_tracking_heart() {
		// A stored MAC address must be the 17-character colon form.
		if(aplicacion.heartRateMac.length()==17) {
		    switch(BluetoothService.isBTEnabled()) {
		    case 0:	 // todo correcto, marchando!
		    	this.activaHeartRate();
		    	Toast.makeText(getApplicationContext(), R.string.title_connecting, Toast.LENGTH_SHORT).show();
				break;
		    case 2: // bluetooth desactivado!
		    	Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		        // This request code differs from the external-GPS one, so the result handler can
		        // tell them apart.
		        startActivityForResult(enableIntent, 77611677);
				Toast.makeText(getApplicationContext(), R.string.not_connected, Toast.LENGTH_SHORT).show();
				break;
		    case 1:	 // no hay adapter bt!
		    	Toast.makeText(getApplicationContext(), R.string.not_adapter, Toast.LENGTH_SHORT).show();
		    	break;
			default:
			}
		    // Logging toggles whatever Bluetooth status came back.
		    this.c_start_stopLogging();
		} else {
			Toast.makeText(getApplicationContext(), R.string.hr_not_cong, Toast.LENGTH_LONG).show();
		}
	}
	
	private void c_start_gps() {
		if(tracking) {	// apagando
			// GPS can't be switched off while logging.
			if(!logging) {
				Toast.makeText(getApplicationContext(), R.string.gps_destracking, Toast.LENGTH_SHORT).show();
				desactivaTracking();
				if(aplicacion.precision) {
					dibujaPrecision(false);
				}
			} else {
				Toast.makeText(getApplicationContext(), R.string.error_gps_is_logging, Toast.LENGTH_SHORT).show();
			}
		} else { // encendiendo
			// Dialog 8999 is shown when tracking can't be turned on.
			if(activaTracking(false)) {
				if(aplicacion.precision) {
					dibujaPrecision(true);
				}
				Toast.makeText(getApplicationContext(), R.string.gps_tracking, Toast.LENGTH_SHORT).show();
			} else {
				showDialog(8999);		
			}
		}
	}
	
	private void c_start_gps_ext() {
		if(aplicacion.externalGpsMac.length()==17) {
		    switch(BluetoothService.isBTEnabled()) {
		    case 0:	 // todo correcto, marchando!
		    	GpsManager.getGpsManager().connect(aplicacion.externalGpsMac,this.handler);
		    	Toast.makeText(getApplicationContext(), R.string.title_connecting, Toast.LENGTH_SHORT).show();
				break;
		    case 2: // bluetooth desactivado!
		    	Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		        startActivityForResult(enableIntent, 7766677);
				Toast.makeText(getApplicationContext(), R.string.not_connected, Toast.LENGTH_SHORT).show();
				break;
		    case 1:	 // no hay adapter bt!
		    	Toast.makeText(getApplicationContext(), R.string.not_adapter, Toast.LENGTH_SHORT).show();
		    	break;
			default:
			}
		} else {
			Toast.makeText(getApplicationContext(), R.string.bt_not_sel, Toast.LENGTH_LONG).show();
		}
	}
	

	
	private void c_rutaWptNav() {
		gestionaRouting(3);		
	}
	
	private void c_rutaStats() {
		Intent i = new Intent(aplicacion,ActivityStats.class);
		i.putExtra("mainRoute", true);
		startActivity(i);
	}

	private void c_rutaMng() {
		// It reuses track management, so it does nothing in route mode.
		c_trackMng();
	}

	private void c_rutaFollow() {
		gestionaRouting(2);
	}
	
	private void c_rutaDelete() {
		gestionaRouting(0);
	}

	private void c_rutaCache() {
		gestionaRouting(33);
	}
	
	private void c_rutaLoad() {
		Intent i = new Intent("org.openintents.action.PICK_FILE");
    	i.setData(Uri.fromFile(new File(aplicacion.directorioRutas)));
    	try {
    		// Needs an OpenIntents file picker. Without one, the app's own route selector is used.
    		startActivityForResult(i,45678);
    	} catch(Exception e) {
    		seleccionaRuta();
    	}
	}
	
	

	private void c_rutainv() {
		gestionaRouting(1);		
	}
	
	private void c_rutaAlarm() {
		gestionaRouting(4);		
	}
	
	private void c_wptAlarm() {
		gestionaRouting(5);		
	}

	private void c_wptSiguiente() {
		gestionaRouting(6);		
	}
	private void c_wptPrevio() {
		gestionaRouting(7);		
	}
	
	

	
	private void c_pref_mapas() {
		// Preference pages are indexed as maps 0, waypoints 1 and tracks 2, not in method order.
		openPreferences(0);
	}
	private void c_pref_tracks() {
		openPreferences(2);
	}
	private void c_pref_wpts() {
		openPreferences(1);
	}

}
