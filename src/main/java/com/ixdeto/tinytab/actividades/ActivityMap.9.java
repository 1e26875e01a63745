package com.ixdeto.tinytab.actividades;

import android.app.Activity;
import android.location.Location;
import android.os.PowerManager;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.mapas.GpsManager;
import com.ixdeto.tinytab.mapas.HeartLogger;
import com.ixdeto.tinytab.mapas.MapaRaiz;
import com.ixdeto.tinytab.mapas.PuntoInteresMapa;
import com.ixdeto.tinytab.mapas.PuntoTrack;
import com.ixdeto.tinytab.mapas.RutaTracker;
import com.ixdeto.tinytab.mapas.Track;
import com.ixdeto.tinytab.mapas.TrackLogger;
import com.ixdeto.tinytab.mapas.interfaces.CallMeLocation;
import com.ixdeto.tinytab.misviews.LineToPositionView;
import com.ixdeto.tinytab.misviews.MosaicView;
import com.ixdeto.tinytab.misviews.PrecisionView;
import com.ixdeto.tinytab.misviews.RotatingView;
import com.ixdeto.tinytab.misviews.RotatingViewView;
import com.ixdeto.tinytab.misviews.ViewCursor;
import com.ixdeto.tinytab.misviews.interfaces.Observable;
import com.ixdeto.tinytab.utilidades.MySensorManager;
import com.ixdeto.tinytab.utilidades.Utilities;

public class ActivityMap extends Activity implements GestureDetector.OnGestureListener, Observable, MySensorManager.MySensorListener
{

	private int [] xyGps = new int[2];

	private CallMeLocation callMeNewLocation ;


	private boolean alarmaRuta;

	private boolean alarmaWpt;

	
	private int anguloRotacionPantalla;

	/** capa que se pinta ahora mismo (si la hubiera) */
	private int indiceCapaMapaActual;


	private AppStatus aplicacion;

	private int azimut;

	private RotatingView brujulaView;

	private RotatingViewView brujulaView2;

	private ViewCursor centroView;

	/** coordenadas x,y del cursor que se pinta en el mapa */
	private int xReal,yReal;

	/** ultima posicion del punto GPS */
	private Location coordActualesGPS;

	/** coordenadas actuales del centro del mapa */
	private Location coordCentroMapa;

	/** derivaPlano del mapa con respecto al montaje */
	private int derivaPlano;

	/** llavero sensores Android */
	private MySensorManager mySensorManager;

	private boolean geocaching;

	/** se usa gps externo y no interno */
	private boolean gpsExterno;

	/** vamos a centrar el mapa segun seguimiento? si/no */
	private boolean gpsScrolling=true;

	/** el usuario lo ha mandado a hacer scroll manual */
	private boolean hand_scroll;

	private HeartLogger heartLogger;

	private LineToPositionView lineToNextWpt;
	
	private LineToPositionView lineToPositionView;

	/** hay tracking en vivo */
	private boolean liveTracking;

	private PowerManager.WakeLock lockPantallaSiempreON;

	/** modo grabacion de track (si/no) */
	private boolean logging;

	private MapaRaiz mapaActual;

	/** metros por pixel en el mapa actual */
	private double metrosPixel;

	/** tipo de localizacion elegida */
	private int modoGps;

	private MosaicView mosaicViewMapa;

	private boolean muestraBrujula;

	private boolean muestraCache;

	private boolean muestraRuta;

	/** flag on/off para el pulsometro */
	private boolean pulsometroActivo;

	private PrecisionView precisionView;

	/** se gira el cursor central con respecto al derivaPlano real */
	private boolean rotarCursor;

	/** rotar mapa con la brujula? si/no */
	private boolean rotarMapaConBrujula;

	private boolean rotarMapaDireccionArriba;

	/** rotar el mapa como si fuera plano, arriba siempre el norte */
	private boolean rotarMapaNorteArriba;

	/** modo routing (si/no) */
	private boolean routing;

	/** ruta o cache que se esta siguiendo */
	private RutaTracker rutaActual;
	
	private double shiftLat;
	private double shiftLon;


	/** modo navegacion a un wpt (si/no) */
	private boolean wptNavigation;	
	
	/** iconos de la barra de estado */
	private View[] statusBar;
	private TrackLogger trackActual;

	/** modo tracking (si/no) */
	private boolean tracking;

	private boolean trackingAlInicioLogging;

	private boolean paused;
	
	private boolean viewCursor;

	/** si esta activo no se mueve el centro del mapa */
	private boolean quietoparao;

	private double [] res;

	/**
	 * Activa la grabacion del track; si no habia tracking lo activa antes.
	 * @param nuevo modo de inicio del track (0 reinicia el track)
	 * @return boolean
	 */
	private boolean activaLogging(int nuevo){

		// si no se ha establecido minimos razonables en el dialogo avisamos
		if (aplicacion.minDGPS==0 && aplicacion.minTGPS ==0){
			showDialog(55);
		}
		if (!tracking){
			// False means this call started tracking itself. True means tracking was already on,
			// so it should be left as it was when logging stops.
			trackingAlInicioLogging = false;
			// Logging is never started without tracking. If the internal GPS cannot be enabled,
			// the call gives up and returns false.
			boolean res = activaTracking(false);
			if (!res){
				return false;
			}
		} else {
			// al desactivar el logging, lo dejamos como estaba
			trackingAlInicioLogging = true;
		}
		// Mode 0 starts a fresh track and heart log. Any other mode resumes the track's current
		// heart log, or starts a new one if the track has none.
		if (nuevo==0){
			trackActual.resetTrack();
			if (pulsometroActivo) {
				heartLogger.resetHeartBeatLog();
				trackActual.track.addHeartBeatLog(heartLogger.getHeartBeatLog());
			}
		} else if (pulsometroActivo) {
			HeartLogger.HeartBeatLog hb = trackActual.track.getCurrentHeartLog(); 
			if (hb==null){
				heartLogger.resetHeartBeatLog();
				trackActual.track.addHeartBeatLog(heartLogger.getHeartBeatLog());
			} else {
				heartLogger.setHeartBeatLog(hb);
			}

		}
		// Called a second time after activaTracking so the chosen start mode and the autosegment
		// limits take effect.
		trackActual.empiezaTracking(gpsExterno, nuevo, callMeNewLocation, aplicacion.autoTime, aplicacion.autoDist);
		logging=true;
		if (aplicacion.liveTracking){
			trackActual.startLiveTracking(aplicacion.mmtpripub, null, aplicacion.mmtact);
			liveTracking = true;
		}
		startService();
		resetStatusBar();
		mosaicViewMapa.invalidate();
		// Autosegment details appear only when autoTime or autoDist is non-zero. autoTime is in
		// milliseconds, so 300000 shows as 5 minutes.
		Toast.makeText(ActivityMap.this.getApplicationContext(), (getString(R.string.gps_logging)+
				(aplicacion.autoTime+aplicacion.autoDist==0?"":
					"\n"+getString(R.string.autosegment)+":\n"+
					getString(R.string.minutos_autosegemt)+": "+aplicacion.autoTime/60000L+"\n"+
					getString(R.string.dist)+"("+aplicacion.unitsDist+"): "+aplicacion.autoDist*aplicacion.coefUnitsDist)),
					Toast.LENGTH_LONG).show();
		placeDashboard();

		return true;
	}

	/**
	 * termina la grabacion del track y, si esta configurado,
	 * lo exporta a GPX/KML en segundo plano.
	 * @param trackingTambien desactivar tambien el tracking
	 */
	private void desactivaLogging(boolean trackingTambien){

		logging=false;
		stopService();
		resetStatusBar();

		if (trackingTambien){
			desactivaTracking();
		} else {
			trackActual.terminaTracking(1);
			placeDashboard();
		}

		if (aplicacion.exportaGPX || aplicacion.exportaKML){
			new Thread(new Runnable() {

				@Override
				public void run() {
					Track tk = trackActual.track;
					boolean ok = false;
					if (aplicacion.exportaGPX){
						ok = Utilities.guardarTrackGPX(aplicacion.directorioRutas, tk);
					}
					if (aplicacion.exportaKML) {
						ok = Utilities.guardarTrackKML(aplicacion.directorioRutas, tk);
					}
					if (ok){
						safeToast(R.string.file_create, Toast.LENGTH_LONG);
					} else {
						safeToast(R.string.error_file_create, Toast.LENGTH_LONG);
					}
				}
			}).start();

		}

	}

	/**
	 * The array order does not follow the view id numbering; resetStatusBar depends on these index
	 * positions.
	 */
	private void iniciaStatusBar() {
		ImageView
		iv01 = (ImageView)findViewById(R.id.Iv_01),
		iv02 = (ImageView)findViewById(R.id.Iv_02),
		iv03 = (ImageView)findViewById(R.id.Iv_06),
		iv04 = (ImageView)findViewById(R.id.Iv_04),
		iv05 = (ImageView)findViewById(R.id.Iv_05),
		iv06 = (ImageView)findViewById(R.id.Iv_08),
		iv07 = (ImageView)findViewById(R.id.Iv_07),
		iv08 = (ImageView)findViewById(R.id.Iv_03),
		iv09 = (ImageView)findViewById(R.id.Vc_Bearing),
		iv10 = (ImageView)findViewById(R.id.Iv_09),
		iv11 = (ImageView)findViewById(R.id.Iv_10),
		iv12 = (ImageView)findViewById(R.id.Iv_11),
		iv13 = (ImageView)findViewById(R.id.Iv_12),
		iv14 = (ImageView)findViewById(R.id.Iv_13);
		
		statusBar = new View[] {
				iv01,iv02,iv03,iv04,iv05,iv06,iv07,iv08,iv09,iv10,iv11,iv12,iv13,iv14
			};
	}

	private void resetStatusBar() {
		// Built lazily, so the layout holding these views must already be set.
		if (statusBar == null){
			iniciaStatusBar();
		}
		statusBar[0].setVisibility(tracking?View.VISIBLE:View.GONE);
		statusBar[1].setVisibility(logging?View.VISIBLE:View.GONE);
		statusBar[2].setVisibility(liveTracking?View.VISIBLE:View.GONE);
		statusBar[3].setVisibility(pulsometroActivo?View.VISIBLE:View.GONE);
		statusBar[4].setVisibility(wptNavigation?View.VISIBLE:View.GONE);
		statusBar[5].setVisibility(routing?View.VISIBLE:View.GONE);
		statusBar[6].setVisibility(geocaching?View.VISIBLE:View.GONE);
		statusBar[7].setVisibility(alarmaRuta||alarmaWpt?View.VISIBLE:View.GONE);
		statusBar[8].setVisibility((rotarMapaConBrujula||muestraBrujula)?View.VISIBLE:View.GONE);
		// Values of modoGps other than 1 and 2 show neither GPS icon.
		statusBar[9].setVisibility(modoGps==2?View.VISIBLE:View.GONE);
		statusBar[10].setVisibility(modoGps==1?View.VISIBLE:View.GONE);
		statusBar[11].setVisibility(trackActual.isTrackStarted()?View.VISIBLE:View.GONE);
		statusBar[12].setVisibility((muestraRuta||muestraCache)?View.VISIBLE:View.GONE);
		statusBar[13].setVisibility(hand_scroll?View.VISIBLE:View.GONE);

	}

	/**
	 * Activa el modo tracking y da permiso para actualizar coordenadas.
	 * @param external usar gps externo
	 * @return boolean: true si se pudo activar, false si no se pudo (no GPS?)
	 */
	private boolean activaTracking(boolean external) {
		// Turning tracking on always resumes following the GPS position.
		gpsScrolling=true;
		if (hand_scroll){
			precisionView.setPintaCentro(true);
		} else {
			precisionView.setPintaCentro(false);
		}
		int res = trackActual.empiezaTracking(external,3, callMeNewLocation,0,0);
		if (res == 0){
			gpsExterno = external;
			tracking=true;
			// The wake lock is taken only when not held and released only when held, so repeated
			// calls keep it balanced.
			if (aplicacion.alwaysOnOnLogging && !lockPantallaSiempreON.isHeld()){
				lockPantallaSiempreON.acquire();
			}
			resetStatusBar();
			placeDashboard();
			return true;
		} else {
			safeToast(R.string.error_gps_no_enabled, Toast.LENGTH_LONG);
			// Clears the tracking flag as well as returning false.
			return tracking=false;
		}
	}


	/**
	 * desactiva el modo tracking, reinicia las coordenadas GPS y
	 * las rotaciones y redibuja la pantalla.
	 */
	private void desactivaTracking(){
		tracking=false;
		trackActual.terminaTracking(0);
		// The external receiver is disconnected only if it was the source in use.
		if (gpsExterno){
			GpsManager.getGpsManager().disconnect();
		}
		trackActual.borraCallMe(callMeNewLocation);
		desactivaLineaUltPunto();
		if (lockPantallaSiempreON.isHeld()){
			lockPantallaSiempreON.release();
		}

		// With no fix, the precision and compass code fall back to a bearing of 0 or skip drawing.
		coordActualesGPS = null;
		// Direction-up mode keeps only the map's drift angle once there is no bearing.
		if (rotarMapaDireccionArriba) {
			mosaicViewMapa.setAngulo(derivaPlano);
		}
		centroView.setDireccion(0);
		precisionView.setPintaCentro(false);
		placeDashboard();
		resetStatusBar();
	}


	/**
	 * callBack de las coordenadas del GPS al actualizar se mueve la vista siguiendo
	 * al track.
	 * @param location coordenadas
	 */
	private void callBackGPS(Location location){

		coordActualesGPS = location;

		if (rotarMapaDireccionArriba) {
			// The bearing is truncated to whole degrees. For example, derivaPlano 10 and bearing
			// 90.7 give a map angle of 100.
			mosaicViewMapa.setAngulo(derivaPlano + (int) coordActualesGPS.getBearing());
			if (viewCursor && (rotarMapaConBrujula || muestraBrujula )	){
				brujulaView2.setDireccion(-azimut+coordActualesGPS.getBearing());
			}
		} else {
			if (rotarMapaConBrujula){
				if (rotarCursor){
					centroView.setDireccion(azimut-coordActualesGPS.getBearing());
				}
			} else {
				if (rotarCursor || rotarMapaNorteArriba){
					centroView.setDireccion(-derivaPlano-coordActualesGPS.getBearing());
				}
			}
		}
		// While paused, the location and rotations are still stored but the view is not moved or
		// redrawn.
		if (!paused){
			callBackPrecision();
			actualizaDashboard(1);
			// The map recenters only when following is on and the user has not scrolled by hand;
			// otherwise it is just redrawn.
			if (gpsScrolling && !hand_scroll){
				irLatLon(location.getLatitude(),location.getLongitude());
			} else {
				mosaicViewMapa.invalidate();
			}
		}

	}

	/** 
	 * pinta la precisión del gps.
	 */
	private void callBackPrecision() {
		if (mapaActual!=null && aplicacion.precision && coordActualesGPS != null && tracking ){
			// The same shift as in setXY is applied before projecting, so the circle lines up with
			// the cursor.
			mapaActual.capasMapa[indiceCapaMapaActual].traductor.LatLonToXY(
					coordActualesGPS.getLatitude()+shiftLat, coordActualesGPS.getLongitude()+shiftLon ,xyGps);
			// Radius in pixels is dips times accuracy over metres per pixel. For example, 1.5 × 20
			// m / 2 m gives 15 px.
			precisionView.setPrecision(aplicacion.dips*coordActualesGPS.getAccuracy()/ (float) metrosPixel, xyGps[0], xyGps[1]);

		}
	}

	/**
	 * Establece la brujula
	 * @param nuevoAzimut angulo de brujula
	 * @param force actualizar aunque el cambio sea pequenno
	 */
	private void callBackCompass(float nuevoAzimut, boolean force) {

		// Changes under 1.7 degrees are ignored unless forced, so sensor jitter does not redraw
		// the map on every reading. Callers pass force=true to reapply the stored azimut after a
		// mode change.
		if (force || !(Math.abs(nuevoAzimut-this.azimut)<1.7)){

			// The azimut is stored truncated to whole degrees, and the next 1.7 degree test
			// compares against that truncated value.
			this.azimut = (int)nuevoAzimut;
			setHeading();
			if (rotarMapaConBrujula){
				mosaicViewMapa.setAngulo(derivaPlano +this.azimut);
				if (rotarCursor){
					centroView.setDireccion((float)nuevoAzimut-(coordActualesGPS!=null?coordActualesGPS.getBearing():0));
				}
				if (viewCursor){
					brujulaView2.setDireccion(0);
				}
			} else if (rotarMapaDireccionArriba) {
				if (viewCursor){
					brujulaView2.setDireccion(
							(coordActualesGPS!=null?coordActualesGPS.getBearing():0)
							+-nuevoAzimut);
				}
			} else {
				if (viewCursor){
					brujulaView2.setDireccion(-derivaPlano - nuevoAzimut );
				}
			}
			if (viewCursor){
				brujulaView2.invalidate();
			}
			if (muestraBrujula || rotarMapaConBrujula){
				brujulaView.setDireccion(nuevoAzimut);
				brujulaView.invalidate();
			}
			actualizaDashboard(64);
		}
	}

	/**
	 * actualiza la vista tras cambiar el centro del mapa; si hace falta
	 * carga otro mapa.
	 */
	private void callBackMovimiento() {

		// In geocaching or waypoint navigation the route must have a cache set, and mapaActual
		// must be non-null here.
		setCoordenadasObs();
		// en geocaching o navegacion a wpt se actualiza la linea hasta el destino
		if (geocaching || wptNavigation){
			PuntoInteresMapa p = rutaActual.getCache();
			lineToNextWpt.setLastPosition(p.x, p.y);
			lineToNextWpt.setFirstPosition(xReal, yReal);
		}

		if (!gpsScrolling){
			lineToPositionView.setLastPosition(xReal, yReal);
		}

		// With autoLoadMapAlways, every move looks for the best offline map at the centre and
		// loads its last layer when that map differs from the current one.
		if (!mapaActual.online && aplicacion.autoLoadMapAlways) {

			MapaRaiz mmc = aplicacion.mapasOffManager.mapaAquiMejor(coordCentroMapa.getLongitude(),coordCentroMapa.getLatitude());
			if (mmc!=null && mmc!=mapaActual) {
				cargaMapa(mmc,mmc.capasMapa.length-1, true, coordCentroMapa, null);
			} else {
				mosaicViewMapa.irXY(xReal,yReal);
			}
		} else if (!mapaActual.online && aplicacion.autoLoadMap &&
				(
						xReal<0 ||
						yReal<0 ||
						xReal>mapaActual.capasMapa[indiceCapaMapaActual].anchoPuntosCalibracion ||
						yReal>mapaActual.capasMapa[indiceCapaMapaActual].altoPuntosCalibracion
				)) {
			cargaMapaDistintoActual();
		} else {
			mosaicViewMapa.irXY(xReal,yReal);
		}

	}


	private void modoSoloBrujula() {
		muestraBrujula = true;
		activaSensorBrujula();
		// Forces a redraw with the stored azimut even though it has not changed.
		callBackCompass(azimut, true);
		resetStatusBar();
		if (aplicacion.viewCursor){
			viewCursor = true;
			brujulaView2.setVisibility(View.VISIBLE);
		}
		mueveVista(aplicacion.mueveCursor);
	}

	private void modoNorteUp() {
		rotarMapaNorteArriba = true;
		mosaicViewMapa.setRotacion(true);
		mosaicViewMapa.setAngulo(derivaPlano);
		centroView.setDireccion(0);
	}

	private void desactivaModoNorteArriba() {
		rotarMapaNorteArriba = false;
		resetRotacionesCentroMapa();
	}


	private void desactivaModoSoloBrujula() {
		muestraBrujula = false;
		// The sensor stays registered while map rotation by compass still needs it.
		if (!rotarMapaConBrujula){
			this.azimut = 0;
			desactivaSensorBrujula();
			resetStatusBar();
			viewCursor = false;
			brujulaView2.setVisibility(View.GONE);
		}
	}

	/**
	 * Activa la rotacion del mapa con la brujula
	 */
	private void modoRotarMapaConBrujula() {
		rotarMapaConBrujula = true;
		activaSensorBrujula();
		mosaicViewMapa.setRotacion(true);
		resetStatusBar();
		if (aplicacion.viewCursor){
			viewCursor = true;
			brujulaView2.setVisibility(View.VISIBLE);
		}
		mueveVista(aplicacion.mueveCursor);
		// Forced after rotation is enabled so the map is turned immediately rather than at the
		// next large change.
		callBackCompass(azimut, true);
	}

	/**
	 * Desactiva todas las cosas del rotar con brujula
	 */
	private void desactivaModoRotarMapaConBrujula() {
		rotarMapaConBrujula = false;
		// The sensor stays registered while compass-only mode still needs it.
		if (!muestraBrujula){
			this.azimut = 0;
			desactivaSensorBrujula();
			viewCursor = false;
			brujulaView2.setVisibility(View.GONE);
		}
		resetStatusBar();
		resetRotacionesCentroMapa();
	}

	/**
	 * Desactiva todas las rotaciones
	 */
	private void resetRotacionesCentroMapa() {
		mosaicViewMapa.setAngulo(0);
		mosaicViewMapa.setRotacion(false);
		centroView.setDireccion(0);
		brujulaView2.setDireccion(0);
		centroView.invalidate();
		brujulaView2.invalidate();
	}

	private void modoRotarSoloFlecha(int modo) {
		rotarCursor = true;
		// The initial arrow direction is set only when a fix exists; otherwise it waits for the
		// next GPS callback.
		if (coordActualesGPS != null){
			centroView.setDireccion(-derivaPlano - coordActualesGPS.getBearing());
		}
		centroView.setCompassMode(modo);
		mueveCursor(aplicacion.mueveCursor);
		centroView.invalidate();
	}

	/**
	 * deja de girar el cursor central
	 */
	private void desactivaModoRotarSoloFlecha() {
		rotarCursor = false;
		centroView.setDireccion(0);
	}

	/**
	 * gira el mapa con el track
	 */
	private void modoRotarMapaDireccionArriba() {
		rotarMapaDireccionArriba = true;
		mosaicViewMapa.setRotacion(true);
		mosaicViewMapa.setAngulo(derivaPlano + trackActual.rumbo);
		centroView.setDireccion(0);
	}

	/**
	 * desactiva la rotacion movil del mapa con el track
	 */
	private void desactivaModoRotarMapaDireccionArriba() {
		rotarMapaDireccionArriba = false;
		resetRotacionesCentroMapa();
	}

	/**
	 * activa o desactiva el dibujo de la precision
	 * @param pinta dibujar la precision
	 */
	private void dibujaPrecision(boolean pinta){
		if (pinta) {
			precisionView.setPintate(true);
			callBackPrecision();
		} else {
			precisionView.setPrecision(0, 0, 0);
			precisionView.setPintate(false);
		}
		mosaicViewMapa.invalidate();
	}

	/**
	 * Activa el modo geocaching hacia el punto indicado, terminando
	 * antes el routing o la navegacion que hubiera activos
	 * @param mp punto del cache
	 */
	private void activaGeocaching(PuntoInteresMapa mp){
		// Any routing, waypoint navigation or geocaching already active is ended before the new
		// cache is set.
		if (routing) {
			gestionaRouting(2);
		} else if (wptNavigation) {
			gestionaRouting(3);
		} else if (geocaching) {
			gestionaRouting(33);
		}
		rutaActual.setCache(mp);
		rutaActual.posicionActual(coordCentroMapa,0,0,0);
		// The route is positioned at the map centre before tracking toward the cache starts.
		rutaActual.startTracking(3,trackActual);
		
		gestionaRouting(33);
	}

	/**
	 * mandamos desactivar el geocaching y se vuelve al track, solo
	 */
	private void desactivaGeocaching(){
		rutaActual.startTracking(0,trackActual);
		gestionaRouting(33);
	}

	/**
	 * centra el mapa en las coordenadas dadas y actualiza la vista
	 * @param latOrigen latitud
	 * @param lonOrigen longitud
	 */
	private void irLatLon(double latOrigen, double lonOrigen){
		// While quietoparao is set, nothing moves the map centre.
		if (!quietoparao){
			setXY(latOrigen, lonOrigen);
			callBackMovimiento();
		}

	}

	/**
	 * Stored coordinates stay unshifted. The shift is added only for projection, and
	 * setXY(int,int) subtracts it back. For example, lat 40.0 with shiftLat 0.001 is projected as
	 * 40.001.
	 */
	private void setXY(double latOrigen, double lonOrigen) {
		coordCentroMapa.setLatitude(latOrigen);
		coordCentroMapa.setLongitude(lonOrigen);
		int [] coord = new int[2];
		mapaActual.capasMapa[indiceCapaMapaActual].traductor.LatLonToXY(shiftLat+latOrigen,shiftLon+lonOrigen,coord);
		xReal = coord[0];
		yReal = coord[1];

	}

	private void setXY(int x, int y) {
		xReal = x;
		yReal = y;
		double [] coord = new double[2];
		mapaActual.capasMapa[indiceCapaMapaActual].traductor.XYToLatLon(xReal,yReal,coord);
		coordCentroMapa.setLatitude(coord[0]-shiftLat);
		coordCentroMapa.setLongitude(coord[1]-shiftLon);

	}

	/**
	 * Unlike irLatLon, this checks mapaActual itself.
	 */
	private  void irXY(int x, int y) {
		if (!quietoparao){
			if (mapaActual != null){
				setXY(x, y);
				callBackMovimiento();
			}
		}
	}


	/**
	 * mueve la vista al primer punto de la ruta o, si no tiene puntos,
	 * a su primer waypoint
	 */
	private void vetePrimerPuntoRuta(){
		// The first track point is preferred, then the first waypoint; with neither, the view
		// stays where it is.
		if (rutaActual.getTrack() != null && mapaActual != null){
			PuntoTrack mpt = rutaActual.getTrack().primerPunto();
			if (mpt!=null){
				irLatLon(mpt.lat, mpt.lon);
			} else {
				PuntoInteresMapa poi = rutaActual.getTrack().primerWpt();
				if (poi!=null){
					irLatLon(poi.lat, poi.lon);
				}
			}
		}
	}

	/**
	 * centra el mapa en un waypoint de la ruta
	 * @param wpt indice del waypoint en la ruta
	 */
	private void veteWpt(int wpt){
		// Only the upper bound is checked, so wpt must not be negative.
		if (rutaActual.getTrack().wayPoints.size()>wpt && mapaActual != null){
			PuntoInteresMapa poi = rutaActual.getTrack().wayPoints.get(wpt);
			irLatLon(poi.lat, poi.lon);
		}
	}


	@Override
	public void notifica(float rumbo, float pitch, float roll) {
		callBackCompass(rumbo, false);
	}

	/**
	 * Registra esta actividad como escucha de la brujula
	 */
	private void activaSensorBrujula() {
		mySensorManager = MySensorManager.getMySensorManager();
		// Set before registering the listener so the first readings already account for screen
		// rotation.
		mySensorManager.setAnguloRotacionPantalla(anguloRotacionPantalla);
		mySensorManager.addListener(this);
		placeDashboard();
	}

	private void desactivaSensorBrujula() {
		if (mySensorManager!=null){
			mySensorManager.removeListener(this);
		}
		// Nulled so a later call does not remove the listener from a stale manager.
		mySensorManager = null;
		placeDashboard();
	}

}
