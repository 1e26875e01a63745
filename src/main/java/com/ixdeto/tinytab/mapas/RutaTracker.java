package com.ixdeto.tinytab.mapas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.location.Location;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.actividades.AppStatus;
import com.ixdeto.tinytab.geoloc.Translator;
import com.ixdeto.tinytab.mapas.Track.TrackSeg;
import com.ixdeto.tinytab.mapas.interfaces.CallMeLocation;
import com.ixdeto.tinytab.mapas.interfaces.Trazable;
import com.ixdeto.tinytab.misviews.interfaces.Observable;
import com.ixdeto.tinytab.misviews.interfaces.Pintable;
import com.ixdeto.tinytab.utilidades.GpxReaderSAX;
import com.ixdeto.tinytab.utilidades.KmlReaderDOM;
import com.ixdeto.tinytab.utilidades.LocReaderDOM;
import com.ixdeto.tinytab.utilidades.PrefManager;
import com.ixdeto.tinytab.utilidades.SoundPlayer;
import com.ixdeto.tinytab.utilidades.StringUtilities;
import com.ixdeto.tinytab.utilidades.TTSService;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class RutaTracker implements Pintable, Trazable, Observable, TrackLogger.OnTTSTimeListener {

	// filtro de rutas
	private static FilenameFilter filter = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			String lowercase = name.toLowerCase();
			return lowercase.endsWith("gpx") || lowercase.endsWith("kml") || lowercase.endsWith("loc");
		}
	};
	
	// filtro de rutas
	private static FilenameFilter filterGPX = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			String lowercase = name.toLowerCase();
			return lowercase.endsWith("gpx");
		}
	};
	
	// instancia única del singleton
	private static RutaTracker sharedInstance;

	// track cargado o grabado
	private Track track = new Track();

	// indica si la ruta está cargada
	private boolean cargada;

	// path con el trazado de la ruta
	private Path routePath;

	// pintura para las letras de los indicadores
	private Paint letterPaint = new Paint();

	// pintura para las lineas de ruta
	private Paint routePaint = new Paint();

	// indica si la ruta está pintada o no
	private boolean pintate;

	// nivel de zoom
	private float zoom = 1;

	// indica si navega de waypoint en waypoint
	private boolean wptNav;

	// indica si navega hacia una cache
	private boolean geocaching;

	// cache de waypoint para navegar
	private PuntoInteresMapa cache;

	// iconos para dibujar flecha y centro de wpt
	private Bitmap flecha, soloPunto;

	// para centrar la imagen del gacet en el punto
	private int xMarker, yMarker, xSMarker, ySMarker, xyMarker, xFMarker;
	// identificadores para poder evitar repetir alarma si el mismo poi continua siendo el destino
	private long wptAlarmaId = -1;
	// contador de avisos
	private int wptAlarmCont;

	// índice de waypoint de navegación exclusivo para rutas
	private int currWptNavIndex;

	// calcula los datos que ve cuando sigue un track
	private boolean tracking;
	// logger que avisa de cada nueva posición
	private TrackLogger trackLogger;
	// estas son para dibujar la flecha de dirección sobre la ruta
	private int xFlecha = -1000000, yFlecha = -1000000, aFlecha;

	/**
	 * Shifts in degrees added to every latitude and longitude before converting to screen
	 * coordinates.
	 */
	private double shiftLat;
	private double shiftLon;

	public PuntoInteresMapa getCache() {
		return cache;
	}

	public void setShifts(double shiftLat, double shiftLon) {
		this.shiftLat = shiftLat;
		this.shiftLon = shiftLon;
	}

	/**
	 * Devuelve la instancia del singleton
	 * 
	 * @return
	 */
	public static RutaTracker getRutaTracker() {
		// Created on first use. The constructor reads resources through AppStatus.getInstance().
		if (sharedInstance == null)
			sharedInstance = new RutaTracker();
		return sharedInstance;
	}

	// objeto traductor de lat/lon a XY de la pantalla
	private Translator traductor;

	private AppStatus status;

	private RutaTracker() {
		// visto que nunca ha sido pintada
		pintate = false;

		// referencia al estado de la aplicación
		status = AppStatus.getInstance();

		// Icon anchor offsets are given in dp and converted to device pixels. At density 2,
		// xMarker is 32 and yMarker is 80.
		float dips = status.getResources().getDisplayMetrics().density;

		// crea los objetos de pintado
		routePaint.setAntiAlias(true);
		routePaint.setStyle(Paint.Style.STROKE);
		letterPaint.setAntiAlias(true);
		letterPaint.setTypeface(Typeface.DEFAULT_BOLD);

		// desplazamientos para centrar los iconos
		xMarker = (int) (16 * dips);
		yMarker = (int) (40 * dips);
		xSMarker = (int) (16 * dips);
		ySMarker = (int) (24 * dips);
		xyMarker = (int) (6 * dips);
		xFMarker = (int) (11 * dips);
		// icono de la ruta de punto por waypoint
		soloPunto = BitmapFactory.decodeResource(status.getResources(), R.drawable.puntob);
		// icono de la flecha de dirección
		flecha = BitmapFactory.decodeResource(status.getResources(), R.drawable.arrow_090);

		resetPreferences();
	}

	/**
	 * Resetea los colores y grosores de lineas de la ruta
	 */
	public void resetPreferences() {
		routePaint.setColor(status.routeColor);
		routePaint.setStrokeWidth(status.grosorRoute / zoom);

		letterPaint.setColor(status.letterColor);
		letterPaint.setTextSize(status.lettersize);

		if (status.tts && !tracking && !geocaching) {
		}
	}

	/**
	 * Devuelve la ruta actual
	 * 
	 * @return
	 */
	public Track getTrack() {
		return track;
	}

	/**
	 * Busca un punto de interés cercano al TAP del usuario
	 * 
	 * @param x
	 * @param y
	 * @return
	 */
	public PuntoInteresMapa tap(int x, int y, float zoom) {
		// Hit testing is delegated to the track at the given zoom.
		return track.tap(x, y, zoom);
	}

	/**
	 * Carga una ruta en el plotter, elimina a la anterior
	 * 
	 * @param Track
	 *            ruta
	 */
	public void setTrack(Track track) {
		// asigna la ruta y fija que está cargada
		this.track = track;
		if (track != null) {
			cargada = true;
			// recalcula el automata
			inicializada = false;
			// inicializada was cleared so the distance table is rebuilt for this track on the next
			// start.
			setNombreObs();
			actualizaPosicionamiento();
		} else {
			this.track = new Track();
			if (cache == null)
				cargada = false;
		}
	}

	/**
	 * Carga la cache en el plotter
	 * 
	 * @param cache
	 *            La cache a cargar
	 */
	public void setCache(PuntoInteresMapa cache) {
		// asigna la ruta y fija que está cargada
		this.cache = cache;
		if (cache != null) {
			cargada = true;
			actualizaPosicionamiento();
			setWptName();
		} else if (track == null)
			cargada = false;

	}

	/**
	 * Recalcula los x e y de los wpt una vez se sabe el traductor de coordenadas
	 * 
	 * @param traductor
	 */
	public void setTraductor(Translator traductor) {
		// deshabilita el pintado
		boolean temp = pintate;
		// Painting is switched off while the path and waypoint screen positions are recomputed,
		// then restored to its previous state.
		pintate = false;

		this.traductor = traductor;
		if (cargada)
			actualizaPosicionamiento();

		// restablece el estado del pintado
		pintate = temp;
	}

	/**
	 * Asigna el nuevo nivel de zoom
	 * 
	 * @param z
	 */
	@Override
	public void setNivelZoom(float z) {
		zoom = z;
		// The canvas is scaled by zoom when drawing, so the width is divided by it to keep the
		// line on screen at grosorRoute. For example, 6 at zoom 2 becomes 3.
		routePaint.setStrokeWidth(status.grosorRoute / zoom);
	}

	// distancia en metros hasta el final
	private double distanciaHastaFinal;

	@Override
	/**
	 * Devuelve la distancia hasta la meta
	 */
	public double distanciaMeta() {
		return distanciaHastaFinal;
	}

	// tiempo estimado de llegada en seg que le resta al tiempo actual
	private long tiempoEstimadoLlegada;

	@Override
	/**
	 * Devuelve el tiempo estimado de llegada que le resta al tiempo actual
	 */
	public long ete() {
		return tiempoEstimadoLlegada;
	}

	// rumbo desde la posición real al siguiente wpt
	private int rumboDestino;

	@Override
	/**
	 * Devuelve el rumbo hacia el destino
	 */
	public float rumbo() {
		return rumboDestino;
	}

	/**
	 * Activa el sistema de alarma para cuando se aleje de la ruta
	 */
	public void setAvisadorAlejamiento(double distanciaAlarmaAlejamiento, double distanciaAlarmaAlejamientoStop) {
		this.avisadorAlejamiento = true;
		this.distanciaAlarmaAlejamiento = distanciaAlarmaAlejamiento;
		// The upper limit is stored as an absolute distance. With 50 and 500 the warning fires
		// only between 50 m and 550 m from the route.
		this.distanciaAlarmaAlejamientoStop = this.distanciaAlarmaAlejamiento + distanciaAlarmaAlejamientoStop;
	}

	/**
	 * Desactiva el sistema de alarma para cuando se aleje de la ruta
	 */
	public void resetAvisadorAlejamiento() {
		this.avisadorAlejamiento = false;
	}

	/**
	 * Activa el sistema de alarma para cuando se llegue a un wpt
	 */
	public void setAvisadorWpt(double distanciaAlarmaWpt) {
		avisadorWpt = true;
		this.distanciaAlarmaWpt = distanciaAlarmaWpt;
	}

	/**
	 * Desactiva el sistema de alarma para cuando se llegue a un wpt
	 */
	public void resetAvisadorWpt() {
		avisadorWpt = false;
	}

	// indica si está activado el sistema de alarma para cuando se aleje de la
	// ruta
	private boolean avisadorAlejamiento;
	// distancia máxima antes de dar el aviso
	private double distanciaAlarmaAlejamiento;
	// distancia máxima para salir del automata
	private double distanciaAlarmaAlejamientoStop;
	
	// indica si está activado el sistema de aviso para cuando alcanza el siguiente wpt
	private boolean avisadorWpt;
	// distancia máxima antes de dar el aviso
	private double distanciaAlarmaWpt;

	// para no repetir el aviso continuamente quiero que transcurra al menos
	// un periodo de tiempo
	private long lastWarning;
	

	/**
	 * Indica si la ruta está inicializada
	 */
	private boolean inicializada;

	// tabla con la distancia a final de cada punto del segmento
	private int distanciaMeta[];

	/**
	 * Invierte la ruta que se sigue
	 */
	public void reverseRuta() {
		// Reverses the points inside each segment and the waypoint list in place. The order of the
		// segments is left as it is. The distance table depends on point order, so it is rebuilt
		// if it already existed.
		if (track != null) {
			PuntoTrack mpt;
			int cont, j;
			PuntoInteresMapa temp;

			// recorre todos los segmentos
			for (TrackSeg mpts : track.segmentos) {
				cont = mpts.trackPoints.size() - 1;
				// Lists with fewer than two points are left untouched. For 4 points, 0 is swapped
				// with 3 and 1 with 2.
				if (cont > 0) {
					j = cont / 2;
					for (int i = 0; i <= j; i++) {
						mpt = mpts.trackPoints.get(i);
						mpts.trackPoints.set(i, mpts.trackPoints.get(cont));
						mpts.trackPoints.set(cont, mpt);
						cont--;
					}
				}
			}

			// intercambia ahora los waypoint
			cont = track.wayPoints.size() - 1;
			if (cont > 0) {
				j = cont / 2;
				for (int i = 0; i <= j; i++) {
					temp = track.wayPoints.get(i);
					track.wayPoints.set(i, track.wayPoints.get(cont));
					track.wayPoints.set(cont, temp);
					cont--;
				}
			}

			// si está inicializada, la reinicializa
			if (inicializada)
				inicializa();
		}
	}

	/**
	 * Seconds behind (positive) or ahead (negative) of the reference track, and the percentage of
	 * the route covered.
	 */
	private long desfase;
	private double percentRuta;

	/**
	 * Runs on every fix. Only one mode is evaluated, in the order route following, waypoint
	 * navigation, geocaching. It refreshes the numeric results that the set*Obs formatters read
	 * afterwards.
	 */
	@Override
	/**
	 * comprueba el punto mas cercano 
	 */
	public void posicionActual(Location posicionActual, double velMedia, long tiempo, double distRecorrida) {
		// este pelon es para guardar la info del punto más cercano
		PuntoTrack mpt = null;
		PuntoTrack pt;
		// temp es para el resultado
		float[] res = new float[1];
		double distancia = Double.MAX_VALUE;
		int seg = 0;
		int pun = 0;
		long temptemp = 0;
		TrackSeg mpts;
		TrackSeg trkseg = null;

		// obtiene el tiempo
		long tt = System.currentTimeMillis();

		// si está siguiendo la ruta
		if (tracking && inicializada) {

			// recorre todos los segmentos
			int cont1 = track.segmentos.size(), cont, jmp;
			for (int j = 0; j < cont1; j++) {
				mpts = track.segmentos.get(j);
				cont = mpts.trackPoints.size();
				// Caps the nearest-point search at roughly 500 to 999 samples per segment. With
				// 1200 points jmp is 2 and only even indices are tested, so pun is always a
				// multiple of jmp.
				jmp = (cont > 500) ? cont / 500 : 1;
				for (int i = 0; i < cont; i += jmp) {
					pt = mpts.trackPoints.get(i);
					Location.distanceBetween(posicionActual.getLatitude(), posicionActual.getLongitude(), pt.lat, pt.lon, res);
					if (res[0] < distancia) {
						distancia = res[0];
						mpt = pt;
						seg = j;
						pun = i;
						temptemp = mpts.trackPoints.get(0).time;
						trkseg = mpts;
					}
				}
			}

			// si ha encontrado un punto cercano
			if (mpt != null) {

				// calcula la distancia hasta el final de la ruta
				distanciaHastaFinal = distanciaMeta[primerPuntoSegmento[seg] + pun] + distancia;

				// calcula el % recorrido de la ruta
				if (distanciaMeta[0] < distanciaHastaFinal)
					percentRuta = 0;
				else
					percentRuta = (distanciaMeta[0] - distanciaHastaFinal) * 100 / distanciaMeta[0];

				// diferencial en seg
				desfase = (tiempo - mpt.time + temptemp) / 1000;

				// actualiza % y diferencia de tiempo
				setPercent();
				// The values computed just above work like this. The remaining distance is the
				// table value at the nearest point plus the straight distance to it. The
				// percentage is 0 while that is longer than the whole route. desfase is the
				// elapsed time minus the reference time of the nearest point, measured from its
				// segment's first point. For example, 600000 ms elapsed against a point recorded
				// 540000 ms into its segment gives 60 s.
				setDifftime();

				// si la velocidad media es positiva
				if (velMedia > 0)
					tiempoEstimadoLlegada = (long) (distanciaHastaFinal / velMedia);
				else
					tiempoEstimadoLlegada = 0;

				// si está activo el avisador de alejamiento y está más lejos del
				// umbral definido
				// sólo da el aviso cada 10 segundos
				if (avisadorAlejamiento && (tt - lastWarning) > 10000 && distanciaAlarmaAlejamiento < distancia) {
					// anterior y siguiente
					Location ll = new Location("");
					Location ll2 = new Location(ll);
					ll2.setLatitude(mpt.lat);
					ll2.setLongitude(mpt.lon);
					double angulo;

					// si el mpt seleccionado no es el primero del segmento
					if (pun > 0) {
						pt = track.segmentos.get(seg).trackPoints.get(pun - 1);
						ll.setLatitude(pt.lat);
						ll.setLongitude(pt.lon);
						// calcula el angulo formado por la posición actual y el
						// mpt anterior al mpt mas cercano
						angulo = Math.abs(ll2.bearingTo(ll) - ll2.bearingTo(posicionActual));
						// corrige a valores entre 0 y 180 grados
						if (angulo > 180)
							angulo = 360 - angulo;
						// cálculo de la altura del triangulo formado por los tres
						// mpt
						if (angulo < 90) {
							// Only when the angle at the nearest point is under 90 degrees does
							// the position lie over that neighbouring stretch. There the
							// perpendicular distance replaces the point-to-point distance, which
							// avoids false warnings between widely spaced points.
							double temp2 = ll2.distanceTo(ll);
							double temp3 = ll.distanceTo(posicionActual);
							distancia = altura(temp2, temp3, distancia);
						}
					}
					// si el mpt seleccionado no es el último del segmento
					if (track.segmentos.get(seg).trackPoints.size() - 1 > pun) {
						pt = track.segmentos.get(seg).trackPoints.get(pun + 1);
						ll.setLatitude(pt.lat);
						ll.setLongitude(pt.lon);
						// calcula el angulo formado por la posición actual y el
						// mpt siguiente al mpt mas cercano
						angulo = Math.abs(ll2.bearingTo(ll) - ll2.bearingTo(posicionActual));
						// corrige a valores entre 0 y 180 grados
						if (angulo > 180)
							angulo = 360 - angulo;
						// cálculo de la altura del triangulo formado por los tres
						// mpt
						if (angulo < 90) {
							double temp2 = ll2.distanceTo(ll);
							double temp3 = ll.distanceTo(posicionActual);
							distancia = altura(temp2, temp3, distancia);
						}
					}

					// si el alejamiento es mayor al umbral dara el aviso
					if (distanciaAlarmaAlejamiento < distancia && distanciaAlarmaAlejamientoStop > distancia) {
						// The off-route and waypoint warnings share lastWarning, so together they
						// sound at most once every 10 seconds.
						lastWarning = tt;

						Toast.makeText(status, status.getString(R.string.out_ruta), Toast.LENGTH_SHORT).show();
						SoundPlayer.vibra();
						SoundPlayer.playAlarm(PrefManager.getAlarma("app_ringtone_far"));
					}
				}

				// búsqueda del punto más cercano a 60 pixeles del mpt más cercano
				int[] res2 = new int[2];
				int[] res3 = new int[2];
				traductor.LatLonToXY(mpt.lat + shiftLat, mpt.lon + shiftLon, res2);
				cont = trkseg.trackPoints.size();
				PuntoTrack mpt2 = null;

				// 30, altamente improbable que leidos consecutivos tengan mas de
				// 60px de diff
				for (int k = 1; (k + pun < cont) && k < 30; k++) {
					// Looks up to 29 points ahead of the nearest one for the first that is more
					// than 60 screen pixels away, and uses it as the arrow's target. If none is
					// that far, the last one checked is used. When the nearest point is the last
					// of its segment nothing is checked and the arrow keeps its previous place.
					mpt2 = trkseg.trackPoints.get(k + pun);
					traductor.LatLonToXY(mpt2.lat + shiftLat, mpt2.lon + shiftLon, res3);
					int xDif = res2[0] - res3[0];
					int yDif = res2[1] - res3[1];
					if (Math.sqrt(xDif * xDif + yDif * yDif) > 60)
						break;
				}

				// coloca la flecha que apunta al punto más cercano
				if (mpt2 != null) {
					res = new float[2];
					Location.distanceBetween(mpt.lat, mpt.lon, mpt2.lat, mpt2.lon, res);
					// Initial bearing from the nearest point towards the look-ahead point, in
					// degrees. It is the rotation applied to the arrow bitmap.
					aFlecha = (int) res[1];
					xFlecha = res3[0];
					yFlecha = res3[1];
				}
			} else
				distanciaHastaFinal = 0;

			// si las alarmas de wpt están activas y está en ventana de aviso
			if (avisadorWpt && (tt - lastWarning) > 10000) {
				for (PuntoInteresMapa poi : track.wayPoints) {
					Location.distanceBetween(posicionActual.getLatitude(), posicionActual.getLongitude(), poi.lat, poi.lon, res);
					// Only the first waypoint in list order that is inside the alarm radius is
					// announced on each fix.
					if (res[0] < distanciaAlarmaWpt) {
						wptAlarm(tt, poi);
						break;
					}
				}
			}
		} else if (wptNav) {
			float[] res2 = new float[2];
			res2[0] = 0;
			res2[1] = 0;

			int cont = track.wayPoints.size();
			if (currWptNavIndex < cont) {
				Location.distanceBetween(posicionActual.getLatitude(), posicionActual.getLongitude(), cache.lat, cache.lon, res2);
				// Arrival uses the radius from AppStatus. The target moves on to the next waypoint
				// even when waypoint alarms are off. On the last waypoint it stays put.
				if (res2[0] < status.distanciaAlarmaWpt) {
					if (avisadorWpt && (tt - lastWarning) > 10000) {
						wptAlarm(tt, cache);
					}
					// si no ha llegado al último avance al siguiente punto
					if (currWptNavIndex + 1 < cont) {
						currWptNavIndex++;
						cache = track.wayPoints.get(currWptNavIndex);
						setWptName();
						resetDistanciaFinalWptNav();
						Location.distanceBetween(posicionActual.getLatitude(), posicionActual.getLongitude(), cache.lat, cache.lon, res2);
					}
				}
			}
			// If the index is already past the list, res2 stays at zero and both distance and
			// bearing read 0.
			distanciaHastaFinal = res2[0];
			// si la velocidad media es positiva
			if (velMedia > 0) {
				// When velMedia is not positive the previous estimates are kept rather than
				// cleared.
				tiempoEstimadoLlegada = (long) (distanciaHastaFinal / velMedia);
				tiempoEstimadoLlegadaFinalWptNav = (long) ((distanciaHastaFinal + distanciaHastaFinalWptNav) / velMedia);
			}
			rumboDestino = (int) res2[1];
			// Velocity made good is speed times the cosine of the angle between heading and
			// bearing to the target. At 10 m/s heading 30 degrees towards a target at 90 degrees
			// this gives 5 m/s.
			setVmg(posicionActual.getSpeed() * Math.cos(Math.toRadians(posicionActual.getBearing() - res2[1])));
		} else if (geocaching) {
			float[] res2 = new float[2];
			res2[0] = 0;
			res2[1] = 0;

			Location.distanceBetween(posicionActual.getLatitude(), posicionActual.getLongitude(), cache.lat, cache.lon, res2);

			if (avisadorWpt && res2[0] < status.distanciaAlarmaWpt && (tt - lastWarning) > 10000) {
				wptAlarm(tt, cache);
			}
			distanciaHastaFinal = res2[0];
			// si la velocidad media es positiva
			if (velMedia > 0)
				tiempoEstimadoLlegada = (long) (distanciaHastaFinal / velMedia);
			rumboDestino = (int) res2[1];
		}
	}

	private void wptAlarm(long tt, PuntoInteresMapa poi) {
		// The same waypoint sounds at most four times in a row. A different waypoint resets the
		// count.
		if ((poi.id != wptAlarmaId) || (wptAlarmCont < 4)) {
			if (poi.id != wptAlarmaId) {
				wptAlarmaId = poi.id;
				wptAlarmCont = 0;
			}
			lastWarning = tt;
			wptAlarmCont++;
			SoundPlayer.vibra();
			SoundPlayer.alarmaWpt(poi, status.activaSonidoWpts);
		}
	}

	public void nextPoiNav() {
		int cont = track.wayPoints.size();
		if (currWptNavIndex < (cont - 1)) {
			currWptNavIndex++;
			cache = track.wayPoints.get(currWptNavIndex);
			setWptName();
			resetDistanciaFinalWptNav();
		}
	}

	public void prevPoiNav() {
		if (currWptNavIndex > 0) {
			currWptNavIndex--;
			cache = track.wayPoints.get(currWptNavIndex);
			setWptName();
			resetDistanciaFinalWptNav();
		}
	}

	public void resetPoiNav() {
		currWptNavIndex = 0;
		if (track.wayPoints.size() > 0) {
			cache = track.wayPoints.get(currWptNavIndex);
			setWptName();
			resetDistanciaFinalWptNav();
		}
	}

	/**
	 * Modes: 1 follows the loaded track, 0 stops and clears every result, 2 navigates waypoint by
	 * waypoint, 3 goes to the loaded cache. Mode 0 needs tl to be the logger passed when the mode
	 * was started.
	 */
	public void startTracking(int empiezaTracking, TrackLogger tl) {
		if (empiezaTracking == 1) {
			if (track != null) {
				tracking = true;
				if (!inicializada)
					inicializa();
				trackLogger = tl;
				tl.anyadeCallMe(callMe);
			}
		} else if (empiezaTracking == 0) {
			tracking = false;
			wptNav = false;
			geocaching = false;
			distanciaHastaFinal = 0;
			tiempoEstimadoLlegada = 0;
			rumboDestino = 0;
			desfase = 0;
			percentRuta = 0;
			// Puts the direction arrow far outside any visible area until a new position places
			// it.
			xFlecha = -1000000;
			yFlecha = -1000000;
			// The flags are already false, so each setter writes its default placeholder.
			setDistMetaObs();
			setEteObs();
			setEtaObs();
			setRumboObs();
			setVmg(0);
			setDifftime();
			setPercent();
			resetPoiNav();
			tl.borraCallMe(callMe);
			trackLogger = null;
		} else if (empiezaTracking == 2) {
			if (track != null) {
				wptNav = true;
				if (!inicializada)
					inicializa();
				// Mode 2 needs the track to have at least one waypoint.
				cache = track.wayPoints.get(0);
				resetDistanciaFinalWptNav();
				setWptName();
				trackLogger = tl;
				tl.anyadeCallMe(callMe);
			}
		} else if (empiezaTracking == 3) {
			if (cache != null) {
				geocaching = true;
				trackLogger = tl;
				tl.anyadeCallMe(callMe);
			}
		}

		// Distance and ETE are spoken with the logger's readout (every tts_dist) while a mode runs.
		if (empiezaTracking > 0 && status.tts)
			tl.addOnTTSListener(sharedInstance);
		else
			tl.removeOnTTSListener(sharedInstance);
	}

	// este método se le pasa la posición actual del usuario
	private CallMeLocation callMe = new CallMeLocation() {
		@Override
		public void callMe(Location posicionActual) {
			if (trackLogger != null) {
				if (wptNav || tracking || geocaching) {
					double vmed = 0;
					long elapsed = 0;
					float dist = 0;
					// While logging, the recorded average speed and elapsed time are used.
					// Otherwise the instantaneous GPS speed is used with elapsed 0.
					if (trackLogger.isLogging()) {
						vmed = trackLogger.track.trkActual.avgSpeedPromed;
						elapsed = trackLogger.track.trkActual.timeElapse;
						dist = trackLogger.track.trkActual.distance;
					} else
						vmed = posicionActual.getSpeed();

					// This must run before the setters below, which only format the values it
					// computes.
					posicionActual(posicionActual, vmed, elapsed, dist);

					setDistMetaObs();
					setRumboObs();
					setEteObs();
					setEtaObs();
					if (wptNav) {
						setEtaWptsObs();
						setEteWptsObs();
						setDistMetaWptsObs();
					}
				}
			}
		}
	};

	// lista ordenada con el punto de inicio de cada segmento
	private int[] primerPuntoSegmento;

	/**
	 * Hace la inicialización de los distintos puntos en base al tracklog recibido
	 */
	private void inicializa() {

		float[] res = new float[1];
		// primero recorre todos los segmentos del tracklog
		// y asigna la distancia hasta el final a cada punto
		// cuenta el número de puntos del tracklog y crea un array con los distintos
		// segmentos de cada punto
		int distanciaAcumulada = 0, cont3 = 0, temp1 = 0;
		primerPuntoSegmento = new int[track.segmentos.size()];
		if (primerPuntoSegmento.length > 0)
			primerPuntoSegmento[0] = 0;
		ArrayList<PuntoTrack> temp = new ArrayList<PuntoTrack>();

		for (TrackSeg mpts : track.segmentos) {
			temp1 += mpts.trackPoints.size();
			// Stores where each segment starts in the flattened point list, so a (segment, point)
			// pair maps to one index in distanciaMeta. For segments of 3, 5 and 2 points the table
			// is [0, 3, 8] and there are 10 points in all.
			if (cont3 + 1 < primerPuntoSegmento.length)
				primerPuntoSegmento[cont3 + 1] = temp1;
			cont3++;
			temp.addAll(mpts.trackPoints);
		}
		distanciaMeta = new int[temp1];

		// obtiene el último punto
		PuntoTrack mpt2 = track.ultimoPunto();

		// comprueba que está rellena
		if (mpt2 != null) {

			// primero calcula en base al último punto grabado luego hasta el inicio
			PuntoTrack mpt;

			// Walks the flattened points backwards from the track's last point, so each entry
			// holds the distance still to cover from that point to the end. The last point gets 0
			// and distanciaMeta[0] is the whole length. Going from one segment to the next adds
			// the straight gap between them.
			for (int i = temp1 - 1; i >= 0; i--) {
				// fija el punto base y mira cual es el siguiente hasta llegar al
				// inicio del tracklog
				mpt = temp.get(i);
				Location.distanceBetween(mpt.lat, mpt.lon, mpt2.lat, mpt2.lon, res);
				// The compound assignment casts the sum back to int, so the running total is kept
				// in whole metres.
				distanciaAcumulada += res[0];
				distanciaMeta[i] = distanciaAcumulada;
				mpt2 = mpt;
			}
		}
		inicializada = true;
	}

	private double distanciaHastaFinalWptNav;

	// tiempo estimado en seg hasta el último waypoint
	private long tiempoEstimadoLlegadaFinalWptNav;

	public void resetDistanciaFinalWptNav() {
		float[] res = new float[1];
		distanciaHastaFinalWptNav = 0d;
		int cont = track.wayPoints.size();
		if (cache != null && cont > 1 && currWptNavIndex < cont) {
			PuntoInteresMapa poi, poiant = cache;
			// Sums the legs from the current target through every later waypoint to the last one.
			for (int i = currWptNavIndex + 1; i < cont; i++) {
				poi = track.wayPoints.get(i);
				Location.distanceBetween(poi.lat, poi.lon, poiant.lat, poiant.lon, res);
				distanciaHastaFinalWptNav += res[0];
				poiant = poi;
			}
		}
	}

	/**
	 * Height of the triangle over base b, from Heron's formula, which is the perpendicular
	 * distance from the position to the line between the two track points. With b=3, a=5, c=4 the
	 * area is 6 and the height is 4.
	 */
	private static double altura(double b, double a, double c) {
		double p, A, h;

		// Base points closer than 0.1 m are treated as one point, so the straight distance c is
		// kept rather than dividing by an almost-zero base.
		if (b < 0.1) // en este caso los puntos son el mismo
			h = c;
		else {
			p = (a + b + c) / 2;
			A = Math.sqrt(p * (p - a) * (p - b) * (p - c));
			h = 2 * A / b;
		}
		return h;
	}

	/**
	 * Fabrica una lista con los nombres de ruta de un directorio
	 * 
	 * @param directorio
	 * @return vector con los nombres
	 */
	public static String[] dameRutasDirectorio(String directorio) {
		String[] datos;
		File f;

		// instancia el archivo y comprueba que es un directorio
		f = new File(directorio);
		// A path that is not a directory gives null. A listing that fails gives an empty array.
		// Names are sorted ignoring case.
		if (!f.isDirectory()) {
			datos = null;
			Log.e("oruxmaps-->", "error intentando mostrar ruta:" + directorio);
		} else {
			datos = f.list(filter);
			if (datos != null) {
				Arrays.sort(datos, new Comparator<String>() {
					public int compare(String object1, String object2) {
						return (object1.toLowerCase()).compareTo(object2.toLowerCase());
					}
				});
			} else
				datos = new String[0];
		}
		return datos;
	}

	/**
	 * Fabrica una lista con los nombres de ruta de un directorio
	 * 
	 * @param directorio
	 * @return vector con los nombres
	 */
	public static String[] dameRutasDirectorioGPX(String directorio) {
		String[] datos;
		File f;

		// instancia el archivo y comprueba que es un directorio
		f = new File(directorio);
		if (!f.isDirectory()) {
			datos = null;
			Log.e("oruxmaps-->", "error intentando mostrar ruta:" + directorio);
		} else {
			datos = f.list(filterGPX);
			if (datos != null) {
				Arrays.sort(datos, new Comparator<String>() {
					public int compare(String object1, String object2) {
						return (object1.toLowerCase()).compareTo(object2.toLowerCase());
					}
				});
			} else
				datos = new String[0];
		}
		return datos;
	}

	/**
	 * Lee la ruta del path
	 * 
	 * @param path
	 *            ruta de disco
	 * @param reduce
	 *            se pasa al lector del archivo
	 * @return la ruta o null si no se puede leer
	 */
	public static Track leeRuta(String path, InputStream is, boolean reduce) {
		Track tr = null;

		// Only names ending in gpx or kml are read, and anything else returns null. The stream is
		// used only by the GPX reader, so a stream without a path is read as GPX.
		if (path == null || path.toLowerCase().endsWith("gpx"))
			tr = GpxReaderSAX.doRead(path, is,reduce);
		else if (path.toLowerCase().endsWith("kml")) {
			tr = KmlReaderDOM.extraeKml(path, reduce);
		}

		// si existe reinicia el análisis
		if (tr != null)
			tr.restetAnalisis(true);

		return tr;
	}

	/**
	 * Lee el arhivo de cache
	 * 
	 * @param path
	 *            ruta de disco
	 * @param reduce
	 *            se pasa al lector del archivo
	 * @return lista de caches
	 */
	public static ArrayList<Geocache> leeGeocaches(String path, boolean reduce) {
		// Unknown extensions give an empty list rather than null.
		if (path.toLowerCase().endsWith("gpx"))
			return GpxReaderSAX.doReadGeos(path, reduce);
		else if (path.toLowerCase().endsWith("kml"))
			return KmlReaderDOM.extraeGeos(path, reduce);
		else if (path.toLowerCase().endsWith("loc"))
			return LocReaderDOM.extraeLoc(path, reduce);
		else
			return new ArrayList<Geocache>(0);
	}

	/**
	 * Reinicializa el positionamiento de la ruta en los mapas
	 */
	public void actualizaPosicionamiento() {
		// crea el path
		routePath = new Path();

		// mira la posición del primer punto
		int[] xy = new int[2];
		PuntoTrack mpt;
		if (track != null && traductor != null) {

			// recorre todos los segmentos buscando puntos
			for (TrackSeg mpts : track.segmentos) {
				// añade por pasos el punto de grabación al path
				int numPuntos = mpts.trackPoints.size();
				// Each segment starts with moveTo, so no line is drawn between segments.
				if (numPuntos > 0) {
					// calcular la posicion x,y del primer punto
					mpt = mpts.trackPoints.get(0);
					// The same lat/lon shift is added to every point before projection.
					traductor.LatLonToXY(mpt.lat + shiftLat, mpt.lon + shiftLon, xy);
					// calcular la posicion x,y del primer punto
					routePath.moveTo(xy[0], xy[1]);
				}

				// a partir del segundo punto calcula y crea el path
				for (int i = 1; i < numPuntos; i++) {
					mpt = mpts.trackPoints.get(i);
					traductor.LatLonToXY(mpt.lat + shiftLat, mpt.lon + shiftLon, xy);
					routePath.lineTo(xy[0], xy[1]);
				}
			}

			// calcula los x,y de los waypoints
			for (PuntoInteresMapa mpt2 : track.wayPoints) {
				// Screen positions are cached on the waypoint objects and used when painting
				// layers 0 and 2.
				traductor.LatLonToXY(mpt2.lat + shiftLat, mpt2.lon + shiftLon, xy);
				mpt2.x = xy[0];
				mpt2.y = xy[1];
			}
		}
	}

	@Override
	/**
	 * Pinta la capa indicada
	 */
	public void pintate(Canvas canvas, int capa, float x, float y, float angulo) {
		// si es visible
		if (pintate) {
			switch (capa) {
			// capa 1
			case 1:
				// The path holds absolute map pixels and is reused every frame, so it is shifted
				// by the view origin only for drawing and shifted back afterwards.
				routePath.offset(-x, -y);
				canvas.drawPath(routePath, routePaint);
				routePath.offset(x, y);

				// si está grabando o recorriendo añade la flecha de posición
				if (tracking) {
					canvas.save();
					// Scaling by 1/zoom keeps bitmaps at their native size. The translations are
					// multiplied by zoom to land on the right map pixel.
					canvas.scale(1 / zoom, 1 / zoom);

					canvas.translate((xFlecha - x) * zoom, (yFlecha - y) * zoom);
					canvas.rotate((float) aFlecha);
					canvas.drawBitmap(flecha, -xFMarker, -xFMarker, null);

					// restaura la matriz de pintado para no afectar al resto
					// de capas
					canvas.restore();
				}
				break;

			// capa 0
			case 0:
				// capa de sombras
				canvas.save();
				canvas.scale(1 / zoom, 1 / zoom);

				// recorre toda la lista de wpt en busca de puntos a pintar
				for (PuntoInteresMapa mp : track.wayPoints) {
					// si tiene sombra y no se pinta sólo el punto
					if (!status.soloPuntoWpt && mp.shadow != null) {
						// Each waypoint's translate and rotate is undone right after it is drawn,
						// so the next waypoint starts from the same matrix.
						canvas.translate((mp.x - x) * zoom, (mp.y - y) * zoom);
						canvas.rotate(angulo);
						canvas.drawBitmap(mp.shadow, -xSMarker, -ySMarker, null);
						canvas.rotate(-angulo);
						canvas.translate(-(mp.x - x) * zoom, -(mp.y - y) * zoom);
					}
				}
				// restaura la matriz de pintado para no afectar al resto de capas
				canvas.restore();
				break;

			// capa 2
			case 2:
				// capa wpt icono y letras
				// fija el escalado de la imagen
				canvas.save();
				canvas.scale(1 / zoom, 1 / zoom);

				// recorre toda la lista de wpt en busca de puntos a pintar
				for (PuntoInteresMapa mp : track.wayPoints) {

					// calcula la posición y la pinta
					canvas.translate((mp.x - x) * zoom, (mp.y - y) * zoom);
					canvas.rotate(angulo);
					if (status.soloPuntoWpt) {
						canvas.drawBitmap(soloPunto, -xyMarker, -xyMarker, null);
					} else {
						if (mp.icono == null) {
							mp.setIcono(status,true);
						}
						canvas.drawBitmap(mp.icono, -xMarker, -yMarker, null);

					}

					// pinta el nombre debajo del icono
					if (mp.nombre != null)
						canvas.drawText(mp.nombre, 4, 0, letterPaint);
					canvas.rotate(-angulo);
					canvas.translate(-(mp.x - x) * zoom, -(mp.y - y) * zoom);
				}

				// restaura la matriz de pintado para no afectar al resto de capas
				canvas.restore();
				break;
			}

		}
	}

	@Override
	public boolean isPintate() {
		return pintate;
	}

	@Override
	public void setPintate(boolean pintate) {
		this.pintate = pintate;
	}

	@Override
	public String dameValor(int propiedad) {
		String res;

		// Property indices must match those in dameValorPelon, dameValorDecimales, dameUnidades
		// and dameDescr. They are 0 distance to end, 1 name, 2 ETE, 3 bearing, 4 VMG, 5 waypoint
		// name, 6 ETA, 7 percent, 8 time difference, 9 distance to last waypoint, 10 ETA at last
		// waypoint and 11 ETE to last waypoint.
		switch (propiedad) {
		case 1:
			res = nombreObs;
			break;
		case 5:
			res = wptName;
			break;
		case 0:
			res = distMetaObs;
			break;
		case 6:
			res = etaObs;
			break;
		case 2:
			res = eteObs;
			break;
		case 3:
			res = rumboObs;
			break;
		case 4:
			res = vmg;
			break;
		case 7:
			res = percent;
			break;
		case 8:
			res = difftime;
			break;
		case 10:
			res = etaWptsObs;
			break;
		case 11:
			res = eteWptsObs;
			break;
		case 9:
			res = distMetaWptsObs;
			break;

		default:
			res = "";
		}
		return res;
	}

	/**
	 * Describe la propiedad dada
	 * 
	 * @param propiedad
	 * @return
	 */
	@Override
	public String dameDescr(int propiedad) {
		String res;

		// Only indices 0 to 8 have a description. Anything else gets a single space.
		switch (propiedad) {
		case 1:
			res = status.getString(R.string.nombre);
			break;
		case 5:
			res = status.getString(R.string.wptname);
			break;
		case 0:
			res = status.getString(R.string.distend);
			break;
		case 6:
			res = status.getString(R.string.eta);
			break;
		case 2:
			res = status.getString(R.string.ete);
			break;
		case 3:
			res = status.getString(R.string.bearing1);
			break;
		case 4:
			res = status.getString(R.string.vmg);
			break;
		case 7:
			res = status.getString(R.string.percent);
			break;
		case 8:
			res = status.getString(R.string.diff);
			break;

		default:
			res = " ";
		}
		return res;
	}

	private final String defVal = "---", defDec = ".00";
	private String wptName = defVal;
	private String percent = defVal;
	private String percentPelon = defVal;
	private String difftime = defVal;
	private String difftimePelon = defVal;
	private String difftimeDec = ":00";
	private String vmg = defVal;
	private String vmgPelon = defVal;
	private String vmgPelonDec = defDec;
	private String eteObs = defVal;
	private String eteObsPelon = defVal;
	private String eteObsDec = ":00";
	private String etaObs = defVal;
	private String etaObsPelon = defVal;
	private String etaObsDec = ":00";
	private String eteWptsObs = defVal;
	private String eteWptsObsPelon = defVal;
	private String eteWptsObsDec = ":00";
	private String etaWptsObs = defVal;
	private String etaWptsObsPelon = defVal;
	private String etaWptsObsDec = ":00";

	private void setWptName() {
		String n;
		if (wptNav && cache != null && ((n = cache.nombre) != null)) {
			// Waypoint names are cut to 12 characters.
			if (n.length() > 12)
				n = n.substring(0, 12);
			wptName = n;
		} else
			wptName = defVal;
	}

	private void setPercent() {
		if (tracking) {
			percentPelon = String.valueOf((int) percentRuta);
			percent = (new StringBuilder().append(percentPelon).append("%")).toString();
		} else {
			percentPelon = percent = defVal;
		}
	}

	private void setDifftime() {
		if (tracking) {
			// The sign is shown separately and the parts are split from the absolute value. A
			// desfase of -3725 gives "-01:02" and ":05".
			long l2 = Math.abs(desfase);
			long hora = l2 / 3600;
			long min = (l2 - 3600 * hora) / 60;
			long sobrantes = (l2 - (3600 * hora) - 60 * min);

			difftimePelon = (new StringBuilder().append(desfase < 0 ? "-" : "")
					.append(StringUtilities.formatter00.format(hora)).append(":").append(StringUtilities.formatter00.format(min)).toString());
			difftimeDec = ":" + StringUtilities.formatter00.format(sobrantes);
			difftime = difftimePelon + difftimeDec;
		} else {
			difftime = defVal;
			difftimeDec = ":00";
		}
	}

	private void setVmg(double d) {
		if (wptNav) {
			vmgPelon = String.valueOf((int) (status.coefUnitsVelo * d));
			vmg = ((new StringBuilder().append(StringUtilities.df1.format(status.coefUnitsVelo * d)).append(status.unitsVelo)).toString());
			// The decimal part is truncated to two digits. For 3.456 this gives "3" and ".45".
			vmgPelonDec = "." + StringUtilities.formatter00.format(Math.abs((int) ((status.coefUnitsVelo * d - (int) (status.coefUnitsVelo * d)) * 100)));
		} else {
			vmgPelon = vmg = defVal;
			vmgPelonDec = defDec;
		}
	}

	private void setEteObs() {
		if ((wptNav || geocaching || tracking) && tiempoEstimadoLlegada > 0) {
			// For 3725 s this gives "01:02" and ":05".
			long hora = tiempoEstimadoLlegada / 3600;
			long min = (tiempoEstimadoLlegada - hora * 3600) / 60;
			long sec = tiempoEstimadoLlegada - hora * 3600 - min * 60;

			eteObsPelon = ((new StringBuilder().append(StringUtilities.formatter00.format(hora)).append(":").append(StringUtilities.formatter00.format(min))).toString());

			eteObsDec = ":" + StringUtilities.formatter00.format(sec);

			eteObs = eteObsPelon + eteObsDec;
		} else {
			eteObs = defVal;
			eteObsPelon = defVal;
			eteObsDec = ":00";
		}
	}

	private void setEtaObs() {
		if ((wptNav || geocaching || tracking) && tiempoEstimadoLlegada > 0) {
			// pone la hora de llegada
			long temp = System.currentTimeMillis() + tiempoEstimadoLlegada * 1000;
			etaObs = StringUtilities.hora.format(new Date(temp));
			// The first five characters of the formatted time go to the main field and the rest to
			// the decimal field.
			etaObsPelon = etaObs.substring(0, 5);
			etaObsDec = etaObs.substring(5);
		} else {
			etaObs = defVal;
			etaObsPelon = defVal;
			etaObsDec = ":00";
		}
	}

	private void setEteWptsObs() {
		// The total to the last waypoint is shown only while the current-leg estimate is positive.
		if (wptNav && tiempoEstimadoLlegada > 0) {
			long hora = tiempoEstimadoLlegadaFinalWptNav / 3600;
			long min = (tiempoEstimadoLlegadaFinalWptNav - hora * 3600) / 60;
			long sec = tiempoEstimadoLlegadaFinalWptNav - hora * 3600 - min * 60;

			eteWptsObsPelon = (new StringBuilder().append(StringUtilities.formatter00.format(hora)).append(":").append(StringUtilities.formatter00.format(min)).toString());

			eteWptsObsDec = ":" + StringUtilities.formatter00.format(sec);
			eteWptsObs = eteWptsObsPelon + eteWptsObsDec;
		} else {
			eteWptsObs = defVal;
			eteWptsObsPelon = defVal;
			eteWptsObsDec = ":00";
		}
	}

	private void setEtaWptsObs() {
		if (wptNav && tiempoEstimadoLlegada > 0) {
			// pone la hora de llegada
			long temp = System.currentTimeMillis() + tiempoEstimadoLlegadaFinalWptNav * 1000;
			etaWptsObs = StringUtilities.hora.format(new Date(temp));
			etaWptsObsPelon = etaWptsObs.substring(0, 5);
			etaWptsObsDec = etaWptsObs.substring(5);
		} else {
			etaWptsObs = defVal;
			etaWptsObsPelon = defVal;
			etaWptsObsDec = ":00";
		}
	}

	// distancia al destino metros
	private String distMetaObs = defVal;
	private String distMetaObsPelon = defVal;
	private String distMetaObsPelonDec = defDec;

	// distancia hasta el último waypoint
	private String distMetaWptsObs = defVal;
	private String distMetaWptsObsPelon = defVal;
	private String distMetaWptsObsPelonDec = defDec;

	@Override
	public void onTTSTime() {
		// Speaks the already formatted distance and ETE strings, so they reflect the last fix that
		// was processed.
		if (tracking || wptNav || geocaching) {
			TTSService mTts = TTSService.getTTSService();
			String distancia = String.format(status.getString(R.string.tts_dist_target), distMetaObs);
			mTts.play(distancia, TextToSpeech.QUEUE_ADD);
			String eta = String.format(status.getString(R.string.tts_eta), eteObs);
			mTts.play(eta, TextToSpeech.QUEUE_ADD);
		}
	}

	// nombre de la ruta
	private String nombreObs = defVal;

	private void setNombreObs() {
		if (cargada) {
			if (track != null) {
				// Names of 23 characters or more become their first 18 characters followed by
				// "..".
				if (track.nombre.length() < 23)
					nombreObs = track.nombre;
				else
					nombreObs = (new StringBuilder(String.valueOf(track.nombre.substring(0, 18)))).append("..").toString();
			} else if (cache != null) {
				if (cache.nombre.length() < 23)
					nombreObs = cache.nombre;
				else
					nombreObs = (new StringBuilder(String.valueOf(cache.nombre.substring(0, 18)))).append("..").toString();
			} else
				nombreObs = "";
		} else
			nombreObs = "";
	}

	private void setDistMetaObs() {
		if (wptNav || geocaching || tracking) {
			double d = distanciaHastaFinal * status.coefUnitsDist;
			// Below 10 units two decimals are shown, below 100 one, and above that none. The split
			// fields are truncated, so 12.345 gives "12" and ".34".
			if (d < 10) // decimales
				distMetaObs = (new StringBuilder(String.valueOf(StringUtilities.df2.format(d)))).append(status.unitsDist).toString();
			else if (d < 100) // decimales
				distMetaObs = (new StringBuilder(String.valueOf(StringUtilities.df1.format(d)))).append(status.unitsDist).toString();
			else
				distMetaObs = (new StringBuilder(String.valueOf((int) d))).append(status.unitsDist).toString();

			distMetaObsPelon = String.valueOf((int) d);
			distMetaObsPelonDec = "." + StringUtilities.formatter00.format((int) (100.0 * (d - (int) d)));
		} else {
			distMetaObs = defVal;
			distMetaObsPelon = defVal;
			distMetaObsPelonDec = defDec;
		}
	}

	private void setDistMetaWptsObs() {
		if (wptNav) {
			double d = (distanciaHastaFinalWptNav + distanciaHastaFinal) * status.coefUnitsDist;
			if (d < 10) // decimales
				distMetaWptsObs = (new StringBuilder(String.valueOf(StringUtilities.df2.format(d)))).append(status.unitsDist).toString();
			else if (d < 100) // decimales
				distMetaWptsObs = (new StringBuilder(String.valueOf(StringUtilities.df1.format(d)))).append(status.unitsDist).toString();
			else
				distMetaWptsObs = (new StringBuilder(String.valueOf((int) d))).append(status.unitsDist).toString();

			distMetaWptsObsPelon = String.valueOf((int) d);
			distMetaWptsObsPelonDec = "." + StringUtilities.formatter00.format((int) (100.0 * (d - (int) d)));
		} else {
			distMetaWptsObs = defVal;
			distMetaWptsObsPelon = defVal;
			distMetaWptsObsPelonDec = defDec;
		}
	}

	// rumbo
	private String rumboObs = "";
	private String rumboObsPelon = "";

	private void setRumboObs() {
		if (wptNav || geocaching) {
			// Bearings from distanceBetween can be negative, and adding 360 before the modulo maps
			// them to 0 to 359. For example, -90 becomes 270.
			int temp = ((int) rumbo()) + 360;
			temp %= 360;
			rumboObsPelon = String.valueOf(temp);
			rumboObs = (new StringBuilder(String.valueOf(rumboObsPelon))).append("º").toString();
		} else
			rumboObsPelon = rumboObs = defVal;
	}

	/**
	 * Devuelve el nivel de zoom actual
	 * 
	 * @return
	 */
	public float getNivelZoom() {
		return zoom;
	}

	@Override
	public String dameUnidades(int propiedad) {
		String res;
		switch (propiedad) {

		case 5: // nombre
			res = "";
			break;

		case 7:
			res = "%";
			break;

		case 1:
			res = "";
			break;

		case 8:
		case 2:
		case 11:
			res = "h:m";
			break;

		case 6:
		case 10:
			res = "time";
			break;

		case 0:
		case 9:
			res = status.unitsDist;
			break;

		case 4:
			res = status.unitsVelo;
			break;

		case 3:
			res = "0";
			break;

		default:
			res = "";
		}
		return res;
	}

	@Override
	public String dameValorPelon(int propiedad) {
		String res;
		switch (propiedad) {
		case 5:
			res = wptName;
			break;
		case 1:
			res = nombreObs;
			break;
		case 6:
			res = etaObsPelon;
			break;
		case 2:
			res = eteObsPelon;
			break;
		case 0:
			res = distMetaObsPelon;
			break;
		case 10:
			res = etaWptsObsPelon;
			break;
		case 11:
			res = eteWptsObsPelon;
			break;
		case 9:
			res = distMetaWptsObsPelon;
			break;
		case 4:
			res = vmgPelon;
			break;
		case 3:
			res = rumboObsPelon;
			break;
		case 7:
			res = percentPelon;
			break;
		case 8:
			res = difftimePelon;
			break;

		default:
			res = "";
		}
		return res;
	}

	@Override
	public String dameValorDecimales(int propiedad) {
		String res;
		switch (propiedad) {
		case 6:
			res = etaObsDec;
			break;
		case 2:
			res = eteObsDec;
			break;
		case 0:
			res = distMetaObsPelonDec;
			break;
		case 10:
			res = etaWptsObsDec;
			break;
		case 11:
			res = eteWptsObsDec;
			break;
		case 9:
			res = distMetaWptsObsPelonDec;
			break;
		case 4:
			res = vmgPelonDec;
			break;
		case 8:
			res = difftimeDec;
			break;
		default:
			res = "";
		}
		return res;
	}
}
