package com.ixdeto.tinytab.actividades;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.mapas.HeartLogger;
import com.ixdeto.tinytab.mapas.MapaRaiz;
import com.ixdeto.tinytab.mapas.PuntoInteresMapa;
import com.ixdeto.tinytab.mapas.PuntoTrack;
import com.ixdeto.tinytab.mapas.RutaTracker;
import com.ixdeto.tinytab.mapas.Track;
import com.ixdeto.tinytab.mapas.TrackLogger;
import com.ixdeto.tinytab.mapas.TrackLogger2;
import com.ixdeto.tinytab.mapas.interfaces.CallMeLocation;
import com.ixdeto.tinytab.misviews.MosaicView;
import com.ixdeto.tinytab.misviews.RotatingViewView;
import com.ixdeto.tinytab.misviews.interfaces.Observable;
import com.ixdeto.tinytab.ixdeto.UsbGestor;
import com.ixdeto.tinytab.utilidades.MySensorManager;
import com.ixdeto.tinytab.utilidades.StringUtilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class ActivityMap extends Activity implements GestureDetector.OnGestureListener,
Observable, MySensorManager.MySensorListener {
	private static final String TAG="oruxmaps--"+ActivityMap.class.getSimpleName()+"-->";


	private AppStatus aplicacion;

	private MosaicView mosaicViewMapa;

	private PowerManager.WakeLock lockPantallaSiempreON;

	private Handler handler;

	private Location coordCentroMapa;
	private Location coordActualesGPS;
	private int xReal,yReal;
	private MapaRaiz mapaActual; 
	private int indiceCapaMapaActual;
	private int zoomActual=8;

	private Thread hiloTrabajador;
	private boolean logging, tracking, gpsFix, pulsometroActivo,gpsExterno, trackingAlInicioLogging;
	private View scvDashboard;

	private LinearLayout lnrLoScale;
	private TextView textViewScale;
	private double metrosEscala;

	private int tocado;

	private boolean viewCursor;

	private boolean destroyed;

	private RotatingViewView brujulaView2;

	private TrackLogger trackActual;

	private RutaTracker rutaActual;


	private HeartLogger heartLogger;

	private boolean autorrotacionActivada;
	private int modoGps;

	private UsbGestor mUsbGestor;

	private void abrirSearchActivity(String query, double lat, double lon) {
		Intent i1=new Intent(ActivityMap.this,ActivitySearch.class);
		i1.putExtra("lat", lat);
		i1.putExtra("lon", lon);
		i1.putExtra("cadena", query);
		startActivityForResult(i1, 4554);
	}


	@Override
	protected void onNewIntent(Intent intent) {

		String queryAction = intent.getAction();
		// Below that version a search intent falls through to the later checks and ends in
		// cargaExtrasIntent.
		if (aplicacion.versionAndroid > 3 && Intent.ACTION_SEARCH.equals(queryAction)) {
			String queryString = intent.getStringExtra("query");
			abrirSearchActivity(queryString, coordCentroMapa.getLatitude(), coordCentroMapa.getLongitude());
		} else {
			if (Intent.ACTION_VIEW.equals(queryAction) && intent.getData()!=null){
				Uri gpx = intent.getData();
				String pro = gpx.getScheme();
				// Only "http" is downloaded. Every other scheme is treated as a local path, and
				// any download or parse failure is only logged.
				if (pro!=null && pro.equals("http")){
					try {
						URL url = new URL(gpx.toString());
						InputStream in = new BufferedInputStream(url.openStream(),1024);
						cargaRuta(-1, null, in, false);
					} catch (Throwable e) {
						Log.e("oruxmaps-->","error descargando gpx");
					}
					
				} else {
					File f = new File(gpx.getPath());
					// A path that does not exist is ignored silently.
					if (f.exists()){
						cargaRuta(-1, f.getAbsolutePath(), null, false);
					}
				}
			} else if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(queryAction)){
				// Attaches only once, and starts GPS only if it is not already tracking. The cast
				// below throws ClassCastException unless trackActual is a TrackLogger2.
				if (!mUsbGestor.isAttached())
					mUsbGestor.onUsbAttached(   aplicacion,   intent);
				if (!tracking)
					c_start_gps();
				((TrackLogger2)trackActual).onUsbAttach(mUsbGestor.isAttached());

			}else {
				cargaExtrasIntent(intent);
			}
		}
	}

	private Location cargaExtrasIntent(Intent i) {

		Location res=null;
		// Only one branch runs per intent, in the order continuaTrack, cargaRuta, cargaPuntos,
		// then target arrays. The result stays null unless points or targets were loaded.
		if (i.getBooleanExtra("continuaTrack", false)) {
			cargaTrack(i.getLongExtra("trackId", -1));
		} else if (i.getBooleanExtra("cargaRuta", false)) {
			cargaRuta(i.getLongExtra("trackId", -1), null, null, false);
		} else if (i.getBooleanExtra("cargaPuntos", false)) {
			long[] wpts=i.getLongArrayExtra("wpts");
			if (i.getBooleanExtra("verenmapa", false))	
				res=loadPois(wpts,0);
			else if (i.getBooleanExtra("cargarcomoruta", false))
				res=startRutaFromPois(wpts,0);
			else 
				res=startRutaFromPois(wpts,575);
		} else {
			double[] targetLat=i.getDoubleArrayExtra("targetLat");
			double[] targetLon=i.getDoubleArrayExtra("targetLon");
			String[] targetName=i.getStringArrayExtra("targetName");

			double[] targetLatP=i.getDoubleArrayExtra("targetLatPoints");
			double[] targetLonP=i.getDoubleArrayExtra("targetLonPoints");

			if ((targetLat!=null && targetLon!=null && targetLat.length>0)
					||(targetLatP!=null && targetLatP.length>0)
					) {
				// si se lanza desde una intent target, rellena un track y carga como ruta
				Track tr=new Track();
				tr.init();
				Date d=new Date();
				int j;
				if (targetLat!=null)
					for (j=0;j<targetLat.length && j<targetLon.length;j++) {
						String name;
						if (targetName!=null && targetName.length>j && targetName[j]!=null)
							name=targetName[j];
						else 
							name="";
						// Skips points outside |lat| <= 90 and |lon| <= 180, e.g. lat 95. NaN
						// fails the comparison and is skipped too.
						if (!(Math.abs(targetLat[j])<=90 && Math.abs(targetLon[j])<=180)) continue;
						PuntoInteresMapa poi = new PuntoInteresMapa(tr,0,0,
								targetLon[j], targetLat[j], 0, d,1,name, "");
						tr.wayPoints.add(poi);

						// Targets become track points only when no separate point arrays are
						// given. Otherwise the line comes from targetLatP/targetLonP and the
						// targets are only waypoints.
						if (targetLatP==null)
							tr.trkActual.trackPoints.add(new PuntoTrack(targetLon[j], targetLat[j], 0, d.getTime()));
					}	
				if (targetLatP!=null)
					for (j=0;j<targetLatP.length && j<targetLonP.length;j++){
						if (!(Math.abs(targetLatP[j])<=90 && Math.abs(targetLonP[j])<=180)) continue;
						tr.trkActual.trackPoints.add(new PuntoTrack(targetLonP[j], targetLatP[j], 0, d.getTime()));

					}
				// Starts from the current map centre and moves to the first route point when point
				// arrays are present.
				res=new Location(coordCentroMapa);
				if (targetLatP!=null && targetLatP.length>0) {
					res.setLatitude(targetLatP[0]);
					res.setLongitude(targetLonP[0]);
				}
				//carga como ruta
				gestionaRouting(0);
				rutaActual.setTrack(tr);
				rutaCargada();
				gestionaRouting(3);
			}

		}
		return res;

	}

	private void recuperarEstado(final Bundle savedInstanceState) {

		//sale si no tiene nada guardado
		DialogInterface.OnCancelListener ocl=new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				backMainScreen(-5);
			}
		};
		displayProgressDialog(getString(R.string.recuperandose), 
				null, ocl);


		// A null status array means nothing was saved, so the screen is left. Index 2 of the array
		// is not read here.
		boolean[] arr = savedInstanceState.getBooleanArray("status");
		if (arr==null) {
			Log.e("oruxmaps-->","recuperado vacio!!");
			dismissDialog();
			backMainScreen(-8);
		} else {
			tracking=arr[0];
			logging=arr[1];
			trackingAlInicioLogging=arr[3];
			pulsometroActivo=arr[4];
			if (pulsometroActivo)
				heartLogger=HeartLogger.getHeartLogger();
			double lon=savedInstanceState.getDouble("x");
			double lat=savedInstanceState.getDouble("y");
			zoomActual =savedInstanceState.getInt("zoom");
			indiceCapaMapaActual=savedInstanceState.getInt("indiceCapaMapaActual");
			aplicacion.autoLoadMap=savedInstanceState.getBoolean("autoLoadMap");
			aplicacion.autoLoadMapAlways=savedInstanceState.getBoolean("autoLoadMapAlways");
			this.modoGps=savedInstanceState.getInt("gpsStatus");

			MapaRaiz mr;
			String mapName = savedInstanceState.getString("mapa");
			// Online maps are looked up by source name, offline maps by saved name. A missing map
			// returns to the main screen.
			if (savedInstanceState.getBoolean("online"))
				mr = aplicacion.mapasOnManager.getMapa(savedInstanceState.getString("onlineSource"), aplicacion.sdcard+"/tinytab/mapfiles/");
			else 
				mr = aplicacion.mapasOffManager.mapaAqui(mapName);
			
			//sale si el mapa no está
			if (mr==null) {
				Log.e("oruxmaps-->","recuperado mapa vacio!!");
				dismissDialog();
				backMainScreen(-5);
				Log.w(TAG, "recuperaEstado no encuentra mapa");
			} else {
				coordCentroMapa.setLatitude(lat);
				coordCentroMapa.setLongitude(lon);
				cargaMapa(mr, indiceCapaMapaActual, true, coordCentroMapa, null);

				if( this.modoGps != 0 ){
					trackActual.setStatusGps(modoGps);
				}
				if (logging) {
					NotificationManager nm=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					nm.cancel(1); 
					restoreRoute(savedInstanceState);

					//hay que hacerlo un poco despues
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(!destroyed) 
								restoreFromService();
						}
					}, 5000);
				} else {
					// Track and route files are read off the UI thread. Results reach the views
					// only through the handler, and a saved track id of -1 means there is no
					// track.
					Thread tTemp = new Thread() {
						@Override
						public void run() {
							Track tr;
							restoreRoute(savedInstanceState);
							long tA = savedInstanceState.getLong("track");

							if (tA>-1) {
								tr = Track.cargaTrack(tA,true);
								if (tr!=null && !destroyed) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											trackActual.setTrack(tr);

										}
									});
								}
							}
							dismissDialog();
						}
					};
					tTemp.start();
					// Tracking restarts right away without waiting for the loader thread.
					if (tracking) {
						this.gpsExterno=savedInstanceState.getBoolean("externalgps");
						activaTracking(gpsExterno);
					}
				}
    			placeDashboard();
				resetStatusBar();
			}
		}
	}

	/**
	 * A route id above -1 takes priority over a route file path. With neither, nothing is restored
	 * and no message is shown.
	 */
	private void restoreRoute(final Bundle savedInstanceState) {
		long tB = savedInstanceState.getLong("ruta");
		if (tB>-1) {
			Track tr = Track.cargaTrack(tB,true);
			if (!destroyed && tr!=null){
				final Track track=tr;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Checks destroyed again because the activity may end between posting and
						// running.
						if (!destroyed) {
							rutaActual.setTrack(track);
							rutaCargada();
						}
					}
				});
			} else 
				safeToast(R.string.msg_ruta_ko, Toast.LENGTH_SHORT);
		} else {
			String ruta = savedInstanceState.getString("rutaFile");
			if (ruta!=null) {
				Track tr = RutaTracker.leeRuta(ruta, null,true);
				if (tr!=null)
					tr.filePath=ruta;
				if (!destroyed && tr!=null){
					final Track track=tr;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (!destroyed) {
								rutaActual.setTrack(track);
								rutaCargada();
							}
						}
					});
				} else 
					safeToast(R.string.msg_ruta_ko, Toast.LENGTH_SHORT);
			}
		}

	}

	private void restauraPreferenciasUI() {
		//status bar
		if (this.aplicacion.noStatusBar) {
			// Each mode sets its own flag and clears the opposite one, so switching in either
			// direction takes effect. The map view is then laid out again.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		findViewById(R.id.main_mapa_view).requestLayout();

		//muestra escala
		if (!aplicacion.muestraEscala) 
			lnrLoScale.setVisibility(View.GONE);
		else 
			lnrLoScale.setVisibility(View.VISIBLE);

		//autohide
		if (aplicacion.autohide && !aplicacion.hide) {
			handler.sendEmptyMessageDelayed(1, 10000);
		} else {
			scvDashboard.setVisibility(View.VISIBLE);
		}
		tocado=15;

		//cursor
		visibiliza();
		mueveCursor(aplicacion.mueveCursor);
		mueveVista(aplicacion.mueveCursor);

		//emula brujula
		if (aplicacion.alwCompass) {
			modoSoloBrujula();
			if (this.aplicacion.viewCursor) {
				this.viewCursor=true;
				brujulaView2.setVisibility(View.VISIBLE);
			} else {
				this.viewCursor=false;
				brujulaView2.setVisibility(View.GONE);
			}
		} else {
			desactivaModoSoloBrujula();
			this.viewCursor=false;
			brujulaView2.setVisibility(View.GONE);
		}
		resetMapMode();
		setModoMapa(aplicacion.modoMapa);
	}

	private void restauraPreferencias() {
		trackActual.resetPreferences();
		rutaActual.resetPreferences();
		if (heartLogger!=null)
			heartLogger.resetPreferences();
		cambiaAutorrotacion(!aplicacion.autorotation);
		this.autorrotacionActivada=aplicacion.autorotation;
		if (logging && aplicacion.minDGPS==0 && aplicacion.minTGPS==0)
			showDialog(55);
		// The held lock is released before its reference is replaced, so it is never left held
		// after the reference is lost.
		if (this.lockPantallaSiempreON!=null && this.lockPantallaSiempreON.isHeld())
			this.lockPantallaSiempreON.release();
		PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		this.lockPantallaSiempreON = powerManager.newWakeLock(aplicacion.wake_screen,this.toString());
		// The screen is kept on only while tracking and only if the preference asks for it.
		if (tracking && aplicacion.alwaysOnOnLogging)
			if (!this.lockPantallaSiempreON.isHeld())
				this.lockPantallaSiempreON.acquire();
		if (tracking)
			dibujaPrecision(aplicacion.precision);
		// Scale text is metres times the unit coefficient, e.g. 500 m × 0.001 = 0.5, before
		// formatting and the unit suffix.
		textViewScale.setText(StringUtilities.df2.format(aplicacion.coefUnitsDist*metrosEscala)+aplicacion.unitsDist);
		
	}

	private void cargaMapaOnline(String name, int nivel, boolean activaTracking) {
		MapaRaiz mc = aplicacion.mapasOnManager.getMapa(name, aplicacion.sdcard+"/tinytab/mapfiles/");
		if (mc!=null) {
			// Asking for the map already shown does nothing, and GPS is started only when a map
			// was actually loaded.
			if (mc!=this.mapaActual) {
				cargaMapa(mc, nivel, false, coordCentroMapa,null);
				if (activaTracking && !tracking)
					c_start_gps();
			}
		} else {
			backMainScreen(-5);
			Log.w(TAG, "cargaMapaOnline no encuentra mapa");
		}
	}

	/**
	 * Linear search by id; when nothing matches, no map is loaded.
	 */
	private void cargaMapaOffline(long id) {
		for (MapaRaiz m:aplicacion.mapasOffManager.mapas()){
			if (m.id==id){
				cargaMapa(m,0,false, coordCentroMapa,null);
				break;
			}
		}

	}

	private void cargaMapaOffline(String mapName) {
		MapaRaiz mc = aplicacion.mapasOffManager.mapaAqui(mapName);
		if (mc == null) {
			dismissDialog();
			backMainScreen(-5);
			Log.w(TAG, "cargaMapaOffline no encuentra mapa");
		} else {
			// restoreLastPosition fills this location and returns -1 when no position is saved. In
			// that case level 0 is loaded with no centre.
			Location aqui=new Location("");
			int nivel=mc.restoreLastPosition(aqui);
			if (nivel!=-1) {
				cargaMapa(mc,nivel,false, aqui,null);
			} else {
				cargaMapa(mc,0,false, null, null);
			}
		}
	}

	private void cargaMapaAqui() {
		gpsFix=false;
		int resp=trackActual.empiezaTracking(false, 3, new CallMeLocation() {
			@Override
			public void callMe(Location loc) {
				coordActualesGPS=loc;
				gpsFix=true;
				// The callback removes itself through the handler, so the removal happens after
				// callMe has returned rather than during it.
				final CallMeLocation o=this;
				handler.post(new Runnable() {
					@Override
					public void run() {
						trackActual.borraCallMe(o);

					}
				});
			}
		}, 0L, 0.0F);
		if (resp==1){
			handler.sendEmptyMessage(14);
		} else {
			//espera a tener el primer fix pero cancelable
			hiloTrabajador=new Thread() {
				@Override
				public void run() {
					//espera a tener el primer fix o a que cancelen
					while (!gpsFix) {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							return;
						} 
					}
					// Catches an interrupt that arrives after the fix but outside the sleep, so a
					// cancelled wait never goes on to load a map.
					if (!hiloTrabajador.isInterrupted()) {
						// gpsFix can be true while the location is null when the callback was
						// handed a null location.
						if (coordActualesGPS==null) {
							handler.sendEmptyMessage(8);
						} else {
							MapaRaiz mc = aplicacion.mapasOffManager.mapaAquiMejor(coordActualesGPS.getLongitude(), coordActualesGPS.getLatitude());
							dismissDialog();
							if (mc!=null) {
								Location loc=new Location(coordActualesGPS);
								// Only the saved level is taken from restoreLastPosition; the map
								// is still centred on the GPS position, not the restored one.
								int nivel=mc.restoreLastPosition(loc);
								if (nivel!=-1) {
									// This runs on the worker thread, not the UI thread.
									cargaMapa(mc,nivel,false,coordActualesGPS,null);
								} else {
									cargaMapa(mc, indiceCapaMapaActual, false, coordActualesGPS, null);
								}
								handler.post(new Runnable() {
									public void run() {
										// If the activity is already finishing when the map
										// arrives, the tracking started for the first fix is
										// stopped instead of GPS being started.
										if (!isFinishing() ) {
											if (!tracking)
												c_start_gps();
										} else
											trackActual.terminaTracking(0);
									}
								});
							} else handler.sendEmptyMessage(9);
						}
					}
				}
			};
			hiloTrabajador.start();
			DialogInterface.OnCancelListener ocl=new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					trackActual.borraTodosCallMe();
					trackActual.terminaTracking(0);	
					hiloTrabajador.interrupt();
					backMainScreen(-8);
				}
			};
			displayProgressDialog(getString(R.string.esperando_fix),null,ocl);
		}
	}


	private void cargaMapaDistintoActual() { 
		double lat=coordCentroMapa.getLatitude();
		double lon=coordCentroMapa.getLongitude();
		if (Double.isInfinite(lon) || Double.isNaN(lon)) return;

		// The lookup level is capaInicio plus the layer level, e.g. 5 + 3 = 8, but the call below
		// passes the layer level alone.
		ArrayList<MapaRaiz> mapas = aplicacion.mapasOffManager.mejorMapaAquiNoActual(lon,lat,
				mapaActual,mapaActual.capaInicio+mapaActual.capasMapa[indiceCapaMapaActual].nivelCapa);
		cargaMapaDistintoActual(mapas,mapaActual.capasMapa[indiceCapaMapaActual].nivelCapa);
	}

	private void cargaMapaDistintoActual(ArrayList<MapaRaiz> mapas, int nivel) {
		// None found re-centres the current map, one is loaded directly (best layer if it has
		// layers, else 0), and several go to the user to choose.
		int cont=mapas.size();
		if (cont==0) 
			mosaicViewMapa.irXY(xReal, yReal);
		else if (cont==1) {
			MapaRaiz mp=mapas.get(0);
			int level=0;
			if (mp.tieneCapas)
				level=mp.bestIndexZoomLevel(nivel, coordCentroMapa.getLatitude(), coordCentroMapa.getLongitude());
			cargaMapa(mp, level, true, coordCentroMapa,null);
		} else {
			seleccionaMapaOffline(mapas,nivel,cont);
		}
	}

}
